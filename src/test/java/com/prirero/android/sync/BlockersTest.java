/*
 * One test runs the activation code `ABC654321` twice in the same app, and the node answers it
 * with a blocker dialog. Declining must end on the landing page with no active event, and agreeing
 * must reach the home as person `p2`. The helper waits for the shown blocker, checks its title and
 * presses one button.
 */
package com.prirero.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.activation.landingpage.LandingPageFragment;
import com.prirero.android.dialogs.BlockerDialog;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The node's blockers: declining one ends on the landing page with nothing activated; agreeing
 * sends the code again with the agreement and the sync goes on to the home.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockersTest {
    /**
     * The node answers this code with a blocker titled "Photo consent".
     */
    private static final String CODE_WITH_BLOCKER = "ABC654321";

    @Test
    public void declinedBlockerStopsTheActivationAndAgreedOneLetsItThrough() throws Exception {
        PrireRoActivity activity = SyncHost.startApp();

        SyncFragment.startSyncFragmentWithActCode(CODE_WITH_BLOCKER, SyncParams.INSTANCE.openedFromEventList(false));
        clickBlockerButton(activity, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(SyncHost.waitFor(() -> SyncHost.fragmentIn(activity, R.id.sync_container) instanceof LandingPageFragment, 20000));
        assertNull(PrireRoApplication.getInstance().getActiveEvent());

        // The second run starts from the landing page that the declined run left.
        SyncFragment.startSyncFragmentWithActCode(CODE_WITH_BLOCKER, SyncParams.INSTANCE.openedFromEventList(false));
        clickBlockerButton(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(SyncHost.waitFor(() -> SyncHost.homeReached(activity), SyncHost.HOME_TIMEOUT_MILLIS));
        // The person id comes from the activation that went through after the agreement.
        assertEquals("p2", PrireRoApplication.getInstance().getActiveEvent().getPersonId());
    }

    private static void clickBlockerButton(PrireRoActivity activity, int button) throws InterruptedException {
        // A one-element array lets the lambda hand out the dialog it found, since a lambda can
        // only capture effectively final locals.
        BlockerDialog[] shown = new BlockerDialog[1];
        assertTrue("blocker shown", SyncHost.waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // A blocker fragment whose dialog is not created yet is skipped, so the button
                // lookup below has a dialog to use.
                if (fragment instanceof BlockerDialog && ((BlockerDialog) fragment).getDialog() != null) {
                    shown[0] = (BlockerDialog) fragment;
                    return true;
                }
            }
            return false;
        }, 20000));
        assertEquals("Photo consent", shown[0].getArguments().getString(BlockerDialog.TITLE_ARG));
        ((AlertDialog) shown[0].getDialog()).getButton(button).performClick();
        // Idling runs the main-looper work that the click posted before the caller's next wait.
        SyncHost.idle();
    }
}
