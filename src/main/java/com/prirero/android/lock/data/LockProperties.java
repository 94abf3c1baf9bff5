/*
 * Lock policy built from a JSON object that Jackson passes as a map, with each value cast to its
 * field type in turn. A missing boolean or int key makes its unboxing throw a
 * NullPointerException, which is logged and then forces lockEnabled to false. Fields assigned
 * before the failing key keep their values, and the ones after it keep their defaults.
 */
package com.prirero.android.lock.data;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;

/**
 * LockProperties:
 * - lockEnabled: whether the app lock is enabled
 * - lockType : Lock policy type
 * - minLength : Min length for pass code
 * - maxFailedAttempts
 * - expirationTime
 */

public class LockProperties {

    @JsonProperty("enabled")
    private boolean lockEnabled;
    @JsonProperty("lock_type")
    private String lockType;
    @JsonProperty("title")
    private String lockTitle;
    @JsonProperty("subtitle")
    private String lockSubtitle;
    @JsonProperty("min_length")
    private int minLength;
    /**
     * The presenter uses this as the starting count when no remaining-attempt count is stored.
     */
    @JsonProperty("max_failed_attempts")
    private int maxFailedAttempts;
    @JsonProperty("expiration_time")
    private int expirationTime;
    @JsonProperty("fingerprint")
    private boolean isFingerprintAllowed;

    @JsonCreator
    public LockProperties(@Nullable Map<String, Object> map) {
        // A null map leaves every field at its default: lock disabled, zero limits and fingerprint
        // not allowed.
        if (map != null) {
            try {
                lockEnabled = (boolean) map.get("enabled");
                lockType = (String) map.get("lock_type");
                lockTitle = (String) map.get("title");
                lockSubtitle = (String) map.get("subtitle");
                minLength = (int) map.get("min_length");
                maxFailedAttempts = (int) map.get("max_failed_attempts");
                expirationTime = (int) map.get("expiration_time");
                isFingerprintAllowed = (boolean) map.get("fingerprint");
            } catch (NullPointerException e) {
                PrireRoLog.e(LockProperties.class.getSimpleName(),
                        e.toString());
                lockEnabled = false;
            }
        }
    }

    public boolean isLockEnabled() {
        return lockEnabled;
    }

    public String getLockType() {
        return lockType;
    }

    public String getLockTitle() {
        return lockTitle;
    }

    public String getLockSubtitle() {
        return lockSubtitle;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxFailedAttempts() {
        return maxFailedAttempts;
    }

    public int getExpirationTime() {
        return expirationTime;
    }

    public boolean isFingerprintAllowed() {
        return isFingerprintAllowed;
    }
}
