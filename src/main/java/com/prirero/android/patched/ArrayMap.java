/*
 * Keeps entries in two lists, where the key at an index pairs with the value at the same index.
 * Every lookup is a linear scan with Objects.equals, so null keys work and the cost grows with
 * size. Insertion order is kept, and put on an existing key replaces its value in place. The entry
 * set is a live view whose iterator reads and writes both lists, so setValue and remove change the
 * map. AbstractMap builds equals, hashCode, toString and the key and value views on that entry
 * set.
 */
package com.prirero.android.patched;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * A small map kept in two parallel arrays, in insertion order. Unlike the platform's ArrayMap it
 * is Serializable and has a plain constructor, so it can sit in serialized documents and be built
 * by Jackson.
 */
public class ArrayMap<K, V> extends AbstractMap<K, V> implements Serializable {

    private static final long serialVersionUID = -6305129553360931937L;

    /**
     * Both lists must always change together and at the same index, or keys and values fall out of
     * line.
     */
    private final ArrayList<K> keys;
    private final ArrayList<V> values;

    public ArrayMap() {
        keys = new ArrayList<>();
        values = new ArrayList<>();
    }

    /**
     * Copies through put, in the source's iteration order, so the new map keeps that order.
     */
    public ArrayMap(Map<? extends K, ? extends V> map) {
        this();
        putAll(map);
    }

    /**
     * Returns -1 when the key is absent. put, get, remove and containsKey all rest on this scan.
     */
    private int indexOfKey(Object key) {
        for (int i = 0; i < keys.size(); i++) {
            if (Objects.equals(keys.get(i), key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Indices follow insertion order. An index outside 0 to size()-1 throws from ArrayList.
     */
    public K keyAt(int index) {
        return keys.get(index);
    }

    public V valueAt(int index) {
        return values.get(index);
    }

    @Override
    public int size() {
        return keys.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    @Override
    public V get(Object key) {
        int index = indexOfKey(key);
        // Returns null both for a missing key and for a key mapped to null; containsKey tells the
        // two apart.
        return index >= 0 ? values.get(index) : null;
    }

    @Override
    public V put(K key, V value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            // ArrayList.set returns the old value, which is what Map.put must return for an
            // existing key.
            return values.set(index, value);
        }
        keys.add(key);
        values.add(value);
        return null;
    }

    @Override
    public V remove(Object key) {
        int index = indexOfKey(key);
        if (index < 0) {
            return null;
        }
        // Removing shifts every later pair down one index, so indices read from keyAt or valueAt
        // before a remove no longer point at the same pairs.
        keys.remove(index);
        return values.remove(index);
    }

    @Override
    public void clear() {
        keys.clear();
        values.clear();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                return new Iterator<Entry<K, V>>() {
                    private int next = 0;
                    private int last = -1;

                    @Override
                    public boolean hasNext() {
                        return next < keys.size();
                    }

                    @Override
                    public Entry<K, V> next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        // last records the index just returned, so remove knows which pair to
                        // delete.
                        last = next++;
                        final int index = last;
                        return new SimpleEntry<K, V>(keys.get(index), values.get(index)) {
                            @Override
                            public V setValue(V value) {
                                // Writes both the entry's own copy and the list slot at this
                                // index, so the map sees the new value.
                                super.setValue(value);
                                return values.set(index, value);
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        if (last < 0) {
                            throw new IllegalStateException();
                        }
                        keys.remove(last);
                        values.remove(last);
                        // After the removal, the following pair has moved into the freed slot, so
                        // next steps back onto it. Resetting last makes a second remove without a
                        // call to next throw. Example: with keys a, b, c, once next returns b
                        // (last 1, next 2), remove leaves a, c and sets next to 1, which now holds
                        // c.
                        next = last;
                        last = -1;
                    }
                };
            }

            @Override
            public int size() {
                return keys.size();
            }
        };
    }
}
