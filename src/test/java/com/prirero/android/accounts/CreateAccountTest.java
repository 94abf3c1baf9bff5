/*
 * Drives account creation end to end: an email no account has yet leads from the sign-in page to
 * the creation page, and a password, its confirmation and the ticked policies create the account.
 * The test then goes back to the sign-in page and checks that the same password reaches the events
 * screen. A second test checks two things: mismatched passwords keep the creation button off, and
 * a three-letter password ends in an error dialog. Each test starts from, and leaves behind, a
 * state cleared of accounts and events by the shared method below.
 */
package com.prirero.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.prirero.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account creation from the app's start: an unknown email, a password, the account created, then signed in. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
    /**
     * Annotated both before and after, so the reset runs around every test in the class.
     */
    @Before
    @After
    public void firstStart() {
        AccountsUi.forgetAccountsAndEvents();
    }

    @Test
    public void newAccountIsCreatedThenSignsIn() {
        // System.nanoTime() makes the address differ on every run, so the sign-in page is expected
        // to treat it as unknown and open the creation page.
        String email = "new" + System.nanoTime() + "@example.com";
        AccountsUi ui = AccountsUi.start();
        View login = ui.accountLogin();
        AccountsUi.type(login, R.id.emailTextInput, email);
        ui.tapButton("account_login_fragment", R.id.button);
        View create = ui.screen("account_login_creation_fragment");
        AccountsUi.type(create, R.id.passwordTextInput, "Brand-New-Pass-42");
        AccountsUi.type(create, R.id.passwordConfirmTextInput, "Brand-New-Pass-42");
        AccountsUi.acceptPolicies(create);
        ui.tapButton("account_login_creation_fragment", R.id.button);
        ui.screen("email_login_success_fragment");

        // Back to the sign-in page: the account exists now, and its password signs it in.
        ui.activity.getSupportFragmentManager().popBackStackImmediate("account_login_creation_fragment", 1);
        // The pop above passes 1 (POP_BACK_STACK_INCLUSIVE), so the creation entry goes too and
        // the sign-in page comes back with the email still typed; this time the address is known,
        // so the tap leads to the password page.
        ui.tapButton("account_login_fragment", R.id.button);
        View password = ui.screen("account_password_fragment");
        AccountsUi.type(password, R.id.passwordTextInput, "Brand-New-Pass-42");
        ui.tapButton("account_password_fragment", R.id.button);
        // Reaching the events screen shows that the password chosen at creation signs the account
        // in.
        ui.screen("events");
    }

    /** Unequal passwords keep the button from acting; a weak password is refused by the DS with the sign-up error. */
    @Test
    public void unequalPasswordsDoNothingAndWeakPasswordIsRefused() throws Exception {
        AccountsUi ui = AccountsUi.start();
        View login = ui.accountLogin();
        AccountsUi.type(login, R.id.emailTextInput, "weak" + System.nanoTime() + "@example.com");
        ui.tapButton("account_login_fragment", R.id.button);
        View create = ui.screen("account_login_creation_fragment");
        AccountsUi.acceptPolicies(create);
        AccountsUi.type(create, R.id.passwordTextInput, "Brand-New-Pass-42");
        AccountsUi.type(create, R.id.passwordConfirmTextInput, "Brand-New-Pass-43");
        // The checks below read the button state and description that the typed passwords lead to,
        // so they come after ui.idle().
        ui.idle();
        assertFalse(AccountsUi.isButtonEnabled(ui.fragment("account_login_creation_fragment")));
        assertEquals("Passwords must match",
                ((TextView) create.findViewById(R.id.passwordConfirmDescriptionTextView)).getText().toString());
        // No success page, because the disabled button started nothing.
        assertNull(ui.fragment("email_login_success_fragment"));

        // Equal passwords turn the button back on, so this tap goes through and the weak password
        // is refused with the dialog below.
        AccountsUi.type(create, R.id.passwordTextInput, "abc");
        AccountsUi.type(create, R.id.passwordConfirmTextInput, "abc");
        ui.tapButton("account_login_creation_fragment", R.id.button);
        ui.waitForDialog("could not be created");
        assertNull(ui.fragment("email_login_success_fragment"));
    }
}
