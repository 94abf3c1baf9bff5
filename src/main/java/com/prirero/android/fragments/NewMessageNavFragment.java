/*
 * Lets the user start a new conversation by picking recipients in an autocomplete field and
 * sending the message body through MessageSender. The recipient list is loaded in one of two ways.
 * Either the nav doc's source loader fills it once up front, or, when the nav doc is
 * search-on-demand, a server search runs after the user pauses typing. Both paths fill the same
 * recipientAdapter. The send action checks for recipients and text first. The dispatch callbacks
 * show progress snackbars, then either run the nav doc's onMessageSent script, which keeps the
 * screen open, or pop the fragment.
 */
package com.prirero.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.EmptyOnScriptExecutedCallback;
import com.prirero.android.bottombar.BottomNavUtils;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.StringUtils;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.Recipient;
import com.prirero.android.models.navdoc.MessageNavDoc;
import com.prirero.android.tasks.SearchExecutor;
import com.prirero.android.ui.views.NewMessageFragmentView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NewMessageNavFragment extends NavFragment<MessageNavDoc, NewMessageFragmentView> implements MessageSender {

    /**
     * Returned by getPreviousMessageId, so a conversation's first message always points at this
     * value as its predecessor.
     */
    public static String PREVIOUS_OF_1ST_MESSAGE = "root";
    /**
     * Debounce window: a server search fires only after the user stops typing for one second.
     */
    protected static final long SEARCH_DELAY_SECONDS = 1;
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected ArrayAdapter<Recipient> recipientAdapter;
    /**
     * The in-flight server search; a newer search cancels it first.
     */
    protected SearchExecutor currentTask;
    /**
     * Query of the last completed server search. It is nulled when a request starts, so a
     * cancelled search leaves it null. A new request is only made when StringUtils.contains(text,
     * lastServerSearch) is false.
     */
    String lastServerSearch;

    /**
     * CheckResult is suppressed because the Disposable returned by subscribe below is not kept.
     */
    @SuppressLint("CheckResult")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initial setup
        View root = inflateFragmentView(inflater, container, R.layout.fragment_new_message);
        view = new NewMessageFragmentView(this, getNavDoc(), root);

        // Handed to the view before setupViews runs; loadTargetAudience and performSearchOnServer
        // both clear and refill this one adapter.
        recipientAdapter = new ArrayAdapter<>(getActivity(), R.layout.autocomplete_row, R.id.text);
        view.setRecipientAdapter(recipientAdapter);
        view.setupViews();

        // load initial participant list
        if(!getNavDoc().isSearchOnDemand()) {
            loadTargetAudience();
        } else {

            final NewMessageNavFragment fragment = this;

            // Empty text is dropped before the debounce, so clearing the field never searches.
            // Text arriving while the fragment is inactive is dropped after it. observeOn moves
            // the result to the main thread, because performSearchOnServer touches views.
            RxTextView.textChanges(view.getViewHolder().getRecipientAutoCompleteView().getEditText())
                    .filter(text -> !TextUtils.isEmpty(text))
                    .debounce(SEARCH_DELAY_SECONDS, TimeUnit.SECONDS)
                    .filter(text -> fragment.isActive())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(CharSequence::toString)
                    .subscribe(this::performSearchOnServer);
        }

        final NewMessageNavFragment fragment = this;
        // The two checks run in order: with no recipients the toast says so even when the body is
        // also empty. The message is only sent when both checks pass.
        view.getViewHolder().getActionEditText().setListener(() -> {
            if (!view.hasSelectedRecipients()) {
                String exception = view.translateWithoutOverride("please_add_recipients");
                view.displayToast(exception);
            } else if (Strings.isNullOrEmpty(fragment.getNavView().getUserInputForSending())) {
                String exception = view.translateWithoutOverride("no_message_text");
                view.displayToast(exception);
            } else {
                fragment.sendMessage();
            }
        });

        return view.getView();
    }

    @Override
    public void onResume() {
        super.onResume();

        view.selectRecipientsOrMessageBody();
    }

    @Override
    protected void onReloadTriggered() {
        // In search-on-demand mode there is no preloaded list to refresh, since results come from
        // typing.
        if(!getNavDoc().isSearchOnDemand()) {
            loadTargetAudience();
        }
    }

    @Override
    public String getConversationId() {
        // Nothing is cached: each call returns whatever generateDocumentId yields, so callers
        // needing one id per conversation should call it once.
        return PrireRoDatabase.generateDocumentId();
    }

    @Override
    public String getPreviousMessageId() {
        return PREVIOUS_OF_1ST_MESSAGE;
    }

    @Override
    public Map<String, String> getAllParticipants() {
        return getNavView().getSelectedParticipants();
    }

    @Override
    public void onMessageDispatching(Map<String, Object> messageObject) {
        // hide keyboard
        DeviceHelper.forceHideKeyboard(getActivity());
        String sendingMessage = view.translateWithoutOverride("sending_message");
        // The indefinite snackbar stays up until onMessageDispatched replaces it with the
        // message_sent one.
        view.onMessageDispatching();
        view.displaySnackbar(sendingMessage, Snackbar.LENGTH_INDEFINITE);
    }

    @Override
    public void onMessageDispatched(Map<String, Object> messageObject) {
        final NewMessageNavFragment fragment = this;
        // The UI work is deferred until the activity is visible; the fragment manager argument is
        // not used here.
        AppHelper.INSTANCE.onActivityVisible((this_fragmentManager) -> {
            fragment.getNavView().clearMessageBody();
            view.onMessageDispatched();
            view.selectRecipientAutoCompleteView();
            String messageSent = view.translateWithoutOverride("message_sent");
            view.displaySnackbar(messageSent);

            // With an onMessageSent script the fragment stays open, focused on recipients, for
            // another message. Without one it closes.
            if (fragment.getNavDoc().getActions().getOnMessageSent() != null) {

                // if required call onMessageSentEventHandler
                AppScriptInfo info = fragment.getNavDoc().getActions().getOnMessageSent();
                AsExecutor executor = AsExecutor.getInstance();
                try {
                    // Configured params go in first and the message object second, so message keys
                    // win. For example, if both have "text", the script gets the message's value.
                    Map<String, Object> params = new HashMap<>();
                    if(info.getParams() != null) {
                        params.putAll(info.getParams());
                    }
                    params.putAll(messageObject);

                    // If loading the script source throws IOException, the trace is printed, no
                    // script runs and the fragment stays open.
                    executor.runScript(AppScripts.INSTANCE.getJsSourceCode(info.getJsPath()),
                                       params,
                                       info.getJsPath(),
                                       new EmptyOnScriptExecutedCallback(info.getJsPath()));
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                fragment.closeFragment();
            }
        });
    }

    @Override
    public NewMessageFragmentView getNavView() {
        return super.getNavView();
    }

    /**
     * The recipient field is disabled until the loader calls back. The callback replaces the
     * adapter contents, wraps each map as a Recipient with the nav doc's mustache templates, and
     * skips the current user by comparing ids with currentUserId.equals.
     */
    protected void loadTargetAudience() {
        final NewMessageNavFragment fragment = this;
        final String currentUserId = getActivePersonId();

        view.getViewHolder().getRecipientAutoCompleteView().setEnabled(false);

        // load target audience from the navdoc's source loader
        getNavDoc().getSourceLoader().loadSource((List<Map<String,Object>> found) -> {
            // Clearing first makes a reload replace the list instead of appending duplicates.
            fragment.recipientAdapter.clear();

            for (Map<String,Object> target : found) {
                Recipient participant = new Recipient(target,fragment.getNavDoc().getMustacheTemplates());

                // Exclude current user
                if (!currentUserId.equals(participant.getId())) {
                    fragment.recipientAdapter.add(participant);
                }
            }
            fragment.view.getViewHolder().getRecipientAutoCompleteView().setEnabled(true);
            fragment.view.selectRecipientsOrMessageBody();
        });
    }

    /**
     * Pops this fragment from the back stack
     */
    private void closeFragment() {
        // The fragment back stack and BottomNavUtils' own stack are each popped by one, then
        // navigation is refreshed, keeping the two in step.
        AppHelper.INSTANCE.onActivityVisible((fragmentManager) -> {
            fragmentManager.popBackStackImmediate();
            BottomNavUtils.popBackstack(1);
            BottomNavUtils.onNavigationUpdated(fragmentManager);
        });
    }

    public void performSearchOnServer(final String text) {

        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Runs even when no new search follows, so a stale result cannot land after newer typing.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        if (!StringUtils.contains(text, lastServerSearch)) {
            lastServerSearch = null;
            view.getViewHolder().getRecipientAutoCompleteView().setEnabled(false);
            currentTask = new SearchExecutor(getNavDoc().getDataSource()) {
                @Override
                protected void onDone(List<Map<String, Object>> found) {
                    recipientAdapter.clear();
                    for (Map<String, Object> target : found) {
                        Recipient participant = new Recipient(target, getNavDoc().getMustacheTemplates());
                        // Here recipients already selected are excluded, rather than the current
                        // user as in loadTargetAudience.
                        if (!getNavView().getSelectedRecipientIds().contains(participant.getId())) {
                            recipientAdapter.add(participant);
                        }
                    }
                    recipientAdapter.notifyDataSetChanged();
                    // A null constraint makes ArrayAdapter's filter show every result. The
                    // dropdown is opened only once filtering completes.
                    recipientAdapter.getFilter().filter(null, count ->
                            getNavView().getViewHolder().getRecipientAutoCompleteView().showDropDown());
                    view.getViewHolder().getRecipientAutoCompleteView().setEnabled(true);
                    // Recorded only on completion, so a later query passing the contains check
                    // reuses these results without a request.
                    lastServerSearch = text;
                }
            };
            currentTask.execute(text);
        }
    }
}
