/*
 * Returns the navigation to its starting state once an activity is visible, using that activity's
 * fragment manager. It clears the fragment back stack and BottomNavigationNavFragment's own nav
 * stack, broadcasts the bottom bar's nav event, lets BottomNavUtils update the bar, then closes
 * the side menu. Any exception in these steps is logged and the remaining steps are skipped.
 */
package com.prirero.android.functions;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.bottombar.BottomNavigationNavFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.utils.PrireRoLog;

/**
 * prirero://resetnavigation: closes every opened nav, back to the event's home, and resets the
 * bottom bar and the side menu.
 */
public class ResetNavigationFunction extends UIPrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        AppHelper.INSTANCE.onActivityVisible(fm -> {
            try {
                FragmentHelper.clearFragmentsBackStack(fm, "resetnavigation");
                // Both stacks are emptied before the broadcast and the bar update that follow.
                BottomNavigationNavFragment.navBackstack.clear();
                LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(
                        new Intent("BottomNavigationNavFragment#navEvent"));
                BottomNavUtils.onNavigationUpdated(fm);
                LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(
                        new Intent(PrireRoActivity.CLOSE_NAV_DRAWER));
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Unable to reset the navigation", e);
            }
        });
    }
}
