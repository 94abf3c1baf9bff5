package com.prirero.android.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.StandIn;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.branding.manager.BrandingManagerImpl;
import com.prirero.android.dialogs.SimpleDialog;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.models.MeDoc;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.sync.SyncHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app against the stand-in servers and drives its activation screens (shared by the tests here). */
public final class ActivationDriver {
    public final PrireRoActivity activity;
    private final ActivityController<PrireRoActivity> controller;

    /** The sync screens created since the start (a sync that fails at once is gone by the next look). */
    private final List<SyncFragment> syncs = new ArrayList<>();

    private ActivationDriver(ActivityController<PrireRoActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static ActivationDriver start() {
        return start(null);
    }

    /** Starts the launcher activity, with the intent (a link) when given. */
    static ActivationDriver start(Intent intent) {
        return start(intent, false);
    }

    /** Starts the launcher activity, with the intent (a link) when given, the directory service cut if asked. */
    static ActivationDriver start(Intent intent, boolean cutTheDirectoryService) {
        StandIn.pointAppAtStandIn();
        if (cutTheDirectoryService) {
            cutTheDirectoryService();
        }
        // A device has an id (Robolectric's has none; the error reports read it).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c0ffee0000005");
        // The loaded MeDoc outlives a test in this process: start as a new install, with no events or accounts.
        MeDoc meDoc = MeDoc.get().blockingGet();
        meDoc.getAccounts().clear();
        meDoc.getEvents().clear();
        meDoc.setLastEventKey(null);
        meDoc.save().blockingAwait();
        // Nor a branding switched to by the universal login (kept in memory).
        BrandingManagerImpl.getInstance().setRebranding("");
        SyncHost.bindReplicationService();
        ActivityController<PrireRoActivity> controller = Robolectric.buildActivity(PrireRoActivity.class, intent).create();
        ActivationDriver driver = new ActivationDriver(controller);
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                if (f instanceof SyncFragment) {
                    driver.syncs.add((SyncFragment) f);
                }
            }
        }, true);
        controller.start().postCreate(null).resume().visible();
        return driver;
    }

    /** The activity made anew with its saved state, as after a rotation. */
    PrireRoActivity recreate() {
        return controller.recreate().get();
    }

    /** A link that reaches the running activity. */
    void newIntent(Intent intent) {
        controller.newIntent(intent);
    }

    /** Runs the main looper until the condition holds, or fails after the time bound. */
    void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 60000, condition);
    }

    public void waitFor(String what, long millis, BooleanSupplier condition) {
        if (NavApp.poll(millis, condition::getAsBoolean) == null) {
            throw new AssertionError("Timed out waiting for " + what + "\n" + dump());
        }
    }

    Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the fragment with the tag is added and has its view. */
    View waitForScreen(String tag) {
        waitFor("screen " + tag, () -> fragment(tag) != null && fragment(tag).getView() != null);
        return fragment(tag).getView();
    }

    /** The landing page once its button shows (activation pages and legal requirements loaded). */
    View landing() {
        View landing = waitForScreen("landing_fragment");
        waitFor("the landing button", () -> landing.findViewById(R.id.button).getVisibility() == View.VISIBLE);
        return landing;
    }

    /** The activation list page, from the landing page's button. */
    View activationList() {
        landing().findViewById(R.id.button).performClick();
        return waitForScreen("activation_list_page_fragment");
    }

    /** The invitation's row of the events screen, from the activation list's email PIN page, the email and its mailed PIN. */
    public View invitationRow(String email, String pin, String title) {
        withText(activationList(), "Send PIN").performClick();
        View emailPage = waitForScreen("email_login_fragment");
        acceptPolicies(emailPage);
        type(emailPage, R.id.emailTextInput, email);
        emailPage.findViewById(R.id.continueButton).performClick();

        View pinPage = waitForScreen("email_login_success_fragment");
        // All six boxes are seen whole, on a 320 dp wide screen too.
        View sixth = pinPage.findViewById(R.id.digit5);
        waitFor("the PIN boxes laid out", () -> sixth.getWidth() > 0);
        Rect seen = new Rect();
        assertTrue(sixth.getGlobalVisibleRect(seen));
        assertEquals(sixth.getWidth(), seen.width());
        ((EditText) pinPage.findViewById(R.id.hiddenDigitText)).setText(pin);

        View events = waitForScreen("events");
        waitFor("the invitation", () -> withText(events, title) != null);
        View row = withText(events, title);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Lets the time pass, on the main looper's clock as for the app's background work. */
    public void pass(long millis) {
        NavApp.poll(millis, () -> null);
    }

    /** The event login page, from the activation list, filled in with the email and the code. */
    View eventLogin(String email, String code) {
        ViewGroup buttons = activationList().findViewById(R.id.activationListButton);
        buttons.getChildAt(1).performClick();
        View login = waitForScreen("event_login_fragment");
        acceptPolicies(login);
        type(login, R.id.emailTextInput, email);
        type(login, R.id.passwordTextInput, code);
        return login;
    }

    /** Waits for the sync screen and checks the code it was handed. */
    public SyncFragment assertSyncStartedWith(String code) {
        waitFor("the sync screen", () -> !syncs.isEmpty());
        assertEquals(1, syncs.size());
        SyncFragment sync = syncs.get(0);
        assertNotNull(sync.getArguments());
        assertEquals(code, sync.getArguments().getString(SyncFragment.ACTCODE_ARG));
        return sync;
    }

    /**
     * From now on the directory service answers 404 to everything. Called right before a hand-over
     * to the sync: the sync then ends at its first step (the code's event is not found) and goes
     * back to the landing page, instead of going on with the activation, whose work would outlive
     * the test (the sync has tests of its own). Before it, the activation's own steps ran
     * against the stand-in.
     */
    static void cutTheDirectoryService() {
        DirectoryService.setCustomDsUrl(System.getProperty("prirero.ds.url").replace("/api/v1/", "/no-such-service/"));
    }

    /** Waits until the sync handed on to has ended (see cutTheDirectoryService). */
    void letTheSyncEnd() {
        waitFor("the end of the sync", () -> fragment("sync") == null);
    }

    public static View withText(View view, String text) {
        return NavApp.label(view, text);
    }

    static void type(View screen, int textInputLayoutId, String text) {
        ((TextInputLayout) screen.findViewById(textInputLayoutId)).getEditText().setText(text);
    }

    /** Ticks the policy check box (the app's legal requirements) on the screen. */
    static void acceptPolicies(View screen) {
        CheckBox box = screen.findViewById(R.id.spp_checkbox);
        if (box != null && !box.isChecked()) {
            box.performClick();
        }
    }

    /** The message of the error dialog shown, or null. */
    String dialogMessage() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SimpleDialog) {
                return ((SimpleDialog) f).geMessage();
            }
        }
        return null;
    }

    public String dump() {
        StringBuilder out = new StringBuilder();
        dump(activity.getWindow().getDecorView(), "", out);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            out.append("fragment ").append(f.getTag()).append(' ').append(f.getClass().getSimpleName()).append('\n');
        }
        return out.toString();
    }

    private static void dump(View view, String indent, StringBuilder out) {
        String id = view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        out.append(indent).append(view.getClass().getSimpleName()).append(id)
                .append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                .append(view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "").append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
