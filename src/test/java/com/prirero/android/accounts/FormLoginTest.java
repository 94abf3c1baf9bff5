/*
 * Drives the two form pages opened through AccountsUi.openPage: the public login, with name, email
 * and ticked policies, and the third-party login, with username and password. Both lead to a sync
 * started with an expected code. For each form, one test covers success and another covers
 * failure: a disabled button or a field marked required while a mandatory field is empty, then an
 * error dialog carrying the server's status in brackets. On success the sync screen is expected to
 * be the only view in its container.
 */
package com.prirero.android.accounts;

import static com.prirero.android.accounts.AccountsUi.ALEX;
import static com.prirero.android.accounts.AccountsUi.ALEX_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The configured forms: public login (registration) and third-party (partner) login. */
@RunWith(RobolectricTestRunner.class)
public class FormLoginTest {
    /**
     * Runs before and after every test, so each one begins with no accounts or events.
     */
    @Before
    @After
    public void firstStart() {
        AccountsUi.forgetAccountsAndEvents();
    }

    @Test
    public void publicFormActivatesTheCodeItIsAnswered() {
        AccountsUi ui = AccountsUi.start();
        // The page constant picks which form opens; the second argument is the tag its fragment is
        // expected under.
        View form = ui.openPage(AccountsUi.PUBLIC_PAGE, "public_login");
        AccountsUi.typeInForm(form, "first_name", "Alex");
        AccountsUi.typeInForm(form, "last_name", "Sample");
        AccountsUi.typeInForm(form, "email", ALEX);
        AccountsUi.acceptPolicies(form);
        ui.tapButton("public_login", R.id.button);
        // The sync takes the place of the form and the landing page under it.
        Fragment sync = ui.waitFor("the sync screen", () -> ui.fragment("sync"));
        // Exactly one child in sync_container, and it is the sync fragment's own view, so neither
        // the form nor the landing page remains inside it.
        ViewGroup container = ui.activity.findViewById(R.id.sync_container);
        assertEquals(1, container.getChildCount());
        assertSame(sync.getView(), container.getChildAt(0));
        // The code the sync starts with is the one the answered form activates.
        ui.assertSyncStartedWith("ABC123456");
    }

    /** An empty mandatory field keeps the button from acting; a form the DS refuses gives the activation error. */
    @Test
    public void publicFormWithEmptyFieldDoesNothingAndRefusedFormShowsError() throws Exception {
        AccountsUi ui = AccountsUi.start();
        View form = ui.openPage(AccountsUi.PUBLIC_PAGE, "public_login");
        AccountsUi.acceptPolicies(form);
        AccountsUi.typeInForm(form, "first_name", "Alex");
        AccountsUi.typeInForm(form, "email", ALEX);
        // last_name was never typed, so one mandatory field is still empty and the button must
        // stay off.
        ui.idle();
        assertFalse(AccountsUi.isButtonEnabled(ui.fragment("public_login")));

        AccountsUi.typeInForm(form, "last_name", "Sample");
        // Every field is now filled, so the button acts, but the malformed email is refused and
        // the dialog carries 1703.
        AccountsUi.typeInForm(form, "email", "not-an-email");
        ui.tapButton("public_login", R.id.button);
        ui.waitForDialog("(1703)");
        assertNull(ui.fragment("sync"));
    }

    @Test
    public void partnerLoginInstallsItsOneInvitation() {
        AccountsUi ui = AccountsUi.start();
        View form = ui.openPage(AccountsUi.THIRD_PARTY_PAGE, "third_party_login");
        // The username and password come from AccountsUi constants; the expected sync code differs
        // from the public form's.
        AccountsUi.typeInForm(form, "username", AccountsUi.ROBIN);
        AccountsUi.typeInForm(form, "password", ALEX_PASSWORD);
        AccountsUi.acceptPolicies(form);
        ui.tapButton("third_party_login", R.id.continueButton);
        ui.assertSyncStartedWith("ABC246802");
    }

    /** An empty mandatory field is marked; wrong credentials give the DS's 401 as the error. */
    @Test
    public void partnerLoginMarksEmptyFieldAndShowsWrongCredentials() {
        AccountsUi ui = AccountsUi.start();
        View form = ui.openPage(AccountsUi.THIRD_PARTY_PAGE, "third_party_login");
        AccountsUi.acceptPolicies(form);
        AccountsUi.typeInForm(form, "username", ALEX);
        // The password field is still empty, so the tap marks that field instead of showing a
        // dialog.
        ui.tapButton("third_party_login", R.id.continueButton);
        // Each form field's TextInputLayout is found by its field key used as the view tag under
        // formContainer.
        TextInputLayout password = form.findViewById(R.id.formContainer).findViewWithTag("password");
        assertEquals("This field is required.", String.valueOf(password.getError()));

        // Set straight on the EditText; the wrong password makes the next tap end in the 401
        // dialog.
        password.getEditText().setText("not-the-password");
        ui.tapButton("third_party_login", R.id.continueButton);
        ui.waitForDialog("(401)");
        assertNull(ui.fragment("sync"));
    }
}
