/*
 * Vibrates the device once for a duration read from the uri's params. The duration falls back to
 * DEFAULT_DURATION_MS when params are missing or CouchTyper cannot read a long; a device without a
 * vibrator, or a duration of zero or less, does nothing.
 */
package com.prirero.android.functions;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.CouchTyper;

import java.util.Map;

/**
 * prirero://vibrate?{"duration": 500}: vibrates the device for the given milliseconds (500 when
 * not given).
 */
public class VibrateFunction extends PrireRoFunction {

    static final long DEFAULT_DURATION_MS = 500;

    @Override
    public void execute(Fragment frg) {
        Map<String, Object> params = getParameters();
        long duration = params != null ? CouchTyper.toLong(params.get("duration"), DEFAULT_DURATION_MS) : DEFAULT_DURATION_MS;
        Vibrator vibrator = (Vibrator) PrireRoApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator() || duration <= 0) {
            return;
        }
        // VibrationEffect exists from API 26; older releases use the plain millisecond call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(duration);
        }
    }
}
