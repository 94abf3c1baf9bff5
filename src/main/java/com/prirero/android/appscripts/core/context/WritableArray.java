package com.prirero.android.appscripts.core.context;

import java.util.ArrayList;

/**
 * The values a script called back with, as a list.
 */
public class WritableArray extends ArrayList<Object> {

    private static final long serialVersionUID = -6349420924117617014L;
}
