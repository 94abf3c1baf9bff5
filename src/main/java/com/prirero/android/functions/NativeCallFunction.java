package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.prirero.android.api.PrireRoUri;

import java.util.Map;

import timber.log.Timber;

/**
 * prirero://nativecall?{"method": "runscript", "params": {...}}: runs the function named by
 * "method" with "params" as its parameters, as if prirero://method?params had been called.
 */
public class NativeCallFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg) {
        Map<String, Object> call = getParameters();
        if (call == null || call.get("method") == null) {
            Timber.w("nativecall without a method: %s", mUri);
            return;
        }
        PrireRoUri.parse(call).getFunction().execute(frg);
    }
}
