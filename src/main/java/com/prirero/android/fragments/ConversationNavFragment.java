/*
 * Displays one conversation's messages and sends new ones, acting as the MessageSender for its
 * ConversationFragmentView. onCreate builds the ConversationAdapter; onCreateView binds it to the
 * view and, if the adapter has no rows yet, loads the message source and shows the rows. The nav
 * doc's row calculator turns each raw message map into a ConversationRowInfo on the computation
 * scheduler, and the result reaches the adapter or the view on the main thread. Outgoing messages
 * first appear as sending rows. Dispatched messages, changed 'mail' documents and
 * 'conversation_update' notifications are added as unread rows, and a plain notify reloads the
 * whole list.
 */
package com.prirero.android.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.ConversationAdapter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.NotificationHelper;
import com.prirero.android.helpers.StringUtils;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TimeHelper;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.navdoc.MessageNavDoc;
import com.prirero.android.ui.inflaters.datacalculator.RowInfoCalculator;
import com.prirero.android.ui.inflaters.rowinfo.ConversationRowInfo;
import com.prirero.android.ui.views.ConversationFragmentView;
import com.prirero.android.utils.RenderValues;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ConversationNavFragment extends BaseConversationNavFragment<MessageNavDoc, ConversationFragmentView> implements MessageSender {

    /**
     * Built in onCreate and kept across onCreateView calls, so a recreated view reuses rows
     * already loaded instead of fetching them again.
     */
    @SuppressWarnings("WeakerAccess")
    protected ConversationAdapter adapter;
    /**
     * Fetched from the nav doc on first use by getRowInfoCalculator, then reused for every row.
     */
    private RowInfoCalculator<ConversationRowInfo> rowInfoCalculator;

    @Override
    public String getPreviousMessageId() {
        // Id of the adapter's last row, which is the row displayPosts scrolls to after filling the
        // list.
        return adapter.getLastItem().id;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the view object it sets up already exists.
        view.setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ConversationAdapter(getNavDoc(), getAllParticipants());
    }

    @Override
    public void setTitle() {
        // A blank chat name falls back to the base class title.
        if (!StringUtils.isBlank(getNavDoc().getChatName())) {
            setTitle(getNavDoc().getChatName());
        }
        else {
            super.setTitle();
        }
    }

    @Override
    public void onStop() {
        // Hides the soft keyboard before stopping, so it does not stay open once the conversation
        // leaves the screen.
        DeviceHelper.hideKeyboard(getActivity(), getView());

        super.onStop();
    }

    public RowInfoCalculator<ConversationRowInfo> getRowInfoCalculator() {
        if (rowInfoCalculator == null) {
            rowInfoCalculator = getNavDoc().getRowInfoCalculator();
        }
        return rowInfoCalculator;
    }

    @Override
    public ConversationFragmentView getNavView() {
        return super.getNavView();
    }

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();
        // Adds the nav doc's data source to the analytics event after the base setup.
        analyticsNavEvent.setDs(getNavDoc().getDataSource());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateFragmentView(inflater, container, R.layout.fragment_conversation_nav);

        NotificationHelper notificationHelper = NotificationHelper.getInstance();
        // Clears any posted notification for this conversation, since its messages are now being
        // shown.
        notificationHelper.cancelNotification(getConversationId());

        new ConversationFragmentView(this, getNavDoc(), root);

        view.setAdapter(adapter);
        // Without a conversation id no send listener is attached: the user sees a toast, and
        // messages still load below.
        if (getConversationId().isEmpty()) {
            Timber.e("No conversation_id found: " + getNavDoc().getDsContext());
            ErrorUiNotifier.toast(1283, "conversation_nav.send_message_failed");
        }
        else {
            view.setOnMessageSendListener(this::sendMessage);
        }

        // Loads only when the adapter is empty, so a recreated view keeps the rows it already has;
        // the progress bar and the load tracking wrap the fetch.
        if (adapter.getItemCount() == 0) {
            view.showProgressBar();

            trackDsLoadStart();

            ConversationNavFragment fragment = this;
            // Only a success callback is passed here: it ends tracking, renders the messages and
            // hides the progress bar.
            getNavDoc().getSourceLoader().loadSource(messages -> {
                fragment.trackDsLoadFinished();
                fragment.displayPosts(Observable.fromIterable(messages));
                fragment.view.hideProgressBar();
            });
        }

        return view.getView();
    }

    @Override
    public void onMessageDispatching(Map<String, Object> messageDoc) {
        // Shows an outgoing message at once: its row is built, marked as sending with the active
        // person as owner and the current time, then added to the view.
        view.addProcessedMessageDoc(markAsSending(preCalculateRow(messageDoc)));
    }

    @Override
    public void onMessageDispatched(Map<String, Object> messageDoc) {
        // Once sent, the message is shown again through the same path as incoming messages.
        displayIncomingMessageDoc(messageDoc);
    }

    /**
     * Changes and returns the same row object; the timestamp is the local clock in seconds at the
     * moment of dispatch.
     */
    private ConversationRowInfo markAsSending(ConversationRowInfo rowInfo) {
        rowInfo.sending = true;
        rowInfo.fpOwner = mApp.getActiveEvent().getActivatedPerson().getId();
        rowInfo.timestampSeconds = TimeHelper.currentTimeSeconds();
        return rowInfo;
    }

    @NonNull
    @Override
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        // Each callback of the reload receiver is passed on to the matching method of this
        // fragment.
        return new AppReloadReceiver() {

            @Override
            protected void onNotify() {
                ConversationNavFragment.this.onNotify();
            }

            @Override
            protected void onDocumentChanged(HashMap<String, Object> document) {
                ConversationNavFragment.this.onDocumentChanged(document);
            }

            @Override
            protected void onNotificationData(String fpType, HashMap<String, Object> notificationData) {
                ConversationNavFragment.this.onNotificationData(fpType, notificationData);
            }
        };
    }

    public void onDocumentChanged(HashMap <String, Object> document) {
        if (document == null || !"mail".equals(document.get("fp_type"))) {
            return; //ignore irrelevant doc mutation
        }

        displayIncomingMessageDoc(document);
    }

    private void onNotificationData(String fpType, HashMap<String, Object> notificationData) {
        // Other notification types are ignored; a conversation update carries a message document,
        // which is displayed like an incoming one.
        if ("conversation_update".equals(fpType)) {
            displayIncomingMessageDoc(notificationData);
        }
    }

    @SuppressLint("CheckResult")
    public void displayIncomingMessageDoc(Map<String, Object> messageDoc) {
        final ConversationNavFragment fragment = this;
        // Builds the row on the computation scheduler, marks it unread, then adds it to the view
        // on the main thread; errors are only logged.
        Single.just(messageDoc)
                .subscribeOn(Schedulers.computation())
                .map(this::preCalculateRow)
                .doOnSuccess(messageRowInfo -> messageRowInfo.status = "unread")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(((ConversationFragmentView) view)::addProcessedMessageDoc, e -> fragment.logError(e));
    }

    @NonNull
    public ConversationRowInfo preCalculateRow(Map<String, Object> messageData) {
        // Wraps the raw map in RenderValues before handing it to the lazily obtained calculator.
        return getRowInfoCalculator().preCalculateRow(new RenderValues(messageData));
    }

    /**
     * A plain notify from the reload receiver fetches and redraws the whole list instead of adding
     * one row.
     */
    protected void onNotify() {
        reloadPostsList();
    }

    @SuppressLint("CheckResult")
    @SuppressWarnings("WeakerAccess")
    protected void displayPosts(Observable<Map<String, Object>> postsObservable) {
        final ConversationNavFragment fragment = this;
        // Each map is converted off the main thread and collected into one list; on the main
        // thread that list replaces the adapter's rows in one step and the view scrolls to the
        // last index. With 12 messages the target is 11; with none it is -1.
        postsObservable
                .observeOn(Schedulers.computation())
                .map(this::preCalculateRow)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rowInfos -> {
                    fragment.adapter.setList(rowInfos);
                    fragment.view.scrollTo(fragment.adapter.getItemCount() - 1);
                }, e -> fragment.logError(e));
    }

    private void logError(Throwable throwable) {
        Timber.e(throwable, "Unable to display message");
    }

    @Override
    public void setNavMenu() {

        // No details button is added unless hasDetailsScreen holds.
        if (!hasDetailsScreen())
            return;

        MenuItem detailsMenuItem = getFragmentToolbar().getMenu().add(0, 0, 0, "Details");

        // The action view is a custom layout with a borderless ripple background and an info icon
        // tinted with the theme's navigation bar title font colour, or white if none is set.
        View menuIconLayout = LayoutInflater.from(getContext()).inflate(R.layout.navigation_menu_item, null);
        ImageView icon = (ImageView) menuIconLayout.findViewById(R.id.navIcon);
        TypedValue outValue = new TypedValue();
        mApp.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        menuIconLayout.setBackgroundResource(outValue.resourceId);

        // set icon
        icon.setColorFilter(ThemeHelper.getInstance().parseColor(getNavThemeDirectives().path("navigation_bar")
                .path("title").path("font_color").asText(), Color.WHITE), PorterDuff.Mode.SRC_ATOP);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_info));

        detailsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        detailsMenuItem.setActionView(menuIconLayout);
        ConversationNavFragment fragment = this;
        detailsMenuItem.getActionView().setOnClickListener(v -> fragment.openConversationDetails());
    }

    private void openConversationDetails() {
        // The details screen gets this fragment's nav doc and is pushed on top under the tag
        // "ConversationDetails".
        ConversationDetailsNavFragment detailsNavFragment = ConversationDetailsNavFragment.newInstance(getNavDoc());
        detailsNavFragment.setNavDoc(getNavDoc());
        FragmentHelper.addTopFragment(detailsNavFragment, "ConversationDetails", false);
    }

    private boolean hasDetailsScreen() {

        // Both actions must be present; if either is null, the details button is not shown.
        return getNavDoc().getActions().getParticipantInteractions() != null
                && getNavDoc().getActions().getRenameChatRoom() != null;
    }

    public void reloadPostsList() {
        // Unlike the first load, this reload shows an error dialog on failure and skips a null
        // message list, which keeps the current rows.
        getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> messages) {
                if (messages != null) {
                    displayPosts(Observable.fromIterable(messages));
                }
            }
            @Override
            public void onError() {
                ErrorUiNotifier.showDialog(1280, "conversation_nav.load_messages_failed");
            }
        });
    }

    @Override
    protected void onReloadTriggered() {}

}
