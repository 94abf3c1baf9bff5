/*
 * Pops the last navigation entry once an activity is visible. It pops the fragment back stack
 * immediately, drops one bottom navigation entry and refreshes that navigation. Then it runs the
 * "on" events of Success type. On any exception it logs a warning through Timber and runs the Fail
 * events. A function without parameters passes a null event list.
 */
package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.RenderValues;

import java.util.List;

import timber.log.Timber;

public class CloseLastNavFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment parent) {
        AppHelper.INSTANCE.onActivityVisible(fm -> {
            CloseParams params = getParameters(CloseParams.class);
            List<NavEvent> navEventSpecs = (params != null) ? params.getNavEventSpecs() : null;
            final RenderValues renderValues = new RenderValues();

            try {
                // A false result means the stack was empty. The exception routes this to the Fail
                // events.
                if (!fm.popBackStackImmediate()) {
                    throw new IllegalStateException("Back stack is empty");
                }
                // One bottom navigation entry per popped fragment keeps both stacks the same
                // depth.
                BottomNavUtils.popBackstack(1);
                BottomNavUtils.onNavigationUpdated(fm);

                NavEventsUtils.runEvents(navEventSpecs, NavEvent.NavEventType.Success, renderValues, parent.getContext());
            } catch (Exception e) {
                Timber.w(e, "Unable to pop backstack!");
                NavEventsUtils.runEvents(navEventSpecs, NavEvent.NavEventType.Fail, renderValues, parent.getContext());
            }
        });
    }

    public static class CloseParams {
        /**
         * Bound by Jackson to the "on" parameter.
         */
        @JsonProperty(value = "on")
        List<NavEvent> mNavEventSpecs;
        /**
         * @return NavigationEvent to be triggered on close success/fail.
         */
        public List<NavEvent> getNavEventSpecs() {
            return mNavEventSpecs;
        }
    }
}
