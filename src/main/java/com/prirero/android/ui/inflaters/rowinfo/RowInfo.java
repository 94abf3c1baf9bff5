/*
 * Carries a row's raw render values and is Serializable. toString builds its text through the
 * overridable getStringHelper, so subclasses add their fields there and null values are omitted.
 */
package com.prirero.android.ui.inflaters.rowinfo;

import androidx.annotation.NonNull;

import com.google.common.base.MoreObjects;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;

/**
 * RowInfo is used for storing information calculated before creation/reuse of rows
 */
public class RowInfo implements Serializable {

    private static final long serialVersionUID = -1903289689874966015L;

    public RenderValues rawData;

    @Override
    public String toString() {
        return getStringHelper().omitNullValues().toString();
    }

    @NonNull
    protected MoreObjects.ToStringHelper getStringHelper() {
        return MoreObjects.toStringHelper(this);
    }
}
