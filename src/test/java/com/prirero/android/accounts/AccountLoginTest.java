/*
 * Drives the account login screens against the directory service that AccountsUi points the app
 * at, with each test starting the app fresh. It covers a login that reaches the events list and
 * activates an invitation, the email page's checks, and a rejected password.
 */
package com.prirero.android.accounts;

import static com.prirero.android.accounts.AccountsUi.ALEX;
import static com.prirero.android.accounts.AccountsUi.ALEX_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account login from the app's start: email, then password; the account's invitations listed and activated. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    /**
     * Runs both before and after every test: cached accounts and events outlive a test in the same
     * process, so a test neither sees the previous one's activated event nor leaves its own
     * behind.
     */
    @Before
    @After
    public void firstStart() {
        AccountsUi.forgetAccountsAndEvents();
    }

    @Test
    public void existingAccountSignsInAndItsInvitationIsActivated() {
        AccountsUi ui = AccountsUi.start();
        View login = ui.accountLogin();
        AccountsUi.type(login, R.id.emailTextInput, AccountsUi.ROBIN);
        ui.tapButton("account_login_fragment", R.id.button);
        View password = ui.screen("account_password_fragment");
        AccountsUi.type(password, R.id.passwordTextInput, ALEX_PASSWORD);
        ui.tapButton("account_password_fragment", R.id.button);
        // Reaching the events screen shows that the password was accepted.
        View events = ui.screen("events");

        // The invitations load in the background, so the row is polled for instead of being read
        // at once.
        View row = ui.waitFor("the account's invitation", () -> AccountsUi.withText(events, "Sample Event 2026"));
        RecyclerView list = events.findViewById(R.id.recycler_view);
        // The click goes to the list item that holds the text view, not to the text view itself.
        list.findContainingItemView(row).performClick();
        // Activating the invitation must pass its activation code to the sync screen.
        ui.assertSyncStartedWith("ABC246802");
    }

    /** Empty fields keep the button from acting; a malformed email is marked; an unknown one goes to account creation. */
    @Test
    public void emailPageRefusesEmptyAndMalformedAndSendsUnknownEmailToCreation() throws Exception {
        AccountsUi ui = AccountsUi.start();
        View login = ui.accountLogin();
        // The button starts disabled while the email field is empty.
        assertFalse(AccountsUi.isButtonEnabled(ui.fragment("account_login_fragment")));

        AccountsUi.type(login, R.id.emailTextInput, "alex.example.com");
        // Clicked directly and the looper run by hand, because tapButton would first wait for the
        // button to be enabled.
        login.findViewById(R.id.button).performClick();
        ui.idle();
        assertEquals("Please enter a valid email address.", AccountsUi.error(login, R.id.emailTextInput).toString());

        // nanoTime makes the address new on every run, so no account exists for it.
        AccountsUi.type(login, R.id.emailTextInput, "nobody" + System.nanoTime() + "@example.com");
        ui.tapButton("account_login_fragment", R.id.button);
        ui.screen("account_login_creation_fragment");
        // The password page must never have been created for an unknown email.
        assertNull(ui.fragment("account_password_fragment"));
    }

    /** A wrong password is marked on the field, the forgotten-password link offered, and nothing is opened. */
    @Test
    public void wrongPasswordIsMarkedAndOffersRecovery() throws Exception {
        AccountsUi ui = AccountsUi.start();
        View login = ui.accountLogin();
        AccountsUi.type(login, R.id.emailTextInput, ALEX);
        ui.tapButton("account_login_fragment", R.id.button);
        View password = ui.screen("account_password_fragment");
        // The password button stays disabled until a password is typed.
        assertFalse(AccountsUi.isButtonEnabled(ui.fragment("account_password_fragment")));

        AccountsUi.type(password, R.id.passwordTextInput, "not-the-password");
        ui.tapButton("account_password_fragment", R.id.button);
        // The error appears only after the server answers, so it is waited for before its text is
        // compared.
        ui.waitFor("the wrong password error", () -> AccountsUi.error(password, R.id.passwordTextInput));
        assertEquals("Wrong email or password.", AccountsUi.error(password, R.id.passwordTextInput).toString());
        assertEquals(View.VISIBLE, password.findViewById(R.id.forgotPasswordTextView).getVisibility());
        // No events screen means the login did not go through.
        assertNull(ui.fragment("events"));
    }
}
