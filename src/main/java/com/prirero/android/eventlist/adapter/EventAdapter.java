/*
 * Builds and keeps the rows of a RecyclerView list of events and invitations grouped under section
 * headers. refreshEventList sorts incoming rows with EventRowComparator, drops a leading SELECTED
 * row and inserts a header before the first row of each category; the result goes into allEvents
 * and is copied into eventsToShow, which backs what is displayed. search and filter compute a
 * visibility map over allEvents and then insert or remove single rows of eventsToShow at their
 * sorted position. The static categories and headers maps are rebuilt by initSections and read by
 * the comparator and by every category lookup, so all instances share them.
 */
package com.prirero.android.eventlist.adapter;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.util.Pair;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.recyclerviews.RecyclerModelAdapter;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.eventlist.data.EventRowInfo;
import com.prirero.android.eventlist.data.EventRowInfo.StageStatus;
import com.prirero.android.eventlist.data.EventRowInfo.Type;
import com.prirero.android.eventlist.view.EventListFilterLayout.FilterType;
import com.prirero.android.helpers.NumberUtils;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.InvitationResponse.Category;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.PrireRoEvent.EventTimeStatus;
import com.prirero.android.models.PrireRoEvent.PaxName;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class EventAdapter extends RecyclerModelAdapter<RenderableNavDoc, EventAdapter.EventViewHolder, EventRowInfo> {

    protected static final String TAG = "EventAdapter";

    /**
     * onListFiltered is called from updateEventsVisibility once for each row whose visibility is
     * applied, not once per search or filter call.
     */
    public interface EventAdapterListener {
        void onItemClick(View v, int adapterPosition, EventRowInfo eventRowInfo);
        void onItemLongClick(View v, int position, EventRowInfo eventRowInfo);
        void onListFiltered();
    }

    protected static final PrireRoApplication app = PrireRoApplication.getInstance();
    /**
     * Written by a background task started in the constructor, so it stays false until that task
     * has run and rows bound earlier hide the username.
     */
    private boolean adminMode;
    private String searchTerm;
    private FilterType currentFilter;
    private DisplayImageOptions imageOptions;
    /**
     * Keyed by category id in the order initSections sorted them; includes the selected category.
     */
    private static LinkedHashMap<String, Category> categories = new LinkedHashMap<>();
    /**
     * Same keys as categories except selected, each paired with its precalculated header row.
     */
    private static LinkedHashMap<String, Pair<Category, EventRowInfo>> headers = new LinkedHashMap<>();
    public static final int VIEW_TYPE_SECTION = 1;
    public static final int VIEW_TYPE_CONTENT = 2;

    /**
     * The rows currently displayed, a sorted subset of allEvents; positions passed to the
     * RecyclerView index into this list.
     */
    private List<EventRowInfo> eventsToShow;
    /**
     * Every row from the last refresh, header rows included; filtering reads from it but never
     * changes it.
     */
    private List<EventRowInfo> allEvents;

    private EventAdapterListener mEventAdapterListener;

    public EventAdapter(EventAdapterListener listener) {

        super();

        // Disk-cached icons with the event placeholder shown while an icon loads.
        imageOptions = app.getImageOptionBuilder().cacheOnDisk(true)
                              .showImageOnLoading(AppCompatResources
                                .getDrawable(PrireRoApplication.getInstance(), R.drawable.event_placeholder))
                              .build();

        eventsToShow = new ArrayList<>();
        allEvents = new ArrayList<>();
        mEventAdapterListener = listener;
        // Reads the preference off the main thread.
        new SimpleTask() {
            @Override
            protected void doInBackground() {
                adminMode = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext()).getBoolean("adminMode", false);
            }
        }.execute();
        // Fills the static maps with the built-in time-status categories before any refresh
        // happens.
        initSections(null);
    }

    /**
     * Appends the six built-in time-status categories to cats, so a non-null list passed in is
     * modified and must be mutable.
     */
    private void initSections(List<Category> cats) {
        if (cats == null) {
            cats = new ArrayList<>();
        }
        cats.add(timeStatusToCategory(EventTimeStatus.SELECTED, -1));
        cats.add(timeStatusToCategory(EventTimeStatus.TESTING, 1000));
        cats.add(timeStatusToCategory(EventTimeStatus.CURRENT, 1001));
        cats.add(timeStatusToCategory(EventTimeStatus.UPCOMING, 1002));
        cats.add(timeStatusToCategory(EventTimeStatus.PAST, 1003));
        cats.add(timeStatusToCategory(EventTimeStatus.UNKNOWN, 9999));
        // Sorted by Category's own natural ordering; the LinkedHashMaps then keep that order,
        // which is the order addCategoriesInList tries headers in.
        Collections.sort(cats);
        categories.clear();
        headers.clear();
        for (Category category : cats) {
            categories.put(category.id, category);
            // The selected category id is the lowercase enum name, so comparing it upper-cased
            // with the enum name finds it; it gets no header row.
            if (category.id.toUpperCase().equals(EventTimeStatus.SELECTED.name())) {
                continue;
            }
            headers.put(category.id, new Pair<>(category, preCalculateRowInfoForCategory(category)));
        }
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so header rows get the section layout.
        if (viewType == VIEW_TYPE_CONTENT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event, parent, false);
            return new EventViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event_section, parent, false);
            return new EventViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        final EventRowInfo eventInfo = eventsToShow.get(position);
        holder.title.setText(eventInfo.title);
        // Header rows only show their title; the date, location, icon and click handling below
        // apply to event and invitation rows.
        if (eventInfo.type == Type.HEADER) {
            return;
        }
        String dateText = "";
        DateTimeFormatter formatter = DateTimeFormat.shortDate();
        // Dates are shown only when neither start nor end is the UNKNOWN_DATE_TIME value;
        // otherwise the field stays empty.
        if (!(eventInfo.eventStart == PrireRoEvent.UNKNOWN_DATE_TIME || eventInfo.eventEnd == PrireRoEvent.UNKNOWN_DATE_TIME)) {
            // Without a time zone the formatter keeps its default zone.
            if (eventInfo.eventTimeZone != null) {
                formatter = formatter.withZone(eventInfo.eventTimeZone);
            }
            dateText = formatter.print(eventInfo.eventStart) + " - " + formatter.print(eventInfo.eventEnd);
        }

        String city = "";
        // The venue is read as a map holding "city"; a missing venue or wrong type throws, is
        // caught and leaves the city empty.
        try {
            if (eventInfo.event != null) {
                city = (String) ((LinkedHashMap) eventInfo.event.getEventDescription().get("venue")).get("city");
            } else if (eventInfo.invitation != null) {
                city = (String) ((LinkedHashMap) eventInfo.invitation.venue).get("city");
            }
        } catch (Exception e) {
            Timber.e("Couldn't get venue location");
        }

        holder.dates.setText(dateText);
        holder.location.setText(city);
        holder.iconOverlay.setVisibility(eventInfo.invitation != null ? View.VISIBLE : View.GONE);
        displayImage(holder, eventInfo);
        // The position is captured at bind time and passed to the listener as is.
        holder.itemView.setOnClickListener(v -> mEventAdapterListener.onItemClick(v, position, eventInfo));

        holder.itemView.setOnLongClickListener(v -> {
            mEventAdapterListener.onItemLongClick(v, position, eventInfo);
            // Returning false leaves the long press unconsumed, so the view may also deliver a
            // normal click when the press ends.
            return false;
        });


        // The tag records which row this holder shows, so the asynchronous name lookup below can
        // tell if the holder was rebound meanwhile.
        holder.username.setTag(eventInfo);
        if (adminMode) {
            holder.username.setVisibility(View.VISIBLE);
            if (eventInfo.username != null) {
                holder.username.setText(eventInfo.username);
            } else {
                holder.username.setText("");
                // Fetches the person's name from the node when none is cached; the result is
                // stored on the row, so later binds of the same row skip the request.
                new SimpleTask() {
                    @Override
                    protected void doInBackground() throws IOException {
                        // Uses the event's API URL, id and person id, or for an invitation its
                        // node URL with "/api/v1/" appended and its eid and pid.
                        Response httpResponse = PrireRoNode
                                .paxName(eventInfo.event != null ? eventInfo.event.getNodeApiUrl() : eventInfo.invitation.nodeUrl + "/api/v1/", eventInfo.event != null ? eventInfo.event
                                                 .getEventId() : eventInfo.invitation.eid,
                                         eventInfo.event != null ? eventInfo.event.getPersonId() : eventInfo.invitation.pid);
                        PaxName names = ObjectMapperFactory.getObjectMapper()
                                .readValue(httpResponse.body().byteStream(), PaxName.class);
                        if (names != null) {
                            eventInfo.username = names.getStringUserName();
                        }
                    }

                    @Override
                    protected void onSuccess() {
                        // Skips the update if the holder now shows another row, so a late response
                        // cannot write a name into a recycled view.
                        if (eventInfo.username != null && holder.username.getTag() == eventInfo) {
                            holder.username.setText(Strings.nullToEmpty(eventInfo.username));
                        }
                    }
                }.execute();
            }
        } else {
            holder.username.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return eventsToShow.size();
    }

    @Override
    public int getItemViewType(int position) {
        return eventsToShow.get(position).type == Type.HEADER ? VIEW_TYPE_SECTION : VIEW_TYPE_CONTENT;
    }

    /**
     * Order matters: initSections must run before sorting because the comparator reads the static
     * maps, and the categories list passed in is modified by it. eventList itself is sorted and
     * gets headers inserted in place. Any earlier search or filter is not reapplied, so every row
     * is shown until search or filter runs again.
     */
    public void refreshEventList(List<EventRowInfo> eventList, List<Category> categories) {
        List<EventRowInfo> rowInfoList;
        initSections(categories);
        Collections.sort(eventList, new EventRowComparator());
        // Only the first row is checked, so this depends on the sort having put a SELECTED row at
        // index 0, which holds while its category order of -1 is the lowest.
        removeSelectedEventFromList(eventList);
        rowInfoList = addCategoriesInList(eventList);
        allEvents.clear();
        allEvents.addAll(rowInfoList);
        eventsToShow.clear();
        eventsToShow.addAll(allEvents);
        notifyDataSetChanged();
    }

    @VisibleForTesting
    public void removeSelectedEventFromList(List<EventRowInfo> eventList) {
        if (eventList.isEmpty()) {
            return;
        }
        EventRowInfo firstEvent = eventList.get(0);
        if (firstEvent.getTimeStatus() == EventTimeStatus.SELECTED) {
            eventList.remove(0);
        }
    }

    /**
     * Removes the row from both lists; its category header stays even if no rows are left under
     * it.
     */
    public void removeEvent(EventRowInfo e) {
        int index = allEvents.indexOf(e);
        if (index < 0) {
            return;
        }
        allEvents.remove(index);
        hideEventRow(e);
    }

    /**
     * Cancels any pending load for this ImageView first, since a recycled holder could otherwise
     * receive the icon of the row it showed before.
     */
    protected void displayImage(EventViewHolder holder, EventRowInfo row) {
        String eventNodeApiUrl;
        if (row.event != null) {
            eventNodeApiUrl = row.event.getNodeUrl();
        } else {
            eventNodeApiUrl = row.invitation.nodeUrl;
        }
        String eventId = row.event != null ? row.event.getEventId() : row.invitation.eid;
        ImageLoader.getInstance().cancelDisplayTask(holder.icon);
        if (eventNodeApiUrl != null) {
            // Without a node URL the placeholder is shown instead.
            String iconUrl = PrireRoNode.eventIconUrl(eventNodeApiUrl + "/api/v1/", eventId);
            ImageLoader.getInstance().displayImage(iconUrl, holder.icon, imageOptions);
        } else {
            holder.icon.setImageResource(R.drawable.event_placeholder);
        }
    }

    @WorkerThread
    public static EventRowInfo preCalculateRowInfoForEvent(PrireRoEvent e) {
        if (e == null) {
            return null;
        }
        EventRowInfo result = new EventRowInfo(Type.EVENT, e.getEventId(), e.getPersonId());
        result.event = e;

        if (e.getEventDescription().containsKey("title")) {
            result.title = TrHelper.getInstance().findWithSystemLanguage("title", e.getEventDescription());
        } else {
            result.title = e.getEventId();
        }

        result.imageBlogKey = e.getEventImageLocalFileName();
        result.eventStart = e.getStartDateTime();
        result.eventEnd = e.getEndDateTime();
        if (e.getTimeZone() != null) {
            // DateTimeZone.forID throws IllegalArgumentException for an id it does not recognise.
            result.eventTimeZone = DateTimeZone.forID(e.getTimeZone());
        }
        result.isLocked = e.isLocked();
        result.categoryId = e.getCategoryId();
        result.stage = StageStatus.fromString(e.getStage());
        return result;
    }

    @WorkerThread
    public static EventRowInfo preCalculateRowInfoForInvitation(Invitation i) {
        EventRowInfo result = new EventRowInfo(Type.INVITATION, i.eid, i.pid);
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        result.invitation = i;
        result.title = i.title != null ? TrHelper.getInstance()
                                   .findWithSystemLanguage("title", mapper.convertValue(i, Map.class)) : "";
        result.subtitle = i.subtitle != null ? TrHelper.getInstance()
                                           .findWithSystemLanguage("subtitle", mapper.convertValue(i, Map.class)) : "";
        // startDate and endDate hold seconds and are converted to milliseconds, e.g. 60 becomes
        // 60000; a null value throws when longValue is called.
        result.eventStart = new DateTime(TimeUnit.SECONDS.toMillis(i.startDate.longValue()));
        result.eventEnd = new DateTime(TimeUnit.SECONDS.toMillis(i.endDate.longValue()));
        if (i.timezone != null) {
            result.eventTimeZone = DateTimeZone.forID(i.timezone);
        }
        result.categoryId = i.categoryId;
        result.stage = StageStatus.fromString(i.stage);
        return result;
    }

    /**
     * Builds a category whose id is the lowercase enum name and whose name is the translation of
     * "eventslist.sections." plus a key; SELECTED, UNKNOWN and any other status share the
     * "unknown" key.
     */
    private Category timeStatusToCategory(EventTimeStatus timeStatus, int order) {
        Category category = new Category();
        category.id = timeStatus.name().toLowerCase();
        category.order = order;

        String titleKey;

        switch (timeStatus) {
            case PAST:
                titleKey = "past_events";
                break;
            case UPCOMING:
                titleKey = "future_events";
                break;
            case CURRENT:
                titleKey = "ongoing_events";
                break;
            case TESTING:
                titleKey = "testing_event";
                break;
            case SELECTED:
            case UNKNOWN:
            default:
                titleKey = "unknown";
        }

        category.name = TrHelper.getInstance()
                .findWithDefaultLanguageOrUseTheEnglishFallback("eventslist" +
                        ".sections." + titleKey);

        return category;
    }

    @WorkerThread
    public static EventRowInfo preCalculateRowInfoForCategory(Category category) {
        final EventRowInfo result = new EventRowInfo(category.id);
        result.title = category.getName();
        result.order = category.order;
        result.categoryId = category.id;
        return result;
    }

    /**
     * Sorts by category order ascending, then puts the header first within one category, then
     * orders rows by title. E.g. a row in order 1001 compared with a row in order 1002 gives a
     * negative result whatever their titles.
     */
    public static class EventRowComparator implements Comparator<EventRowInfo> {

        @Override
        public int compare(EventRowInfo o1, EventRowInfo o2) {
            // within the same category the header comes first, then rows by title
            if (o1.getCategory(categories, headers).order == o2.getCategory(categories, headers).order) {
                if (o1.type == Type.HEADER) return -1;
                if (o2.type == Type.HEADER) return 1;
                return o1.title.compareTo(o2.title);
            } else {
                return NumberUtils.compare(o1.getCategory(categories, headers).order, o2.getCategory(categories, headers).order);
            }
        }
    }

    /**
     * Search and filter combine: each stores its own value and the visibility is computed from
     * both.
     */
    public void search(String search) {
        searchTerm = search;
        Map<EventRowInfo,Boolean> eventsVisibility = getEventsFromFiltersAndSearch();
        updateEventsVisibility(eventsVisibility);
    }

    public void filter(FilterType filterType) {
        currentFilter = filterType;
        Map<EventRowInfo,Boolean> eventsVisibility = getEventsFromFiltersAndSearch();
        updateEventsVisibility(eventsVisibility);
    }

    /**
     * Starts from the filter's visibility map and, when a search term is set, keeps only visible
     * non-header rows whose title or subtitle contains the term ignoring case, e.g. "jazz" matches
     * "Jazz Night". Header rows keep whatever the filter decided.
     */
    private Map<EventRowInfo,Boolean> getEventsFromFiltersAndSearch() {

        Map<EventRowInfo,Boolean> eventsVisibility = getFilteredEvents();
        List<EventRowInfo> visibleEvents = getEventsByVisibility(eventsVisibility, true);

        if (Strings.isNullOrEmpty(searchTerm)) {
            for (EventRowInfo eventRowInfo : visibleEvents) {
                eventsVisibility.put(eventRowInfo, true);
            }
            return eventsVisibility;
        }

        String searchTerm = this.searchTerm;

        for (EventRowInfo eventRowInfo: visibleEvents) {
            if (eventRowInfo.type == Type.HEADER) {
                continue;
            }
            String title = eventRowInfo.title != null ? eventRowInfo.title : "";
            String subtitle = eventRowInfo.subtitle != null ? eventRowInfo.subtitle : "";

            if (title.toLowerCase().contains(searchTerm.toLowerCase())
                    || subtitle.toLowerCase().contains(searchTerm.toLowerCase())) {
                eventsVisibility.put(eventRowInfo, true);
            } else {
                eventsVisibility.put(eventRowInfo, false);
            }
        }

        return eventsVisibility;
    }



    /**
     * Inserts at the first index whose row sorts after the new one, or at the end. E.g. with
     * [header 1001, A, header 1002], row B of category 1001 sorts after the header and after A but
     * before header 1002, so it goes in at index 2.
     */
    private void showEventRow(EventRowInfo row) {
        if (eventsToShow.contains(row)) {
            return;
        }
        EventRowComparator comparator = new EventRowComparator();
        int i = eventsToShow.size();
        for (i = 0; i < eventsToShow.size(); i++) {
            if (comparator.compare(row, eventsToShow.get(i)) < 0) {
                break;
            }
        }
        eventsToShow.add(i, row);
        notifyItemInserted(i);
    }

    /**
     * Does nothing if the row is not displayed.
     */
    private void hideEventRow(EventRowInfo row) {
        final int index = eventsToShow.indexOf(row);
        if (index < 0) {
            return;
        }
        eventsToShow.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Any FilterType not listed, and null, maps to null, which getFilteredEvents treats as no time
     * filter.
     */
    private EventTimeStatus filterToTimeStatus(FilterType f) {
        if (f == null ) {
            return null;
        }
        switch (f) {
            case PAST:
                return EventTimeStatus.PAST;
            case FUTURE:
                return EventTimeStatus.UPCOMING;
            case ONGOING:
                return EventTimeStatus.CURRENT;
            case TESTING:
                return EventTimeStatus.TESTING;
            default:
                return null;
        }
    }

    /**
     * Without a time filter every row is visible, then categoriesToShow overwrites the header
     * entries so a header shows only when some row of its category exists. With a time filter only
     * matching non-header rows are visible and every header is hidden.
     */
    private Map<EventRowInfo,Boolean> getFilteredEvents() {
        Map<EventRowInfo,Boolean> events = new HashMap<>();
        EventTimeStatus timeStatus = filterToTimeStatus(currentFilter);

        if (timeStatus == null) {
            for (EventRowInfo event : allEvents) {
                events.put(event, true);
            }
            events.putAll(categoriesToShow(allEvents));
            return events;
        }

        for (EventRowInfo event : allEvents) {
            if (event.getTimeStatus() == timeStatus && event.type != Type.HEADER) {
                events.put(event, true);
            } else {
                events.put(event, false);
            }
        }

        return events;
    }

    /**
     * The map is a HashMap, so entries come in no fixed order; showEventRow still inserts each row
     * at its sorted position.
     */
    private void updateEventsVisibility(Map<EventRowInfo,Boolean> eventsToVisibility) {
        for (Map.Entry<EventRowInfo,Boolean> eventToVisibility : eventsToVisibility.entrySet()) {
            if (eventToVisibility.getValue()) {
                showEventRow(eventToVisibility.getKey());
            } else {
                hideEventRow(eventToVisibility.getKey());
            }

            if (mEventAdapterListener != null) {
                mEventAdapterListener.onListFiltered();
            }
        }
    }

    /**
     * Returns null when the map is null.
     */
    private List<EventRowInfo> getEventsByVisibility(Map<EventRowInfo, Boolean> eventsToVisibility,
            boolean visibility) {
       if (eventsToVisibility == null) {
           return null;
       }

        List<EventRowInfo> eventsToShow = new ArrayList<>();

        for (Map.Entry<EventRowInfo, Boolean> eventToVisibility : eventsToVisibility.entrySet()) {
            if (eventToVisibility.getValue() == visibility) {
                eventsToShow.add(eventToVisibility.getKey());
            }
        }

        return eventsToShow;
    }

    /**
     * Expects events sorted by category. For each non-header row it scans the headers not yet
     * placed, drops those already in the list, and inserts the matching one in front of the row,
     * moving i past it. E.g. [A(current), B(current), C(past)] becomes [current header, A, B, past
     * header, C]; categories without rows get no header.
     */
    private List<EventRowInfo> addCategoriesInList(List<EventRowInfo> events) {
        synchronized (this) {
            List<Pair<Category, EventRowInfo>> phs = new ArrayList<>(headers.values());
            Iterator<Pair<Category, EventRowInfo>> it = phs.iterator();
            for (int i = 0; i < events.size(); i++) {
                // Stops once every header has been placed or dropped.
                if (phs.isEmpty()) {
                    return events;
                }
                EventRowInfo row = events.get(i);
                if (row.type == Type.HEADER) {
                    continue;
                }
                while (it.hasNext()) {
                    Pair<Category, EventRowInfo> ph = it.next();
                    if (events.contains(ph.second)) {
                        it.remove();
                    } else if (row
                                       .getCategory(categories, headers) == ph.second.getCategory(categories, headers)) {
                        events.add(i, ph.second);
                        i++;
                        it.remove();
                        break;
                    }
                }
                // A fresh iterator is needed because the previous one was either used up or
                // stopped at the header just placed.
                it = phs.iterator();
            }
            return events;
        }
    }

    /**
     * Maps each header row to true only when at least one non-header row in events belongs to the
     * same category.
     */
    private Map<EventRowInfo, Boolean> categoriesToShow(List<EventRowInfo> events) {
        Map<EventRowInfo, Boolean> results = new HashMap<>();
        for (Pair<Category, EventRowInfo> ph : headers.values()) {
            boolean toShow = false;
            for (EventRowInfo row : events) {
                if (row.type != Type.HEADER && row.getCategory(categories, headers) == ph.second
                        .getCategory(categories, headers)) {
                    toShow = true;
                    break;
                }
            }
            results.put(ph.second, toShow);
        }
        return results;
    }

    /**
     * Serves both layouts; for header rows onBindViewHolder only touches title.
     */
    public static class EventViewHolder extends RecyclerModelAdapter.ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView dates;
        public TextView location;
        public TextView username;
        public View iconOverlay;

        public EventViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.eventIcon);
            iconOverlay = v.findViewById(R.id.iconOverlay);
            title = (TextView) v.findViewById(R.id.title);
            dates = (TextView) v.findViewById(R.id.eventDates);
            location = (TextView) v.findViewById(R.id.eventLocation);
            username = (TextView) v.findViewById(R.id.eventUsername);
        }
    }
}
