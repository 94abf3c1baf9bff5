/*
 * Drives a screen that creates a new meeting or edits or deletes an existing one, keeping the form
 * state in fields and pushing changes to the NewMeetingNavUi. init() must run first: it decides
 * edit mode from the nav document's meeting data, then fills the recipient adapter from a
 * preloaded list or leaves it for server searches, and loads duration suggestions on a worker
 * thread. Each form callback updates one field and rechecks whether the create button may be
 * enabled. Create and delete both run the document's send action script with different parameters,
 * and the script callbacks are posted back to the main thread through mainHandler.
 */
package com.prirero.android.meeting.newmeeting;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.StringUtils;
import com.prirero.android.meeting.data.MeetingData;
import com.prirero.android.meeting.data.MeetingNavDoc;
import com.prirero.android.meeting.newmeeting.NewMeetingNavUi.SuggestionItem;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.Recipient;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.tasks.SearchExecutor;
import com.prirero.android.ui.views.NavFragmentView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import timber.log.Timber;

public class NewMeetingNavPresenter extends NavFragmentView<MeetingNavDoc, NewMeetingNavUi> {

    /**
     * Participants chosen so far; addRecipient keeps their ids unique and excludes the active
     * user, and each chosen recipient is taken out of recipientAdapter.
     */
    private List<Recipient> selectedRecipients = new ArrayList<>();

    private ArrayAdapter<Recipient> recipientAdapter;
    private ArrayAdapter<SuggestionItem> durationsAdapter;
    private SearchExecutor searchTask;
    /**
     * Token of the last search whose results arrived; it is null while a new search is running.
     */
    private String lastServerSearch;

    //new meeting data
    private String meetingTitle;
    private MeetingData meetingData;
    /**
     * Zero means no start time has been chosen yet, which isMeetingTimeSet relies on.
     */
    private long dateTimePickedInMillis;
    /**
     * Date from the date picker, with the month stored 1-based for Joda; onTimePicked reads these
     * three fields.
     */
    private int yearPicked;
    private int monthPicked;
    private int dayPicked;
    /**
     * Zero means no duration has been chosen yet.
     */
    private int meetingDuration;
    private String meetingLocation;
    private String meetingNotes;
    /**
     * True when the nav document carries meeting data; it selects edit mode for every step that
     * follows.
     */
    private boolean isMeetingEditing;

    /**
     * Script callbacks may arrive off the main thread, so their results are posted through this
     * handler before the UI is touched.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set asynchronously by the theme subscription; until that arrives it is 0.
     */
    private int buttonBackgroundColor;

    /**
     * Starts theming at construction so the button color may already be resolved when the button
     * is first enabled.
     */
    public NewMeetingNavPresenter(NewMeetingNavUi fragment, MeetingNavDoc navDoc, View rootView, ArrayAdapter<Recipient> recipientAdapter, ArrayAdapter<SuggestionItem> durationsAdapter) {
        super(fragment, navDoc, rootView);
        this.recipientAdapter = recipientAdapter;
        this.durationsAdapter = durationsAdapter;
        themeViews();
    }

    /**
     * The order matters: edit mode and meetingData must be set before participants load, since
     * onParticipantsLoaded restores recipients from meetingData, and before onTimeSuggestionLoaded
     * reads meetingDuration.
     */
    public void init(){
        initMeetingDataIfEditing();
        initParticipantsList();
        loadTimeSuggestions();
    }

    @VisibleForTesting
    public void initMeetingDataIfEditing(){
        isMeetingEditing = getNavDoc().getMeetingData() != null;
        if (isMeetingEditing) {
            meetingData = getNavDoc().getMeetingData();
            meetingTitle = meetingData.getTitle();
            meetingLocation = meetingData.getLocation();
            dateTimePickedInMillis = secToMillis(meetingData.getStartTime());
            meetingDuration = meetingData.getDuration().getValue();
            meetingNotes = meetingData.getNotes();
        }
    }

