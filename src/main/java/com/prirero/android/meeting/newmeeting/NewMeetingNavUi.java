/*
 * Shows a form for creating or editing a meeting and passes each user action to
 * NewMeetingNavPresenter, which updates the screen through this class's public show, hide, enable
 * and disable methods. onCreateView inflates the layout, binds the views and builds the two
 * adapters. onActivityCreated then builds the presenter from those adapters, the nav doc and the
 * view, and sets hints and labels before presenter.setupViews runs. Input listeners are added in
 * onStart and cleared in onStop, so user input reaches the presenter only while the fragment is
 * started. Each participant picked from the dropdown becomes a removable row in the participant
 * container, tagged with its Recipient.
 */
package com.prirero.android.meeting.newmeeting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.jakewharton.rxbinding2.widget.RxAutoCompleteTextView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.prirero.android.R;
import com.prirero.android.dialogs.DurationSelectDialog;
import com.prirero.android.dialogs.NoInternetDialog;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.TimeZoneHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.meeting.data.MeetingNavDoc;
import com.prirero.android.models.Recipient;
import com.prirero.android.ui.views.PrireRoButton;
import com.prirero.android.ui.views.PrireRoEditText;
import com.prirero.android.utils.RenderValues;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class NewMeetingNavUi extends NavFragment<MeetingNavDoc, NewMeetingNavPresenter> implements DurationSelectDialog.DurationSelectDialogListener {
    /**
     * Quiet period for the participant search, 1000 ms. Typing "j", "jo" and "joh" within a second
     * starts a single search for "joh".
     */
    public static final long SEARCH_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Assigned in onActivityCreated, which runs before onStart, so the listeners added in
     * initListeners always find it set.
     */
    private NewMeetingNavPresenter presenter;

    private PrireRoEditText titleTextInput;
    private PrireRoEditText participantsContainerView;
    private PrireRoEditText locationTextInput;
    private PrireRoEditText dateTextInput;
    private PrireRoEditText durationTextInput;
    private PrireRoEditText notesTextInput;
    private RelativeLayout createButtonContainer;
    private TextView createButtonLabel;
    private ProgressBar createProgressBar;
    private PrireRoButton deleteMeeting;

    /**
     * Backs the participant autocomplete dropdown and is handed to the presenter. ArrayAdapter
     * labels each row with the item's toString().
     */
    private ArrayAdapter<Recipient> recipientAdapter;
    /**
     * Handed to the presenter, which passes an adapter back through showDurationDialog.
     */
    private ArrayAdapter<SuggestionItem> durationsAdapter;

    /**
     * Holds every Rx subscription made in initListeners. onStop uses clear rather than dispose, so
     * the same container still accepts new subscriptions on the next onStart.
     */
    private final CompositeDisposable listenerDisposables = new CompositeDisposable();

    /**
     * Joda pattern for the date field: short weekday, two-digit day, full month name and 24-hour
     * time, e.g. "Tue 05 March 14:30".
     */
    public static final String DAYINWEEK_DAYINMONTH_MONTH_HOUR_MINUTE = "EEE dd MMMM HH:mm";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_newmeeting_nav);

        // Each dropdown row uses the autocomplete_row layout, and the recipient's toString() is
        // written into its R.id.text view.
        recipientAdapter = new ArrayAdapter<>(getPrireRoActivity(), R.layout.autocomplete_row, R.id.text);
        durationsAdapter = new ArrayAdapter<>(getPrireRoActivity(), android.R.layout.simple_list_item_1);

        titleTextInput = (PrireRoEditText) view.findViewById(R.id.titleTextInput);
        participantsContainerView = (PrireRoEditText) view.findViewById(R.id.participantsAutoCompleteContainer);
        participantsContainerView.setAdapter(recipientAdapter);
        locationTextInput = (PrireRoEditText) view.findViewById(R.id.locationTextInput);
        dateTextInput = (PrireRoEditText) view.findViewById(R.id.dateTextInput);
        durationTextInput = (PrireRoEditText) view.findViewById(R.id.durationTextInput);
        notesTextInput = (PrireRoEditText) view.findViewById(R.id.notesTextInput);
        createButtonContainer = (RelativeLayout) view.findViewById(R.id.createButton);
        createButtonLabel = (TextView) view.findViewById(R.id.createButtonLabel);
        createProgressBar = (ProgressBar) view.findViewById(R.id.createProgressBar);
        deleteMeeting = (PrireRoButton) view.findViewById(R.id.deleteButton);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is already non-null here because onCreateView has returned. The presenter gets
        // the same adapter instances that the views use.
        presenter = new NewMeetingNavPresenter(this, getNavDoc(), getView(), recipientAdapter, durationsAdapter);
        presenter.init();

        // Hints, labels and the dropdown threshold are set before presenter.setupViews, so
        // anything the presenter writes into the fields lands on views that are already
        // configured.
        setFormHints(getTrHelper());
        setFormTexts(getTrHelper());
        setAutoCompleteFieldMinNumOfCharToType();

        presenter.setupViews();
    }

    private void setFormHints(TrHelper tr) {
        titleTextInput.setHint(tr.findBundled("newmeeting_nav.title_placeholder"));
        participantsContainerView.setHint(tr.findBundled("newmeeting_nav.participants_placeholder"));
        locationTextInput.setHint(tr.findBundled("newmeeting_nav.location_placeholder"));
        dateTextInput.setHint(tr.findBundled("newmeeting_nav.date"));
        durationTextInput.setHint(tr.findBundled("newmeeting_nav.duration"));
        notesTextInput.setHint(tr.findBundled("newmeeting_nav.notes_placeholder"));
    }

    private void setFormTexts(TrHelper tr) {
        createButtonLabel.setText(tr.findBundled("newmeeting_nav.create_meeting"));
        deleteMeeting.setText(tr.findBundled("newmeeting_nav.delete"));
    }

    private void setAutoCompleteFieldMinNumOfCharToType() {
        // With a threshold of 1, the dropdown can filter after the first typed character.
        participantsContainerView.setThreshold(1);
    }

    /**
     * The row is built, then its remove icon is wired, then it is inserted and the typed query is
     * cleared.
     */
    public void addRecipientRowView(final Recipient recipient) {
        ViewGroup rowView = createRecipientRowView(recipient);
        addRecipientRowViewListeners(rowView);
        updateAutocompleteField(rowView);
    }

    public ViewGroup createRecipientRowView(final Recipient recipient) {
        // The container is passed so the row gets fitting layout params, but attachToRoot is
        // false; the row is added later by updateAutocompleteField.
        ViewGroup row = (ViewGroup) LayoutInflater.from(mApp).inflate(R.layout.selected_participant_row, participantsContainerView, false);

        ((TextView) row.findViewById(R.id.text)).setText(recipient.getToken());

        // The remove listener reads the Recipient back from this tag.
        row.setTag(recipient);

        return row;
    }

    public void addRecipientRowViewListeners(ViewGroup row) {
        // The presenter is told about the removal before the row leaves the container.
        View.OnClickListener removeRecipientListener = (v -> {
            Recipient recipient = (Recipient) row.getTag();
            presenter.removeRecipientClicked(recipient);
            participantsContainerView.removeViewFromContainer(row);
        });

        row.findViewById(R.id.icon).setOnClickListener(removeRecipientListener);
    }

    public void updateAutocompleteField(ViewGroup rowView) {
        // Index 0 puts the newest participant first. Clearing the text emits an empty value, which
        // the search pipeline's isEmpty filter drops, so no search runs.
        participantsContainerView.addViewToContainer(rowView, 0);
        participantsContainerView.setText("");
    }

    @Override
    protected void addParamsToNavigationAction(String actionName, Map<String, Object> params) {
        super.addParamsToNavigationAction(actionName, params);

        // Only the edit_meeting action gets the meeting payload. putAll lets its keys overwrite
        // any keys with the same name set by super.
        if ("edit_meeting".equals(actionName)) {
            params.putAll(presenter.createMeetingPayload());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        initListeners();
    }

    @Override
    public void setNavMenu() {
        super.setNavMenu();
    }

    @SuppressLint("CheckResult")
    private void initListeners() {
        // skipInitialValue drops the event emitted for the current text when subscribing, so only
        // edits made after onStart reach the presenter.
        listenerDisposables.add(RxTextView.afterTextChangeEvents(titleTextInput.getEditText())
                .skipInitialValue()
                .map(event -> event.editable().toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(title -> presenter.onTitleTextChanged(title)));

        // The clicked position is resolved to a Recipient through the dropdown's adapter. Errors
        // are logged with Timber instead of being left unhandled.
        listenerDisposables.add(RxAutoCompleteTextView.itemClickEvents(participantsContainerView.getEditText()).map(event -> (Recipient) event.view().getItemAtPosition(event.position()))
                .subscribe(recipient -> presenter.addRecipient(recipient), Timber::e));

        listenerDisposables.add(RxTextView.afterTextChangeEvents(locationTextInput.getEditText())
                .skipInitialValue()
                .map(event -> event.editable().toString())
                .subscribe(location -> presenter.onLocationTextChanged(location)));

        listenerDisposables.add(RxTextView.afterTextChangeEvents(notesTextInput.getEditText())
                .skipInitialValue()
                .map(event -> event.editable().toString())
                .subscribe(notes -> presenter.onNotesTextChanged(notes)));

        // Empty text is dropped before the debounce. The debounce runs on RxJava's computation
        // scheduler, so isActive() filters out results that arrive after the fragment has become
        // inactive, and observeOn switches back to the main thread before the presenter is called.
        listenerDisposables.add(RxTextView.textChanges(participantsContainerView.getEditText())
                .filter(text -> !TextUtils.isEmpty(text))
                .debounce(SEARCH_DELAY_MILLIS, TimeUnit.MILLISECONDS)
                .filter(text -> isActive())
                .observeOn(AndroidSchedulers.mainThread())
                .map(CharSequence::toString)
                .subscribe(presenter::searchParticipant));

        deleteMeeting.setOnClickListener(v -> showDeleteAlertDialog());

        createButtonContainer.setOnClickListener(v -> presenter.buttonClicked());

        // The current time is read at the moment of the click and handed to the presenter.
        dateTextInput.setOnClickListener(v -> presenter.dateClicked(DateTime.now()));
        durationTextInput.setOnClickListener(v -> presenter.durationClicked());
    }

    @Override
    public void onDurationSelected(int position, String title) {
        // title is looked up through TrHelper before being shown, and the presenter is told only
        // the selected position. showDurationText shows the text in the same way but does not
        // notify the presenter.
        durationTextInput.getEditText().setText(getTrHelper().find(title));
        presenter.durationSelected(position);
    }

    public void showDurationText(String title) {
        durationTextInput.getEditText().setText(getTrHelper().find(title));
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }

    @Override
    public void onStop() {
        // The keyboard is hidden first, then every input subscription is disposed.
        DeviceHelper.hideKeyboard(getActivity(), getView());
        listenerDisposables.clear();
        super.onStop();
    }

    public void showDateAndTime(long millis) {
        DateTimeFormatter format = DateTimeFormat.forPattern(DAYINWEEK_DAYINMONTH_MONTH_HOUR_MINUTE);

        // The instant is shown in the device time zone. For example, 0 ms in a UTC+1 zone prints
        // as "Thu 01 January 01:00".
        DateTime dateTime = new DateTime(millis, TimeZoneHelper.getDeviceTimeZone());
        String result = format.print(dateTime);

        dateTextInput.getEditText().setText(result);
    }

    public void showDurationDialog(final ArrayAdapter<SuggestionItem> adapter) {
        DurationSelectDialog dialog = new DurationSelectDialog();
        dialog.setDurationSelectDialogListener(this);
        dialog.setDurationsAdapter(adapter);
        dialog.show(getFragmentManager(), "duration_picker");
    }

    public void showDatePickerDialog(int year, int month, int dayOfMonth, long startTime) {
        // DatePickerDialog reports a zero-based month (0 = January). The callback reads the
        // current time again when the date is picked, not when the dialog opens.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getPrireRoActivity(), R.style.DatePickerDialogTheme,
                (view, y, m, d) -> presenter.onDatePicked(DateTime.now(), y, m, d),
                year, month, dayOfMonth);
        // Days before startTime, in epoch milliseconds, cannot be selected.
        datePickerDialog.getDatePicker().setMinDate(startTime);
        datePickerDialog.show();
    }

    public void showTimePickerDialog(int hour, int minutes, boolean is24HoursView) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getPrireRoActivity(), R.style.DatePickerDialogTheme,
                (view, h, m) -> presenter.onTimePicked(h, m), hour, minutes, is24HoursView);
        timePickerDialog.show();
    }

    public void showNoInternetConnectionDialog() {
        final NoInternetDialog noInternetDialog = new NoInternetDialog();
        // Shown through the activity's fragment manager, while the duration dialog uses
        // getFragmentManager().
        noInternetDialog.show(getActivityFragmentManager(), "no_internet_dialog");
    }

    public void showDeleteAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getPrireRoActivity());

        builder.setMessage(getTrHelper().findBundled("newmeeting_nav.delete_alert.message"));
        // A null listener means the negative button only closes the dialog.
        builder.setNegativeButton(getTrHelper().findBundled("general.dismiss"), null);
        // The presenter is asked to delete only after this positive button is tapped.
        builder.setPositiveButton(getTrHelper().findBundled("newmeeting_nav.delete_button"), (dialog, which) -> presenter.deleteMeetingClicked());

        builder.show();
    }

    public void showToastMessage(String message) {
        Toast.makeText(mApp, message, Toast.LENGTH_SHORT).show();
    }

    public void enableCreateMeetingButton(int color) {
        createButtonContainer.setEnabled(true);
        // The drawable is set first and then tinted with the given color, so the tint applies to
        // the new background.
        createButtonContainer.setBackground(mApp.getDrawable(R.drawable.button_enabled));
        createButtonContainer.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void disableCreateMeetingButton() {
        createButtonContainer.setEnabled(false);
        createButtonContainer.setBackground(mApp.getDrawable(R.drawable.button_disabled));
        // The disabled state uses the gray_light color as its tint instead of a color passed in.
        createButtonContainer.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray_light)));
    }

    public void showCreateButton() {
        createButtonContainer.setVisibility(View.VISIBLE);
    }

    public void hideCreateButton() {
        createButtonContainer.setVisibility(View.GONE);
    }

    public void showCreateProgressBar() {
        createProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideCreateProgressBar() {
        createProgressBar.setVisibility(View.GONE);
    }

    public void showDeleteButton() {
        deleteMeeting.setVisibility(View.VISIBLE);
    }

    public void hideDeleteButton() {
        deleteMeeting.setVisibility(View.GONE);
    }

    public void showDropDown() {
        participantsContainerView.showDropDown();
    }

    public void showTitleText(String text) {
        titleTextInput.getEditText().setText(text);
    }

    public void showLocationText(String text) {
        locationTextInput.getEditText().setText(text);
    }

    public void showNotesText(String text) {
        notesTextInput.getEditText().setText(text);
    }

    public void showLoadingParticipantsProgressBar() {
        participantsContainerView.showProgressBar();
    }

    public void hideLoadingParticipantsProgressBar() {
        participantsContainerView.hideProgressBar();
    }

    /**
     * This screen does nothing when a reload is triggered.
     */
    @Override
    protected void onReloadTriggered() {
    }

    /**
     * One entry of a suggestion list. Each render template is run through Mustache against a
     * RenderValues built from the original map, the result is looked up through TrHelper, and it
     * is stored under the template's key. For example, original {"minutes": 30} with template
     * title "duration.{{minutes}}" renders "duration.30", which is then looked up before being
     * stored under "title".
     */
    public static class SuggestionItem {

        protected final Map<String, Object> values = new HashMap<>();
        protected Map<String, Object> original;

        public SuggestionItem(Map<String, Object> original, Map<String, Object> renderTemplates) {
            this.original = original;
            RenderValues renderData = new RenderValues(this.original);

            for (String key : renderTemplates.keySet()) {
                // Every template value is cast to String, so a non-String value throws
                // ClassCastException.
                String render = (String) renderTemplates.get(key);
                render = MustacheHelper.execute(render, renderData);
                this.values.put(key, mTrHelper.find(render));
            }
        }

        @Override
        public String toString() {
            // ArrayAdapter labels rows with toString(), so the rendered "title" value becomes the
            // visible text. An item without one shows an empty row.
            return (values.containsKey("title")) ? (String) values.get("title") : "";
        }

        public Map<String, Object> getValues() {
            return this.values;
        }
    }

    public NewMeetingNavPresenter getPresenter() {
        return presenter;
    }

    @Override
    @Deprecated
    protected NewMeetingNavPresenter getNavView() {
        return super.getNavView();
    }

    @Override
    @Deprecated
    @Nullable
    public View getView() {
        return super.getView();
    }
}
