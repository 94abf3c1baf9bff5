package com.prirero.android.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error branches the activation presenters handle, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivationErrorsTest {

    private static View emailScreen(ActivationDriver app) {
        ActivationDriver.withText(app.activationList(), "Send PIN").performClick();
        View email = app.waitForScreen("email_login_fragment");
        ActivationDriver.acceptPolicies(email);
        return email;
    }

    /** Empty: the button stays off. Malformed: the field's error. Unknown to the DS: its error dialog, and the button back. */
    @Test
    public void emailScreenRejectsEmptyMalformedAndUnknownEmails() {
        ActivationDriver app = ActivationDriver.start();
        View email = emailScreen(app);
        TextInputLayout input = email.findViewById(R.id.emailTextInput);
        View button = email.findViewById(R.id.continueButton);

        button.performClick();
        app.waitFor("idle", () -> true);
        assertNull(app.fragment("email_login_success_fragment"));
        assertEquals(View.GONE, email.findViewById(R.id.progressBar).getVisibility());

        ActivationDriver.type(email, R.id.emailTextInput, "alex@example");
        button.performClick();
        assertEquals("Please enter a valid email address.", String.valueOf(input.getError()));

        ActivationDriver.type(email, R.id.emailTextInput, "nobody@example.com");
        button.performClick();
        app.waitFor("the error dialog", () -> app.dialogMessage() != null);
        assertEquals("This email address is not known. (1707)", app.dialogMessage());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(app.fragment("email_login_success_fragment"));
    }

    /** A wrong PIN: the digit screen says so and the event list is not shown. */
    @Test
    public void wrongPinShowsTheInvalidPinMessage() {
        ActivationDriver app = ActivationDriver.start();
        View email = emailScreen(app);
        ActivationDriver.type(email, R.id.emailTextInput, "alex@example.com");
        email.findViewById(R.id.continueButton).performClick();

        View pin = app.waitForScreen("email_login_success_fragment");
        ((EditText) pin.findViewById(R.id.hiddenDigitText)).setText("111111");
        TextView invalid = pin.findViewById(R.id.invalidPin);
        app.waitFor("the invalid PIN message", () -> invalid.getVisibility() == View.VISIBLE);
        assertEquals("This PIN is not correct.", invalid.getText().toString());
        assertNull(app.fragment("events"));
    }

    /** The app service can't give the activation pages: the bundled ones (asset login_conf_fallback.json). */
    @Test
    public void landingPageFallsBackToTheBundledPages() {
        ActivationDriver app = ActivationDriver.start(null, true);
        ViewGroup buttons = app.activationList().findViewById(R.id.activationListButton);
        assertEquals(2, buttons.getChildCount());
        assertEquals("Send PIN", ((TextView) buttons.getChildAt(0)).getText().toString());
    }

    /** An unknown event code goes to the sync, which says so and brings back the landing page. */
    @Test
    public void unknownEventCodeEndsBackOnTheLandingPage() {
        ActivationDriver app = ActivationDriver.start();
        View login = app.eventLogin("alex@example.com", "XYZ123456");
        login.findViewById(R.id.button).performClick();

        app.assertSyncStartedWith("XYZ123456");
        app.waitFor("the error and the landing page", () -> app.dialogMessage() != null
                && app.fragment("sync") == null && app.fragment("landing_fragment") != null);
    }
}
