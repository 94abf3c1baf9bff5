package com.prirero.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.StandIn;
import com.prirero.android.activation.activationpage.ActivationPageFragment;
import com.prirero.android.branding.manager.BrandingManagerImpl;
import com.prirero.android.models.MeDoc;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.navigation.NavApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** Starts the app against the stand-in and drives its activation screens as a user would. */
final class AccountsUi {
    static final String ALEX = "alex@example.com";
    static final String ALEX_PASSWORD = "Sample-Pass-2026";
    /** An attendee whose invitation no other test keeps activated (the stand-in lists it until then). */
    static final String ROBIN = "robin@example.com";
    private static final long TIMEOUT_MS = 40000;

    final ActivityController<PrireRoActivity> controller;
    final PrireRoActivity activity;

    private AccountsUi(ActivityController<PrireRoActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * The app's stored "me" document outlives a test in the same process (its load is cached):
     * the accounts and events a test added are dropped (their activations revoked on the node), so
     * the next start is a first start again.
     */
    static void forgetAccountsAndEvents() {
        StandIn.revokeInstalledActivations();
        MeDoc meDoc = MeDoc.getCachedMeDocument();
        if (meDoc != null) {
            meDoc.getAccounts().clear();
            meDoc.getEvents().clear();
            meDoc.setLastEventKey(null);
        }
        BrandingManagerImpl.getInstance().setRebranding("");
    }

    /** The app's start, pointed at the stand-in servers. */
    static AccountsUi start() {
        StandIn.pointAppAtStandIn();
        // A device has an id of its own (the forms send it); Robolectric's has none until set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        AccountsUi ui = new AccountsUi(Robolectric.buildActivity(PrireRoActivity.class).setup());
        ui.idle();
        return ui;
    }

    /** Runs the main looper until the condition gives a non-null, non-false value. */
    <T> T waitFor(String what, Callable<T> condition) {
        return NavApp.await(what, TIMEOUT_MS, () -> {
            try {
                return condition.call();
            } catch (Exception notThereYet) {
                return null;
            }
        });
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits for the fragment with this tag to be shown, and gives its view. */
    View screen(String tag) {
        return waitFor("screen " + tag, () -> {
            Fragment f = fragment(tag);
            return f != null && f.isResumed() ? f.getView() : null;
        });
    }

    /** Taps the view (a plain button or link) until the screen with this tag shows. */
    View tapUntil(View view, String tag) {
        return waitFor("screen " + tag + " after a tap", () -> {
            Fragment f = fragment(tag);
            if (f == null && view.isShown()) {
                view.performClick();
                return null;
            }
            return f != null && f.isResumed() ? f.getView() : null;
        });
    }

    /** Taps the page's own button once its presenter has enabled it. */
    void tapButton(String pageTag, int buttonId) {
        Fragment page = fragment(pageTag);
        View button = page.getView().findViewById(buttonId);
        waitFor("the enabled button of " + pageTag, () -> button.isShown() && isButtonEnabled(page));
        button.performClick();
        idle();
    }

    /** Whether the page's presenter has enabled its button (a disabled one ignores taps). */
    static boolean isButtonEnabled(Fragment page) throws ReflectiveOperationException {
        Field enabled = ActivationPageFragment.class.getDeclaredField("isButtonEnabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(page);
    }

    // The stand-in's activation pages (sample/activation-pages.json), in the list's order.
    static final int ACCOUNT_PAGE = 2;
    static final int PUBLIC_PAGE = 3;
    static final int THIRD_PARTY_PAGE = 4;

    /** The landing page's button, then the activation page's button in the list. */
    View openPage(int page, String tag) {
        View landing = screen("landing_fragment");
        View list = tapUntil(landing.findViewById(R.id.button), "activation_list_page_fragment");
        return tapUntil(((ViewGroup) list.findViewById(R.id.activationListButton)).getChildAt(page), tag);
    }

    /** The manual account login: the account landing page's "Sign in with a password". */
    View accountLogin() {
        View landing = openPage(ACCOUNT_PAGE, "account_login_landing_fragment");
        return tapUntil(landing.findViewById(R.id.loginManually), "account_login_fragment");
    }

    static void type(View screen, int inputId, String text) {
        ((TextInputLayout) screen.findViewById(inputId)).getEditText().setText(text);
    }

    /** Types into the form field of a configured form (its key is the field's tag). */
    static void typeInForm(View screen, String key, String text) {
        ((TextInputLayout) screen.findViewById(R.id.formContainer).findViewWithTag(key)).getEditText().setText(text);
    }

    static CharSequence error(View screen, int inputId) {
        return ((TextInputLayout) screen.findViewById(inputId)).getError();
    }

    /** Ticks every policy checkbox of the screen. */
    static void acceptPolicies(View view) {
        if (view instanceof CheckBox && !((CheckBox) view).isChecked()) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                acceptPolicies(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The visible view showing this text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a dialog whose message holds the text. */
    void waitForDialog(String text) {
        waitFor("a dialog saying " + text, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) {
                return false;
            }
            TextView message = dialog.findViewById(android.R.id.message);
            return message != null && message.getText().toString().contains(text);
        });
    }

    /**
     * Waits for the sync screen and checks the code it was handed. The sync then installs the
     * event in the background: that is waited for too, so that it can't land in the next test.
     */
    void assertSyncStartedWith(String code) {
        Fragment sync = waitFor("the sync screen", () -> fragment("sync"));
        assertEquals(code, sync.getArguments().getString(SyncFragment.ACTCODE_ARG));
        waitFor("the event installed by the sync", () -> MeDoc.getCachedMeDocument().getEvents().values().stream()
                .anyMatch(event -> code.equals(event.getActcode())));
        settleSync();
    }

    /**
     * After the hand-over the sync goes on in the background and posts to the main looper. It is
     * let run a few seconds here, in this test's app, so that its work lands here and not in the
     * next test (its own failures after the hand-over are the sync's, not this job's).
     */
    private void settleSync() {
        try {
            NavApp.poll(6000, () -> null);
        } catch (RuntimeException afterTheHandOver) {
            // the sync's own
        }
    }

    /** A link opened by the browser or a mail app, coming back to the running app. */
    void openLink(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)));
        idle();
    }

    // The stand-in, reached directly (as the mail reader or browser would)

    static String standIn() {
        return System.getProperty("prirero.ds.url");
    }

    /** The last mail the stand-in sent to the address. */
    static String lastMailTo(String email) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(standIn() + "stand-in/mailbox?to=" + enc(email)).openConnection();
        try (InputStream in = c.getInputStream()) {
            JsonNode mails = new ObjectMapper().readTree(in);
            return mails.size() == 0 ? null : mails.get(mails.size() - 1).path("text").asText();
        }
    }

    /** Posts a form to the stand-in; gives the connection (redirects not followed). */
    static HttpURLConnection post(String url, String contentType, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return c;
    }

    /** An account of its own for a test that changes it. */
    static String newAccount(String password) throws IOException {
        String email = "acct" + System.nanoTime() + "@example.com";
        HttpURLConnection c = post(standIn() + "account/signup", "application/json",
                "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        assertEquals(200, c.getResponseCode());
        return email;
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
