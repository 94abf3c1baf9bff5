/*
 * Drives a new-message screen made of a recipient autocomplete field, which turns each picked
 * recipient into a removable chip, and a message body field. setupViews wires the autocomplete and
 * prefills recipients and text from the nav doc. addRecipient and each chip's remove icon move a
 * recipient between selectedRecipients and the adapter, so a selected recipient is not offered
 * again. Callers read the selection through getSelectedRecipientIds or getSelectedParticipants and
 * the body through getUserInputForSending. onMessageDispatching and onMessageDispatched lock the
 * recipient field for a send and then reset it.
 */
package com.prirero.android.ui.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.fragments.NewMessageNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.Recipient;
import com.prirero.android.models.navdoc.MessageNavDoc;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewMessageFragmentView extends NavFragmentView<MessageNavDoc, NewMessageNavFragment> implements MessagingView {

    protected final static String TAG = NewMessageFragmentView.class.getSimpleName();

    protected final NewMessageViewHolder viewHolder;
    private List<Recipient> selectedRecipients = new ArrayList<>();
    /**
     * Holds the candidates not yet selected: addRecipient removes from it and a chip's remove icon
     * adds back, so it must be set through setRecipientAdapter before any recipient is added.
     */
    private ArrayAdapter<Recipient> recipientAdapter;

    public class NewMessageViewHolder extends NavFragmentViewHolder {

        /**
         * These initializers run after the superclass constructor, so getView() already returns
         * the view passed to super(v).
         */
        private final PrireRoEditText autoCompleteContainerView = (PrireRoEditText) getView().findViewById(R.id.autocompleteContainer);
        private final ActionEditTextView actionEditText = (ActionEditTextView) getView().findViewById(R.id.action_edit_text);

        public PrireRoEditText getRecipientAutoCompleteView() {
            return autoCompleteContainerView;
        }

        public ActionEditTextView getActionEditText() {
            return actionEditText;
        }

        public NewMessageViewHolder(View v) {
            super(v);
        }
    }

    public NewMessageFragmentView(NewMessageNavFragment fragment, MessageNavDoc navDoc, View view) {
        super(fragment, navDoc, view);
        viewHolder = new NewMessageViewHolder(view);
    }

    @Override
    public NewMessageViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setListener(ActionEditTextView.Callbacks listener){
        viewHolder.actionEditText.setListener(listener);
    }

    @Override
    public void setupViews() {

        // set all the text for this fragment
        viewHolder.autoCompleteContainerView.setHint(translate("to"));
        viewHolder.actionEditText.setHint(translate("message_body_placeholder"));

        // set the autocomplete to spawn as soon as we get the first letter
        viewHolder.autoCompleteContainerView.setThreshold(1);

        // A picked suggestion goes through addRecipient, which rejects the user's own id and
        // duplicates.
        viewHolder.autoCompleteContainerView.setOnItemClickListener((parent, view, position, id) -> {
            final Recipient recipient = (Recipient) parent.getItemAtPosition(position);
            addRecipient(recipient);
        });

        // Typed text that was never completed into a recipient is dropped when focus leaves, so it
        // no longer counts as pending in getNonCompletedRecipientText.
        viewHolder.autoCompleteContainerView.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                viewHolder.autoCompleteContainerView.setText("");
            }
        });

        // Prefilled recipients take the same addRecipient path, so setRecipientAdapter has to be
        // called before setupViews whenever the nav doc carries recipients.
        final List<Map<String, Object>> recipients = getNavDoc().getRecipients();
        if (recipients != null) {
            for (Map<String, Object> rawRecipient : recipients) {
                addRecipient(new Recipient(rawRecipient, getNavDoc().getMustacheTemplates()));
            }
        }

        // A null message leaves whatever text the body already holds.
        final String message = getNavDoc().getMessage();
        if (message != null) {
            viewHolder.actionEditText.setText(message);
        }

    }

    @Override
    protected void themeViews() {
        super.themeViews();
        // Theming is not expected for this view, so reaching it is logged as an error after the
        // base theming runs.
        PrireRoLog.e(TAG,"Trying to use theming, but expected no theming for : "+getClass().getSimpleName());
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    /**
     * If no recipients are selected, potential recipients exist and the
     * message body is empty, or if there is uncompleted text in the
     * autocomplete, give focus to the autocomplete. Otherwise, give focus
     * to the message body.
     */
    public void selectRecipientsOrMessageBody() {
        // && binds tighter than ||, so this is (no selection and candidates and empty body) or
        // pending text. With one recipient chosen and "Jo" typed, the autocomplete gets focus.
        // With nothing chosen and an empty adapter, the body gets focus.
        if (!hasSelectedRecipients() && hasPotentialRecipients() && getMessageBody().isEmpty()
                || !getNonCompletedRecipientText().isEmpty()) {
            selectRecipientAutoCompleteView();
        } else {
            selectMessageBody();
        }
    }

    @NonNull
    private String getNonCompletedRecipientText() {
        return viewHolder.autoCompleteContainerView.getText();
    }

    private boolean hasPotentialRecipients() {
        // The adapter shrinks as recipients are picked, so this turns false once every candidate
        // is selected.
        return !viewHolder.autoCompleteContainerView.getAdapter().isEmpty();
    }

    public void onMessageDispatching() {
        // Disables the recipient field while the send is in flight; onMessageDispatched re-enables
        // it.
        viewHolder.autoCompleteContainerView.setEnabled(false);
    }

    public void onMessageDispatched() {
        // Resets the selection, the typed query and the chips together, so the list and the chip
        // views stay in step.
        selectedRecipients.clear();
        viewHolder.autoCompleteContainerView.setText("");
        viewHolder.autoCompleteContainerView.setEnabled(true);
        viewHolder.autoCompleteContainerView.removeAllContainerViews();
    }

    private String getMessageBody() {
        return viewHolder.actionEditText.getText();
    }

    public boolean hasSelectedRecipients() {
        return !selectedRecipients.isEmpty();
    }

    /**
     * Built fresh on each call, so addRecipient's duplicate check scans the whole selection every
     * time.
     */
    public Set<String> getSelectedRecipientIds() {
        Set<String> recipientIds = new HashSet<>();
        for (Recipient r : selectedRecipients) {
            recipientIds.add(r.getId());
        }
        return recipientIds;
    }

    public Map<String, String> getSelectedParticipants() {
        // LinkedHashMap keeps the sender first, then recipients in selection order. addRecipient
        // rejects the sender's id, so no recipient can overwrite the sender entry.
        Map<String, String> participantsParams = new LinkedHashMap<>();
        participantsParams.put(mApp.getActiveEvent().getPersonId(), getSenderName());
        for (Recipient r : selectedRecipients) {
            participantsParams.put(r.getId(), r.getName());
        }

        return participantsParams;
    }

    private String getSenderName() {
        Recipient sender = new Recipient(
                mApp.getActiveEvent().getActivatedPerson().mapRepresentation(),
                getNavDoc().getMustacheTemplates());
        // Uses the sender name when it is non-empty, otherwise falls back to the plain name.
        return !Strings.isNullOrEmpty(sender.getSenderName()) ? sender.getSenderName() : sender.getName();
    }

    public void selectRecipientAutoCompleteView() {
        // Focus is given by showing the keyboard for the target view.
        DeviceHelper.showKeyboard(getFragment().getActivity(), viewHolder.autoCompleteContainerView);
    }

    public void setRecipientAdapter(ArrayAdapter<Recipient> arrayAdapter) {
        this.recipientAdapter = arrayAdapter;
        viewHolder.autoCompleteContainerView.setAdapter(arrayAdapter);
    }

    private void selectMessageBody() {
        DeviceHelper.showKeyboard(getFragment().getActivity(), viewHolder.actionEditText);
    }

    private void addRecipient(final Recipient recipient) {
        // Compares against the active person's id, so the user is never added as their own
        // recipient.
        if (recipient.getId().equals(mApp.getActiveEvent().getPersonId())) {
            return; //Cannot message youself.
        }

        if (getSelectedRecipientIds().contains(recipient.getId())) {
            return; //This participant is already added
        }

        // attachToRoot is false: the container supplies layout params, and addViewToContainer
        // attaches the chip below.
        final ViewGroup selectedItemView =
                (ViewGroup) LayoutInflater.from(mApp).inflate(R.layout.selected_participant_row, viewHolder.autoCompleteContainerView, false);

        ((TextView) selectedItemView.findViewById(R.id.text)).setText(recipient.getToken());

        // Reads the recipient from the chip's tag and undoes addRecipient: drop it from the
        // selection, offer it again in the adapter, and remove the chip.
        selectedItemView.findViewById(R.id.icon).setOnClickListener(v -> {
            final Recipient recipientTag = (Recipient) selectedItemView.getTag();
            selectedRecipients.remove(recipientTag);
            recipientAdapter.add(recipientTag);
            viewHolder.autoCompleteContainerView.removeViewFromContainer(selectedItemView);
        });

        // The tag is set here before any click can reach the remove handler that reads it.
        selectedRecipients.add(recipient);
        selectedItemView.setTag(recipient);
        viewHolder.autoCompleteContainerView.addViewToContainer(selectedItemView, 0);
        recipientAdapter.remove(recipient);
        // Clears the query that produced the pick, ready for the next name.
        viewHolder.autoCompleteContainerView.setText("");
    }

    @Override
    @NonNull
    public String getUserInputForSending() {
        return getMessageBody();
    }

    @Override
    public void notifyMessageSendError(Throwable e) {
        // Runs the interface's default error handling first, then shows a dialog with this code
        // and translation key.
        MessagingView.super.notifyMessageSendError(e);
        ErrorUiNotifier.showDialog(1281, "conversation_nav.start_conversation_failed");
    }

    public void clearMessageBody() {
        // Empties the body field; it does not touch the recipient selection.
        viewHolder.actionEditText.setText("");
    }

}
