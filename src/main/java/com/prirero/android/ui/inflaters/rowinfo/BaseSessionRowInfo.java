package com.prirero.android.ui.inflaters.rowinfo;

import androidx.annotation.NonNull;

import com.google.common.base.MoreObjects;

/**
 * Row values shared by the session rows: the page the row belongs to, its agenda type and, for
 * master rows, whether it starts expanded.
 */
public class BaseSessionRowInfo extends BaseRowInfo {

    private static final long serialVersionUID = 2790317385619087101L;

    public String pageKey;
    public String sessionRowType;
    public boolean expand;

    @NonNull
    @Override
    protected MoreObjects.ToStringHelper getStringHelper() {
        return super
                .getStringHelper()
                .add("pageKey", pageKey)
                .add("sessionRowType", sessionRowType);
    }
}
