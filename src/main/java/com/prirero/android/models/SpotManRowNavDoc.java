package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.prirero.android.models.navdoc.RowNavDoc;

/**
 * A row of the menu. Its "navtype" names the kind of row (row_nav, profilerow_nav, syncrow_nav,
 * ...) rather than a nav doc subtype, so no subtype is chosen from it; SpotManRowNavDocDeserializer
 * makes it the row's render type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SpotManRowNavDoc extends RowNavDoc {
    private static final long serialVersionUID = 2675316958722587398L;
}
