/*
 * Maps each navigation key string to the fragment class that renders that kind of screen. Callers
 * resolve a key with fromString and then read getFragmentClass to know what to create. toString
 * returns the key rather than the constant name, so fromString(t.toString()) gives back t.
 * Unmatched keys fall through to UNKNOWN instead of failing.
 */
package com.prirero.android;

import com.prirero.android.camera.CameraNavUi;
import com.prirero.android.fragments.BlocksListNavFragment;
import com.prirero.android.fragments.BlocksNavFragment;
import com.prirero.android.fragments.CarouselNavFragment;
import com.prirero.android.fragments.ConversationNavFragment;
import com.prirero.android.fragments.DocumentNavFragment;
import com.prirero.android.fragments.EnumNavFragment;
import com.prirero.android.fragments.ListNavFragment;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.fragments.MailNavFragment;
import com.prirero.android.fragments.MediaNavFragment;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.NewMessageNavFragment;
import com.prirero.android.fragments.ScanNavFragment;
import com.prirero.android.fragments.ScannerNavFragment;
import com.prirero.android.fragments.SearchNavFragment;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.fragments.VoteCommentNavFragment;
import com.prirero.android.fragments.VrNavFragment;
import com.prirero.android.fragments.WebViewNavFragment;
import com.prirero.android.fragments.agenda.AgendaNavFragment;
import com.prirero.android.meeting.newmeeting.NewMeetingNavUi;
import com.prirero.android.notes.NoteNavUi;

public enum NavFragmentType {
    EnumNav("enum_nav", EnumNavFragment.class),
    BlocksNav("blocks_nav", BlocksNavFragment.class),
    BetterBlocksNav("blocks_list_nav", BlocksListNavFragment.class),
    CameraNav("camera_nav", CameraNavUi.class),
    ConversationNav("conversation_nav", ConversationNavFragment.class),
    CarouselNav("carousel_nav", CarouselNavFragment.class),
    ListNav("list_nav", ListNavFragment.class),
    MailNav("mail_nav", MailNavFragment.class),
    NoteNav("note_nav", NoteNavUi.class),
    NewMessageNav("newmessage_nav", NewMessageNavFragment.class),
    NewMeetingNav("newmeeting_nav", NewMeetingNavUi.class),
    SearchNav("search_nav", SearchNavFragment.class),
    ScanNav("scan_nav", ScanNavFragment.class),
    ScannerNav("scanner_nav", ScannerNavFragment.class),
    SessionsNav("sessionslist_nav", SessionsNavFragment.class),
    AgendaNav("agenda_nav", AgendaNavFragment.class),
    WebViewNav("webview_nav", WebViewNavFragment.class),
    VoteCommentNav("votecomment_nav", VoteCommentNavFragment.class),
    VrNav("vr_nav", VrNavFragment.class),
    DocumentNav("document_nav", DocumentNavFragment.class),
    MediaNav("media_nav", MediaNavFragment.class),
    LoadingNav("downloading_nav", LoadingFragment.class),
    /**
     * UNKNOWN has no fragment class, so a caller of getFragmentClass must check for null before
     * creating anything.
     */
    UNKNOWN("", null);

    protected String navString;
    protected Class<? extends NavFragment> fragmentClass;

    NavFragmentType(String navString, Class<? extends NavFragment> fragmentClass) {
        this.navString = navString;
        this.fragmentClass = fragmentClass;
    }

    public String getNavString() {
        return this.navString;
    }

    public Class<? extends NavFragment> getFragmentClass() {
        return this.fragmentClass;
    }

    @Override
    public String toString() {
        return this.navString;
    }

    /**
     * Scans the constants in declaration order with case-sensitive equality. For example,
     * "blocks_list_nav" returns BetterBlocksNav, while "BLOCKS_LIST_NAV" returns UNKNOWN. A null
     * argument matches nothing and also returns UNKNOWN, and an empty string matches UNKNOWN's own
     * empty key.
     */
    public static NavFragmentType fromString(String navFragmentString) {
        for (NavFragmentType nft : NavFragmentType.values()) {
            if (nft.navString.equals(navFragmentString)) {
                return nft;
            }
        }
        return UNKNOWN;
    }
}
