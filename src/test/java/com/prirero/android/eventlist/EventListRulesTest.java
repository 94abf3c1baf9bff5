/*
 * Exercises the event list presenters and the legal requirements manager directly, without the
 * list's UI, against the servers emptyMeDoc points the app at. record subscribes to a presenter's
 * actions so that each action it emits lands in a list in order, and the tests check entries by
 * index. callback maps each of the three legal requirement outcomes to a value in an
 * AtomicReference. The tests poll until it is non-null and then compare it.
 */
package com.prirero.android.eventlist;

import static com.prirero.android.eventlist.EventListApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.eventlist.data.EventListAction;
import com.prirero.android.eventlist.data.EventListActionType;
import com.prirero.android.eventlist.data.EventListRepositoryError;
import com.prirero.android.eventlist.data.EventRowInfo;
import com.prirero.android.eventlist.data.TPLError;
import com.prirero.android.fragments.accounts.AccountsContract;
import com.prirero.android.fragments.accounts.AccountsPresenter;
import com.prirero.android.legalrequirements.LegalRequirementsManager;
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl;
import com.prirero.android.legalrequirements.data.LegalRequirement;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the event list's jobs rest on: the presenters' branches and the legal requirements' answers. */
@RunWith(RobolectricTestRunner.class)
public class EventListRulesTest {

    @Test
    public void invitationErrorsShowTheirDialogAndAnUnauthorizedAccountIsDropped() throws Exception {
        MeDoc meDoc = emptyMeDoc();
        // A third-party login account, stored with its form URL and username, whose errors the
        // presenter reports below.
        meDoc.storeThirdPartyLoginAccount("partner@example.com", DS_URL + "forms/third-party-login",
                Collections.singletonMap("username", "partner@example.com")).blockingAwait();
        EventListPresenter presenter = new EventListPresenter();
        List<EventListAction> actions = record(presenter);

        // A 500 for the account gives error dialog 1703 and leaves the account in place.
        presenter.eventsDataErrorReceived(new EventListRepositoryError(500, "partner@example.com"));
        assertEquals(new EventListAction(EventListActionType.SHOW_ERROR_DIALOG, new TPLError(1703, "account.tpl.invitations_failed")), actions.get(0));
        assertTrue(meDoc.getAccounts().containsKey("partner@example.com"));

        // A 401 gives dialog 1704 and also drops the account, which happens in the background,
        // hence the wait.
        presenter.eventsDataErrorReceived(new EventListRepositoryError(401, "partner@example.com"));
        assertEquals(new EventListAction(EventListActionType.SHOW_ERROR_DIALOG, new TPLError(1704, "account.tpl.unauthorized")), actions.get(1));
        assertTrue("401 drops the account", waitFor(() -> !meDoc.getAccounts().containsKey("partner@example.com"), 5000));
    }

    @Test
    public void tappingARowInstallsTheInvitationSwitchesEventOrReturnsToTheActiveOne() throws Exception {
        emptyMeDoc();
        EventListPresenter presenter = new EventListPresenter();
        List<EventListAction> actions = record(presenter);

        EventRowInfo invitationRow = new EventRowInfo(EventRowInfo.Type.INVITATION, "demo2026", "p1");
        invitationRow.invitation = new Invitation();
        invitationRow.invitation.actcode = "ABC123456";
        // An invitation row asks to install using the invitation's activation code.
        presenter.eventItemClicked(invitationRow);
        assertEquals(new EventListAction(EventListActionType.INSTALL_INVITATION, "ABC123456"), actions.get(0));

        PrireRoEvent installed = new PrireRoEvent();
        installed.setEventId("demo2026");
        installed.setPersonId("p2");
        EventRowInfo eventRow = new EventRowInfo(EventRowInfo.Type.EVENT, "demo2026", "p2");
        eventRow.event = installed;
        // An installed event that is not active asks to switch to it.
        presenter.eventItemClicked(eventRow);
        assertEquals(new EventListAction(EventListActionType.SWITCH_EVENT, installed), actions.get(1));

        // Once the same event is active, tapping its row only pops back; finally resets the active
        // event so later tests start without one.
        PrireRoApplication.getInstance().setActiveEvent(installed);
        try {
            presenter.eventItemClicked(eventRow);
            assertEquals(EventListActionType.POP_FRAGMENT, actions.get(2).getType());
        } finally {
            PrireRoApplication.getInstance().setActiveEvent(null);
        }
    }

    @Test
    public void invitationsAreReloadedOnShowOnlyAfterTheAccountsLongestRefreshDelay() throws Exception {
        MeDoc meDoc = emptyMeDoc();
        EventListPresenter presenter = new EventListPresenter();

        // No account asks for refreshes: never.
        presenter.viewHidden();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        assertFalse(presenter.shouldUpdateListOfInvitations());

        meDoc.storeEmailAccount("a@example.com", "t1").blockingAwait();
        meDoc.storeEmailAccount("b@example.com", "t2").blockingAwait();
        // Two accounts with delays of 60 s and 300 s; the longest, 300 s, is the one that counts.
        meDoc.getAccounts().get("a@example.com").maxRefreshDelayInSec = 60L;
        meDoc.getAccounts().get("b@example.com").maxRefreshDelayInSec = 300L;
        presenter.viewHidden();
        // 299 s after hiding is below 300, so no reload.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(299));
        assertFalse("below the longest delay", presenter.shouldUpdateListOfInvitations());
        // Hiding again restarts the count; exactly 300 s later the reload is due, so the threshold
        // is reached at 300 and not only after it.
        presenter.viewHidden();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        assertTrue(presenter.shouldUpdateListOfInvitations());
    }

