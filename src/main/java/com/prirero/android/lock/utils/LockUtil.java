package com.prirero.android.lock.utils;

import androidx.annotation.NonNull;

import com.prirero.android.api.PrireRoNode;
import com.prirero.android.models.PrireRoEvent;

/**
 * Helpers shared by the lock screens.
 */
public final class LockUtil {

    private LockUtil() {
    }

    /**
     * The event icon served by the event's node, the same address the event list shows it from.
     */
    public static String getEventIconURI(@NonNull PrireRoEvent event) {
        return PrireRoNode.eventIconUrl(event.getNodeApiUrl(), event.getEventId());
    }
}
