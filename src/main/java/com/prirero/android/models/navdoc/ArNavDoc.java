package com.prirero.android.models.navdoc;

/**
 * An augmented-reality nav doc (ar_nav); it has only the common nav doc fields.
 */
public class ArNavDoc extends NavDoc {
    private static final long serialVersionUID = 7312309856002452251L;
}
