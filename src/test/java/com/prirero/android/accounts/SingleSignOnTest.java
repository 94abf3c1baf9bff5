package com.prirero.android.accounts;

import static com.prirero.android.accounts.AccountsUi.ALEX;
import static com.prirero.android.accounts.AccountsUi.ALEX_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prirero.android.R;
import com.prirero.android.branding.manager.BrandingManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;

/**
 * Single sign-on: the stand-in's branding sso-demo has only an SSO page. Its button opens the
 * configured URL in a browser tab; the browser (here the test) signs in at it and comes back to
 * the app with the account's activation link.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {
    @Before
    @After
    public void firstStart() {
        AccountsUi.forgetAccountsAndEvents();
    }

    @Test
    public void browserSignInComesBackAndActivatesTheCode() throws Exception {
        // The branding the universal login would set.
        BrandingManagerImpl.getInstance().setRebranding("sso-demo");
        AccountsUi ui = AccountsUi.start();
        android.view.View landing = ui.screen("landing_fragment");
        android.view.View sso = ui.tapUntil(landing.findViewById(R.id.button), "sso_login_fragment");
        AccountsUi.acceptPolicies(sso);
        ui.tapButton("sso_login_fragment", R.id.button);

        ShadowActivity.IntentForResult tab = shadowOf(ui.activity).getNextStartedActivityForResult();
        assertEquals(27083, tab.requestCode);
        assertEquals(Intent.ACTION_VIEW, tab.intent.getAction());
        String url = tab.intent.getDataString();
        assertTrue(url, url.startsWith(AccountsUi.standIn() + "sso/login?scheme=temss17"));

        HttpURLConnection browser = AccountsUi.post(url, "application/x-www-form-urlencoded",
                "email=" + AccountsUi.enc(ALEX) + "&password=" + AccountsUi.enc(ALEX_PASSWORD));
        assertEquals(302, browser.getResponseCode());
        ui.openLink(browser.getHeaderField("Location"));
        ui.assertSyncStartedWith("ABC123456");
    }
}
