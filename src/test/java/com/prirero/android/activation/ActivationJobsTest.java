package com.prirero.android.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.activation.accountlogin.landing.ActivationAccountLoginLandingFragment;
import com.prirero.android.activation.emaillogin.main.ActivationEmailFragment;
import com.prirero.android.activation.eventlogin.ActivationEventLoginFragment;
import com.prirero.android.activation.publiclogin.ActivationPublicLoginFragment;
import com.prirero.android.activation.thirdpartylogin.ActivationThirdPartyLoginFragment;
import com.prirero.android.fragments.ActivationWithScanFragment;
import com.prirero.android.fragments.ScanNavFragment;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/** The activation jobs from the app's start, up to the hand-over to the sync screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobsTest {

    /** The stand-in's activation pages: one list button per page, each opening its own screen. */
    @Test
    public void landingPageListsTheConfiguredPagesAndEachOpensItsScreen() {
        ActivationDriver app = ActivationDriver.start();
        ViewGroup buttons = app.activationList().findViewById(R.id.activationListButton);
        Class<?>[] screens = {ActivationEmailFragment.class, ActivationEventLoginFragment.class,
                ActivationAccountLoginLandingFragment.class, ActivationPublicLoginFragment.class,
                ActivationThirdPartyLoginFragment.class};
        assertEquals(screens.length, buttons.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            buttons.getChildAt(i).performClick();
            app.waitFor("screen of page " + i, () -> app.activity.getSupportFragmentManager().getBackStackEntryCount() == 2);
            androidx.fragment.app.FragmentManager fm = app.activity.getSupportFragmentManager();
            String tag = fm.getBackStackEntryAt(1).getName();
            assertEquals(screens[i], app.fragment(tag).getClass());
            fm.popBackStackImmediate();
        }
    }

    /** Email, PIN mailed, PIN typed in the digit screen, the invitation chosen, its code handed to the sync. */
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void emailPinInvitationHandsTheCodeToTheSync() {
        ActivationDriver app = ActivationDriver.start();
        View row = app.invitationRow("robin@example.com", "135246", "Sample Event 2026");
        ActivationDriver.cutTheDirectoryService();
        row.performClick();
        app.assertSyncStartedWith("ABC246802");
        app.letTheSyncEnd();
    }

    /** Event login: the email and the event code go to the sync as an "activation plus". */
    @Test
    public void eventCodeAndEmailHandOnToTheSync() {
        ActivationDriver app = ActivationDriver.start();
        View login = app.eventLogin("alex@example.com", "ABC123456");
        ActivationDriver.cutTheDirectoryService();
        login.findViewById(R.id.button).performClick();

        SyncFragment sync = app.assertSyncStartedWith("ABC123456");
        assertEquals("email", sync.getArguments().getString(SyncFragment.PAX_FIELD_LABEL_ARG));
        assertEquals("alex@example.com", sync.getArguments().getString(SyncFragment.PAX_FIELD_VALUE_ARG));
        app.letTheSyncEnd();
    }

    /** The landing page's scan icon (setting showScanButton), a scanned activation link, the sync. */
    @Test
    public void scannedActivationLinkHandsTheCodeToTheSync() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showScanButton", true).commit();
        ActivationDriver app = ActivationDriver.start();
        View scanIcon = app.landing().findViewById(R.id.scanIconImage);
        app.waitFor("the scan icon", () -> scanIcon.getVisibility() == View.VISIBLE);
        scanIcon.performClick();
        app.waitFor("the scanner", () -> app.fragment("scan_qrcode") instanceof ActivationWithScanFragment);

        // What the camera's barcode detector hands on when it decodes the QR code.
        Method scanned = ScanNavFragment.class.getDeclaredMethod("runScanEvents", String.class);
        scanned.setAccessible(true);
        ActivationDriver.cutTheDirectoryService();
        scanned.invoke(app.fragment("scan_qrcode"), "temss17://act?ABC123456");
        app.assertSyncStartedWith("ABC123456");
        app.letTheSyncEnd();
    }

    /** A {@code <scheme>://act?CODE} link reaching the app activates that code. */
    @Test
    public void activationLinkHandsTheCodeToTheSync() {
        ActivationDriver app = ActivationDriver.start();
        app.landing();
        ActivationDriver.cutTheDirectoryService();
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("temss17://act?ABC123456")));
        app.assertSyncStartedWith("ABC123456");
        app.letTheSyncEnd();
    }

    /** The other links: an invitation opens the account's events, a password reset its form with the token. */
    @Test
    public void invitationAndPasswordResetLinksOpenTheirScreens() throws Exception {
        String ds = System.getProperty("prirero.ds.url");
        okhttp3.Response signIn = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(ds + "account/signin")
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"),
                        "{\"email\":\"robin@example.com\",\"password\":\"Sample-Pass-2026\"}")).build()).execute();
        String token = signIn.body().string().replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");

        ActivationDriver app = ActivationDriver.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("temss17://invite?email=robin%40example.com&invitationToken=" + token)));
        View events = app.waitForScreen("events");
        app.waitFor("the invitation", () -> ActivationDriver.withText(events, "Sample Event 2026") != null);

        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("temss17://password-reset?token=r3set")));
        app.waitForScreen("account_login_reset_fragment");
        assertEquals("r3set", app.fragment("account_login_reset_fragment").getArguments().getString("token"));
    }

    /** A password-reset link that opened the app is not handled again when the activity is recreated. */
    @Test
    public void passwordResetLinkIsNotHandledAgainOnRecreation() {
        ActivationDriver app = ActivationDriver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("temss17://password-reset?token=r3set")));
        app.waitForScreen("account_login_reset_fragment");
        androidx.fragment.app.FragmentManager fm = app.recreate().getSupportFragmentManager();
        NavApp.idle();
        assertEquals(1, fm.getFragments().stream().filter(f -> "account_login_reset_fragment".equals(f.getTag())).count());
    }
}
