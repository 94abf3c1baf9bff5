// Stand-in for Google Fit (com.google.android.gms:play-services-fitness), which is not served here:
// a plain in-memory history that reports back the step and distance points it is given.
package com.google.android.gms.fitness.data;

/** The value of one field of a data point. */
public final class Value {
    private final Number number;

    public Value(Number number) {
        this.number = number;
    }

    public int asInt() {
        return number.intValue();
    }

    public float asFloat() {
        return number.floatValue();
    }
}
