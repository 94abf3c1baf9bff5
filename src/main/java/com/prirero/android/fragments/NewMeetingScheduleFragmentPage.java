/*
 * Shows one day as a column of 15-minute rows (900 seconds each) and lets the user pick a meeting
 * start time from it. onCreateView reads all its inputs from the argument bundle and builds the
 * rows in a SimpleTask. On success it attaches the rows and posts loadSlots, which draws busy-slot
 * labels over them in a RelativeLayout. Tapping an allowed row goes through setSlot, either
 * straight to the listener or through TimePickerFragment, which reaches back to the page through a
 * static field that onDestroy clears. Times here are Unix seconds, and Interval bounds are divided
 * by 1000 before they are compared.
 */
package com.prirero.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.R;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.meeting.data.MeetingNavDoc;
import com.prirero.android.models.MeetingBusySlots;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.Interval;

/**
 * One day's page; setNewMeetingScheduleListener must be called before any row tap or picker
 * confirmation, because onTimeScheduled calls the listener directly.
 */
public class NewMeetingScheduleFragmentPage extends Fragment {
    private NewMeetingScheduleFragment.NewMeetingScheduleListener newMeetingScheduleListener;

    protected static final TrHelper mTrHelper = TrHelper.getInstance();
    protected final static String TAG = NewMeetingScheduleFragmentPage.class.getSimpleName();

    protected float displayDensity;
    /**
     * Allowed start windows; when empty, every row is tappable and any picked time counts as
     * valid. onCreateView replaces this with the bundle's list.
     */
    protected List<Interval> timeframes = new ArrayList<Interval>();
    protected NavDoc.RenderInfo.PaginationTemplates pagination;
    protected MeetingNavDoc.AvailabilityNavDoc availabilityDoc;
    protected ScrollView scrollView;
    protected RelativeLayout relativeLayout;
    protected LinearLayout linearLayout;
    /**
     * The day shown; the row count and every vertical pixel offset are measured from its start.
     */
    protected Interval day;
    protected List<MeetingBusySlots.BusySlot> busySlots;

    protected HashMap<String, Object> renderMapping;

