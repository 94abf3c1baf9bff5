package com.prirero.android.models.voting;

/**
 * A value drawn in a voting chart: its colour (a colour string, may be null for the default) and
 * its absolute result. Charts sort chartables with compareTo.
 */
public interface Chartable extends Comparable<Chartable> {

    String getColor();

    int getAbsoluteValue();
}
