/*
 * Opens the uri's root uri with ACTION_VIEW in whichever external app resolves it, and logs a
 * warning when none does.
 */
package com.prirero.android.functions;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.prirero.android.utils.PrireRoLog;

public class SystemFunction extends PrireRoFunction {
    @Override
    public void execute(Fragment frg) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, getUri().getRootUri());
        if (browserIntent.resolveActivity(frg.getActivity().getPackageManager()) != null) {
            frg.getActivity().startActivityForResult(browserIntent, 27083);
        }
        else {
            PrireRoLog.w(TAG, "No external system app registered for URL: " + getUri().getRootUri());
        }
    }
}
