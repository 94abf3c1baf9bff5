package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.prirero.android.services.ServiceManager;

/**
 * prirero://flushreplications: runs every replication of the active event now instead of at its
 * next interval.
 */
public class FlushReplicationsFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        ServiceManager.getInstance().flushReplications();
    }
}
