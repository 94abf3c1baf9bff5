package com.prirero.android.functions;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.bottombar.BottomNavigationNavFragment;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;

class ShowNavFunction extends UIPrireRoFunction {

    @Override
    public void execute(Fragment frg) {

        // Pop the backstack
        Map<String, Object> params = getParameters();
        String tab = (String) params.get("_id");
        FragmentManager manager = frg.getFragmentManager();

        //Below bit is a bit more complicated as we need to keep track of backstack
        // So in case of going to first page, clear stack and show first fragment from nav
        if (tab.equals("nav_home1") || tab.equals("nav_home")) {
            try {
                FragmentHelper.clearFragmentsBackStack(manager, "shownav 'home'");
                BottomNavigationNavFragment.navBackstack.clear();
                LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(
                        new Intent("BottomNavigationNavFragment#navEvent"));
                //Update view here
                BottomNavUtils.onNavigationUpdated(frg.getFragmentManager());
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Unable to pop backstack to " + tab, e);
            }
        } else {
            try {
                // Pop back to the requested entry and let the bottom bar drop the same number of entries
                ReportingUtils.leaveBreadcrumb("Going back to " + tab + ". Caused by shownav.");
                int entryCount = manager.getBackStackEntryCount();
                manager.popBackStackImmediate(tab, 0);
                BottomNavUtils.popBackstack(entryCount - manager.getBackStackEntryCount());
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Unable to pop backstack to " + tab, e);
            }
        }
    }
}
