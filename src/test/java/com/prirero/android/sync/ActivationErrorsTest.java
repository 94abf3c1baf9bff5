package com.prirero.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.activation.landingpage.LandingPageFragment;
import com.prirero.android.dialogs.SimpleDialog;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.tasks.LoadKickbackTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The error ends of the activation chain (one app, one case after the other: the app keeps its
 * Application in static fields): each shows the error the code maps it to and goes back to the
 * landing page with no active event.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationErrorsTest {

    @Test
    public void wrongCodesUnreachableNodeAndRefusedAccessEndOnTheLandingPage() throws Exception {
        PrireRoActivity activity = SyncHost.startApp();
        // A code of the event that the node does not know.
        assertTrue(failActivation(activity, "ABC000000").endsWith("(1152)"));
        // A short code that the directory does not know.
        assertTrue(failActivation(activity, "XYZ123456").endsWith("(1118)"));
        // The directory answers a node that does not answer.
        assertTrue(failActivation(activity, "UNR123456").endsWith("(1159)"));
        // The node's access check refuses the attendee: its own title and text are shown.
        String refused = failActivation(activity, "ABC999999");
        assertTrue(refused, refused.startsWith("Access restricted: Your registration"));
        assertTrue(refused, refused.endsWith("(1173)"));
    }

    private static String failActivation(PrireRoActivity activity, String code) throws Exception {
        SyncFragment.startSyncFragmentWithActCode(code, SyncParams.INSTANCE.openedFromEventList(false));
        SyncHost.idle();
        assertTrue(code, SyncHost.waitFor(() -> SyncHost.errorMessage(activity) != null
                && SyncHost.fragmentIn(activity, R.id.sync_container) instanceof LandingPageFragment, 30000));
        assertNull(code, PrireRoApplication.getInstance().getActiveEvent());
        String message = SyncHost.errorMessage(activity);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SimpleDialog) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
        SyncHost.idle();
        assertNull(SyncHost.errorMessage(activity));
        return message;
    }

    @Test
    public void aKickbackTheNodeLacksFailsTheLoad() throws Exception {
        NavApp.start();
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        event.setKickbacks(new HashSet<>(Collections.singleton("no-such-kickback")));
        AtomicReference<String> end = new AtomicReference<>();
        LoadKickbackTask task = new LoadKickbackTask() {
            @Override
            protected void onSuccess() {
                end.set("success");
            }

            @Override
            protected void onError(Throwable e) {
                end.set("error");
            }
        };
        task.setEvent(event);
        task.execute();
        assertEquals("error", NavApp.await("the kickbacks' end", end::get));
    }
}
