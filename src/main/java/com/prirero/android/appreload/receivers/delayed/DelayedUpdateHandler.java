package com.prirero.android.appreload.receivers.delayed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Runs the deferred update of its issuer on the main thread. The issuer is held weakly, so a
 * pending message does not keep a dropped receiver alive.
 */
public class DelayedUpdateHandler extends Handler {

    /**
     * At most one update per this many milliseconds.
     */
    public static final long UI_UPDATING_DELAY = 1000;

    private final WeakReference<UpdateDelayIssuer> issuer;

    public DelayedUpdateHandler(@NonNull UpdateDelayIssuer issuer) {
        super(Looper.getMainLooper());
        this.issuer = new WeakReference<>(issuer);
    }

    @Override
    public void handleMessage(Message msg) {
        UpdateDelayIssuer updateDelayIssuer = issuer.get();
        if (updateDelayIssuer != null) {
            updateDelayIssuer.onUpdateDelayPassed();
        }
    }
}
