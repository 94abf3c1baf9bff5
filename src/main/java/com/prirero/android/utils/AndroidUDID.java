/*
 * Returns a device identifier whose prefix names its source. "A-" comes from ANDROID_ID, "S-" from
 * Build.SERIAL, and "I-" from a random UUID kept in app preferences.
 */
package com.prirero.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;

import java.util.UUID;

public class AndroidUDID {

    @SuppressLint("InlinedApi")
    public static String getUdid() {
        Context context = PrireRoApplication.getInstance();
        String serial = Build.SERIAL;

        // ANDROID_ID is assumed to be a good hypothesis to identify the device
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // One fixed ANDROID_ID value is treated as unusable and causes the fallback to the serial.
        if (!androidId.equals("9774d56d682e549c")) {
            return "A-" + androidId;
        } else {
            if (serial != null) {
                return "S-" + serial;
            } else {
                return "I-" + getInstallationId(context);
            }
        }

    }

    @SuppressLint("InlinedApi")
    public static String getInstallationId(Context context) {
        String key = "installation_id";
        SharedPreferences sharedPreferences = context.getSharedPreferences("boot", Context.MODE_PRIVATE);
        // The UUID is created on the first call and then reused. apply() writes in the background,
        // but the new value is returned right away.
        String id = sharedPreferences.getString(key, null);
        if (!Strings.isNullOrEmpty(id)) {
            return id;
        } else {
            String res = UUID.randomUUID().toString();
            sharedPreferences.edit().putString(key, res).apply();
            return res;
        }
    }
}
