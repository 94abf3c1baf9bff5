package com.prirero.android.eventlist;

import static com.prirero.android.eventlist.EventListApp.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.eventlist.fragment.AccountsFragment;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The event list's jobs, each from the app's start against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class EventListJobsTest {
    private static final String TITLE = "Sample Event 2026";

    @Test
    public void listShowsTheSignedInAccountsInvitationsAndFiltersThem() throws Exception {
        addAccount(emptyMeDoc(), "robin@example.com");
        PrireRoActivity activity = start();
        assertTrue("the invitation's row", waitFor(() -> row(activity, TITLE) != null, 40000));

        EventListFragment list = eventList(activity);
        // Injected through DaggerAppComponent and the activity's supportFragmentInjector.
        assertNotNull(list.trHelper);
        assertTrue(list.trHelper != TrHelper.getInstance());

        // The sample event is in production and still to come: the past filter hides it, the upcoming one
        // shows it, and with no event in testing there is no testing filter.
        View filters = list.getView().findViewById(R.id.filterControls);
        assertNull(findText(filters, "Testing"));
        findText(filters, "Past").performClick();
        assertTrue(waitFor(() -> row(activity, TITLE) == null, 5000));
        findText(filters, "Upcoming").performClick();
        assertTrue(waitFor(() -> row(activity, TITLE) != null, 5000));
    }

    @Test
    public void accountsSheetRemovesTheAccountAndRevokesItsToken() throws Exception {
        String token = addAccount(emptyMeDoc(), "robin@example.com");
        PrireRoActivity activity = start();
        assertTrue(waitFor(() -> row(activity, TITLE) != null, 40000));

        Toolbar toolbar = eventList(activity).getView().findViewById(R.id.events_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_accounts, 0);
        assertTrue("accounts sheet", waitFor(() -> fragmentOf(activity, AccountsFragment.class) != null
                && fragmentOf(activity, AccountsFragment.class).getView() != null, 5000));
        View sheet = fragmentOf(activity, AccountsFragment.class).getView();
        assertNotNull(findText(sheet, "robin@example.com"));

        ((View) findText(sheet, "robin@example.com").getParent()).findViewById(R.id.trash).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("account removed", waitFor(() -> MeDoc.getCachedMeDocument().getAccounts().isEmpty(), 5000));
        assertNull(findText(sheet, "robin@example.com"));
        // The DS no longer gives invitations for the revoked token.
        assertTrue("token revoked", waitFor(() -> {
            try {
                return post(DS_URL + "invitations", "{\"invitationToken\":\"" + token + "\"}", null).startsWith("401");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void removingAnInstalledEventDropsItsRowItsDataAndItsActivation() throws Exception {
        PrireRoEvent installed = addInstalledEvent(emptyMeDoc(), "ABC654321", "p2", "testing");
        PrireRoActivity activity = start();
        // Before its first sync an installed event has no description: its row shows its id.
        assertTrue(waitFor(() -> row(activity, "demo2026") != null, 40000));
        // An event in testing brings the testing filter.
        assertTrue(waitFor(() -> findText(eventList(activity).getView().findViewById(R.id.filterControls), "Testing") != null, 5000));

        row(activity, "demo2026").performLongClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("remove_installed_event_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("row removed", waitFor(() -> row(activity, "demo2026") == null, 10000));
        assertTrue("event removed", waitFor(() -> MeDoc.getCachedMeDocument().getEvents().isEmpty(), 5000));
        // The node revoked the activation: the DS tells the app to drop the event.
        assertTrue("activation revoked", waitFor(() -> {
            try {
                return get(DS_URL + "eid/demo2026", installed.getServerAuthKey()).contains("\"revoke_app_access\":true");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertFalse(eventList(activity) == null);
    }
}
