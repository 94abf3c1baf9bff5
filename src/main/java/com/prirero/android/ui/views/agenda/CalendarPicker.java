/*
 * Shows a horizontally scrolling strip of day cells. setDays installs the DayInfo list, a
 * horizontal layout manager and an adapter. The adapter's click handler passes taps on enabled
 * days other than the selected one to the Callbacks listener. Picking a day does not change the
 * selection by itself: the caller must then call updateSelectedPosition, which redraws the old and
 * new cells and scrolls the new one to the middle. The adapter reads the outer view's days and
 * selectedDayPosition fields directly.
 */
package com.prirero.android.ui.views.agenda;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.agenda.DayInfo;

import java.util.List;

public class CalendarPicker extends RecyclerView {

    private Callbacks listener;
    private List<DayInfo> days;
    /**
     * Starts at 0, so until updateSelectedPosition is called the first day is drawn as selected
     * and taps on it are ignored.
     */
    private int selectedDayPosition;
    private LinearLayoutManager linearLayoutManager;

    public CalendarPicker(@NonNull Context context) {
        super(context);

        init(context, null, 0);
    }

    public CalendarPicker(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CalendarPicker(@NonNull Context context, @Nullable AttributeSet attrs,
                          @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Short change and move animations let the selection colour swap quickly when cells are
     * rebound.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        setBackgroundColor(context.getResources().getColor(android.R.color.white));
        getItemAnimator().setChangeDuration(100);
        getItemAnimator().setMoveDuration(100);
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    /**
     * Each call builds a new layout manager and adapter. The list is kept by reference, so the
     * adapter renders whatever it holds at bind time.
     */
    public void setDays(final List<DayInfo> days) {
        this.days = days;
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(linearLayoutManager);

        setAdapter(new CalendarViewAdapter(v -> {
            // Position comes from the tapped view's place in the layout, not from a value stored
            // in the holder.
            int position = getChildLayoutPosition(v);
            // No action if selected position
            if (position == selectedDayPosition) {
                return;
            }

            // Disabled? No action
            if (!days.get(position).isEnabled()) {
                return;
            }

            if (listener != null)
                listener.onDayPicked(position);
        }));
    }

    public void updateSelectedPosition(final int selectedDayPosition) {
        // The old position is notified before the field is overwritten, so both the previous and
        // the new cell rebind; without this step the previous cell would keep the selected colour.
        getAdapter().notifyItemChanged(this.selectedDayPosition);
        this.selectedDayPosition = selectedDayPosition;
        getAdapter().notifyItemChanged(this.selectedDayPosition);
        scrollToSelectedPosition();
    }

    public void scrollToSelectedPosition() {
        if (linearLayoutManager != null) {
            // Half the item width. For a 1080 px wide view and a 120 px item this gives 60, so the
            // offset is 480 and the item spans 480 to 600, centred at 540.
            int itemWidth = getResources().getDimensionPixelSize(R.dimen.calendar_item_width) / 2;
            linearLayoutManager.scrollToPositionWithOffset(selectedDayPosition, getMeasuredWidth() / 2 - itemWidth);
        }
    }

    public interface Callbacks {
        void onDayPicked(int dayPosition);
    }

    public class CalendarViewAdapter extends RecyclerView.Adapter<CalendarViewAdapter.DayViewHolder> {

        private View.OnClickListener clickListener;

        public CalendarViewAdapter(OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_calendar_day, parent, false);
            v.setOnClickListener(clickListener);

            return new DayViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CalendarViewAdapter.DayViewHolder holder, int position) {
            DayInfo day = days.get(position);
            holder.itemView.setContentDescription(day.getAccessibilityText());
            holder.tvDay.setText(String.valueOf(day.getDate()));
            holder.tvDayOfWeek.setText(day.getDayOfWeek());

            // Selected cells use the theme primary colour and others use black; disabled cells are
            // dimmed to 38% alpha.
            setTextColors(day.isEnabled(), selectedDayPosition == position, holder.tvDay, holder.tvDayOfWeek);

            // Disabled cells also stop taking clicks, in addition to the enabled check in the
            // click handler.
            holder.itemView.setClickable(day.isEnabled());
        }

        private void setTextColors(boolean isEnabled, boolean isSelected, @NonNull TextView ...views) {
            for(TextView tv : views) {
                if(tv != null) {
                    tv.setTextColor(isSelected ? Themer.getColorPrimary() : getContext().getResources().getColor(android.R.color.black));
                    tv.setAlpha(isEnabled ? 1.0f : .38f);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list gives zero items instead of throwing.
            return days == null ? 0 : days.size();
        }

        public class DayViewHolder extends RecyclerView.ViewHolder {
            private TextView tvDay;
            private TextView tvDayOfWeek;

            public DayViewHolder(View itemView) {
                super(itemView);
                // Both TextViews are looked up once per holder, so rebinding skips the view
                // search.
                tvDay = (TextView) itemView.findViewById(R.id.day);
                tvDayOfWeek = (TextView) itemView.findViewById(R.id.dayOfWeek);
            }
        }
    }
}
