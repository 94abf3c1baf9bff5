package com.prirero.android.appreload.intents;

import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * Local broadcast of an in-app notification: the action is the notification's name (receivers
 * subscribe to it through their reload triggers) and the optional payload travels in "data".
 */
public class InAppNotificationIntent extends Intent {

    public static final String DATA_EXTRA = "data";

    public InAppNotificationIntent(@NonNull String name) {
        super(name);
    }

    public InAppNotificationIntent(@NonNull String name, @NonNull HashMap<String, Object> data) {
        super(name);
        putExtra(DATA_EXTRA, data);
    }
}
