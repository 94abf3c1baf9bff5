package com.prirero.android.eventlist;

import static com.prirero.android.eventlist.EventListApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.legalrequirements.CachedLegalDocumentsStoreManager;
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl;
import com.prirero.android.legalrequirements.dialog.EventPolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Legal requirements before an activation from the event list (a class of its own: the sync that
 * consent starts runs on).
 */
@RunWith(RobolectricTestRunner.class)
public class EventPolicyConsentTest {
    /** The app's terms of use, a page of its branding on the stand-in. */
    private static final String TERMS = DS_URL + "legal/pages/temss17/terms.html";

    @Test
    public void eventPolicyAsksForConsentAndRefusingStopsTheActivation() throws Exception {
        // Dana's code (LGL...) has an event requirement of its own on the stand-in.
        addAccount(emptyMeDoc(), "dana@example.com");
        PrireRoApplication app = PrireRoApplication.getInstance();
        LegalRequirementsManagerImpl.INSTANCE.clearEventLegalRequirementsAcceptedIds(app);
        PrireRoActivity activity = start();
        assertTrue(waitFor(() -> row(activity, "Sample Event 2026") != null, 40000));

        row(activity, "Sample Event 2026").performClick();
        assertTrue("policy dialog", waitFor(() -> dialogView(activity) != null, 10000));
        // Fetched on the way: the brand's documents are cached and the event list's legal link stored.
        assertTrue("documents cached", waitFor(() -> !new CachedLegalDocumentsStoreManager()
                .getHtmlDocument(TERMS).getHtmlDataTranslations().isEmpty(), 5000));
        assertTrue(waitFor(() -> LegalRequirementsManagerImpl.INSTANCE.getStoredEventListLegalDocumentLink(app).endsWith("event-list.html"), 5000));

        dialogView(activity).findViewById(R.id.cancel_button).performClick();
        assertTrue(waitFor(() -> dialogView(activity) == null, 5000));
        assertNull("refused: no activation", fragmentOf(activity, SyncFragment.class));
        assertTrue(LegalRequirementsManagerImpl.INSTANCE.getEventLegalRequirementsAcceptedIds(app).isEmpty());

        row(activity, "Sample Event 2026").performClick();
        assertTrue(waitFor(() -> dialogView(activity) != null, 10000));
        // OK without the box ticked keeps the dialog; ticked, it hands the code on to the sync.
        dialogView(activity).findViewById(R.id.ok_button).performClick();
        idle();
        assertNotNull(dialogView(activity));
        ((CheckBox) dialogView(activity).findViewById(R.id.spp_checkbox)).setChecked(true);
        dialogView(activity).findViewById(R.id.ok_button).performClick();
        assertTrue("accepted: activation", waitFor(() -> fragmentOf(activity, SyncFragment.class) != null, 10000));
        assertEquals("LGL135790", fragmentOf(activity, SyncFragment.class).getArguments().getString(SyncFragment.ACTCODE_ARG));
        assertEquals(Collections.singleton("event-rules-2026"), LegalRequirementsManagerImpl.INSTANCE.getEventLegalRequirementsAcceptedIds(app));
    }

    private static View dialogView(PrireRoActivity activity) {
        EventPolicyDialog dialog = fragmentOf(activity, EventPolicyDialog.class);
        return dialog == null ? null : dialog.getView();
    }
}
