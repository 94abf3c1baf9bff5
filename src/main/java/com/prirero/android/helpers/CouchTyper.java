/*
 * Converts loosely typed values from parsed JSON into Boolean, Float, Long, Integer, String, List
 * and Map. Each conversion has a nullable form and a form that takes a caller-supplied default.
 * When the input is null or cannot be converted, the nullable form returns null and the other form
 * returns that default. Conversion failures are logged as warnings rather than thrown. The numeric
 * conversions share toFloatInner and toLongInner, which throw NumberFormatException for the public
 * wrappers to catch.
 */
package com.prirero.android.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.utils.PrireRoLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Handles casts from raw json responses.
 * It should be enough to consider this entity as a source of raw json items transformations
 */
@SuppressWarnings("unused")
public final class CouchTyper {

    protected static final String TAG = "CouchTyper";

    private CouchTyper() {}

    public static Boolean toBoolean(Object raw) {
        if (raw == null) {
            return null;
        } else if (raw instanceof Boolean) {
            return (Boolean) raw;
        } else if (raw instanceof String) {
            // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" becomes
            // false, not null.
            return Boolean.valueOf((String) raw);
        } else {
            // Numbers are not converted, so a JSON 1 gives null.
            PrireRoLog.w(TAG, "Can't convert raw object to Boolean : " + raw);
            return null;
        }
    }

    public static boolean toBoolean(Object raw, boolean defaultValue) {
        final Boolean result = toBoolean(raw);
        // defaultValue covers both a null input and a value of an unsupported type.
        return result != null ? result : defaultValue;
    }

    public static Float toFloat(Object raw) {
        if (raw == null) {
            return null;
        }

        try {
            return toFloatInner(raw);
        } catch (NumberFormatException e) {
            PrireRoLog.w(TAG, "Can't convert raw object to Float : " + raw, e);
            return null;
        }
    }

    public static float toFloat(Object raw, float defaultValue) {
        if (raw == null) {
            return defaultValue;
        }

        try {
            return toFloatInner(raw);
        } catch (NumberFormatException e) {
            PrireRoLog.w(TAG, "Can't convert raw object to float : " + raw + "; use default value: " + defaultValue, e);
            return defaultValue;
        }
    }

    private static float toFloatInner(@NonNull Object raw) throws NumberFormatException {
        // Guards direct calls that ignore @NonNull; the public callers already return early on
        // null.
        if (raw == null) {
            throw new NumberFormatException("Object to parse is null");
        }

        if (raw instanceof Number) {
            // Any Number converts, whether integer, long or double; a String must parse as a
            // float, such as "2.5".
            return ((Number) raw).floatValue();
        } else if (raw instanceof String) {
            return Float.parseFloat(((String) raw));
        } else {
            throw new NumberFormatException("Raw object can't be converted to float: " + raw);
        }
    }

    private static long toLongInner(@NonNull Object raw) throws NumberFormatException {
        if (raw == null) {
            throw new NumberFormatException("Object to parse is null");
        }

        if (raw instanceof Number) {
            // A Double is truncated toward zero, so 12.7 becomes 12, but the string "12.7" fails
            // Long.parseLong and throws.
            return ((Number) raw).longValue();
        } else if (raw instanceof String) {
            return Long.parseLong((String) raw);
        } else {
            throw new NumberFormatException("Raw object can't be converted to long: " + raw);
        }
    }

    public static Long toLong(Object raw) {
        if (raw == null) {
            return null;
        }

        try {
            return toLongInner(raw);
        } catch (NumberFormatException e) {
            PrireRoLog.w(TAG, "Can't convert raw object to Long : " + raw, e);
            return null;
        }
    }

    public static long toLong(Object raw, long defaultValue) {
        if (raw == null) {
            return defaultValue;
        }

        try {
            return toLongInner(raw);
        } catch (NumberFormatException e) {
            PrireRoLog.w(TAG, "Can't convert raw object to long : " + raw + "; use default value: " + defaultValue, e);
            return defaultValue;
        }
    }

    public static Integer toInt(Object raw) {
        if (raw == null) {
            return null;
        }

        try {
            // Narrowing the long keeps only the low 32 bits, so the string "3000000000" gives
            // -1294967296 rather than failing.
            return Long.valueOf(toLongInner(raw)).intValue();
        } catch (NumberFormatException e) {
            PrireRoLog.w(TAG, "Can't convert raw object to Integer : " + raw, e);
            return null;
        }
    }

    public static int toInt(Object raw, int defaultValue) {
        if (raw == null) {
            return defaultValue;
        }

        try {
            return Long.valueOf(toLongInner(raw)).intValue();
        } catch (NumberFormatException e) {
            PrireRoLog.w(TAG, "Can't convert raw object to int : " + raw + "; use default value: " + defaultValue, e);
            return defaultValue;
        }
    }

    public static String toString(Object raw) {
        if (raw == null) {
            // A null input becomes an empty string here, unlike the other nullable conversions,
            // which return null.
            return "";
        }

        return raw.toString();
    }

    public static String toString(Object raw, String defaultValue) {
        if (raw == null) {
            return defaultValue;
        }

        return raw.toString();
    }

    public static <T> List<T> toList(Object raw) {
        if (raw == null) {
            return Collections.emptyList();
        } else if (raw instanceof List) {
            // An existing List is returned as the same instance, without a copy or a check of its
            // elements; any other value becomes an immutable one-element list.
            return (List) raw;
        } else {
            return Collections.singletonList((T) raw);
        }
    }

    public static <T> List<T> toListWithoutNulls(Object raw) {
        // Nulls are removed from the caller's own list when it is mutable, and otherwise from a
        // copy.
        return CollectionHelper.removeNulls(CouchTyper.<T>toList(raw));
    }

    public static <T> T toSingleElement(Object raw) {
        if (raw instanceof List) {
            // A List yields its first element, so it must not be empty; any other value, null
            // included, is returned cast as is.
            return (T) ((List) raw).get(0);
        } else {
            return (T) raw;
        }
    }

    @Nullable
    public static <K, V> Map<K, V> toNullableMap(Object raw, FAIL failStrategy) {
        if (raw == null) {
            return null;
        }

        try {
            return (Map<K, V>) raw;
        } catch (ClassCastException e) {
            // SKIP fails silently; LOG, which the one-argument overload uses, writes a warning.
            if (failStrategy == FAIL.LOG) {
                PrireRoLog.w(TAG, "Can't convert raw object to Map : " + raw, e);
            }

            return null;
        }
    }

    @Nullable
    public static <K, V> Map<K, V> toNullableMap(Object raw) {
        return toNullableMap(raw, FAIL.LOG);
    }

    public static <K, V> Map<K, V> toMap(Object raw, FAIL failStrategy) {
        Map<K, V> result = toNullableMap(raw, failStrategy);
        // Falls back to an immutable empty map, so callers always get a non-null map.
        return result != null ? result : Collections.<K, V>emptyMap();
    }

    @NonNull
    public static <K, V> Map<K, V> toMap(Object raw) {
        final Map<K, V> result = toNullableMap(raw);
        return result != null ? result : Collections.<K, V>emptyMap();
    }

    public static enum FAIL {
        LOG, SKIP
    }
}
