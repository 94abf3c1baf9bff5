/*
 * Null-tolerant collection utilities: they substitute empty collections for null, strip null
 * elements, and deep-merge nested map and list structures such as parsed JSON. removeNulls and
 * deepMerge modify the collections they are given where they can, instead of building new ones.
 */
package com.prirero.android.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public final class CollectionHelper {

    private CollectionHelper() {}

    public static <T> List<T> nullToEmpty(@Nullable List<T> list) {
        // The empty collections returned for null are immutable, so callers must not add to the
        // result.
        return (list == null) ? Collections.<T>emptyList() : list;
    }

    public static <T> Collection<T> nullToEmpty(@Nullable Collection<T> list) {
        return (list == null) ? Collections.<T>emptyList() : list;
    }

    public static <K, V> Map<K, V> nullToEmpty(@Nullable Map<K, V> map) {
        return (map == null) ? Collections.<K, V>emptyMap() : map;
    }

    private static <T, C extends Collection<T>> C removeNullInner(C collection) {
        // Checking first means an unmodifiable collection without nulls is returned unchanged
        // instead of failing in removeAll.
        if (collection.contains(null)) {
            collection.removeAll(Collections.singleton(null));
        }

        return collection;
    }

    public static <T> List<T> removeNulls(List<T> list) {
        if (list == null) {
            return Collections.emptyList();
        }

        try {
            return removeNullInner(list);
        } catch (UnsupportedOperationException e) {
            return removeNullInner(new ArrayList<T>(list));
        }
    }

    public static <T> Collection<T> removeNulls(Collection<T> collection) {
        if (collection == null) {
            return Collections.emptyList();
        }

        try {
            return removeNullInner(collection);
        } catch (UnsupportedOperationException e) {
            return removeNullInner(new ArrayList<T>(collection));
        }
    }

    /**
     * Merges second map into first nested collections on each key level lists are appended,
     * values from second map overrides conflicting values from first map
     *
     * @param map The map we are appending to.
     * @param values The values we are adding into map.
     */
    public static void deepMerge(Map<String, Object> map, Map<String, Object> values) {
        for (String key : values.keySet()) {
            Object v = values.get(key);
            if (map.containsKey(key)) {
                Object my = map.get(key);
                // Two nested maps are merged recursively into the existing map object; a map
                // paired with a non-map, or any other pair of values, is replaced by the value
                // from values.
                if (my instanceof Map && v instanceof Map) {
                    deepMerge((Map) my, (Map) v);
                }
                else if (my instanceof List && v instanceof List) {
                    map.put(key, merge((List) my, (List) v));
                } else {
                    map.put(key, v);
                }
            } else {
                map.put(key, v);
            }
        }
    }

    private static List merge(List one, List two) {
        // Removes from two every element already in one and then appends what is left, so [a, b]
        // merged with [b, c] gives [a, b, c]; both lists are modified and one is returned.
        two.removeAll(one);
        one.addAll(two);
        return one;
    }

    public static Object[] toArray(Object ... objs) {
        // Returns the varargs array itself, which lets callers build an Object[] inline.
        return objs;
    }
}
