package com.prirero.android.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.branding.manager.BrandingManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Universal login (rebranding): the app's own branding is a universal app (the stand-in's
 * activation pages say universal_app_mode), so the landing page offers to switch to another
 * branding; the branding typed in is checked with the app service, then its activation pages
 * are loaded and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class UniversalLoginTest {

    /** The landing page's universal label opens the universal login page; its button starts off. */
    private static View universalLogin(ActivationDriver app) {
        TextView label = app.landing().findViewById(R.id.universalDescriptionTextView);
        app.waitFor("the universal label", () -> label.getVisibility() == View.VISIBLE);
        assertEquals("Change app", label.getText().toString());
        label.performClick();
        return app.waitForScreen("universal_login_fragment");
    }

    private static void tryBranding(ActivationDriver app, View page, String branding) {
        ActivationDriver.type(page, R.id.brandingTextInput, branding);
        page.findViewById(R.id.button).performClick();
    }

    /** A known branding: the app switches to it and shows its only activation page (single sign-on). */
    @Test
    public void aKnownBrandingShowsItsActivationPages() {
        ActivationDriver app = ActivationDriver.start();
        View page = universalLogin(app);
        tryBranding(app, page, "sso-demo");
        app.waitForScreen("sso_login_fragment");
        assertEquals("sso-demo", BrandingManagerImpl.getInstance().getRebranding());
    }

    /** Blank: the button stays off. Unknown to the app service (404): its message, the button back, no switch. */
    @Test
    public void blankAndUnknownBrandingsDoNotSwitch() {
        ActivationDriver app = ActivationDriver.start();
        View page = universalLogin(app);
        View button = page.findViewById(R.id.button);

        tryBranding(app, page, "   ");
        app.waitFor("idle", () -> true);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());

        tryBranding(app, page, "no-such-app");
        app.waitFor("the unknown branding message", () -> "This app code is not known.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("", BrandingManagerImpl.getInstance().getRebranding());
        assertNull(app.fragment("sso_login_fragment"));
        assertNull(app.fragment("activation_list_page_fragment"));
    }

    /** Back from the switched branding to the landing page: the switch is undone, the app's own pages are back. */
    @Test
    public void backToTheLandingPageUndoesTheSwitch() {
        ActivationDriver app = ActivationDriver.start();
        tryBranding(app, universalLogin(app), "sso-demo");
        app.waitForScreen("sso_login_fragment");

        app.activity.onBackPressed();
        app.waitFor("the universal login page", () -> app.fragment("sso_login_fragment") == null);
        app.activity.onBackPressed();
        app.waitFor("the landing page alone", () -> app.fragment("universal_login_fragment") == null);
        assertEquals("", BrandingManagerImpl.getInstance().getRebranding());
        ViewGroup buttons = app.activationList().findViewById(R.id.activationListButton);
        assertEquals(5, buttons.getChildCount());
        assertTrue(ActivationDriver.withText(buttons, "Send PIN") != null);
    }
}
