/*
 * Ties each agenda row kind to three values: the "type" string in the row data, the integer view
 * type used by a RecyclerView adapter, and the layout to inflate. fromTypeString and fromViewType
 * convert in each direction, and both fall back to REGULAR. createViewHolder inflates the layout
 * and wraps it in the matching holder class.
 */
package com.prirero.android.models.agenda;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.AgendaDayRecyclerAdapter;

/**
 * The kinds of agenda rows, with their RecyclerView view type and layout. Unknown type strings
 * are shown as regular rows.
 */
public enum AgendaRowType {
    /**
     * View types 1 to 3 must stay distinct, or fromViewType returns only the first constant that
     * shares a number.
     */
    REGULAR("regular", 1, R.layout.row_agenda_regular),
    MASTER("master", 2, R.layout.row_agenda_master),
    BANNER("banner", 3, R.layout.row_agenda_banner);

    private final String type;
    private final int viewType;
    private final int layoutId;

    AgendaRowType(String type, int viewType, int layoutId) {
        this.type = type;
        this.viewType = viewType;
        this.layoutId = layoutId;
    }

    public int getViewType() {
        return viewType;
    }

    public String getType() {
        return type;
    }

    public static AgendaRowType fromTypeString(String type) {
        for (AgendaRowType rowType : values()) {
            // The match ignores case, so "Master" gives MASTER. equalsIgnoreCase(null) is false,
            // so a null type falls through to REGULAR.
            if (rowType.type.equalsIgnoreCase(type)) {
                return rowType;
            }
        }
        return REGULAR;
    }

    public static AgendaRowType fromViewType(int viewType) {
        for (AgendaRowType rowType : values()) {
            if (rowType.viewType == viewType) {
                return rowType;
            }
        }
        // Any number outside 1 to 3, such as 0, gives REGULAR.
        return REGULAR;
    }

    public AgendaDayRecyclerAdapter.BaseAgendaRowViewHolder createViewHolder(ViewGroup parent) {
        // With attachToRoot false, parent only supplies the layout params. The caller attaches the
        // view itself, either RecyclerView or innerLayouts.addView.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        switch (this) {
            case MASTER:
                return new AgendaDayRecyclerAdapter.MasterAgendaViewHolder(view);
            case BANNER:
                return new AgendaDayRecyclerAdapter.BannerAgendaViewHolder(view);
            case REGULAR:
            default:
                return new AgendaDayRecyclerAdapter.RegularAgendaViewHolder(view);
        }
    }
}
