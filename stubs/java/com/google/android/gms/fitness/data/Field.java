// Stand-in for Google Fit (com.google.android.gms:play-services-fitness), which is not served here:
// a plain in-memory history that reports back the step and distance points it is given.
package com.google.android.gms.fitness.data;

/** One value of a data point: a name and whether it holds an int or a float. */
public final class Field {
    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;

    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);

    private final String name;
    private final int format;

    private Field(String name, int format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public int getFormat() {
        return format;
    }
}
