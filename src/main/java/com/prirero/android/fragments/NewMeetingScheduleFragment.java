/*
 * Builds a pager of days in which the user picks a meeting time. onActivityCreated reads the
 * arguments, then the availability document's source loader hands the owner's slots to
 * GetOwnerMeetingScheduleTask. That task renders each slot through mustache templates into a day
 * key, a day interval in mSegmentedDays, the overall mDateRange and busy slots per day. Its
 * onSuccess merges those slots into mSlots, builds the adapter, starts
 * GetOthersMeetingScheduleTask and moves to the day of the current meeting. The second task needs
 * both mDateRange and mAdapter from that step; its busy slots are appended to mSlots and the pages
 * are rebuilt.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.meeting.data.MeetingNavDoc;
import com.prirero.android.models.MeetingBusySlots;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.Response;

import org.joda.time.Interval;

public class NewMeetingScheduleFragment extends CoreFragment {
    protected static final String TAG = NewMeetingScheduleFragment.class.getSimpleName();
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    /**
     * Measured in seconds (900). It is taken off the end of each meeting timeframe, so a
     * 9:00–17:00 timeframe is stored as 9:00–16:45.
     */
    protected static final int SCHEDULE_MINIMUM_INTERVAL = 15 * 60;

    /**
     * Converted to pixels once in onActivityCreated and passed to every page as density_height.
     */
    protected static final int ROW_HEIGHT = 20; // In dp

    protected View mView;
    protected ViewPager mViewPager;

    /**
     * Holds only slots whose fp_type is meeting_timeframe, in milliseconds; the whole list goes to
     * every page.
     */
    protected ArrayList<Interval> mTimeframes = new ArrayList<Interval>();
    /**
     * Keyed by the rendered pagination key and sorted, so key order is page order. Each value is
     * the union of all day bounds seen for that key, in milliseconds.
     */
    protected SortedMap<Integer, Interval> mSegmentedDays = new TreeMap<Integer, Interval>();
    /**
     * Busy slots per day key. The owner's slots are added first and other people's slots are
     * appended later.
     */
    protected SparseArray<ArrayList<MeetingBusySlots.BusySlot>> mSlots = new SparseArray<ArrayList<MeetingBusySlots.BusySlot>>();

    protected Integer mCurrentMeetingTimestamp;
    protected Integer mCurrentMeetingDuration;

    /**
     * Union of all parsed owner slot ranges, in milliseconds. It stays null until a slot parses,
     * and it sets the time window of the busy-slot request.
     */
    protected Interval mDateRange;

    protected float mDensity;
    protected int mDensityRowHeight;

    protected MeetingNavDoc.AvailabilityNavDoc mAvailabilityDoc;

    protected HashMap<String, Object> mustacheTemplates;
    protected NavDoc.RenderInfo.PaginationTemplates pagination;

    /**
     * Stays null until the owner task finishes; the other-people task refreshes it.
     */
    protected PagerAdapter mAdapter;

    /**
     * People whose busy slots are requested; when null or empty, no people are set on the request
     * model.
     */
    protected List<String> mTenants;

    public interface NewMeetingScheduleListener {
        /**
         * Called when a time was scheduled.
         *
         * @param epochSeconds Timestamp in seconds representing when the meeting was scheduled for.
         */
        void onTimeScheduled(long epochSeconds);
    }

    /**
     * The same listener is handed to each page and called by the adapter's onTimeSelected, so it
     * must be set before a time is chosen.
     */
    private NewMeetingScheduleListener newMeetingScheduleListener;

    public void setNewMeetingScheduleListener(NewMeetingScheduleListener newMeetingScheduleListener) {
        this.newMeetingScheduleListener = newMeetingScheduleListener;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getInt gives 0 for a missing key, so these fields hold 0 rather than null when no
        // meeting is passed.
        mCurrentMeetingTimestamp = getArguments().getInt("meetingTimestamp");
        mCurrentMeetingDuration = getArguments().getInt("meetingDuration");

        mAvailabilityDoc = (MeetingNavDoc.AvailabilityNavDoc) getArguments().get("availability");

        // Copied into a HashMap so the templates can go into each page's bundle through
        // putSerializable.
        mustacheTemplates = new HashMap<String, Object>(mAvailabilityDoc.getRenderInfo().getMustacheTemplates());
        pagination = mAvailabilityDoc.getRenderInfo().getPaginationTemplates();

        mDensity = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: density 1.5 gives 30.5, so 30
        // px; density 2.625 gives 53 px.
        mDensityRowHeight = (int) (ROW_HEIGHT * mDensity + 0.5f);

        mTenants = (List<String>) getArguments().get("tenants");

        // Everything else chains from this callback: the owner task fills the days, and its
        // onSuccess builds the pager and starts the other-people task.
        mAvailabilityDoc.getSourceLoader().loadSource((availableSlots) -> new GetOwnerMeetingScheduleTask().execute(availableSlots));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        mView = inflateFragmentView(inflater, container, R.layout.fragment_newmeeting_schedule);
        mViewPager = (ViewPager) mView.findViewById(R.id.pager);
        return mView;
    }

    /**
     * Walks the sorted keys to the given index. Keys {100, 200, 300} at position 1 give 200. A
     * position past the end returns 0, which normally matches no day.
     */
    protected int getDayForPosition(int position) {
        int i = 0;
        int day = 0;
        for (Integer key : mSegmentedDays.keySet()) {
            if (i == position) {
                day = key;
                break;
            }
            i++;
        }

        return day;
    }

    protected void getTenantsInfo() {
        // Relies on mDateRange and mAdapter already being set, so it is only started from the
        // owner task's onSuccess.
        new GetOthersMeetingScheduleTask().execute();
    }

    class GetOthersMeetingScheduleTask extends SimpleTask {

        /**
         * Stays null when the request fails or the reply has no busy_slots; onSuccess uses that to
         * skip the refresh.
         */
        List<Map<String, Object>> slots;
        SparseArray<ArrayList<MeetingBusySlots.BusySlot>> tmpSlots = new SparseArray<ArrayList<MeetingBusySlots.BusySlot>>();

        @Override
        protected void doInBackground() {
            try {
                PrireRoEvent event = mApp.getActiveEvent();

                MeetingBusySlots model = new MeetingBusySlots();
                if (null != mTenants && !mTenants.isEmpty()) {
                    model.setPeople(mTenants);
                }

                // The request window is sent in whole seconds, truncated from milliseconds.
                model.setStartTime(((int) (mDateRange.getStartMillis() / 1000L)));
                model.setEndTime(((int) (mDateRange.getEndMillis() / 1000L)));

                ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

                Map map = mapper.convertValue(model, Map.class);

                Response response = new RemoteUrlLoader(PrireRoApi.getOthersMeetingScheduleUrl(event)).post(map);

                // On an error status the response is closed and nothing is collected, so onSuccess
                // adds nothing and does not refresh.
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }

                // The reply is read as a map whose busy_slots entry is a list of slot maps.
                Map<String, List<Map<String, Object>>> info = mapper.readValue(response.body().byteStream(), Map.class);
                slots = info.get("busy_slots");

                if (slots != null) {
                    Map<String, String> templates = (Map<String, String>) mAvailabilityDoc.getMustacheTemplates().get("invitees_slots");
                    NavDoc.RenderInfo.PaginationTemplates pagination = mAvailabilityDoc.getRenderInfo().getPaginationTemplates();

                    for (Map<String, Object> slot : slots) {
                        // Each slot is parsed on its own, so a template that renders a non-number
                        // skips only that slot.
                        try {
                            RenderValues cursor = new RenderValues(slot);
                            int key = Integer.valueOf(MustacheHelper.execute(pagination.getKey(), cursor));
                            int start = Integer.valueOf(MustacheHelper.execute(templates.get("start_time"), cursor));
                            int end = Integer.valueOf(MustacheHelper.execute(templates.get("end_time"), cursor));
                            int numAvailable = Integer.valueOf(MustacheHelper.execute(templates.get("persons_available"), cursor));

                            MeetingBusySlots.BusySlot mtgSlot = new MeetingBusySlots.BusySlot();
                            // Every slot from this reply gets the full tenant list as invitees and
                            // the Other type, so pages can tell these apart from the owner's
                            // slots.
                            mtgSlot.setInvitees(mTenants);
                            mtgSlot.setStartTime(start);
                            mtgSlot.setEndTime(end);
                            mtgSlot.setNumPersonsAvailable(numAvailable);
                            mtgSlot.setSlotType(MeetingBusySlots.SlotType.Other);
                            ArrayList<MeetingBusySlots.BusySlot> busySlots = tmpSlots.get(key);

                            if (null == busySlots) {
                                busySlots = new ArrayList<MeetingBusySlots.BusySlot>();
                                busySlots.add(mtgSlot);
                                tmpSlots.put(key, busySlots);
                            } else {
                                busySlots.add(mtgSlot);
                                tmpSlots.put(key, busySlots);
                            }
                        } catch (Exception e) {
                            // The whole reply is dropped only when an error happens outside this
                            // per-slot catch, such as a null mDateRange.
                            PrireRoLog.e(TAG, "There was an error processing the request", e);
                        }
                    }
                }
            } catch (Exception e) {
                PrireRoLog.e(TAG, "An error occured when attempting to retreive busy slots", e);
            }
        }

        @Override
        protected void onSuccess() {
            // Appends to any list already stored under the key, so the owner's slots stay ahead of
            // other people's slots.
            for (int i = 0, size = tmpSlots.size(); i < size; i++) {
                int key = tmpSlots.keyAt(i);
                ArrayList<MeetingBusySlots.BusySlot> slots = tmpSlots.get(key);
                ArrayList<MeetingBusySlots.BusySlot> merged = mSlots.get(key);

                if (null == merged)
                    merged = new ArrayList<MeetingBusySlots.BusySlot>();
                merged.addAll(slots);
                mSlots.put(key, merged);
            }

            // notifyDataSetChanged recreates all pages because getItemPosition returns
            // POSITION_NONE, so each page gets its day's merged slots.
            if (slots != null)
                mAdapter.notifyDataSetChanged();
        }
    }

    class GetOwnerMeetingScheduleTask extends AsyncTask<List<Map<String, Object>>, Void, Void> {

        SparseArray<ArrayList<MeetingBusySlots.BusySlot>> tmpSlots = new SparseArray<ArrayList<MeetingBusySlots.BusySlot>>();

        @Override
        protected Void doInBackground(List<Map<String, Object>>... params) {

            List<Map<String, Object>> availableSlots = params[0];

            NavDoc.RenderInfo.PaginationTemplates pagination = mAvailabilityDoc.getRenderInfo().getPaginationTemplates();
            // Uses the owner_slots templates. If pagination is missing or these are empty, no days
            // are built and mDateRange stays null.
            Map<String, String> templates = CouchTyper.toMap(mAvailabilityDoc.getMustacheTemplates().get("owner_slots"));

            if (pagination != null && !templates.isEmpty()) {
                // Declared outside the loop, so when neither the day pair nor the timeframe pair
                // of templates is set, a slot reuses the previous slot's day bounds, or 0 for the
                // first slot.
                long startTimestamp = 0;
                long endTimestamp = 0;

                for (Map<String, Object> availableSlot : availableSlots) {
                    try {
                        RenderValues cursor = new RenderValues(availableSlot);
                        String start = MustacheHelper.execute(pagination.getStartTime(), cursor);
                        String end = MustacheHelper.execute(pagination.getEndTime(), cursor);

                        // The rendered values are seconds parsed as int and scaled to
                        // milliseconds. A value that is not an int throws, and the slot is
                        // skipped.
                        long startDate = Integer.valueOf(start) * 1000L;
                        long endDate = Integer.valueOf(end) * 1000L;

                        // Widen the overall range to include this slot
                        if (null != mDateRange) {
                            // Example: with a range of 1000–5000 ms, a slot of 3000–8000 ms gives
                            // a new range of 1000–8000 ms.
                            if (startDate >= mDateRange.getStartMillis()) {
                                startDate = mDateRange.getStartMillis();
                            }

                            if (endDate <= mDateRange.getEndMillis()) {
                                endDate = mDateRange.getEndMillis();
                            }
                        }
                        mDateRange = new Interval(startDate, endDate);

                        int key = Integer.valueOf(MustacheHelper.execute(pagination.getKey(), cursor));

                        // Day bounds come straight from the dayStart/dayEnd templates when both
                        // are set. Otherwise the timeframe templates give a time, and the day runs
                        // from that time's local midnight for 24 hours.
                        if (!Strings.isNullOrEmpty(pagination.getDayStart()) && !Strings.isNullOrEmpty(pagination.getDayEnd())) {
                            String dayStart = MustacheHelper.execute(pagination.getDayStart(), cursor);
                            String dayEnd = MustacheHelper.execute(pagination.getDayEnd(), cursor);

                            startTimestamp = Integer.valueOf(dayStart) * 1000L;
                            endTimestamp = Integer.valueOf(dayEnd) * 1000L;
                        } else if (!Strings.isNullOrEmpty(pagination.getTimeframeStart()) && !Strings.isNullOrEmpty(pagination.getTimeframeEnd())) {

                            String timeframeStart = MustacheHelper.execute(pagination.getTimeframeStart(), cursor);
                            String timeframeEnd = MustacheHelper.execute(pagination.getTimeframeEnd(), cursor);

                            startDate = Integer.valueOf(timeframeStart) * 1000L;
                            endDate = Integer.valueOf(timeframeEnd) * 1000L;

                            if ("meeting_timeframe".equals(availableSlot.get("fp_type"))) {
                                // A Joda Interval rejects an end before its start, so a timeframe
                                // shorter than 15 minutes throws here and the rest of the slot is
                                // skipped.
                                Interval timeframe = new Interval(startDate, endDate - SCHEDULE_MINIMUM_INTERVAL * 1000L);
                                mTimeframes.add(timeframe);
                            }

                            Date current = new Date(startDate);
                            Calendar cal = new GregorianCalendar();
                            cal.setTime(current);

                            // Truncates to midnight in the device's default time zone.
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);

                            startTimestamp = cal.getTimeInMillis();
                            endTimestamp = cal.getTimeInMillis() + 24 * 60 * 60 * 1000;  // adding 24h
                        }

                        // In case the end is greather than the day
                        long calendarEnd = (key + 86400) * 1000L;
                        // The key is read as epoch seconds of the day, so the day end is capped
                        // one day after it, in milliseconds.
                        if (endTimestamp > calendarEnd) {
                            endTimestamp = calendarEnd;
                        }

                        Interval value = mSegmentedDays.get(key);
                        if (value != null) {
                            // Widens an existing day for this key instead of replacing it, so
                            // several slots on one day give the union of their bounds.
                            if (startTimestamp >= value.getStartMillis()) {
                                startTimestamp = value.getStartMillis();
                            }

                            if (endTimestamp <= value.getEndMillis()) {
                                endTimestamp = value.getEndMillis();
                            }
                        }

                        value = new Interval(startTimestamp, endTimestamp);

                        mSegmentedDays.put(key, value);

                        String type = MustacheHelper.execute(templates.get("type"), cursor);

                        // A hidden slot still widens the day and the overall range, but it adds no
                        // busy slot.
                        if (type.equals("hidden")) {
                            continue;
                        }

                        MeetingBusySlots.BusySlot slot = new MeetingBusySlots.BusySlot();
                        int slotStart = Integer.valueOf(MustacheHelper.execute(templates.get("start_time"), cursor));
                        int slotEnd = Integer.valueOf(MustacheHelper.execute(templates.get("end_time"), cursor));

                        slot.setInvitees(CouchTyper.<String>toList(availableSlot.get("invitees")));
                        slot.setStartTime(slotStart);
                        slot.setEndTime(slotEnd);
                        // Owner slots take their invitees from the raw slot map, unlike the Other
                        // slots, which take the tenant list.
                        slot.setSlotType(MeetingBusySlots.SlotType.PersonalMeeting);

                        ArrayList<MeetingBusySlots.BusySlot> busySlots = tmpSlots.get(key);

                        if (null == busySlots) {
                            busySlots = new ArrayList<MeetingBusySlots.BusySlot>();
                            busySlots.add(slot);
                            tmpSlots.put(key, busySlots);
                        } else {
                            busySlots.add(slot);
                            tmpSlots.put(key, busySlots);
                        }

                    } catch (Exception e) {
                        // Changes made to mDateRange or mSegmentedDays before the failure are kept
                        // for this slot.
                        PrireRoLog.e(TAG, "Unable to parse meeting dates");
                        continue;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            for (int i = 0, size = tmpSlots.size(); i < size; i++) {
                int key = tmpSlots.keyAt(i);
                ArrayList<MeetingBusySlots.BusySlot> slots = tmpSlots.get(key);
                ArrayList<MeetingBusySlots.BusySlot> merged = mSlots.get(key);

                if (null == merged)
                    merged = new ArrayList<MeetingBusySlots.BusySlot>();
                merged.addAll(slots);
                mSlots.put(key, merged);
            }

            // Day data must be complete before this point, since getCount and getItem read
            // mSegmentedDays and mSlots.
            mAdapter = new PagerAdapter(getChildFragmentManager()) {
                @Override
                public void onTimeSelected(int timestamp) {
                    newMeetingScheduleListener.onTimeScheduled(timestamp);
                }

                @Override
                public void setTitleOnPageChanged(String title) {
                    // Failures here are ignored, for example when the activity has no action bar
                    // or is gone.
                    try {
                        ((PrireRoActivity) getActivity()).getSupportActionBar().setTitle(title);
                    } catch (Exception e) {
                    }
                }
            };

            // Started only after mAdapter is assigned, because the other-people task's onSuccess
            // calls notifyDataSetChanged on it.
            getTenantsInfo();

            mViewPager.setAdapter(mAdapter);
            mViewPager.setOnPageChangeListener(mAdapter.getPageChangeListener());

            // The page listener does not fire for the first page shown, so page 0's title is set
            // by hand.
            mAdapter.setTitleOnPageChanged(mAdapter.getTitleForPage(0));
            long currentTimestamp;

            if (mCurrentMeetingTimestamp != null) {
                currentTimestamp = mCurrentMeetingTimestamp * 1000L;
            } else {
                currentTimestamp = System.currentTimeMillis();
            }


            // The pager moves only when the target time falls inside the overall range; otherwise
            // it stays on the first day.
            if (null != mDateRange && currentTimestamp >= mDateRange.getStartMillis() && currentTimestamp <= mDateRange.getEndMillis()) {
                try {
                    RenderValues cursor = new RenderValues();
                    // The day key for the target time is rendered from a cursor holding only
                    // start_time, in seconds.
                    cursor.put("start_time", (int) (currentTimestamp / 1000L));

                    Integer key = Integer.valueOf(MustacheHelper.execute(mAvailabilityDoc.getRenderInfo().getPaginationTemplates().getKey(), cursor));
                    // Counts the days with keys at or below the target key, then steps back one at
                    // the first larger key. With keys {100, 200, 300} and target 250 the count
                    // reaches 2, then drops to 1 at 300, so the page for 200 is shown. A target of
                    // 100 gives page 0.
                    int position = 0;
                    for (Map.Entry<Integer, Interval> day : mSegmentedDays.entrySet()) {
                        Integer dayKey = day.getKey();
                        if (key >= dayKey) {
                            position++;
                        }
                        if (key < dayKey) {
                            if (position > 0) {
                                position--;
                            }
                            break;
                        }
                    }

                    mViewPager.setCurrentItem(position);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Subclassed in the owner task's onSuccess to supply time selection and title updates. There
     * is one page per entry of mSegmentedDays.
     */
    protected abstract class PagerAdapter extends FragmentPagerAdapter {

        protected PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mSegmentedDays.size();
        }

        @Override
        public Fragment getItem(int position) {
            int key = getDayForPosition(position);

            Interval interval = mSegmentedDays.get(key);

            if (interval == null) {
                return null;
            }

            // Each page gets the shared document, templates, timeframes and row height, plus its
            // own day interval and busy slots.
            Bundle bundle = new Bundle();
            bundle.putSerializable("availability", mAvailabilityDoc);
            bundle.putSerializable("pagination_mapping", pagination);
            // Unboxes the Integer fields; onActivityCreated always sets them from getInt before
            // the adapter exists.
            bundle.putInt("current_meeting_timestamp", mCurrentMeetingTimestamp);
            bundle.putInt("current_meeting_duration", mCurrentMeetingDuration);
            bundle.putInt("density_height", mDensityRowHeight);
            bundle.putSerializable("timeframes", mTimeframes);
            bundle.putSerializable("render_mapping", mustacheTemplates);
            bundle.putSerializable("day", mSegmentedDays.get(key));
            // Holds null for a day that has no busy slots yet.
            bundle.putSerializable("slots", mSlots.get(key));

            NewMeetingScheduleFragmentPage fragmentPage = new NewMeetingScheduleFragmentPage();
            fragmentPage.setNewMeetingScheduleListener(newMeetingScheduleListener);
            fragmentPage.setArguments(bundle);

            return fragmentPage;
        }

        public abstract void onTimeSelected(int timestamp);

        /**
         * Only page selection matters: it renders the new page's title and passes it to
         * setTitleOnPageChanged.
         */
        public ViewPager.OnPageChangeListener getPageChangeListener() {
            return new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    String title = getTitleForPage(position);
                    setTitleOnPageChanged(title);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
        }

        public String getTitleForPage(int position) {
            try {
                int key = getDayForPosition(position);

                Interval day = mSegmentedDays.get(key);

                RenderValues cursor = new RenderValues();
                // The title template can use both the day start in seconds and the rendered key.
                // Any failure, such as a missing day, gives an empty title.
                cursor.put("start_time", (int) (day.getStartMillis() / 1000L));
                cursor.put("key", MustacheHelper.execute(NewMeetingScheduleFragment.this.pagination.getKey(), cursor));

                return MustacheHelper.execute(NewMeetingScheduleFragment.this.pagination.getTitle(), cursor);
            } catch (Exception e) {
                return "";
            }
        }

        public abstract void setTitleOnPageChanged(String title);

        @Override
        public int getItemPosition(Object object) {
            // Makes the pager treat every page as stale on each data change, so all pages are
            // rebuilt through getItem with the current mSlots.
            return POSITION_NONE;
        }
    }
}
