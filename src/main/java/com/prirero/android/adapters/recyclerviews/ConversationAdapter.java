/*
 * Renders a chat conversation as a RecyclerView list of message bubbles, date dividers and system
 * notices, and marks unread messages as read as they are bound. Each bind looks at the row's
 * neighbours: the previous row decides whether the sender's name and a wider top gap are shown,
 * and the next row decides whether the time label is shown. Read receipts go out on a background
 * thread, either through the nav doc's mark-as-read script or as a status document written to the
 * active event's database. addMessage replaces a row with the same id or inserts the message in
 * timestamp order.
 */
package com.prirero.android.adapters.recyclerviews;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.annimon.stream.IntStream;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.helpers.StringUtils;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TimeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.navdoc.MessageNavDoc;
import com.prirero.android.ui.inflaters.rowinfo.ConversationRowInfo;
import com.prirero.android.utils.ScreenUtils;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConversationAdapter extends RecyclerModelAdapter<MessageNavDoc, ConversationAdapter.ConversationViewHolder, ConversationRowInfo> {

    protected static final String TAG = "ConversationAdapter";
    public static final String READ_VALUE = "read";
    public static final String UNREAD_VALUE = "unread";

    /**
     * Values of ConversationRowInfo.status; IN_PROGRESS is set before a read receipt is sent, so a
     * row bound again while the receipt is pending no longer matches UNREAD.
     */
    private static String UNREAD = "unread";
    private static String IN_PROGRESS = "in_progress";

    /**
     * Id of the activated person, compared with each row's fpOwner to tell the user's own messages
     * from others'.
     */
    private final String myPid;
    /**
     * Maps a participant's id to a display name; senders missing from this map get no name line
     * above their text.
     */
    private final Map<String, String> participantsPidAndNames;
    private String SENDING_KEY = "newmessage_nav.sending";

    public ConversationAdapter(MessageNavDoc navDoc, final Map<String, String> participantsPidAndNames) {
        super(navDoc);
        // Resolved once here, so a change of activated person is not seen by an adapter that
        // already exists.
        myPid = PrireRoApplication.getInstance().getActiveEvent().getActivatedPerson().getId();
        this.participantsPidAndNames = participantsPidAndNames;
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int row) {
        ConversationRowInfo info = list.get(row);
        // The first and last rows have no neighbour, so each is compared with a fresh
        // ConversationRowInfo instead of reading outside the list.
        ConversationRowInfo previousInfo = (row != 0) ? list.get(row - 1) : new ConversationRowInfo();
        ConversationRowInfo nextInfo = (row != getLastPosition()) ? list.get(row + 1) : new ConversationRowInfo();
        setupViews(holder, info, previousInfo, nextInfo);
        // The last argument picks the wider top margin: it is true when the owner differs from the
        // previous row or when either row is a notification.
        themeView(holder, info, !info.fpOwner.equals(previousInfo.fpOwner) || isNotification(info) || isNotification(previousInfo));
    }

    @SuppressLint("CheckResult")
    public void setupViews(ConversationViewHolder holder, ConversationRowInfo info, ConversationRowInfo previousInfo, ConversationRowInfo nextInfo) {
        // Runs on the io scheduler and only for rows whose status is UNREAD; if sending the
        // receipt fails, the status goes back to UNREAD so a later bind tries again.
        Single.just(info)
                .subscribeOn(Schedulers.io())
                .filter(row -> row.status.equals(UNREAD))
                .subscribe(row -> markAsRead(row), error -> info.status = UNREAD);

        boolean isMessageMine = isMessageMine(info);
        boolean isNewSender = !info.fpOwner.equals(previousInfo.fpOwner);

        // The bold sender name is added only to others' non-notification messages from a known
        // participant, and only on the first of consecutive rows by that sender.
        if (!isNotification(info) && !isMessageMine && participantsPidAndNames.get(info.fpOwner) != null) {
            SpannableStringBuilder str = new SpannableStringBuilder();
            if (isNewSender) {
                String sender = participantsPidAndNames.get(info.fpOwner);
                str.append(sender);
                str.setSpan(new StyleSpan(Typeface.BOLD), 0, sender.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                str.append("\n");
            }
            str.append(info.body);
            holder.body.setText(str);

        } else {
            if (isDateNotification(info)) {
                holder.body.setText(info.dateNotification);
            } else if (isSystemNotification(info)) {
                holder.body.setText(info.systemNotification);
            } else {
                holder.body.setText(info.body);
            }
        }

        if (!isNotification(info)) {
            if (!info.sending) {
                holder.time.setText(info.time);
            } else {
                // When the translation lookup gives back the key itself, the bundled translation
                // is used instead.
                String sending = TrHelper.getInstance().find(SENDING_KEY);
                if(sending.equals(SENDING_KEY)){
                    sending = TrHelper.getInstance().findBundled(SENDING_KEY);
                }
                holder.time.setText(sending);
            }
        }

        // The time is hidden for notifications and when the next row has the same time, unless
        // this row is still sending. With times 10:01, 10:01, 10:02, the first row hides its time
        // and the second and third show theirs.
        boolean isDiffTime = !Objects.equal(info.time, nextInfo.time);
        holder.time.setVisibility(
                (isNotification(info)) ||
                        (!isDiffTime && !info.sending)
                        ? View.GONE : View.VISIBLE
        );
    }

    public void themeView(ConversationAdapter.ConversationViewHolder holder, ConversationRowInfo info, boolean isNewSender) {
        super.themeView(holder, info);
        final JsonNode rowDirectives = getRowDirectives();

        // Own messages get RTL direction, which mirrors the row so the bubble and time sit on the
        // opposite side from others' messages.
        holder.itemView.setLayoutDirection(isMessageMine(info) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        LinearLayout.LayoutParams textViewLayoutParams = (LinearLayout.LayoutParams) holder.body.getLayoutParams();
        FrameLayout.LayoutParams chatRowLayoutParams = (FrameLayout.LayoutParams) holder.chatRow.getLayoutParams();
        // Top margins in pixels: 16dp before notifications and new senders, 8dp between
        // consecutive messages from one sender.
        int topMargin16 = ScreenUtils.pxFromDp(holder.itemView.getContext(), 16);
        int topMargin8 = ScreenUtils.pxFromDp(holder.itemView.getContext(), 8);
        if (isNotification(info)) {
            textViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            chatRowLayoutParams.topMargin = topMargin16;
            if (isDateNotification(info)) {
                holder.body.setBackground(null);
                Themer.themeChatBubble("chat_dates", holder.body, rowDirectives);
            } else if (isSystemNotification(info)) {
                holder.body.setBackground(getResources(holder).getDrawable(R.drawable.shape_chat_bubble_notification));
                Themer.themeChatBubble("chat_notifications", holder.body, rowDirectives);
            }
        } else {
            chatRowLayoutParams.topMargin = isNewSender ? topMargin16 : topMargin8;
            // The text is set again after the auto-link mask so links are detected in text that
            // setupViews already set.
            holder.body.setAutoLinkMask(Linkify.ALL);
            holder.body.setText(holder.body.getText());

            if (isMessageMine(info)) {
                holder.body.setBackground(getResources(holder).getDrawable(R.drawable.shape_chat_bubble_mine));
                Themer.themeChatBubble("body", holder.body, rowDirectives);
                textViewLayoutParams.gravity = Gravity.RIGHT;
                holder.body.setLinkTextColor(Color.WHITE);
            } else {
                holder.body.setBackground(getResources(holder).getDrawable(R.drawable.shape_chat_bubble_others));
                Themer.themeOthersChatBubble("body", holder.body, rowDirectives);
                textViewLayoutParams.gravity = Gravity.LEFT;
                holder.body.setLinkTextColor(Color.BLACK);
            }
        }

        // The changed layout params are set back on the views so the new gravity and margins are
        // applied.
        holder.body.setLayoutParams(textViewLayoutParams);
        holder.chatRow.setLayoutParams(chatRowLayoutParams);

        Themer.themeTextView("datetime", holder.time, rowDirectives);

        int maxWidth = (int) getResources(holder).getDimension(R.dimen.message_text_width);
        holder.body.setMaxWidth(maxWidth);
    }

    @NonNull
    public Resources getResources(ConversationViewHolder holder) {
        return holder.itemView.getContext().getResources();
    }

    private boolean isMessageMine(ConversationRowInfo info) {
        return myPid.equals(info.fpOwner);
    }

    private boolean isNotification(ConversationRowInfo info) {
        return !StringUtils.isBlank(info.dateNotification) || !StringUtils.isBlank(info.systemNotification);
    }

    private boolean isDateNotification(ConversationRowInfo info) {
        return !StringUtils.isBlank(info.dateNotification);
    }

    private boolean isSystemNotification(ConversationRowInfo info) {
        return !StringUtils.isBlank(info.systemNotification);
    }

    /**
     * Marks the row IN_PROGRESS before sending, so concurrent binds do not send the same receipt
     * twice.
     */
    private void markAsRead(ConversationRowInfo info) throws IOException {
        info.status = IN_PROGRESS;
        markAsRead(info.id, info.conversationId);
    }

    private void markAsRead(String parentId, String convId) throws IOException {
        Map<String, Object> data = new HashMap<>();
        // The receipt names the message by its id and the conversation it belongs to.
        data.put("parent_mail", parentId);
        data.put("conversation_id", convId);
        storeMessageReadInfo(data);
    }

    private void storeMessageReadInfo(Map<String, Object> data) throws IOException {

        // When the nav doc defines a mark-as-read script, the data is passed to it as
        // "messageReadInfo"; otherwise a legacy status document is created directly.
        AppScriptInfo markAsReadScript = navDoc.getActions().getMarkMessageAsRead();
        if (markAsReadScript != null) {
            AsExecutor.getInstance().runScript(markAsReadScript, "messageReadInfo", data);
        } else {
            addLegacyData(data);
            PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().create(data);
        }
    }

    /**
     * Adds the fields of a legacy mail_status document: owner is the active person, status is
     * READ_VALUE, and the timestamp is the current time in seconds.
     */
    private void addLegacyData(Map<String, Object> data) {
        data.put("fp_type", "mail_status");
        data.put("fp_owner", myPid);
        data.put("timestamp", TimeHelper.currentTimeSeconds());
        data.put("status", READ_VALUE);
        data.put("fp_repl", "safe");
    }

    public static class ConversationViewHolder extends RecyclerModelAdapter.ViewHolder {
        public LinearLayout chatRow;
        public TextView body;
        public TextView time;

        ConversationViewHolder(View view) {
            super(view);
            chatRow = (LinearLayout) view.findViewById(R.id.chat_row);
            body = (TextView) view.findViewById(R.id.body);
            time = (TextView) view.findViewById(R.id.time);
        }
    }

    /**
     * Returns the position where the message ended up, or -1 without changing anything when it has
     * no id.
     */
    public int addMessage(ConversationRowInfo newMessage) {
        int position;
        if (Strings.isNullOrEmpty(newMessage.id)) {
            return -1;
        }
        // A message whose id is already listed replaces that row in place, for example when a
        // message that was sending is confirmed.
        position = IntStream.range(0, list.size())
                .filter(i -> list.get(i).id.equals(newMessage.id))
                .findFirst()
                .orElse(-1);

        if (position != -1) {
            replaceItem(newMessage, position);
        } else {
            // A new message goes before the first row with a strictly later timestamp, so equal
            // timestamps keep arrival order. With timestamps [100, 200, 300], a new 200 goes to
            // position 2; with no later row it is appended at list.size().
            position = IntStream.range(0, list.size())
                    .filter(i -> list.get(i).timestampSeconds > newMessage.timestampSeconds)
                    .findFirst()
                    .orElse(list.size());
            addItem(position, newMessage);
        }
        return position;
    }

    /**
     * Gives the newest row, which a reply needs; an empty conversation throws
     * IllegalStateException.
     */
    public ConversationRowInfo getLastItem() {
        if (isEmpty()) {
            throw new IllegalStateException("Previous message is required to reply!");
        }
        return getItem(getLastPosition());
    }
}
