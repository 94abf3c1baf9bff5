package com.prirero.android.models.navdoc;

/**
 * A sessions list nav doc (regular, master and track sessions, paged by day).
 */
public class SessionsNavDoc extends SearchableAndFilterableNavDoc {
    private static final long serialVersionUID = -6000475587389713236L;
}
