/*
 * Holds the rendered display strings and image scale mode worked out for a base row before the row
 * is bound to a view. Its text form adds only the title and subtitle to the parent's helper and
 * leaves out null values.
 */
package com.prirero.android.ui.inflaters.rowinfo;

import androidx.annotation.NonNull;

import com.google.common.base.MoreObjects;
import com.prirero.android.ui.elements.gif.ScaleMode;

public class BaseRowInfo extends RowInfo {

    private static final long serialVersionUID = -104890284496448811L;

    public String title;
    public String subtitle;
    public String badge;
    public String img;
    public String placeHolder;
    public String backgroundImage;

    public ScaleMode imageScaleMode;

    @Override
    public String toString() {
        return getStringHelper().omitNullValues().toString();
    }

    @NonNull
    @Override
    protected MoreObjects.ToStringHelper getStringHelper() {
        return super
                .getStringHelper()
                .add("title", title)
                .add("subtitle", subtitle);
    }
}
