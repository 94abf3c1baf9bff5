/*
 * Drives two jobs from a started PrireRoActivity and checks which dialog fragment each one opens.
 * One test posts a local broadcast asking the activity to run the showlegalrequirements function
 * with a URL, then expects a PolicyDialog that carries that URL. The other clicks the landing
 * footer and walks the open-source licence dialog from its list to one licence text and back out.
 * Both rely on the EventListApp helpers start, idle, waitFor, fragmentOf and findText, with
 * waitFor polling a condition up to a time limit.
 */
package com.prirero.android.eventlist;

import static com.prirero.android.eventlist.EventListApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.attributions.OpenSourceDialog;
import com.prirero.android.legalrequirements.policy.PolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The legal document shown again (showlegalrequirements) and the open-source licences, from the app's start against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LegalAndLicencesJobsTest {
    /** The app's terms of use, a page of its branding on the stand-in. */
    private static final String TERMS = DS_URL + "legal/pages/temss17/terms.html";

    @Test
    public void showLegalRequirementsFunctionShowsTheDocumentAgain() throws Exception {
        emptyMeDoc();
        PrireRoActivity activity = start();
        idle();
        // The function request is a map with "method" and "params" entries; the cast to HashMap is
        // needed because Map is not Serializable and putExtra takes the Serializable overload.
        Map<String, Object> target = new HashMap<>();
        target.put("method", "showlegalrequirements");
        target.put("params", Collections.singletonMap("url", TERMS));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(PrireRoActivity.EXECUTE_PRIRERO_FUNCTION).putExtra("target_object", (HashMap<String, Object>) target));

        assertTrue("policy shown", waitFor(() -> fragmentOf(activity, PolicyDialog.class) != null, 5000));
        // The dialog gets the URL under the "url_policy_arg" argument, so a match shows the
        // broadcast's params reached it unchanged.
        assertEquals(TERMS, fragmentOf(activity, PolicyDialog.class).getArguments().getString("url_policy_arg"));
    }

    @Test
    public void landingFooterOpensTheOpenSourceLicences() throws Exception {
        emptyMeDoc();
        PrireRoActivity activity = start();
        // The footer is polled until it is shown and has non-empty text, so the click below lands
        // on the filled landing screen.
        assertTrue("landing footer", waitFor(() -> {
            TextView footer = activity.findViewById(R.id.center_footer);
            return footer != null && footer.isShown() && footer.getText().length() > 0;
        }, 40000));
        activity.findViewById(R.id.center_footer).performClick();

        // Waiting for a row reading "OkHttp" means the list has bound its items before the count
        // below is taken.
        assertTrue("licences", waitFor(() -> fragmentOf(activity, OpenSourceDialog.class) != null
                && fragmentOf(activity, OpenSourceDialog.class).getView() != null
                && findText(fragmentOf(activity, OpenSourceDialog.class).getView(), "OkHttp") != null, 10000));
        View dialog = fragmentOf(activity, OpenSourceDialog.class).getView();
        RecyclerView list = dialog.findViewById(R.id.policiesList);
        // The licence list is expected to hold exactly 14 entries.
        assertEquals(14, list.getAdapter().getItemCount());

        findText(dialog, "OkHttp").performClick();
        idle();
        // Choosing a licence swaps the list for the web view that shows its text.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.policyWebView).getVisibility());
        assertFalse(list.isShown());
        // Back leaves the licence text for the list, then closes the dialog.
        fragmentOf(activity, OpenSourceDialog.class).getDialog().onBackPressed();
        idle();
        assertTrue(list.isShown());
        fragmentOf(activity, OpenSourceDialog.class).getDialog().onBackPressed();
        assertTrue(waitFor(() -> fragmentOf(activity, OpenSourceDialog.class) == null, 5000));
    }
}