    protected Context context;
    /**
     * Row height in pixels, read from the bundle; row sizes and busy-label positions are whole
     * rows or fractions of a row of this height.
     */
    protected int densityRowHeight;
    protected Integer currentMeetingTimestamp;
    protected Integer currentMeetingDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Override
    public void onDestroy() {
        // The static back-reference is cleared only if it still points at this page, so a newer
        // page that has already opened a picker keeps its link.
        if (TimePickerFragment.mNewMeetingScheduleFragmentPage == this) {
            TimePickerFragment.mNewMeetingScheduleFragmentPage = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        // Every input comes from the argument bundle, so the page needs these keys set before it
        // is shown; the int keys give 0 when absent.
        availabilityDoc = (MeetingNavDoc.AvailabilityNavDoc) getArguments().getSerializable("availability");
        pagination = (NavDoc.RenderInfo.PaginationTemplates) getArguments().getSerializable("pagination_mapping");
        renderMapping = (HashMap<String, Object>) getArguments().getSerializable("render_mapping");
        currentMeetingTimestamp = getArguments().getInt("current_meeting_timestamp");
        currentMeetingDuration = getArguments().getInt("current_meeting_duration");
        densityRowHeight = getArguments().getInt("density_height");
        timeframes = (List<Interval>) getArguments().getSerializable("timeframes");
        day = (Interval) getArguments().getSerializable("day");
        busySlots = (List<MeetingBusySlots.BusySlot>) getArguments().getSerializable("slots");

        // Pixels per density-independent pixel, used by toDensity.
        displayDensity = getResources().getDisplayMetrics().density;

        scrollView = new ScrollView(context);
        ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(scrollParams);
        scrollView.setFillViewport(true);
        scrollView.setWillNotCacheDrawing(true);

        relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(relativeParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setClipChildren(false);
        linearLayout.setClipToPadding(false);

        // Rows are inflated and configured inside the task, and linearLayout is attached to
        // relativeLayout only in onSuccess.
        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                String findTo = null;
                // Leaving both at -1 makes the highlight test i >= startPosition && i <
                // endPosition false for every row, which is what happens when the meeting is
                // outside the day or any step below throws.
                int startPosition = -1;
                int endPosition = -1;

                try {
                    String toTemplate = pagination.getSelectedStartTime();

                    RenderValues values = new RenderValues();
                    values.put("value", currentMeetingTimestamp);
                    // The template must yield a string that parses as whole seconds; a non-numeric
                    // result throws in Integer.valueOf and is swallowed by the empty catch,
                    // leaving no highlight.
                    findTo = MustacheHelper.execute(toTemplate, values);

                    Integer toDate = Integer.valueOf(findTo);
                    int start = (int) (day.getStartMillis() / 1000L);
                    int end = (int) (day.getEndMillis() / 1000L);

                    // Both bounds are exclusive, so a meeting starting exactly at the day's start
                    // is not highlighted. For example, toDate = start + 3600 with a duration of
                    // 2700 gives startPosition 4 and endPosition 4 + 3 = 7, so rows 4 to 6 are
                    // highlighted.
                    if (toDate > start && toDate < end) {
                        startPosition = (toDate - start) / 900;

                        if (currentMeetingDuration > 900) {
                            endPosition = currentMeetingDuration / 900;
                            endPosition = endPosition + startPosition;
                        } else {
                            endPosition = startPosition + 1;
                        }
                    }
                } catch (Exception e) {
                }

                // The day's length in seconds. For example, a 24-hour day gives 86400 / 900 = 96
                // rows.
                int daySeconds = (int) ((day.getEndMillis() - day.getStartMillis()) / 1000L);
                int count = daySeconds / 900;

                PrireRoLog.v(TAG, "Returning count: " + count);
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");

                /// one row per 15-minute slot
                for (int i = 0; i < count; ++i) {
                    // Start of row i in seconds, e.g. row 5 is day start + 4500; it is final so
                    // each click listener keeps its own row's value.
                    final int time = (int) (day.getStartMillis() / 1000L) + i * 900;

                    View layout = inflater.inflate(R.layout.row_meeting_schedule, linearLayout, false);
                    ViewGroup.LayoutParams linearParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, densityRowHeight);
                    layout.setLayoutParams(linearParams);

                    // When timeframes is not empty, the loop below sets this row's background
                    // again, replacing the highlight.
                    if (i >= startPosition && i < endPosition) {
                        layout.setBackgroundColor(Color.parseColor("#9EB9DB"));
                    }

                    TextView text = (TextView) layout.findViewById(R.id.time);
                    text.setText(format.format(new Date(time * 1000L)));
                    // Only every fourth row (each full hour) shows its label; INVISIBLE keeps the
                    // text's space so all rows line up.
                    if (i % 4 != 0) {
                        text.setVisibility(View.INVISIBLE);
                    }

                    ImageView image = (ImageView) layout.findViewById(R.id.line);

                    // Odd rows have no line, rows where i % 4 == 2 get a dashed half-hour line,
                    // and rows where i % 4 == 0 get a solid hour line.
                    if (((i + 1) % 2) == 0) {
                        image.setVisibility(View.INVISIBLE);
                    } else if (((i + 2) % 4) == 0) {
                        image.setImageResource(R.drawable.black_dashed_line);
                    } else {
                        image.setImageResource(R.drawable.black_simple_line);
                    }

                    // The tag stores the row index.
                    layout.setTag(i);

                    if (!timeframes.isEmpty()) {
                        // The check includes both ends of each window. A matching window makes the
                        // row transparent and clickable and stops the loop; each window that
                        // misses paints it gray, so a row outside every window stays gray and has
                        // no click listener.
                        for (Interval t : timeframes) {
                            if (time >= t.getStartMillis() / 1000L && time <= t.getEndMillis() / 1000L) {
                                layout.setBackgroundColor(Color.TRANSPARENT);
                                layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        setSlot(time);
                                    }
                                });
                                break;
                            } else {
                                layout.setBackgroundColor(Color.parseColor("#E8E8E8"));
                            }
                        }
                    } else {
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setSlot(time);
                            }
                        });
                    }

                    // Adding at index i keeps child order equal to row order, which loadSlots
                    // depends on when it reads child 0.
                    linearLayout.addView(layout, i);
                }
            }

            @Override
            protected void onSuccess() {
                /// adds the linear layout inside the relative layout under the view with position 0
                relativeLayout.addView(linearLayout, 0);
                relativeLayout.post(new Runnable() {
                    /// posted so it runs once the rows have been laid out
                    @Override
                    public void run() {
                        loadSlots();

                        if (!timeframes.isEmpty()) {
                            // Scrolls forty rows down, i.e. ten hours after the day's start, only
                            // when the day has allowed windows.
                            scrollView.smoothScrollTo(0, densityRowHeight * 40);
                        }
                    }
                });
            }
        }.execute();

        // The ScrollView is returned at once, while the rows arrive later from the task.
        scrollView.addView(relativeLayout);

        return scrollView;
    }

    public void setNewMeetingScheduleListener(NewMeetingScheduleFragment.NewMeetingScheduleListener listener) {
        newMeetingScheduleListener = listener;
    }

    protected void onTimeScheduled(long time) {
        newMeetingScheduleListener.onTimeScheduled(time);
    }

    /**
     * When the availability allows choosing a start time, a picker opens at the tapped row's time
     * so the user can refine it; otherwise the row's start time is reported as is.
     */
    protected void setSlot(long time) {
        if (availabilityDoc.isStartDateEnabled()) {
            TimePickerFragment datePicker = TimePickerFragment.newInstance(time, this);
            datePicker.show(getFragmentManager(), "timePicker");
        } else {
            onTimeScheduled(time);
        }
    }

    protected void loadSlots() {
        // Index 0 is linearLayout, so this removes only labels from an earlier call and keeps
        // repeated calls from stacking them. It needs the rows already attached, which is why it
        // runs from the posted Runnable.
        relativeLayout.removeViews(1, relativeLayout.getChildCount() - 1);

        View firstRow = linearLayout.getChildAt(0);
        ImageView line = (ImageView) firstRow.findViewById(R.id.line);
        // The first row's line image gives the horizontal band the labels use and their vertical
        // origin; these values are only set once layout has run.
        int lineWidth = line.getRight() - line.getLeft();
        int top = line.getBottom();
        int left = line.getLeft();


        // Title templates for the user's own meetings and for invitees' busy time come from the
        // render mapping.
        Map<String, Object> owner = (Map<String, Object>) renderMapping.get("owner_slots");
        Map<String, Object> invitees = (Map<String, Object>) renderMapping.get("invitees_slots");

        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

        if (busySlots == null) {
            return;
        }

        int lines = 0;

        for (MeetingBusySlots.BusySlot busySlot : busySlots) {
            TextView label = new TextView(context);

            // The slot is turned into a map so its fields can fill the Mustache title template.
            Map<String, Object> map = mapper.convertValue(busySlot, Map.class);

            RenderValues values = new RenderValues();
            values.putAll(map);

            // Height in whole rows, at least one. For example, 2700 s spans 3 rows.
            int slotHeight = (Math.max(busySlot.getDuration(), 900) / 900) * densityRowHeight;
            int halfLineWidth = lineWidth / 2;
            // topMargin is the slot's whole-row index in pixels. The next lines add the part
            // inside the row: a start 1350 s after day start gives row 1, computedStart = day
            // start + 900, and an offset of 450 s, i.e. half a row, plus 1 dp.
            int topMargin = ((busySlot.getStartTime() - (int) (day.getStartMillis() / 1000L)) / 900) * densityRowHeight;
            long computedStart = (busySlot.getStartTime() - day.getStartMillis() / 1000L) / 900;
            computedStart = (day.getStartMillis() / 1000L) + (computedStart * 900);
            float offset = busySlot.getStartTime() - computedStart;
            offset = (offset / 900) * densityRowHeight;
            offset = toDensity(1) + Math.round(offset);

            // Each label takes half the line's width minus 4 dp, and its height minus 3 dp leaves
            // a gap before the next label.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(halfLineWidth - toDensity(4), slotHeight - toDensity(3));

            // Personal meetings go in the left half of the line; every other slot type goes in the
            // right half.
            if (busySlot.getSlotType() == MeetingBusySlots.SlotType.PersonalMeeting) {
                label.setBackgroundResource(R.drawable.meeting_schedule_own);
                label.setText(MustacheHelper.execute((String) owner.get("title"), values));

                params.setMargins(left + toDensity(1), top + topMargin + (int) offset, 0, 0);
            } else {
                label.setBackgroundResource(R.drawable.meeting_schedule_other);
                label.setText(MustacheHelper.execute((String) invitees.get("title"), values));

                params.setMargins(halfLineWidth + left + toDensity(1), top + topMargin + (int) offset, 0, 0);
            }

            label.setLayoutParams(params);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.LEFT | Gravity.TOP);
            label.setPadding(toDensity(4), toDensity(2), toDensity(4), toDensity(2));
            label.setTextColor(android.graphics.Color.WHITE);
            label.setTypeface(null, Typeface.BOLD);

            // Inserting at lines + 1 keeps linearLayout at index 0 and the labels in list order
            // after it.
            relativeLayout.addView(label, lines + 1);
            ++lines;
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest: with density 1.5, 3 dp gives 4.5 + 0.5 = 5 px.
     */
    protected int toDensity(int val) {
        return (int) (val * displayDensity + 0.5f);
    }

    /**
     * Rounds to the nearest multiple, rounding up when the remainder is exactly half or more: with
     * multiple 900, 1000 gives 900 and 1400 gives 1800. A multiple of 0 returns the number
     * unchanged.
     */
    protected int findClosestMultiple(int number, int multiple) {
        if (multiple == 0) {
            return number;
        }

        int remainder = number % multiple;
        return (remainder < (multiple / 2.0)) ? number - remainder : number + multiple - remainder;
    }

    /**
     * Dialog for choosing the exact hour and minute once a row is tapped; the Done button is
     * enabled only while the chosen time is valid for the owning page.
     */
    public static class TimePickerFragment extends DialogFragment {
        /**
         * Shared across all instances and set in newInstance, so it always refers to the page that
         * opened the latest picker, or null after that page is destroyed.
         */
        protected static NewMeetingScheduleFragmentPage mNewMeetingScheduleFragmentPage;
        protected Calendar calendar;

        static TimePickerFragment newInstance(long timestamp, NewMeetingScheduleFragmentPage newMeetingScheduleFragmentPage) {
            mNewMeetingScheduleFragmentPage = newMeetingScheduleFragmentPage;
            TimePickerFragment dialogFragment = new TimePickerFragment();
            Bundle arg = new Bundle();
            arg.putLong("time", timestamp);
            dialogFragment.setArguments(arg);
            return dialogFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().setTitle(mTrHelper.find("newmeeting_nav.start_time"));
            calendar = new GregorianCalendar();
            // The argument is seconds and Calendar needs milliseconds; the date part stays that of
            // the tapped row, and only hour and minute change later.
            calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(getArguments().getLong("time")));
            View sh = inflater.inflate(R.layout.timepicker_dialog, container, false);

            final TimePicker timePicker = (TimePicker) sh.findViewById(R.id.timePicker);
            timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));


            final Button b = (Button) sh.findViewById(R.id.done);

            b.setText(mTrHelper.find("general.done"));

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimeSet(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                }
            });

            // Each change rechecks the new time against the page's windows, so Done stays disabled
            // while the time is outside all of them.
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());

                    if (checkValidDate(seconds)) {
                        b.setEnabled(true);
                    } else {
                        b.setEnabled(false);
                    }
                }
            });

            return sh;
        }

        /**
         * Checks the time again before returning it, since the listener above only changes the
         * button state; the page gets the time in seconds, and the dialog closes only if the time
         * is valid and the page is still there.
         */
        private void onTimeSet(int hour, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());

            if (checkValidDate(seconds) && mNewMeetingScheduleFragmentPage != null) {
                this.dismiss();
                mNewMeetingScheduleFragmentPage.onTimeScheduled(seconds);
            }
        }

        /**
         * True if there are no windows or the time falls inside any one of them; false whenever
         * the owning page is gone.
         */
        private boolean checkValidDate(long seconds) {
            boolean valid = false;

            if (mNewMeetingScheduleFragmentPage == null) {
                return false;
            }

            if (!mNewMeetingScheduleFragmentPage.timeframes.isEmpty()) {
                for (Interval t : mNewMeetingScheduleFragmentPage.timeframes) {
                    if (checkTimeInsideInterval(TimeUnit.SECONDS.toMillis(seconds), t)) {
                        valid = true;
                    }
                }
            } else {
                valid = true;
            }
            return valid;
        }

        /**
         * Both ends count as inside, matching the row check in onCreateView; this compares
         * milliseconds.
         */
        private boolean checkTimeInsideInterval(long time, Interval interval) {
            if (time >= interval.getStartMillis() && time <= interval.getEndMillis()) {
                return true;
            }

            return false;
        }
    }
}
