/*
 * Builds the conversation details screen: a rename field, an add-participant autocomplete, a leave
 * button and a participant list built from ConversationDetails. loadDetails fetches the details
 * off the main thread, stores them, drops the cached participant map and rebuilds every widget
 * through setupViews. getCurrentParticipants lazily indexes participants by id, and the list rows,
 * avatar helpers and both candidate filters all read that map. Every user action (rename, add,
 * kick, view profile, leave) funnels into executeAs, which merges the app script's own params with
 * conversation_id and one action key before running the script on AsExecutor. Add candidates come
 * either from a one-shot load of the participant list or, when search is on demand, from debounced
 * server searches.
 */
package com.prirero.android.ui.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Strings;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.EmptyOnScriptExecutedCallback;
import com.prirero.android.fragments.ConversationDetailsNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.StringUtils;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.Recipient;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.navdoc.MessageNavDoc;
import com.prirero.android.models.navdoc.MessageNavDoc.ConversationDetails;
import com.prirero.android.models.navdoc.MessageNavDoc.ParticipantDetails;
import com.prirero.android.tasks.SearchExecutor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ConversationDetailsFragmentView extends NavFragmentView<MessageNavDoc, ConversationDetailsNavFragment> {

    public static final String I18N_MEMBERS = "conversation_nav.details.members";
    public static final String I18N_ADD_PAX = "conversation_nav.details.add_participants";
    public static final String I18N_KICK_PAX = "conversation_nav.details.kick_participant";

    public static final int MENU_KICK_ID = 1;

    /**
     * Recreated on every setupViews call and filled by loadTargetAudience or performSearchOnServer
     * with recipients who are not already members.
     */
    ArrayAdapter<Recipient> recipientAdapter;
    private Callbacks listener;
    final ConversationDetailsViewHolder viewHolder;
    private ConversationDetails conversationDetails;
    /**
     * The server search still running, if any; it is cancelled before a new search starts so
     * results from an older token cannot overwrite newer ones.
     */
    private SearchExecutor currentTask;
    /**
     * Token of the last completed server search; performSearchOnServer starts no new query while
     * StringUtils.contains(token, lastServerSearch) holds.
     */
    String lastServerSearch;
    /**
     * Disposed and replaced on each setupViews run in search-on-demand mode, so only one
     * text-change pipeline stays subscribed.
     */
    private Disposable searchSubscription;

    /**
     * Participants keyed by id, built lazily from conversationDetails by getCurrentParticipants
     * and cleared by onReloadTriggered and whenever new details are set.
     */
    private HashMap<String, ParticipantDetails> currentParticipants;

    public ConversationDetailsFragmentView(ConversationDetailsNavFragment fragment, MessageNavDoc navDoc, View view) {
        super(fragment, navDoc, view);
        viewHolder = new ConversationDetailsViewHolder(view);

        // At construction conversationDetails is still null, so the list is empty and the count
        // shows 0 until loadDetails delivers data.
        setupViews();
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    /**
     * Runs at construction and again after every loadDetails result, so each step has to tolerate
     * repetition: the container is emptied, the adapter rebuilt and the listeners replaced.
     */
    @SuppressLint("CheckResult")
    @Override
    public void setupViews() {
        viewHolder.rename.setHint(trHelper.findBundled("conversation_nav.details.rename_hint"));
        viewHolder.rename.setText(getNavDoc().getChatName());
        // Forwards the rename field's modified or unchanged state to the Callbacks listener;
        // nothing is reported while no listener is set.
        viewHolder.rename.setTextStateListener(new PrireRoEditText.TextStateCallbacks() {
            @Override
            public void onTextModified() {
                if (listener != null)
                    listener.onChatNameStateChanged(true);
            }

            @Override
            public void onTextUnchanged() {
                if (listener != null)
                    listener.onChatNameStateChanged(false);
            }
        });

        recipientAdapter = new ArrayAdapter<>(
                getNavFragment().getPrireRoActivity(),
                R.layout.autocomplete_row,
                R.id.text);

        // With a threshold of 1, suggestions start to appear after the first typed character.
        viewHolder.add.setThreshold(1);
        viewHolder.add.setAdapter(recipientAdapter);
        viewHolder.add.setHint(trHelper.findBundled(I18N_ADD_PAX));
        viewHolder.add.setDropDownAnchor(viewHolder.add.getId());


        // Picking a suggestion adds that recipient by id at once and clears the field for the next
        // entry.
        viewHolder.add.setOnItemClickListener((parent, view, position, id) -> {
            addParticipant(((Recipient) parent.getItemAtPosition(position)).getId());
            viewHolder.add.setText("");
        });

        // Either every candidate is loaded up front, or candidates are fetched from the server as
        // the user types.
        if (!getNavDoc().isSearchOnDemand()) {
            loadTargetAudience();
        } else {
            if (searchSubscription != null) {
                searchSubscription.dispose();
            }
            // Empty text is ignored, the stream waits for one second without changes, and text is
            // dropped if the fragment is no longer added or is detached. For example, typing "ann"
            // quickly yields a single search for "ann" one second after the last key.
            searchSubscription = RxTextView.textChanges(viewHolder.add.getEditText())
                    .filter((charSequence -> !TextUtils.isEmpty(charSequence)))
                    .debounce(1, TimeUnit.SECONDS)
                    .filter((charSequence -> (getNavFragment().isAdded() && !getNavFragment().isDetached())))
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(CharSequence::toString)
                    .subscribe(this::performSearchOnServer);
        }

        // Leaving requires confirmation in a dialog; the dismiss button does nothing.
        viewHolder.leave.setOnClickListener(v -> {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getFragment().getPrireRoActivity());

            builder.setTitle(trHelper.findBundled("conversation_nav.leaving_alert.title"));
            builder.setMessage(trHelper.findBundled("conversation_nav.leaving_alert.message"));
            builder.setNegativeButton(trHelper.findBundled("general.dismiss"), null);
            builder.setPositiveButton(trHelper.findBundled(
                    "conversation_nav.details.leave"), (dialog, which) -> leaveConversation());
            builder.show();
        });

        viewHolder.membersLabel.setText(trHelper.find(I18N_MEMBERS));


        // Emptied first so that a repeated setupViews call does not duplicate the rows.
        viewHolder.participantsContainer.removeAllViews();
        if (getCurrentParticipants() != null) {
            viewHolder.membersCount.setText(String.valueOf(getCurrentParticipants().size()));

            ViewGroup group = viewHolder.participantsContainer;

            // Iterates keySet().toArray() by index, so row order follows the HashMap's iteration
            // order rather than the order in the details; the index is needed only for the
            // divider.
            for (int i = 0; i < getCurrentParticipants().size(); i++) {
                final String participantKey = (String) getCurrentParticipants().keySet().toArray()[i];

                String name = getCurrentParticipants().get(participantKey).getFullName();

                PrireRoConversationPersonLayout prireRoConversationPersonLayout =
                        new PrireRoConversationPersonLayout(viewHolder.getView().getContext());
                prireRoConversationPersonLayout.setName(name);

                if (!Strings.isNullOrEmpty(getCurrentParticipants().get(participantKey).getDescription())) {
                    prireRoConversationPersonLayout.setDescription(getCurrentParticipants().get(participantKey).getDescription());
                }

                prireRoConversationPersonLayout.setOnClickListener(v -> {
                    viewProfile(participantKey);
                });

                displayPaxIcon(prireRoConversationPersonLayout.getAvatarImageView(), participantKey);

                // Every row except the last gets a divider; with 3 participants, rows 0 and 1 show
                // one.
                prireRoConversationPersonLayout.setDividerVisibility(i < getCurrentParticipants().size() - 1);

                // The kick menu is added only when the active person is an admin, and never on
                // that person's own row; ids are compared ignoring case.
                if (canKickUsers() && !participantKey.equalsIgnoreCase(PrireRoApplication.getInstance().getActiveEvent().getPersonId())) {
                    final PopupMenu overflowMenu = new PopupMenu(
                            viewHolder.getView().getContext(), prireRoConversationPersonLayout.getOverflowView());

                    overflowMenu.getMenu().add(0, MENU_KICK_ID, 0,
                            trHelper.find(I18N_KICK_PAX));

                    overflowMenu.setOnMenuItemClickListener(item -> {
                        switch (item.getItemId()) {
                            case MENU_KICK_ID:
                                kickParticipant(participantKey);
                                return true;
                        }
                        return false;
                    });

                    prireRoConversationPersonLayout.setOverflowMenu(overflowMenu);
                }

                group.addView(prireRoConversationPersonLayout);
            }
        } else {
            // Covers both missing details and a missing participant list.
            viewHolder.membersCount.setText(String.valueOf(0));
        }
    }

    /**
     * Runs the rename script with the field's current text, then hides the keyboard and drops
     * focus.
     */
    public void saveDetails() {
        String chatName = viewHolder.rename.getText();
        renameChatRoom(chatName);
        viewHolder.rename.setText(chatName);
        DeviceHelper.hideKeyboard(viewHolder.rename.getContext(), viewHolder.rename);
        viewHolder.rename.clearFocus();
    }

    /**
     * Loads the details on the io scheduler and handles them on the main thread; errors are only
     * logged. Nothing is loaded when the nav doc has no details reference.
     */
    @SuppressLint("CheckResult")
    public void loadDetails() {
        if (getNavDoc().getDetails() != null) {
            SourceLoader
                    .forDataSource(getNavDoc().getDetails().getDataSource(), getNavDoc().getDetails().getId())
                    .load(new TypeReference<ConversationDetails>() {
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(details -> {
                        // Results that arrive after the fragment stops being active are discarded,
                        // so no views are touched.
                        if (getNavFragment().isActive()) {
                            conversationDetails = details;
                            // Dropping the cache forces getCurrentParticipants to rebuild the map
                            // from the new details.
                            currentParticipants = null;
                            setupViews();
                        }
                    }, Timber::e);
        }
    }

    private void renameChatRoom(String name) {
        // The new name is stored on the nav doc before the script runs, so it does not wait for
        // the script's outcome.
        getNavDoc().setChatName(name);
        executeAs(getNavDoc().getActions().getRenameChatRoom(), "chat_name", name);
    }

    private void viewProfile(String personId) {
        callParticipantInteractions("view_profile", personId);
    }

    private void addParticipant(String personId) {
        // A single id is wrapped in a list, so the add and kick scripts always receive a list
        // value.
        addParticipants(new ArrayList<>(Collections.singleton(personId)));
    }

    private void addParticipants(ArrayList<String> personIds) {
        callParticipantInteractions("add_participant", personIds);
    }

    private void kickParticipant(String personId) {
        kickParticipants(new ArrayList<>(Collections.singleton(personId)));
    }

    private void kickParticipants(ArrayList<String> personIds) {
        callParticipantInteractions("kick_participant", personIds);
    }

    private void leaveConversation() {
        // Unlike add and kick, leaving passes the active person's id as a plain string.
        callParticipantInteractions("leave_conversation", mApp.getActiveEvent().getPersonId());
    }

    /**
     * Every participant action runs the same script; the key name alone tells which action is
     * meant.
     */
    private void callParticipantInteractions(String key, Object value) {
        executeAs(getNavDoc().getActions().getParticipantInteractions(), key, value);
    }

    /**
     * Script params go in first and the defaults after them, so conversation_id and the action key
     * override same-named script params. For example, params {conversation_id: "x", mode: "a"}
     * with key add_participant keep mode, replace conversation_id with the fragment's id and add
     * add_participant. An IOException while reading the script source is logged and the script is
     * not run.
     */
    private void executeAs(AppScriptInfo appScript, String key, Object value) {
        Map<String, Object> defaultParams = new HashMap<>();
        defaultParams.put("conversation_id", getNavFragment().getConversationId());
        defaultParams.put(key, value);

        AsExecutor executor = AsExecutor.getInstance();
        try {
            HashMap map = new HashMap<String, Object>();

            if (appScript.getParams() != null) {
                map.putAll(appScript.getParams());
            }
            map.putAll(defaultParams);

            executor.runScript(AppScripts.INSTANCE.getJsSourceCode(appScript.getJsPath()),
                    map, appScript.getJsPath(), new EmptyOnScriptExecutedCallback(appScript.getJsPath()));

        } catch (IOException e) {
            Timber.e(e);
        }
    }

    /**
     * Ignores empty tokens and cancels any pending search. When a query is needed, it searches the
     * participant list's data source; onDone replaces the adapter contents, reopens the dropdown
     * and records the token.
     */
    public void performSearchOnServer(String token) {
        if (TextUtils.isEmpty(token))
            return;

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        if (!StringUtils.contains(token, lastServerSearch)) {
            // Cleared before the new search starts, so a search cancelled later does not leave a
            // token behind that would block later searches.
            lastServerSearch = null;
            currentTask = new SearchExecutor(getNavDoc().getParticipantList().getDataSource()) {
                @Override
                protected void onDone(List<Map<String, Object>> results) {
                    recipientAdapter.clear();
                    for (Map<String, Object> data : results) {
                        Recipient recipeint = new Recipient(data, getNavDoc().getParticipantList().getMustacheTemplates());
                        // A result is offered only when the participant map exists and does not
                        // already contain its id.
                        if (getCurrentParticipants() != null
                                && !getCurrentParticipants().containsKey(recipeint.getId())) {
                            recipientAdapter.add(recipeint);
                        }
                    }
                    recipientAdapter.notifyDataSetChanged();
                    // Filtering with null reapplies the adapter's filter to the fresh list, and
                    // the dropdown is shown only once that filtering completes.
                    recipientAdapter.getFilter().filter(null, (i) -> viewHolder.add.showDropDown());
                    lastServerSearch = token;
                }
            };

            currentTask.execute(token);
        }
    }

    /**
     * The letter circle is shown at once and stays if the photo fails, is cancelled or has no URL;
     * a loaded photo replaces it.
     */
    private void displayPaxIcon(ImageView imageView, String participantKey) {
        TextDrawable paxCircle = getPaxLetterDrawable(participantKey);
        imageView.setImageDrawable(paxCircle);

        loadPhotoImage(imageView, getCurrentParticipants().get(participantKey).getImageUrl());
    }

    private TextDrawable getPaxLetterDrawable(String participantKey) {
        // The color is derived from the participant key, so the same person gets the same color on
        // every rebuild.
        int color = ColorGenerator.MATERIAL.getColor(participantKey);

        String letter;
        if (getCurrentParticipants().get(participantKey) != null) {
            String name = getCurrentParticipants().get(participantKey).getFullName();
            // The first character of the full name, e.g. "Maria Lopez" gives "M".
            letter = name.substring(0, 1);
        } else {
            return null;
        }

        return TextDrawable.builder().buildRound(letter, color);
    }

    /**
     * Skips loading when the URL is null or the view is already loading the same URL (ignoring
     * case), so rebuilding rows does not restart loads in progress; otherwise any earlier task on
     * the view is cancelled first.
     */
    private void loadPhotoImage(final ImageView viewToSetImage, String imageUrl) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        String currentUrl = imageLoader.getLoadingUriForView(viewToSetImage);
        if (imageUrl != null && (currentUrl == null || !currentUrl.equalsIgnoreCase(imageUrl))) {
            imageLoader.cancelDisplayTask(viewToSetImage);
            ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // placeholder: remains unchanged
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // placeholder: remains unchanged
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The loaded bitmap is cropped to a circle to match the round letter
                    // placeholder.
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(PrireRoApplication.getInstance().getResources(), loadedImage);
                    circularBitmapDrawable.setCircular(true);
                    viewToSetImage.setImageDrawable(circularBitmapDrawable);
                }
            };
            imageLoader.displayImage(imageUrl, viewToSetImage, imageLoadingListener);
        }
    }

    /**
     * Kick rights come from the nav doc's admin list; the contains check is case-sensitive, unlike
     * the own-row check in setupViews.
     */
    private boolean canKickUsers() {
        return getNavDoc().getAdminPidList().contains(PrireRoApplication.getInstance().getActiveEvent().getPersonId());
    }

    /**
     * Loads the whole participant list once and offers everyone except the activated person and
     * existing members; while the participant map is null, everyone but that person is offered.
     */
    protected void loadTargetAudience() {
        final String myId = PrireRoApplication.getInstance().getActiveEvent().getActivatedPerson().getId();
        getNavDoc().getParticipantList().getSourceLoader().loadSource(data -> {
            recipientAdapter.clear();
            for (Map<String, Object> participant : data) {
                Recipient recipient = new Recipient(participant, getNavDoc().getParticipantList().getMustacheTemplates());
                if (!myId.equals(recipient.getId()) && (getCurrentParticipants() == null
                        || !getCurrentParticipants().containsKey(recipient.getId()))) {
                    recipientAdapter.add(recipient);
                }
            }
        });
    }

    /**
     * Returns null when there are no details or no participant list; otherwise the map is built
     * once and reused until something resets it. If two participants share an id, the later one
     * wins.
     */
    public HashMap<String, ParticipantDetails> getCurrentParticipants() {
        if (conversationDetails == null) {
            return null;
        }

        if (conversationDetails.getParticipants() == null) {
            return null;
        }

        if (currentParticipants == null) {
            currentParticipants = new HashMap<>();
            for (ParticipantDetails participant : conversationDetails.getParticipants()) {
                currentParticipants.put(participant.getId(), participant);
            }
        }
        return currentParticipants;
    }

    /**
     * Clears the participant map and loads the details again; the map is cleared once more when the
     * new details arrive.
     */
    public void onReloadTriggered() {
        currentParticipants = null;

        loadDetails();
    }

    @Override
    public ConversationDetailsViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Lets the host learn whether the rename text currently differs from its unchanged state.
     */
    public static interface Callbacks {
        void onChatNameStateChanged(boolean modified);
    }

    /**
     * Looks up every widget once by id from the inflated layout.
     */
    public class ConversationDetailsViewHolder extends NavFragmentViewHolder {

        public PrireRoEditText rename;
        public PrireRoEditText add;
        PrireRoButton leave;
        private TextView membersLabel;
        private TextView membersCount;
        private LinearLayout participantsContainer;

        public ConversationDetailsViewHolder(View view) {
            super(view);
            rename = (PrireRoEditText) view.findViewById(R.id.rename);
            add = (PrireRoEditText) view.findViewById(R.id.addParticipant);
            leave = (PrireRoButton) view.findViewById(R.id.leave);

            membersLabel = (TextView) view.findViewById(R.id.membersLabel);
            membersCount = (TextView) view.findViewById(R.id.membersCount);

            participantsContainer = (LinearLayout) view.findViewById(R.id.participantsContainer);
        }
    }
}
