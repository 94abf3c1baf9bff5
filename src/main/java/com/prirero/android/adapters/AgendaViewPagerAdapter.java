/*
 * Pager adapter that shows one AgendaDayFragment per agenda day, using the shared AgendaProvider
 * for both the day count and each page's calendar index. onNavReady triggers a refresh once days
 * exist. getItemPosition returns POSITION_NONE, so each refresh rebuilds every page instead of
 * keeping stale fragments.
 */
package com.prirero.android.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.prirero.android.fragments.agenda.AgendaDayFragment;
import com.prirero.android.fragments.agenda.AgendaProvider;

public class AgendaViewPagerAdapter extends FragmentStatePagerAdapter {

    private AgendaProvider agendaProvider;

    public AgendaViewPagerAdapter(FragmentManager fm, AgendaProvider agendaProvider) {
        super(fm);
        this.agendaProvider = agendaProvider;
    }

    @Override
    public AgendaDayFragment getItem(int position) {

        if (agendaProvider.getNumberOfDays() == 0) {
            // Only reached if a page is requested while the provider reports zero days, which
            // getCount also reports.
            return null;
        }

        // The page position indexes the provider's calendar index list, so that list must hold at
        // least getNumberOfDays entries.
        AgendaDayFragment fragment = AgendaDayFragment.newInstance(agendaProvider.getCalendarIndices().get(position));
        fragment.setAgendaProvider(agendaProvider);

        return fragment;
    }

    @Override
    public int getCount() {
        return agendaProvider.getNumberOfDays();
    }

    public void onNavReady() {
        // Refreshes only when days are available, so an empty provider never triggers a rebuild.
        if (agendaProvider != null && agendaProvider.getNumberOfDays() > 0) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // This makes sure items are fully destroyed and re-created when notifyDataSetChanged is called
        return POSITION_NONE;
    }
}
