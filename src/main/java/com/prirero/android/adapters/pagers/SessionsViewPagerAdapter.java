/*
 * Keeps a list of session pages and serves one SessionsListFragment per page to a ViewPager.
 * updateList replaces the pages, addList merges incoming pages into equal existing ones and
 * appends the rest, and clear empties them; each then calls notifyDataSetChanged. The current
 * search text and filters are stored so that fragments built later by getItem receive them, and
 * they are also sent as local broadcasts under action names declared by SessionsListFragment.
 * finishUpdate logs and reports NullPointerException and IllegalStateException from the superclass
 * instead of letting them propagate.
 */
package com.prirero.android.adapters.pagers;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Stream;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.SessionsListFragment;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.navdoc.SessionsNavDoc;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;

public class SessionsViewPagerAdapter extends FragmentStatePagerAdapter {

    protected static final String TAG = "SessionsViewPagerAdapter";
    protected Context mContext;
    protected String mSearch;
    protected SessionsNavDoc mNavDoc;
    protected FiltersDocument mFiltersDocument;
    protected List<SessionsNavFragment.SessionPage> sessionPages = new ArrayList<>();

    public SessionsViewPagerAdapter(FragmentManager fm, Context context, SessionsNavDoc navDoc) {
        super(fm);
        mContext = context;
        mNavDoc = navDoc;
    }


    @Override
    public SessionsListFragment getItem(int position) {
        // Returns null when there are no pages; otherwise position must be a valid index into
        // sessionPages.
        if (sessionPages != null && sessionPages.size() != 0) {
            final List<BaseRowInfo> values = sessionPages.get(position).getValues();
            return SessionsListFragment.newInstance(mNavDoc, values, mSearch, mFiltersDocument);

        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return sessionPages.size();
    }


    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every existing fragment as gone after
        // notifyDataSetChanged, so each is rebuilt through getItem with the current pages, search
        // and filters.
        return POSITION_NONE;
    }

    @Override
    public String getPageTitle(int position) {
        return sessionPages.get(position).getTitle();
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            super.finishUpdate(container);
        } catch (NullPointerException | IllegalStateException e) {
            PrireRoLog.e(TAG, "Catch the NullPointerException in FragmentPagerAdapter.finishUpdate", e);
            ReportingUtils.logHandledException(e, "Catch the NullPointerException in FragmentPagerAdapter" +
                    ".finishUpdate");
        }
    }

    public List<SessionsNavFragment.SessionPage> getSessionPages() {
        return sessionPages;
    }

    public void search(String search) {
        // Stored so fragments created later get the text; the broadcast carries it to receivers
        // already registered for SEARCH_RECEIVER.
        mSearch = search;

        Intent intent = new Intent(SessionsListFragment.SEARCH_RECEIVER);
        intent.putExtra("search", search);
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(intent);
    }

    public void filter(FiltersDocument filtersDocument) {
        mFiltersDocument = filtersDocument;

        Intent intent = new Intent(SessionsListFragment.FILTER_RECEIVER);
        intent.putExtra("filter", filtersDocument);
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(intent);
    }

    public void updateList(List<SessionsNavFragment.SessionPage> tabsList) {
        try {
            // The pages are replaced before notifying, so if notifyDataSetChanged throws, the new
            // list is still kept and the exception is only logged.
            sessionPages.clear();
            sessionPages.addAll(tabsList);
            notifyDataSetChanged();
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Fragment not in Fragment manager anymore", e);
        }
    }

    public void addList(List<SessionsNavFragment.SessionPage> tabsList) {
        try {
            for (SessionsNavFragment.SessionPage page : tabsList) {
                // Only the first equal page is merged into. Example: existing [A], incoming [A2,
                // B, B2] with A2 equal to A and B2 equal to B gives A merged with A2, B appended,
                // then B2 merged into that B, leaving [A, B].
                Stream.of(sessionPages).filter(page::equals).findFirst().ifPresentOrElse(existingPage -> existingPage.merge(page),
                        () -> this.sessionPages.add(page));
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Fragment not in Fragment manager anymore", e);
        }
    }

    public void clear() {
        // Unlike updateList and addList, an exception from notifyDataSetChanged here reaches the
        // caller.
        sessionPages.clear();
        notifyDataSetChanged();
    }
}