    @Test
    public void revokingAnUnknownTokenReportsTheServersError() throws Exception {
        emptyMeDoc();
        // A token the server does not know, which is expected to come back as error 404.
        MeDoc.AccountType account = MeDoc.AccountType.createEmailAccount("nobody@example.com", "no-such-token");
        AtomicReference<String> result = new AtomicReference<>();
        // Each outcome writes a different string, so a null result means the call has not answered
        // yet.
        new AccountsPresenter().revokeInvitationToken(account, new AccountsContract.RevokeInvitationListener() {
            @Override
            public void onRevokeSuccess() {
                result.set("revoked");
            }

            @Override
            public void onRevokeError(int errorCode) {
                result.set("error " + errorCode);
            }
        });
        assertTrue(waitFor(() -> result.get() != null, 5000));
        assertEquals("error 404", result.get());
    }

    @Test
    public void legalRequirementsAnswersLeadToConsentNothingToAcceptOrFailure() throws Exception {
        emptyMeDoc();
        LegalRequirementsManagerImpl legal = LegalRequirementsManagerImpl.INSTANCE;
        String brand = PrireRoApplication.getInstance().getAppBranding();

        // Requirements of their own (LGL): consent is asked, with the fields mapped.
        AtomicReference<Object> answer = new AtomicReference<>();
        // "LGL" has requirements of its own; the first one's id, label, acceptance flag and link
        // are checked.
        legal.getLegalRequirementsForBrandAndShortCode(brand, "LGL", callback(answer), "test");
        assertTrue(waitFor(() -> answer.get() != null, 5000));
        LegalRequirement requirement = ((List<LegalRequirement>) answer.get()).get(0);
        assertEquals("event-rules-2026", requirement.id);
        assertEquals("privacy policy", requirement.linkLabel);
        assertFalse(requirement.isAccepted);
        // Its link is that document's page on the stand-in, under the branding asked for.
        assertEquals(DS_URL + "legal/pages/" + brand + "/privacy.html", requirement.link);
        assertTrue(get(requirement.link, null).contains("<h1>Privacy policy</h1>"));
        // A branding the DS does not serve has no requirements.
        answer.set(null);
        // An unknown branding ends in onDownloadMissing rather than a failure.
        legal.getLegalRequirementsForBrandAndShortCode("no-such-brand", "LGL", callback(answer), "test");
        assertTrue(waitFor(() -> answer.get() != null, 5000));
        assertEquals("missing", answer.get());

        // An empty list (ABC) and an unknown code (404) have nothing to accept.
        answer.set(null);
        // An empty list ("ABC") and an unknown short code ("ZZZ") both end in onDownloadMissing.
        legal.getLegalRequirementsForBrandAndShortCode(brand, "ABC", callback(answer), "test");
        assertTrue(waitFor(() -> answer.get() != null, 5000));
        assertEquals("missing", answer.get());
        answer.set(null);
        legal.getLegalRequirementsForBrandAndShortCode(brand, "ZZZ", callback(answer), "test");
        assertTrue(waitFor(() -> answer.get() != null, 5000));
        assertEquals("missing", answer.get());

        // No answer at all (nothing listens there) is a failure.
        DirectoryService.setCustomDsUrl(DS_URL.replaceFirst(":[0-9]+/", ":1/"));
        answer.set(null);
        legal.getLegalRequirementsForBrandAndShortCode(brand, "ABC", callback(answer), "test");
        assertTrue(waitFor(() -> answer.get() != null, 10000));
        assertEquals("failed", answer.get());
    }

    /**
     * Success stores the list, failure stores "failed" and missing stores "missing", which keeps
     * the three outcomes apart in one reference.
     */
    private static LegalRequirementsManager.LoadLegalRequirementsCallback callback(AtomicReference<Object> answer) {
        return new LegalRequirementsManager.LoadLegalRequirementsCallback() {
            @Override
            public void onDownloadSuccess(ArrayList<LegalRequirement> legalRequirements) {
                answer.set(legalRequirements);
            }

            @Override
            public void onDownloadFailed(Throwable error) {
                answer.set("failed");
            }

            @Override
            public void onDownloadMissing() {
                answer.set("missing");
            }
        };
    }

    private static List<EventListAction> record(EventListPresenter presenter) {
        List<EventListAction> actions = new ArrayList<>();
        // observeForever needs no lifecycle owner; each action the presenter emits is appended in
        // the order it comes.
        presenter.getEventListAction().observeForever(actions::add);
        return actions;
    }
}