    @VisibleForTesting
    public void restoreRecipients(MeetingData meetingData) {
        for(Map<String, Object> participant: meetingData.getParticipants()) {
            addRecipient(recipientFactory(participant));
        }
    }
    
    @VisibleForTesting
    public void initParticipantsList() {
        if (getNavDoc().isSearchOnDemand()) {
            onParticipantsLoaded(getActivePersonId(), new ArrayList<>());
        } else {
            loadParticipants();
        }
    }

    @VisibleForTesting
    public void loadParticipants() {
        getUi().showLoadingParticipantsProgressBar();
        // Captured before the asynchronous load so the callback compares against the person who
        // was active when loading began.
        final String activePersonId = getActivePersonId();
        getNavDoc().getParticipants().getSourceLoader().loadSource(
                list -> onParticipantsLoaded(activePersonId, list)
        );
    }

    @VisibleForTesting
    public void onParticipantsLoaded(String activePersonId, List<Map<String, Object>> allRecipientsMaps){
        // Restoring first makes the restored recipients count as selected, so
        // addAllowedParticipants leaves them out of the adapter.
        if (isMeetingEditing) {
            restoreRecipients(meetingData);
        }
        addAllowedParticipants(activePersonId, allRecipientsMaps);
        getUi().hideLoadingParticipantsProgressBar();
    }

    @VisibleForTesting
    public void addAllowedParticipants(String activePersonId, List<Map<String, Object>> allRecipientsMaps){
        // Replaces the adapter contents with every loaded person except the active person and
        // anyone already selected.
        recipientAdapter.clear();
        for(Map<String, Object> map: allRecipientsMaps) {
            Recipient r = recipientFactory(map);
            if (!activePersonId.equals(r.getId())) {
                if (!getSelectedRecipientIds().contains(r.getId())) {
                    recipientAdapter.add(r);
                }
            }
        }
    }

    public void searchParticipant(String s) {
        // Has no effect unless the document is search-on-demand.
        if (getNavDoc().isSearchOnDemand()) {
            performSearchOnServer(s);
        }
    }
    
    /**
     * Builds the items on a worker thread and then adds them on the main looper. The edit-mode
     * duration label is looked up only after the items are in the adapter.
     */
    @VisibleForTesting
    public void loadTimeSuggestions() {
        Runnable task = () -> {
            NavDoc durationsNavDoc = getNavDoc().getDurationsList();
            // The data source is cast unchecked to a list of maps, and each map becomes an item
            // rendered with the durations document's mustache templates.
            List<SuggestionItem> items = Stream.of((List<Map<String, Object>>) durationsNavDoc.getDataSource().getSource())
                    .map(raw -> new SuggestionItem(raw, durationsNavDoc.getMustacheTemplates()))
                    .collect(Collectors.toList());
            // The adapter is changed only on the main looper, and the edit-mode label lookup runs
            // after addAll so it can find the items.
            new Handler(Looper.getMainLooper()).post(() -> {
                durationsAdapter.addAll(items);
                onTimeSuggestionLoaded();
            });
        };

        new Thread(task).start();
    }

    @UiThread
    @VisibleForTesting
    public void onTimeSuggestionLoaded() {
        // Only edit mode shows a preselected duration; in create mode the text is left as is.
        if (isMeetingEditing) {
            getUi().showDurationText(getDurationLabelFromValue(meetingDuration));
        }
    }

