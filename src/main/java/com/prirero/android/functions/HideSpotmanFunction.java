package com.prirero.android.functions;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;

/**
 * prirero://hidespotman: closes the side menu (the "spotman" navigation drawer). The fragment may
 * be null.
 */
public class HideSpotmanFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance())
                .sendBroadcast(new Intent(PrireRoActivity.CLOSE_NAV_DRAWER));
    }
}
