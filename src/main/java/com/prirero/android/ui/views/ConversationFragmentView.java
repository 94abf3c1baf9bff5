/*
 * Shows one conversation as a RecyclerView of messages with a reply field below it. The
 * constructor binds the views and tags the nav doc's data source params with the conversation
 * version before anything loads. The host must pass a ConversationAdapter to setAdapter before
 * addProcessedMessageDoc is used, hooks sending through setOnMessageSendListener and pulls the
 * typed text with getUserInputForSending.
 */
package com.prirero.android.ui.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.ConversationAdapter;
import com.prirero.android.fragments.ConversationNavFragment;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.navdoc.MessageNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.ConversationRowInfo;

public class ConversationFragmentView extends NavFragmentView<MessageNavDoc, ConversationNavFragment> implements MessagingView {

    /**
     * Sent to the data source under DATA_SOURCE_VERSION_KEY, i.e. "version" = 3.
     */
    public static final int CONVERSATION_VERSION = 3;
    public static final String DATA_SOURCE_VERSION_KEY = "version";

    private ConversationViewHolder holder;
    private ConversationAdapter adapter;

    public ConversationFragmentView(ConversationNavFragment fragment, MessageNavDoc navDoc, View view) {
        super(fragment, navDoc, view);
        holder = new ConversationViewHolder(view);
        updateDataSourceParams();
    }

    private void updateDataSourceParams() {
        // Changes the nav doc's data source params map in place, so every later load from that
        // source carries version 3.
        getNavDoc().getDataSource().getParams().put(DATA_SOURCE_VERSION_KEY, CONVERSATION_VERSION);
    }

    @Override
    public void setupViews() {
        holder.actionEditText.setHint(trHelper.find("wv.mail.write_a_reply"));

        holder.actionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setEnabled receives whether any text is present, e.g. false once the text is
                // cleared to "".
                boolean textEntered = s.length() > 0;
                holder.actionEditText.setEnabled(textEntered);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        setupToolBar();
        themeViews();
    }



    @NonNull
    @Override
    public String getUserInputForSending() {
        String text = holder.actionEditText.getText();
        holder.actionEditText.setText("");
        return text == null ? "" : text;
    }

    @Override
    public void notifyMessageSendError(Throwable e) {
        // The interface's default handling runs first, then an error dialog shows the send-failure
        // message key.
        MessagingView.super.notifyMessageSendError(e);
        ErrorUiNotifier.showDialog(1282, "conversation_nav.send_message_failed");
    }

    public void addProcessedMessageDoc(ConversationRowInfo info) {
        // The adapter returns the position of the inserted message, and the list scrolls there.
        int newPosition = adapter.addMessage(info);
        scrollTo(newPosition);
    }


    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
        JsonNode themeDirectives = getNavThemeDirectives();

        Themer.themeRecyclerView("list", holder.listView, themeDirectives, false);
    }

    @Override
    public ConversationViewHolder getViewHolder() {
        return holder;
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    public void setAdapter(ConversationAdapter adapter) {
        this.adapter = adapter;
        holder.listView.setAdapter(adapter);
    }

    public void scrollTo(int position) {
        // Only positive positions scroll, so position 0 is never scrolled to.
        if (position > 0)
            holder.listView.smoothScrollToPosition(position);
    }

    public void setOnMessageSendListener(ActionEditTextView.Callbacks listener) {
        holder.actionEditText.setListener(listener);
    }

    public class ConversationViewHolder extends NavFragmentViewHolder {
        protected final RecyclerView listView;
        protected final ImageView image;
        protected final ActionEditTextView actionEditText;
        protected final LinearLayoutManager layoutManager;

        public ConversationViewHolder(View view) {
            super(view);
            listView = (RecyclerView) view.findViewById(R.id.list);
            image = (ImageView) view.findViewById(R.id.image);
            actionEditText = (ActionEditTextView) view.findViewById(R.id.action_edit_text);

            layoutManager = new LinearLayoutManager(view.getContext());
            // Items are laid out from the bottom of the list, which keeps the latest messages in
            // view when the list is short.
            layoutManager.setStackFromEnd(true);
            listView.setLayoutManager(layoutManager);
        }

        public LinearLayoutManager getLayoutManager() {
            return layoutManager;
        }
    }
}
