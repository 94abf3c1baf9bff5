/*
 * Handles search field input for an AgendaNavFragment by writing the fragment's static searchText
 * and calling narrowResults.
 */
package com.prirero.android.fragments.agenda;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;

import com.prirero.android.helpers.DeviceHelper;

    /* package */ class SearchQueryListener implements SearchView.OnQueryTextListener {

        final AgendaNavFragment fragment;

        SearchQueryListener(AgendaNavFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Only clearing a non-empty search acts here; other typing waits for submit.
            // narrowResults is posted 20 ms later, after the view is collapsed.
            if ((newText == null || newText.length() == 0) &&
                    (AgendaNavFragment.searchText != null && AgendaNavFragment.searchText.length() > 0)) {
                AgendaNavFragment.searchText = newText;
                fragment.searchView.onActionViewCollapsed();
                new Handler(Looper.getMainLooper()).postDelayed(fragment::narrowResults, 20);
            }
            // Returning false leaves SearchView's default handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submit hides the keyboard, stores the query and narrows before dropping focus;
            // returning true marks the submit as handled.
            DeviceHelper.forceHideKeyboard(fragment.getActivity());
            AgendaNavFragment.searchText = query;
            fragment.narrowResults();
            fragment.searchView.clearFocus();
            return true;
        }
    }
