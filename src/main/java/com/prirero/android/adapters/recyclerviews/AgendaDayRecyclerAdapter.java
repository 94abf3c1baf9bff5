/*
 * Shows one day's agenda rows in a RecyclerView. Each row's type string is mapped through
 * AgendaRowType to a view type, which also creates the matching holder, and the row binds itself
 * into that holder. A loading row is a null entry appended to the list while the loading flag is
 * set: getItemViewType maps the last position to LOADING_VIEW_ID, and binding only tints its
 * progress bar. A click on a master row is passed to that row's onClick; on other rows it runs
 * each of the row's action maps through NavEventsUtils. The nested holders look up and cache the
 * child views of each row layout.
 */
package com.prirero.android.adapters.recyclerviews;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.prirero.android.R;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.agenda.AgendaRowType;
import com.prirero.android.models.agenda.BaseAgendaRowInfo;
import com.prirero.android.models.agenda.MasterAgendaRowInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgendaDayRecyclerAdapter extends RecyclerView.Adapter<AgendaDayRecyclerAdapter.BaseAgendaRowViewHolder> {

    /**
     * Reserved view type for the loading row; onCreateViewHolder checks it before asking
     * AgendaRowType.
     */
    public static final int LOADING_VIEW_ID = -100;

    /**
     * While loading is true, the last entry is a null placeholder, and getList exposes it.
     */
    protected ArrayList<BaseAgendaRowInfo> list;

    private boolean loading = false;

    public AgendaDayRecyclerAdapter() {
        this.list = new ArrayList<>();
    }

    @Override
    public BaseAgendaRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == LOADING_VIEW_ID) {
            ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_view, parent, false);
            return new LoadingViewHolder(root);
        } else {
            return AgendaRowType.fromViewType(viewType).createViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(final BaseAgendaRowViewHolder holder, int position) {
        // The loading row's entry is null, so returning here keeps the bind below from calling
        // bindToViewholder on null.
        if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.getIndeterminateDrawable()
                    .setColorFilter(Themer.getColorPrimary(), PorterDuff.Mode.SRC_ATOP);
            return;
        }

        final BaseAgendaRowInfo data = list.get(position);

        data.bindToViewholder(holder, position);
        // The listener is set again on every bind, so it captures this row's data and not that of
        // whatever row the holder showed before.
        holder.itemView.setOnClickListener(v -> {
            if (holder instanceof MasterAgendaViewHolder) {
                ((MasterAgendaRowInfo) data).onClick((MasterAgendaViewHolder) holder);
            } else if (data.getActions() != null) {
                for (Map<String, Object> navEvent : data.getActions()) {
                    // Each action map is shallow-copied, so changes runEvent makes to the map it
                    // receives do not reach the row's stored actions.
                    NavEventsUtils.runEvent(new HashMap<>(navEvent));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 rows, setLoading(true) makes the size 6, so position 5 gets
        // LOADING_VIEW_ID.
        if (loading && position == list.size() - 1) {
            return LOADING_VIEW_ID;
        }
        final BaseAgendaRowInfo data = list.get(position);
        return AgendaRowType.fromTypeString(data.getRowType()).getViewType();
    }

    public void setList(List<BaseAgendaRowInfo> list) {
        // Any loading placeholder is dropped with the old rows, but the loading flag is left
        // unchanged.
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Calls must alternate: passing false removes the last entry whether or not it is the
     * placeholder, and it throws if the list is empty. Example: 6 entries while loading, so false
     * removes index 5 and notifies removal at 5, the new size.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            this.loading = true;
            this.list.add(null);
            notifyItemInserted(list.size() - 1);
        } else {
            this.loading = false;
            this.list.remove(list.size() - 1);
            notifyItemRemoved(list.size());
        }
    }

    public ArrayList<BaseAgendaRowInfo> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public void addAll(List<BaseAgendaRowInfo> items) {
        // Null or empty input changes nothing. Otherwise items go at the end, after any loading
        // placeholder, so call this only once loading is off.
        if (items == null || items.isEmpty()) {
            return;
        }
        this.list.addAll(items);
        notifyDataSetChanged();
    }

    //region view holders

    public interface AgendaBinder {

        /**
         * Writes a row's data into a holder created for that row's view type.
         */
        void bindToViewholder(final BaseAgendaRowViewHolder holder, int position);
    }

    public static class BaseAgendaRowViewHolder extends RecyclerView.ViewHolder {

        public BaseAgendaRowViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for loading_view, whose progress bar onBindViewHolder tints with the theme's primary
     * colour.
     */
    static class LoadingViewHolder extends BaseAgendaRowViewHolder {

        public ProgressBar progressBar;

        public LoadingViewHolder(ViewGroup root) {
            super(root);
            progressBar = (ProgressBar) root.findViewById(R.id.progress);
        }
    }

    public static class RegularAgendaViewHolder extends BaseAgendaRowViewHolder {

        public TextView startTime;

        public TextView endTime;

        public TextView title;

        public TextView subtitle;

        public ImageView registeredCheck;

        public FlexboxLayout tagsLayout;

        public FlexboxLayout imagesLayout;

        public View divider;

        public RegularAgendaViewHolder(View view) {
            super(view);

            startTime = view.findViewById(R.id.startTime);
            endTime = view.findViewById(R.id.endTime);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            registeredCheck = view.findViewById(R.id.registeredCheck);
            tagsLayout = view.findViewById(R.id.tagsLayout);
            imagesLayout = view.findViewById(R.id.imagesLayout);
            divider = view.findViewById(R.id.divider);
        }
    }

    /**
     * Besides the text fields, it holds the expand/collapse icon, a progress bar and a
     * LinearLayout for the row's inner content.
     */
    public static class MasterAgendaViewHolder extends BaseAgendaRowViewHolder {

        public TextView startTime;

        public TextView endTime;

        public TextView title;

        public TextView subtitle;

        public ImageView expandCollapse;

        public ProgressBar progressBar;

        public LinearLayout innerLayouts;

        public View divider;

        public MasterAgendaViewHolder(View view) {
            super(view);

            startTime = view.findViewById(R.id.startTime);
            endTime = view.findViewById(R.id.endTime);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            expandCollapse = view.findViewById(R.id.expandCollapse);
            progressBar = view.findViewById(R.id.slotsProgress);
            innerLayouts = view.findViewById(R.id.list);
            divider = view.findViewById(R.id.divider);
        }
    }

    public static class BannerAgendaViewHolder extends BaseAgendaRowViewHolder {

        public RelativeLayout containerLayout;

        public ImageView imageView;

        public TextView title;

        public TextView start;

        public TextView end;

        public BannerAgendaViewHolder(View view) {
            super(view);

            containerLayout = view.findViewById(R.id.bannerInfoLayout);
            imageView = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            start = view.findViewById(R.id.startTime);
            end = view.findViewById(R.id.endTime);
        }
    }
    //endregion
}
