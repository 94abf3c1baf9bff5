/*
 * Checks password recovery for an account made beforehand with AccountsUi.newAccount. From its
 * password page, the forgot-password link opens the recovery page with the email filled in, and
 * the sent mail carries a temss17 reset link. Opening that link leads to a page that sets a new
 * password, which then signs in through the app while the old one gets 401 from the signin
 * endpoint called directly. A second test covers refusals: an unknown email shows an error toast,
 * and a reset link whose token was already spent through the change endpoint leaves the password
 * as it was.
 */
package com.prirero.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.prirero.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Password recovery from the password page, and the mailed password-reset link that sets a new one. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {
    /**
     * OLD and NEW differ, so a 401 for OLD after the reset shows the password really changed.
     */
    private static final String OLD = "Old-Pass-2026!";
    private static final String NEW = "New-Pass-2027!";

    @Before
    @After
    public void firstStart() {
        AccountsUi.forgetAccountsAndEvents();
    }

    /**
     * Starts from the sign-in page; a known email is expected to lead to the password page rather
     * than the creation page.
     */
    private static View passwordPage(AccountsUi ui, String email) {
        View login = ui.accountLogin();
        AccountsUi.type(login, R.id.emailTextInput, email);
        ui.tapButton("account_login_fragment", R.id.button);
        return ui.screen("account_password_fragment");
    }

    /**
     * Posts the credentials as JSON straight to the signin endpoint and returns only the HTTP
     * status, 401 for the replaced password and 200 for the current one as asserted below. The
     * strings go into the JSON as they are, so they must hold no quotes or backslashes.
     */
    private static int signIn(String email, String password) throws Exception {
        return AccountsUi.post(AccountsUi.standIn() + "account/signin", "application/json",
                "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").getResponseCode();
    }

    @Test
    public void recoveryMailsAResetLinkThatSetsANewPassword() throws Exception {
        String email = AccountsUi.newAccount(OLD);
        AccountsUi ui = AccountsUi.start();
        View password = passwordPage(ui, email);
        // The recovery page must come up with the address already typed on the password page.
        View recover = ui.tapUntil(password.findViewById(R.id.forgotPasswordTextView), "account_login_recover_fragment");
        assertEquals(email, ((com.google.android.material.textfield.TextInputLayout) recover.findViewById(R.id.emailTextInput))
                .getEditText().getText().toString());
        ui.tapButton("account_login_recover_fragment", R.id.button);
        ui.screen("email_login_success_fragment");

        // Kept so the later wait can tell a new sign-in page apart from this one.
        Fragment firstLogin = ui.fragment("account_login_fragment");
        String link = AccountsUi.lastMailTo(email);
        // The assertion message is the link itself, so a failure shows what was mailed.
        assertTrue(link, link.startsWith("temss17://password-reset?token="));
        ui.openLink(link);
        View reset = ui.screen("account_login_reset_fragment");
        Fragment resetPage = ui.fragment("account_login_reset_fragment");
        AccountsUi.type(reset, R.id.passwordTextInput, NEW);
        AccountsUi.type(reset, R.id.passwordConfirmTextInput, NEW);
        // The first field edited after a match: the two differ, so the button is off again.
        AccountsUi.type(reset, R.id.passwordTextInput, NEW + "x");
        assertFalse(AccountsUi.isButtonEnabled(resetPage));
        AccountsUi.type(reset, R.id.passwordTextInput, NEW);
        ui.tapButton("account_login_reset_fragment", R.id.button);
        // Only a resumed sign-in fragment other than firstLogin counts; a plain lookup by tag
        // could find the old one.
        View login = ui.waitFor("a new sign-in page after the reset", () -> {
            Fragment page = ui.fragment("account_login_fragment");
            return page != firstLogin && page.isResumed() ? page.getView() : null;
        });
        // Nothing left on the back stack: back from the sign-in page can't bring the reset page back.
        assertEquals(0, ui.activity.getSupportFragmentManager().getBackStackEntryCount());
        AccountsUi.type(login, R.id.emailTextInput, email);
        ui.tapButton("account_login_fragment", R.id.button);
        AccountsUi.type(ui.screen("account_password_fragment"), R.id.passwordTextInput, NEW);
        ui.tapButton("account_password_fragment", R.id.button);
        ui.screen("events");
        // Signing in with OLD outside the UI now gets 401.
        assertEquals(401, signIn(email, OLD));
    }

    /** An unknown email is refused by the DS with a message; a reset link whose token was used changes nothing. */
    @Test
    public void unknownEmailAndUsedResetTokenAreRefused() throws Exception {
        // email is the account that gets reset; the password page is reached with a second, fresh
        // account, whose address fills the recovery page.
        String email = AccountsUi.newAccount(OLD);
        AccountsUi ui = AccountsUi.start();
        View password = passwordPage(ui, AccountsUi.newAccount(OLD));
        View recover = ui.tapUntil(password.findViewById(R.id.forgotPasswordTextView), "account_login_recover_fragment");
        // Typed over the filled-in address, an unknown email makes the request fail.
        AccountsUi.type(recover, R.id.emailTextInput, "unknown" + System.nanoTime() + "@example.com");
        ui.tapButton("account_login_recover_fragment", R.id.button);
        // The refusal shows as a toast, not a dialog, so its text is polled through ShadowToast.
        ui.waitFor("the recovery error", () -> "Error, check your email and try again :(".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ui.fragment("email_login_success_fragment"));

        // Another account's address typed over the page's own: "Send again" mails it again, as the first mail went.
        AccountsUi.type(recover, R.id.emailTextInput, email);
        ui.tapButton("account_login_recover_fragment", R.id.button);
        View success = ui.screen("email_login_success_fragment");
        // The current mail is saved first, so the wait below sees when Send again replaces it.
        String sent = AccountsUi.lastMailTo(email);
        success.findViewById(R.id.resend).performClick();
        ui.waitFor("the mail sent again", () -> !sent.equals(AccountsUi.lastMailTo(email)));
        String link = AccountsUi.lastMailTo(email);
        // The token is everything after "token="; the +6 skips those six characters, so
        // "...?token=abc" gives "abc".
        String token = link.substring(link.indexOf("token=") + 6);
        // Posting the token straight to the change endpoint spends it and sets NEW.
        assertEquals(200, AccountsUi.post(AccountsUi.standIn() + "account/password/change", "application/json",
                "{\"token\":\"" + token + "\",\"newPassword\":\"" + NEW + "\"}").getResponseCode());

        // The same link, whose token is now spent, must open the reset page and then fail.
        ui.openLink(link);
        View reset = ui.screen("account_login_reset_fragment");
        AccountsUi.type(reset, R.id.passwordTextInput, "Other-Pass-2028!");
        AccountsUi.type(reset, R.id.passwordConfirmTextInput, "Other-Pass-2028!");
        ui.tapButton("account_login_reset_fragment", R.id.button);
        ui.waitForDialog("could not be changed");
        // NEW still signs in, so the refused reset left the password set by the direct change.
        assertEquals(200, signIn(email, NEW));
    }
}
