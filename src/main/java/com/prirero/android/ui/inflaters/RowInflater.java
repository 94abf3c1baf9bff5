package com.prirero.android.ui.inflaters;

import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;

/**
 * Plain row: title, subtitle, badge and image, all handled by the base inflater.
 */
public class RowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInfo> {
}
