/*
 * A master row binds its own times, title and subtitle, then rebuilds its inline rows inside the
 * holder's innerLayouts on every bind and every tap. The expanded flag is read from the data and
 * flipped by onClick, and it decides whether the inline rows are built. Each inline row gets a
 * freshly inflated holder from AgendaRowType and is bound by its own class. It gets a click
 * listener only when it has actions.
 */
package com.prirero.android.models.agenda;

import android.view.View;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.prirero.android.adapters.recyclerviews.AgendaDayRecyclerAdapter;
import com.prirero.android.helpers.NavEventsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A master agenda row: a time slot that holds inline rows (its sessions). A tap expands or
 * collapses the inline rows under it; a tap on an inline row runs that row's actions.
 */
public class MasterAgendaRowInfo extends BaseAgendaRowInfo {
    private static final long serialVersionUID = 6402137937418315627L;

    @JsonProperty("inline_rows")
    protected List<BaseAgendaRowInfo> inlineRows = new ArrayList<>();

    @JsonProperty("expanded")
    protected boolean expanded;

    /**
     * Live list, never null unless the source set it to null.
     */
    public List<BaseAgendaRowInfo> getInlineRows() {
        return inlineRows;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void bindToViewholder(AgendaDayRecyclerAdapter.BaseAgendaRowViewHolder holder, int position) {
        if (!(holder instanceof AgendaDayRecyclerAdapter.MasterAgendaViewHolder)) return;
        AgendaDayRecyclerAdapter.MasterAgendaViewHolder viewHolder = (AgendaDayRecyclerAdapter.MasterAgendaViewHolder) holder;

        // The first row of the list has no divider above it.
        viewHolder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        viewHolder.startTime.setText(start);
        viewHolder.endTime.setText(end);
        viewHolder.title.setText(title);
        viewHolder.subtitle.setText(subtitle);
        viewHolder.subtitle.setVisibility(Strings.isNullOrEmpty(subtitle) ? View.GONE : View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.GONE);
        bindInlineRows(viewHolder);
    }

    /**
     * Toggles the expanded state and redraws the inline rows.
     */
    public void onClick(AgendaDayRecyclerAdapter.MasterAgendaViewHolder holder) {
        // Flips first, then rebuilds, so the arrow and inline rows show the new state.
        expanded = !expanded;
        bindInlineRows(holder);
    }

    private void bindInlineRows(AgendaDayRecyclerAdapter.MasterAgendaViewHolder holder) {
        // Clearing first keeps rebuilt rows from piling up on each bind or tap.
        holder.innerLayouts.removeAllViews();
        boolean hasRows = inlineRows != null && !inlineRows.isEmpty();
        // INVISIBLE, unlike GONE, still takes up the arrow's space when there are no inline rows.
        holder.expandCollapse.setVisibility(hasRows ? View.VISIBLE : View.INVISIBLE);
        holder.expandCollapse.setRotation(expanded ? 180f : 0f);
        if (!expanded || !hasRows) {
            holder.innerLayouts.setVisibility(View.GONE);
            return;
        }
        holder.innerLayouts.setVisibility(View.VISIBLE);
        for (int i = 0; i < inlineRows.size(); i++) {
            final BaseAgendaRowInfo row = inlineRows.get(i);
            // Null and nested master rows are skipped, but i still counts them: after a skipped
            // row at index 0, the next row is bound with position 1.
            if (row == null || row instanceof MasterAgendaRowInfo) {
                continue;
            }
            AgendaDayRecyclerAdapter.BaseAgendaRowViewHolder inner =
                    AgendaRowType.fromTypeString(row.getRowType()).createViewHolder(holder.innerLayouts);
            row.bindToViewholder(inner, i);
            if (row.getActions() != null) {
                // The actions are read at click time. Each event map is copied before runEvent
                // gets it.
                inner.itemView.setOnClickListener(v -> {
                    for (Map<String, Object> navEvent : row.getActions()) {
                        NavEventsUtils.runEvent(new HashMap<>(navEvent));
                    }
                });
            }
            holder.innerLayouts.addView(inner.itemView);
        }
    }
}
