package com.prirero.android.functions;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.FragmentHelper;

/**
 * prirero://openeventslist: shows the list of the user's events over the current screen (the
 * uri's params are handed to the list) and closes the side menu.
 */
public class OpenEventsListFunction extends UIPrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        AppHelper.INSTANCE.onActivityVisible(fm -> {
            FragmentManager manager = fm;
            if (frg != null && frg.getActivity() != null) {
                manager = frg.getActivity().getSupportFragmentManager();
            }
            if (manager == null) {
                return;
            }
            FragmentHelper.addEventListFragment(manager, getParameters());
            LocalBroadcastManager.getInstance(PrireRoApplication.getInstance())
                    .sendBroadcast(new Intent(PrireRoActivity.CLOSE_NAV_DRAWER));
        });
    }
}