    @Override
    public void setupViews() {
        showCreationOrEditUi();
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void showCreationOrEditUi(){
        if (isMeetingEditing) {
            getUi().showTitleText(meetingTitle);
            getUi().showLocationText(meetingLocation);
            getUi().showDateAndTime(dateTimePickedInMillis);
            getUi().showNotesText(meetingNotes);
            getUi().hideCreateButton();
            getUi().showDeleteButton();
        } else {
            getUi().hideDeleteButton();
            getUi().disableCreateMeetingButton();
            getUi().showCreateButton();
        }
    }

    @VisibleForTesting
    public String getDurationLabelFromValue(int duration){
        String durationTitle = "";
        for (int i = 0; i < durationsAdapter.getCount(); i++) {
            SuggestionItem durationItem = durationsAdapter.getItem(i);
            Integer durationVal = CouchTyper.toInt(durationItem.getValues().get("duration"));
            if (durationVal == duration) {
                durationTitle = CouchTyper.toString(durationItem.getValues().get("title"));
                break;
            }
        }
        return durationTitle;
    }

    /**
     * Rejects the active user and ids already chosen, then shows the row, records the choice,
     * removes it from the suggestions and rechecks the button.
     */
    public void addRecipient(Recipient recipientWithIdAndName){
        if (isRecipientTheActiveUser(recipientWithIdAndName) 
                || isRecipientAlreadyAdded(recipientWithIdAndName)) return;
        
        getUi().addRecipientRowView(recipientWithIdAndName);
        selectedRecipients.add(recipientWithIdAndName);
        recipientAdapter.remove(recipientWithIdAndName);
        enableOrDisableCreateMeetingButton();
    }

    @VisibleForTesting
    public boolean isRecipientTheActiveUser(Recipient recipientWithIdAndName) {
        // Compares against the active event's person id.
        return recipientWithIdAndName.getId().equals(mApp.getActiveEvent().getPersonId());
    }

    @VisibleForTesting
    public boolean isRecipientAlreadyAdded(Recipient recipientWithIdAndName) {
        return getSelectedRecipientIds().contains(recipientWithIdAndName.getId());
    }

    public void removeRecipientClicked(Recipient recipientWithIdAndName){
        // The recipient goes back into the suggestions so it can be picked again, and the button
        // is rechecked because the list may now be empty.
        selectedRecipients.remove(recipientWithIdAndName);
        recipientAdapter.add(recipientWithIdAndName);
        enableOrDisableCreateMeetingButton();
    }

    @Override
    protected void themeViews(){
        super.themeViews();
        themeCreateMeetingButton();
    }

    @SuppressLint("CheckResult")
    private void themeCreateMeetingButton() {
        // Reads the navigation bar background color from the "eventslist_nav" theme and passes a
        // fixed fallback color to parseColor; the field is written on the main thread, and the
        // subscription is not kept.
        themeHelper.getContainerTheme()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(theme -> {
                    String color = theme.getNav("eventslist_nav")
                            .path("navigation_bar")
                            .path("background_color")
                            .asText();
                    buttonBackgroundColor = themeHelper.parseColor(color, Color.parseColor("#FFFB4F15"));
                });
    }

    @Override 
    public void reThemeViews(){
        super.reThemeViews();
    }

    @Override
    @Deprecated
    protected CoreFragment getFragment() {
        return super.getFragment();
    }

    @Override
    @Nullable
    public NavFragmentViewHolder getViewHolder() {
        return null;
    }

    @Override
    @Deprecated
    protected NewMeetingNavUi getNavFragment() {
        return super.getNavFragment();
    }

    @VisibleForTesting
    public Recipient recipientFactory(Map<String, Object> rawRecipient) {
        String id = "";
        String name = "";
        if (rawRecipient.containsKey("id")) id = rawRecipient.get("id").toString();

        if (rawRecipient.containsKey("fname")){
            name = rawRecipient.get("fname").toString() + " " + rawRecipient.get("lname").toString();
        } else if (rawRecipient.containsKey("doc")){
            name = (String) ((HashMap) rawRecipient.get("doc")).get("fname") + " " + (String) ((HashMap) rawRecipient.get("doc")).get("lname");
        }
        return new Recipient(id, name);
    }

    @VisibleForTesting
    public String getActivePersonId(){
        return mApp.getActiveEvent().getActivatedPerson().getId();
    }

    @VisibleForTesting
    public void performSearchOnServer(String token) {
        if (isTokenEmpty(token)) return;
        
        if (isOldSearch(token)) return;
        
        // Cleared so isOldSearch matches nothing until this new search completes.
        lastServerSearch = null;
        cancelSearchTaskEventually();
        searchToken(token);
    }

    @VisibleForTesting
    public boolean isTokenEmpty(String token) {
        return TextUtils.isEmpty(token);
    }

    @VisibleForTesting
    public boolean isOldSearch(String token) {
        return StringUtils.contains(token, lastServerSearch);
    }

    @VisibleForTesting
    public void cancelSearchTaskEventually() {
        // Cancels the running search with interruption and drops it, so its results are not
        // expected.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @VisibleForTesting
    public void searchToken(String token){
        searchTask = createSearchExecutor(token);
        searchTask.execute(token);
    }

    @VisibleForTesting
    public SearchExecutor createSearchExecutor(String token) {
        // Runs against the participants data source and sends the response to searchDone together
        // with the token it was started for.
        return new SearchExecutor(getNavDoc().getParticipants().getDataSource()) {
            @Override
            protected void onDone(List<Map<String, Object>> response) {
                searchDone(token, response);
            }
        };
    }

    @VisibleForTesting
    public void searchDone(String token, List<Map<String, Object>> response) {
        // Replaces the suggestions with the response minus already selected ids, refreshes and
        // opens the drop-down, then records the token last, so only completed searches count as
        // old.
        recipientAdapter.clear();
        for(Map<String, Object> map: response) {
            Recipient recipientWithIdAndName = recipientFactory(map);
            if (!getSelectedRecipientIds().contains(recipientWithIdAndName.getId())) {
                recipientAdapter.add(recipientWithIdAndName);
            }
        }
        recipientAdapter.notifyDataSetChanged();
        getUi().showDropDown();
        lastServerSearch = token;
    }

    @VisibleForTesting
    public Set<String> getSelectedRecipientIds() {
        // Built fresh from selectedRecipients on each call.
        Set<String> recipientIds = new HashSet<>();
        for(Recipient r: selectedRecipients) {
            recipientIds.add(r.getId());
        }

        return recipientIds;
    }

    // INTERACTIONS WITH THE MEETING DATA LISTENERS

    public void durationSelected(int duration) {
        meetingDuration = duration;
        enableOrDisableCreateMeetingButton();
    }

    public void durationClicked() {
        getUi().showDurationDialog(durationsAdapter);
    }

    public void dateClicked(DateTime now) {
        int year = now.getYear();
        int monthOfYear = now.getMonthOfYear();
        int dayOfMonth = now.getDayOfMonth();
        // Joda months run from 1 to 12 while the picker takes 0 to 11, so March (3) is passed as
        // 2.
        getUi().showDatePickerDialog(year, monthOfYear - 1, dayOfMonth, now.getMillis());
    }

    public void onDatePicked(DateTime now, int year, int monthOfYear, int dayOfMonth) {
        yearPicked = year;
        // Converts back to Joda's 1-based month; the time dialog opens preset to now's hour and
        // minute.
        monthPicked = monthOfYear + 1;
        dayPicked = dayOfMonth;

        int hourOfDay = now.getHourOfDay();
        int minuteOfHour = now.getMinuteOfHour();

        getUi().showTimePickerDialog(hourOfDay, minuteOfHour, false);
    }

    public void onTimePicked(int hourOfDay, int minute) {
        // Combines the stored date with the picked time in Joda's default time zone.
        DateTime pickedDate = new DateTime(yearPicked, monthPicked, dayPicked, hourOfDay, minute);
        dateTimePickedInMillis = pickedDate.getMillis();
        getUi().showDateAndTime(dateTimePickedInMillis);
        enableOrDisableCreateMeetingButton();
    }

    public void onTitleTextChanged(String s){
        meetingTitle = s;
        enableOrDisableCreateMeetingButton();
    }

    public void onLocationTextChanged(String s){
        meetingLocation = s;
        enableOrDisableCreateMeetingButton();
    }

    public void onNotesTextChanged(String s){
        // Notes are optional, so the button is not rechecked here.
        meetingNotes = s;
    }

    // INTERACTIONS WITH THE BUTTON CREATE MEETING

    @VisibleForTesting
    public void enableOrDisableCreateMeetingButton() {
        // Title, at least one participant, location, start time and duration are all required;
        // notes are not.
        if (isMeetingTitleSet()
                && isParticipantsAdded()
                && isMeetingLocationSet()
                && isMeetingTimeSet()
                && isMeetingDurationSet()) {
            getUi().enableCreateMeetingButton(buttonBackgroundColor);
        } else {
            getUi().disableCreateMeetingButton();
        }
    }

    @VisibleForTesting
    public boolean isMeetingTitleSet(){
        return meetingTitle != null && !meetingTitle.isEmpty();
    }

    @VisibleForTesting
    public boolean isParticipantsAdded(){
        return selectedRecipients != null && !selectedRecipients.isEmpty();
    }

    @VisibleForTesting
    public boolean isMeetingLocationSet(){
        return meetingLocation != null && !meetingLocation.isEmpty();
    }

    @VisibleForTesting
    public boolean isMeetingTimeSet(){
        return dateTimePickedInMillis != 0;
    }

    @VisibleForTesting
    public boolean isMeetingDurationSet(){
        return meetingDuration != 0;
    }

    public void buttonClicked(){
        // When offline the create button stays visible and nothing is sent.
        if (!NetworkHelper.isOnline()) {
            getUi().showNoInternetConnectionDialog();
        } else {
            getUi().hideCreateButton();
            getUi().showCreateProgressBar();
            createMeeting();
        }
    }

    @VisibleForTesting
    public void createMeeting() {
        // The document's single send action is reused for delete as well; setParams overwrites its
        // parameters before each run.
        AppScriptInfo actionButton = navDoc.getActions().getActionButton();
        actionButton.setParams(createMeetingPayload());

        try {
            AsExecutor.getInstance().runScript(actionButton, new OnScriptExecutedCallBack() {
                @Override
                public void onSuccessResult(Object results) {
                    mainHandler.post(() -> onCreateMeetingSuccess());

                }
                @Override
                public void onErrorResult(Throwable e) {
                    mainHandler.post(() -> onCreateMeetingFailed(e.getMessage()));
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
            onCreateMeetingFailed(t.getMessage());
        }
    }

    @VisibleForTesting
    public void onCreateMeetingSuccess(){
        // Success is only logged; the progress bar stays shown and the create button stays hidden.
        logInfoMessage("Meeting successfully created");
    }

    @VisibleForTesting
    public void onCreateMeetingFailed(String message){
        // Restores the create button so the user can try again.
        getUi().hideCreateProgressBar();
        getUi().showCreateButton();
        showLogErrorMessage(message);
    }

    public Map<String, Object> createMeetingPayload() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("title", meetingTitle);

        ArrayList<String> participantIds = new ArrayList<>();
        // Participant ids are sent in the order they were selected.
        for (Recipient recipient: selectedRecipients) {
            participantIds.add(recipient.getId());
        }
        payload.put("participants", participantIds);
        payload.put("location", meetingLocation);
        // The start time is sent in seconds, and whole seconds are kept only, so 1500 ms is sent
        // as 1.
        payload.put("start_ts", millisToSec(dateTimePickedInMillis));
        payload.put("duration", meetingDuration);
        payload.put("notes", meetingNotes);

        return payload;
    }

    public void deleteMeetingClicked() {
        deleteMeeting();
    }

    @VisibleForTesting
    public void deleteMeeting() {
        AppScriptInfo actionButton = navDoc.getActions().getActionButton();
        // Sends only the meeting id; meetingData is set only in edit mode, which is the only mode
        // showing the delete button.
        actionButton.setParams(deleteMeetingPayload());

        try {
            AsExecutor.getInstance().runScript(actionButton, new OnScriptExecutedCallBack() {
                @Override
                public void onSuccessResult(Object results) {
                    mainHandler.post(() -> onDeleteMeetingSuccess());

                }
                @Override
                public void onErrorResult(Throwable e) {
                    mainHandler.post(() -> onDeleteMeetingFailed(e.getMessage()));
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
            onDeleteMeetingFailed(t.getMessage());
        }
    }

    @VisibleForTesting
    public Map<String, Object> deleteMeetingPayload() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", meetingData.getMeetingId());

        return payload;
    }

    @VisibleForTesting
    public void onDeleteMeetingSuccess(){
    }

    @VisibleForTesting
    public void onDeleteMeetingFailed(String message){
        getUi().showToastMessage(message);
    }


    // CONVERSION HELPERS

    @VisibleForTesting
    public long millisToSec(long millis){
        // Integer division drops the remainder, so 1999 becomes 1.
        return millis / 1000;
    }

    public long secToMillis(long seconds){
        return seconds * 1000;
    }

    @VisibleForTesting
    public void showLogErrorMessage(String s){
        Timber.e(s);
    }

    @VisibleForTesting
    public void logInfoMessage(String s){
        Timber.i(s);
    }

    @VisibleForTesting
    public String getMeetingTitle(){
        return meetingTitle;
    }

    @VisibleForTesting
    public void setMeetingTitle(String title){
        meetingTitle = title;
    }

    @VisibleForTesting
    public String getMeetingLocation(){
        return meetingLocation;
    }

    @VisibleForTesting
    public void setMeetingLocation(String location){
        meetingLocation = location;
    }

    @VisibleForTesting
    public String getMeetingNotes(){
        return meetingNotes;
    }

    @VisibleForTesting
    public void setMeetingNotes(String notes){
        meetingNotes = notes;
    }

    @VisibleForTesting
    public void setSelectedRecipients(ArrayList<Recipient> recipients){
        // Replaces the list reference instead of copying it.
        selectedRecipients = recipients;
    }

    @VisibleForTesting
    public void setMeetingTime(long millis){
        dateTimePickedInMillis = millis;
    }

    @VisibleForTesting
    public long getMeetingTime(){
        return dateTimePickedInMillis;
    }

    @VisibleForTesting
    public void setMeetingDuration(int duration){
        meetingDuration = duration;
    }

    @VisibleForTesting
    public int getMeetingDuration(){
        return meetingDuration;
    }

    private NewMeetingNavUi getUi() {
        // Every UI call in this class goes through this accessor.
        return getNavFragment();
    }



    //------ For testing ONLY ------

    @VisibleForTesting
    public boolean isMeetingEditing(){
        return isMeetingEditing;
    }

    @VisibleForTesting
    public void setIsMeetingEditing(boolean isEditing){
        isMeetingEditing = isEditing;
    }

    @VisibleForTesting
    public void setDurationsAdapter(ArrayAdapter<SuggestionItem> adapter) {
        durationsAdapter = adapter;
    }

    @VisibleForTesting
    public void setRecipientAdapter(ArrayAdapter<Recipient> adapter) {
        recipientAdapter = adapter;
    }

    @VisibleForTesting
    public boolean isLastServerSearchNull() {
        return lastServerSearch == null;
    }

    @VisibleForTesting
    public void setSearchTask(SearchExecutor executor) {
        searchTask = executor;
    }

    @VisibleForTesting
    public boolean isSearchTaskNull() {
        return searchTask == null;
    }

    @VisibleForTesting
    public void setMeetingData(MeetingData meetingData){
        // Does not change isMeetingEditing; use setIsMeetingEditing for that.
        this.meetingData = meetingData;
    }
}
