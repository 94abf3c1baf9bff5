/*
 * Renders a rich text input block whose hint, colours, input mode and length limits come from JSON
 * directives. When the block defines an autocomplete action, a text watcher follows what is typed,
 * tracking '@' mentions and '#' hashtags. It runs the action's script with the typed query and
 * shows the returned entries in a popup anchored to the field. A chosen entry, or a finished
 * hashtag, replaces its range with a styled linked span, and those spans become the links in the
 * block's input value. The latest suggestions are also stored in SuggestionsManager under the
 * block id, so a rebuilt view can show them again. The trackTextChanges flag mutes the watcher
 * while the code edits the text itself.
 */
package com.prirero.android.models.block.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.prirero.android.R;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.LinkedText;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.NewBlockCreator;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.SuggestionsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Each creator owns one text watcher and at most one suggestions popup, and both act on whatever
 * view holder is bound to this creator at the time.
 */
public class HintEditTextBlockCreator
        extends NewBlockCreator<HintEditTextContent, HintEditTextBlockCreator.HintEditTextViewHolder> {

    /**
     * Directive keys read by themeBlockView; colour values pass through MustacheHelper before
     * parsing, while the numeric ones are read with asInt.
     */
    private static final String THEME_TEXT_SIZE = "text_size"; // sp
    private static final String THEME_HINT_COLOR = "color_hint";
    private static final String THEME_TEXT_COLOR = "color_text";
    private static final String THEME_FOCUS_COLOR = "color_focused";
    private static final String THEME_ERROR_COLOR = "color_error";
    private static final String THEME_MINCHARS = "min_chars";
    private static final String THEME_MAXCHARS = "max_chars";
    private static final String THEME_MAXLINES = "max_lines";
    private static final String THEME_MODE = "mode";
    private static final String THEME_MODE_TEXT = "text";
    private static final String THEME_MODE_NUMBER = "number";
    private static final String THEME_MODE_PASSWORD = "password";
    /**
     * The query goes under this key, and it is put after the action's own params are copied, so it
     * replaces any entry of the same name. The query keeps its leading '@' or '#'.
     */
    private static final String AUTOCOMPLETE_PARAM_TEXT = "text";

    /**
     * Time at which the newest autocomplete request started. Each callback compares the time it
     * captured against this field, so the result of an older request is dropped once a newer one
     * has begun.
     */
    long autocompleteRequestTimestamp;
    /**
     * Null while no popup is open, because the popup's dismiss listener clears this field.
     */
    private SuggestionsPopup autocompletePopupWindow;
    private AppScriptInfo autocompleteAction;
    /**
     * Set to false around programmatic edits (the initial text and applySpan) so the watcher does
     * not treat them as typing and start new spans or requests.
     */
    private boolean trackTextChanges = true;
    /**
     * One watcher instance per creator, so setupBlockView can remove it and add it again without
     * registering it twice on the same field.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            if (!trackTextChanges) {
                return;
            }

            // Here count is the number of characters about to be replaced and after is the length
            // of their replacement. Only a single character deletion gets past the next check,
            // that is count == after + 1, so lastChangeIndex is start. For example, backspacing
            // the last 'b' of "hi @bob" gives start 6, count 1, after 0.
            int lastChangeIndex = count > after ? start : start + after - 1;
            if (count == after || Math.abs(count - after) != 1 || count < after || lastChangeIndex < 0 ||
                lastChangeIndex > charSequence.length()) {
                return;
            }

            // Any deletion closes the popup and drops the stored suggestions. A query found below
            // fetches fresh ones.
            hideAutocompletePopup(true);

            // Deleting a character inside a mention or hashtag strips that span, so a half-deleted
            // tag is no longer styled or linked.
            if (isLinkedText(lastChangeIndex)) {
                removeCustomSpans(lastChangeIndex);
            }

            // Scans backward from the deleted position for the trigger symbol, allowing at most
            // one space in the query. For "hi @bob" with index 6 deleted, the scan reaches '@' at
            // 3 and fetches "@bo", which is subSequence(3, 6) of the text before the change.
            int spaceCounter = 0;
            for (int i = start - 1; i >= 0; i--) {
                if (charSequence.charAt(i) == ' ') {
                    if (++spaceCounter > 1) { //need max of 1 space in between otherwise stops tracking
                        suggestionType = null;
                        hideAutocompletePopup(true);
                        return;
                    }
                }

                if (charSequence.charAt(i) == '@' || charSequence.charAt(i) == '#') {
                    int startOfInputQuery = i;
                    int endOfInputQuery = start + after;
                    CharSequence result = charSequence.subSequence(startOfInputQuery, endOfInputQuery);

                    if (result.length() > 0) {
                        fetchAutocomplete(autocompleteAction, result, startOfInputQuery, endOfInputQuery);
                    }
                    return;
                }
            }
        }

        // Here before is the number of characters replaced and count is the number of new ones.
        // Deletions of a single character were handled in beforeTextChanged.
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (!trackTextChanges) {
                return;
            }

            int lastChangeIndex = before > count ? start : start + count - 1;
            // A same-length replacement changes neither the tags nor the query.
            if (before == count) {
                return;
            }
            // new character has been entered
            if (Math.abs(before - count) != 1) {
                // Any other change inserting several characters is taken as a paste. A
                // multi-character deletion is ignored.
                if (count > 1) {    // copied text has been pasted
                    handlePastedText(start, count);
                }
                return;
            }

            // remove potential existing span from last character
            if (before < count) {
                if (isLinkedText(lastChangeIndex)) {
                    removeCustomSpans(lastChangeIndex);
                }

                // A trigger symbol only switches the mode and clears the old suggestions. The
                // first fetch happens when the next character arrives in the default branch.
                switch (charSequence.charAt(lastChangeIndex)) {
                    case '#': {
                        suggestionType = SuggestionType.HASHTAG;
                        hideAutocompletePopup(true);
                        break;
                    }
                    case '@': {
                        suggestionType = SuggestionType.MENTION;
                        hideAutocompletePopup(true);
                        break;
                    }
                    case ' ': {
                        // A space closes a hashtag. For "#fun" followed by a space at index 4,
                        // applyHashtag(4) scans back to '#' at 0 and replaces "#fun" with a styled
                        // span, then puts the cursor at 5, after the space.
                        if (suggestionType == SuggestionType.HASHTAG || isHashtag(lastChangeIndex - 1) != -1) {
                            applyHashtag(lastChangeIndex);
                            suggestionType = null;
                        } else if (suggestionType == SuggestionType.MENTION) {
                            int spaceCounter = 0;
                            for (int i = start - 1; i >= 0; i--) {
                                if (charSequence.charAt(i) == ' ') {
                                    if (++spaceCounter > 1) { //need max of 1 space in between otherwise stops tracking
                                        suggestionType = null;
                                        hideAutocompletePopup(true);
                                        return;
                                    }
                                }

                                if (charSequence.charAt(i) == '@') {
                                    int startOfInputQuery = i;
                                    int endOfInputQuery = start + count;
                                    CharSequence result = charSequence.subSequence(startOfInputQuery, endOfInputQuery);

                                    if (result.length() > 0) {
                                        fetchAutocomplete(autocompleteAction, result, startOfInputQuery, endOfInputQuery);
                                    }
                                    return;
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        // Extends a hashtag span to include the new character. With "#a" and 'b'
                        // typed at 2, isHashtag(1) finds '#' at 0, and trailingHashtag(3) turns
                        // "#ab" into a span. This runs even when no suggestion mode is set.
                        if (isHashtag(lastChangeIndex - 1) != -1) {
                            trailingHashtag(lastChangeIndex + 1);
                        }
                        // While a mention or hashtag is tracked, the query runs from the nearest
                        // earlier '@' or '#' through the typed character, with no limit on spaces
                        // here. Typing 'o' at 5 in "hi @bo" fetches subSequence(3, 6), which is
                        // "@bo".
                        if (suggestionType != null) {
                            for (int i = start - 1; i >= 0; i--) {
                                if (charSequence.charAt(i) != '@' && charSequence.charAt(i) != '#') {
                                    continue;
                                }
                                int startOfInputQuery = i;
                                int endOfInputQuery = start + count;
                                CharSequence result = charSequence.subSequence(startOfInputQuery, endOfInputQuery);

                                if (result.length() > 0) {
                                    fetchAutocomplete(autocompleteAction, result, startOfInputQuery, endOfInputQuery);
                                }
                                return;
                            }
                            hideAutocompletePopup(true);
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The last suggestions shown with their target range. The same object is stored in
     * SuggestionsManager under this block's id.
     */
    private SuggestionData suggestionData;
    /**
     * Which trigger is being tracked, or null when none is. The popup compares it with its own
     * type to decide whether an open list may be refreshed.
     */
    private SuggestionType suggestionType;

    HintEditTextBlockCreator() {
    }

    /**
     * Binds content and autocomplete wiring to the current view holder; themeBlockView sets the
     * look separately.
     */
    @Override
    public HintEditTextBlockCreator setupBlockView() {
        super.setupBlockView();

        // The content text is only written into an empty field, so a rebound view keeps what the
        // user typed. Tracking is off during the write so the watcher does not parse it.
        if (Strings.isNullOrEmpty(viewHolder.editText.getText().toString())) {
            trackTextChanges = false;
            viewHolder.editText.setText(optionalRender(getBlockContent().getText()));
            trackTextChanges = true;
        }

        viewHolder.editText.setHint(optionalRender(getBlockContent().getHint()));
        viewHolder.editText.setFloatingLabelText(optionalRender(getBlockContent().getHint()));
        // A mode directive in themeBlockView replaces this whole input type, including the
        // no-suggestions flag.
        viewHolder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // A listener left from an earlier bind is removed every time, so the field never carries
        // more than one from this creator.
        if (viewHolder.detachListener != null) {
            viewHolder.editText.removeOnAttachStateChangeListener(viewHolder.detachListener);
            viewHolder.detachListener = null;
        }
        // The watcher, the detach listener and suggestion restoring are only set up when the block
        // has an autocomplete action.
        if (getActions() != null && getActions().getAutocomplete() != null) {
            viewHolder.detachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Passing false keeps the stored suggestions when the view is detached, so
                    // showOldSuggestions can offer them again on the next bind.
                    hideAutocompletePopup(false);
                }
            };
            viewHolder.editText.addOnAttachStateChangeListener(viewHolder.detachListener);
            autocompleteAction = getActions().getAutocomplete();
            viewHolder.editText.removeTextChangedListener(textWatcher);
            viewHolder.editText.addTextChangedListener(textWatcher);
            showOldSuggestions();
        }

        return this;
    }

    /**
     * Returns the index of a '#' found by scanning back from index before any space, with at least
     * one character between it and index; otherwise it returns -1. With "#a", isHashtag(1) returns
     * 0, while isHashtag(0) returns -1 because the '#' is the starting character. An index of -1
     * skips the loop and returns -1.
     */
    private int isHashtag(int index) {
        CharSequence charSequence = viewHolder.editText.getText();
        int hashtagCounter = 0;
        for (int i = index; i >= 0; i--) {
            hashtagCounter++;
            if (charSequence.charAt(i) == ' ') {
                return -1;
            } else if (charSequence.charAt(i) == '#') {
                if (hashtagCounter <= 1) {
                    return -1; // less than 1 character after hastag (must 1 or more)
                }

                return i; // returns hastag index
            }
        }
        return -1;
    }

    /**
     * Pasted text loses any copied styling and link spans, then gets its own hashtag spans.
     */
    private void handlePastedText(int start, int count) {
        CharSequence charSequence = viewHolder.editText.getText();
        int index = start + count;

        StyleSpan[] spans = viewHolder.editText.getText().getSpans(start, index, StyleSpan.class);
        for (StyleSpan span : spans) {
            viewHolder.editText.getText().removeSpan(span);
        }

        LinkedText.LinkedTextSpan[] linkedSpans = viewHolder.editText.getText()
                .getSpans(start, index, LinkedText.LinkedTextSpan.class);
        for (LinkedText.LinkedTextSpan linkedSpan : linkedSpans) {
            viewHolder.editText.getText().removeSpan(linkedSpan);
        }

        int endIndex = index;
        // Walks the pasted range from right to left, with endIndex marking where the current word
        // ends. Each space or '#' moves endIndex to that position, and each '#' spans the text up
        // to the old endIndex. For "a #x #y" pasted at 0, "#y" covers 5 to 7 and "#x" covers 2 to
        // 4. The first pass, at start + count, is skipped because it equals endIndex.
        for (index = start + count; index >= start; index--) {
            if (index >= endIndex) {
                continue;
            }
            CharSequence currentChar = charSequence.charAt(index) == ' ' ? " " :
                                       charSequence.charAt(index) == '#' ? "#" : "";
            if (currentChar != null && !currentChar.equals("")) {
                if (currentChar.equals("#")) {
                    // Working right to left means each replacement lies after the part still to be
                    // scanned, so the earlier indices stay valid.
                    applySpan(new LinkedText(charSequence.subSequence(index + 1, endIndex).toString(),
                                                                     null, index), index, endIndex, false);
                }
                endIndex = index;
            }

        }
        // applySpan moved the cursor to the last hashtag, so it is put back at the end of the
        // pasted text.
        viewHolder.editText.setSelection(start + count);
    }

    /**
     * Spans that only end at index are ignored, so typing right after a finished tag does not
     * count as editing it. Only an index inside a span, or at its start, returns true.
     */
    private boolean isLinkedText(int index) {
        Editable editable = viewHolder.editText.getText();
        LinkedText.LinkedTextSpan[] linkedTextSpans = editable.getSpans(index, index, LinkedText.LinkedTextSpan.class);
        for (LinkedText.LinkedTextSpan linkedTextSpan : linkedTextSpans) {
            if (editable.getSpanEnd(linkedTextSpan) != index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips style and link spans that touch index, including one ending there. The characters
     * stay in the text as plain text.
     */
    private void removeCustomSpans(int index) {
        StyleSpan[] spans = viewHolder.editText.getText().getSpans(index, index, StyleSpan.class);
        for (StyleSpan span : spans) {
            viewHolder.editText.getText().removeSpan(span);
        }

        LinkedText.LinkedTextSpan[] linkedSpans = viewHolder.editText.getText()
                .getSpans(index, index, LinkedText.LinkedTextSpan.class);
        for (LinkedText.LinkedTextSpan linkedSpan : linkedSpans) {
            viewHolder.editText.getText().removeSpan(linkedSpan);
        }
    }

    /**
     * Dismissing the popup runs its dismiss listener, which clears the popup field. Passing true
     * also forgets the stored suggestions, so a rebind will not restore them.
     */
    final void hideAutocompletePopup(boolean removeSuggestions) {
        if (autocompletePopupWindow != null && autocompletePopupWindow.isShowing()) {
            autocompletePopupWindow.dismiss();
        }
        if (removeSuggestions) {
            SuggestionsManager.getInstance().getSuggestions().remove(getId());
        }
    }

    /**
     * The start and end arguments mark the query's range in the text; a chosen suggestion later
     * replaces that range.
     */
    private void fetchAutocomplete(AppScriptInfo action, CharSequence text, final int start, final int end) {
        AsExecutor executor = AsExecutor.getInstance();
        final long localTimestamp;

        try {
            Map<String, Object> params = new HashMap<>();
            if (action.getParams() != null) {
                params.putAll(action.getParams());
            }
            params.put(AUTOCOMPLETE_PARAM_TEXT, text.toString());
            // The field and the local copy come from separate clock reads, so the local value is
            // never below the field at this point. It only falls behind when a later request
            // updates the field.
            autocompleteRequestTimestamp = System.currentTimeMillis();
            localTimestamp = System.currentTimeMillis();

            // The callbacks post their UI work through the edit text, so the popup is changed on
            // that view's thread.
            executor.runScript(AppScripts.INSTANCE.getJsSourceCode(action.getJsPath()), params, action.getJsPath(),
                               new OnScriptExecutedCallBack() {
                                   @Override
                                   public void onSuccessResult(Object o) {
                                       // ignore results of requests superseded by a newer one
                                       if (localTimestamp < autocompleteRequestTimestamp) {
                                           return;
                                       }

                                       // Each list element is converted to a LinkedText with the
                                       // shared Jackson mapper. Non-list results are ignored, and
                                       // an empty list closes the popup and drops the stored
                                       // suggestions.
                                       if (o instanceof List) {
                                           final ArrayList<LinkedText> suggestions = new ArrayList<>();
                                           List<Object> mentions = (List<Object>) o;
                                           for (int i = 0; i < mentions.size(); i++) {
                                               suggestions.add(ObjectMapperFactory.getObjectMapper()
                                                                       .convertValue(mentions.get(i),
                                                                               LinkedText.class));
                                           }

                                           viewHolder.editText.post(() -> {
                                               if (suggestions.size() > 0) {
                                                   showSuggestions(suggestions, start, end);
                                               } else {
                                                   hideAutocompletePopup(true);
                                               }
                                           });
                                       }
                                   }

                                   @Override
                                   public void onErrorResult(Throwable t) {
                                       Timber.e(t, "Error while fetching autocomplete data");
                                       // The error is logged in every case, but the popup is only
                                       // closed if no newer request has started.
                                       if (localTimestamp < autocompleteRequestTimestamp) {
                                           return;
                                       }
                                       viewHolder.editText.post(() -> hideAutocompletePopup(true));
                                   }
                               });
        } catch (IOException e) {
            PrireRoLog.e(TAG, "Error while fetching autocomplete data", e);
        }
    }

    /**
     * Restores suggestions stored under this block's id by an earlier bind, and does nothing when
     * there are none.
     */
    private void showOldSuggestions() {
        SuggestionData suggestionData = (SuggestionData) SuggestionsManager.getInstance().getSuggestions().get(getId());
        if (suggestionData == null) {
            return;
        }

        this.suggestionData = suggestionData;
        HintEditTextBlockCreator creator = this;
        // The lambda reads creator.suggestionData when it runs 500 ms later, so suggestions stored
        // in that gap are shown instead of the restored ones.
        new Handler(Looper.getMainLooper()).postDelayed(() -> showSuggestions(creator.suggestionData), 500);
    }

    private void showSuggestions(SuggestionData suggestionData) {
        showSuggestions(suggestionData.linkedTexts, suggestionData.startIndex, suggestionData.endIndex);
    }

    /**
     * Stores the list with its range under the block id before showing it, and ignores a null
     * list.
     */
    final void showSuggestions(final ArrayList<LinkedText> suggestions, final int startIndex, final int endIndex) {
        Context context = viewHolder.blockContentView.getContext();

        if (suggestions == null) {
            return;
        }

        this.suggestionData = new SuggestionData(startIndex, endIndex, suggestions);
        SuggestionsManager.getInstance().getSuggestions().put(getId(), this.suggestionData);

        // A new popup takes the current suggestion type. An open popup is only refreshed when that
        // type still matches; otherwise its old list stays on screen.
        if (autocompletePopupWindow == null) {
            autocompletePopupWindow = new SuggestionsPopup(context, suggestionType, suggestions);

            autocompletePopupWindow.setAnchorView(viewHolder.editText);
            autocompletePopupWindow.setOnDismissListener(() -> autocompletePopupWindow = null);
            autocompletePopupWindow.show();
        } else {
            if (autocompletePopupWindow.getSuggestionType() == suggestionType) {
                autocompletePopupWindow.updateSuggestions(suggestions);
            }
        }

        final HintEditTextBlockCreator creator = this;
        // The click listener is set again on every call so it uses this call's range. Choosing
        // "bob" for range 3 to 6 in "hi @bo" produces "hi @bob" with a span, then the popup closes
        // and the stored suggestions are forgotten.
        autocompletePopupWindow.getListView().setOnItemClickListener(
                (adapterView, view, pos, id) -> {
                    final LinkedText mention = (LinkedText) adapterView.getItemAtPosition(pos);
                    mention.setStartIndex(startIndex);
                    creator.applySpan(mention, startIndex, endIndex, false);
                    creator.hideAutocompletePopup(true);
                });
    }

    /**
     * currentIndex is one past the last hashtag character. The span covers the nearest earlier '#'
     * through currentIndex - 1, with no space added, and it is skipped when nothing follows the
     * '#'.
     */
    private void trailingHashtag(int currentIndex) {
        Editable editable = viewHolder.editText.getText();
        for (int i = currentIndex - 1; i >= 0; i--) {
            CharSequence result = editable.charAt(i) == '#' ? "#" : "";
            if (result != null && !result.equals("")) {
                if (result.equals("#")) {
                    LinkedText hashtag= new LinkedText(editable.subSequence(i + 1, currentIndex).toString(), null, i);
                    if(!Strings.isNullOrEmpty(hashtag.getLabel())) {
                        applySpan(hashtag, i, currentIndex, false);
                    }
                }
                return;
            }
        }
    }

    /**
     * startIndex is the index of the space that ends the tag. The label is the text between the
     * '#' and that space, and the cursor goes after the space. For "#" followed directly by a
     * space the label is empty, so no span is made.
     */
    private void applyHashtag(int startIndex) {
        Editable editable = viewHolder.editText.getText();
        for (int i = startIndex; i >= 0; i--) {
            CharSequence result = editable.charAt(i) == '#' ? "#" : "";
            if (result != null && !result.equals("")) {
                if (result.equals("#")) {
                    final LinkedText hashtag = new LinkedText(editable.subSequence(i + 1, startIndex).toString(),
                                                        null, i);
                    if(!Strings.isNullOrEmpty(hashtag.getLabel())) {
                        applySpan(hashtag, i, startIndex, true);
                    }
                }
                return;
            }
        }

    }

    /**
     * Replaces the range startIndex to endIndex with the symbol at startIndex followed by the
     * label, with tracking off so the watcher ignores the edit. The cursor is placed after the
     * label, plus one when addSpaceAtEnd is set.
     */
    private void applySpan(LinkedText linkedText, int startIndex, int endIndex, boolean addSpaceAtEnd) {
        trackTextChanges = false;
        EditText editText = viewHolder.editText;
        Editable editable = editText.getText();
        // The stored label gains the trigger symbol taken from the text, so "fun" after '#'
        // becomes "#fun", and that is what gets inserted.
        linkedText.setLabel(editable.charAt(startIndex) + linkedText.getLabel());
        editable.replace(startIndex, endIndex, linkedText.getLabel());

        linkedText.applyStyle(editable, startIndex, null);

        editText.setText(editable);
        editText.setSelection(startIndex + linkedText.getLabel().length() + (addSpaceAtEnd ? 1 : 0));

        trackTextChanges = true;
    }

    @Override
    public HintEditTextBlockCreator themeBlockView() {
        // Only directives that are present are applied, except line handling, which defaults to a
        // single line with ellipsis when no max_lines is given.
        JsonNode directives = getBlockDirectives();

        viewHolder.editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);

        if (directives.has(THEME_MODE)) {
            // These input types replace the one from setupBlockView, and any value not listed
            // falls back to plain text.
            switch (directives.path(THEME_MODE).asText()) {
                case THEME_MODE_NUMBER:
                    viewHolder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case THEME_MODE_PASSWORD:
                    viewHolder.editText.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                case THEME_MODE_TEXT:
                default:
                    viewHolder.editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
            }
        }

        if (directives.has(THEME_HINT_COLOR)) {
            // A hint colour also colours the floating label, the underline and the helper text.
            int hintColor = themeHelper.parseColor(MustacheHelper.execute(directives.path(THEME_HINT_COLOR).asText(), rv));
            viewHolder.editText.setHintTextColor(hintColor);
            viewHolder.editText.setFloatingLabelTextColor(hintColor);
            viewHolder.editText.setUnderlineColor(hintColor);
            viewHolder.editText.setHelperTextColor(hintColor);
        }

        if (directives.has(THEME_TEXT_COLOR)) {
            viewHolder.editText
                    .setTextColor(themeHelper.parseColor(MustacheHelper.execute(directives.path(THEME_TEXT_COLOR).asText
                            (), rv)).intValue());
        }
        if (directives.has(THEME_FOCUS_COLOR)) {
            viewHolder.editText.setPrimaryColor(
                    themeHelper.parseColor(MustacheHelper.execute(directives.path(THEME_FOCUS_COLOR).asText(), rv)));
        }
        if (directives.has(THEME_ERROR_COLOR)) {
            viewHolder.editText
                    .setErrorColor(themeHelper.parseColor(MustacheHelper.execute(directives.path(THEME_ERROR_COLOR)
                            .asText(), rv)));
        }
        if (directives.has(THEME_MAXLINES)) {
            int maxlines = directives.path(THEME_MAXLINES).asInt();
            // Only values above 1 allow several lines. A value of 1, 0 or anything that asInt
            // turns into 0 gives a single ellipsized line.
            if (maxlines > 1) {
                viewHolder.editText.setSingleLine(false);
                viewHolder.editText.setMaxLines(maxlines);
            } else {
                viewHolder.editText.setSingleLine(true);
                viewHolder.editText.setSingleLineEllipsis(true);
            }
        } else {
            viewHolder.editText.setSingleLine(true);
            viewHolder.editText.setSingleLineEllipsis(true);
        }

        if (directives.has(THEME_MAXCHARS)) {
            viewHolder.editText.setMaxCharacters(directives.path(THEME_MAXCHARS).asInt());
        }
        if (directives.has(THEME_MINCHARS)) {
            viewHolder.editText.setMinCharacters(directives.path(THEME_MINCHARS).asInt());
        }
        if (directives.has(THEME_TEXT_SIZE)) {
            // Read as an integer, so a numeric 14.5 becomes 14.
            viewHolder.editText.setTextSize(directives.path(THEME_TEXT_SIZE).asInt());
        }
        return this;
    }

    /**
     * The trigger that started the tracked query: '@' for MENTION and '#' for HASHTAG.
     */
    private enum SuggestionType {
        MENTION,
        HASHTAG
    }

    /**
     * A suggestion list paired with the text range (startIndex to endIndex) that a chosen entry
     * replaces, kept in SuggestionsManager so it survives a rebind.
     */
    public class SuggestionData {
        private int startIndex;
        private int endIndex;
        private ArrayList<LinkedText> linkedTexts;

        public SuggestionData(int startIndex, int endIndex, ArrayList<LinkedText> linkedTexts) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.linkedTexts = linkedTexts;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public ArrayList<LinkedText> getLinkedTexts() {
            return linkedTexts;
        }
    }

    /**
     * A list popup that remembers which trigger type it was opened for, so showSuggestions can
     * tell whether to refresh it.
     */
    private class SuggestionsPopup extends ListPopupWindow {
        private ArrayList<LinkedText> suggestionsList = new ArrayList<>();
        private MentionsAdapter adapter;
        private Context context;
        private SuggestionType suggestionType;

        private SuggestionsPopup(Context context, SuggestionType type, ArrayList<LinkedText> suggestions) {
            super(context);
            this.context = context;
            this.suggestionType = type;
            // INPUT_METHOD_NEEDED lets the popup show while the soft keyboard stays usable for
            // typing.
            setInputMethodMode(INPUT_METHOD_NEEDED);
            updateSuggestions(suggestions);
        }

        private SuggestionType getSuggestionType() {
            return suggestionType;
        }

        /**
         * The entries are copied into the popup's own list, which backs the adapter. The first
         * call creates the adapter, and later calls only notify it of the change.
         */
        private void updateSuggestions(ArrayList<LinkedText> suggestions) {
            suggestionsList.clear();
            suggestionsList.addAll(suggestions);
            if (adapter == null) {
                adapter = new MentionsAdapter(context, R.layout.row_autocomplete_mention, suggestionsList);
                setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Builds each suggestion row with an avatar and a label, caching both views in the row's
         * tag so recycled rows skip the lookups.
         */
        private class MentionsAdapter extends ArrayAdapter<LinkedText> {

            private MentionsAdapter(Context context, int textViewResourceId, List<LinkedText> users) {
                super(context, textViewResourceId, users);
            }

            @NonNull
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                ViewHolderMentions viewHolder;
                if (v == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_autocomplete_mention, null);
                    viewHolder = new ViewHolderMentions();
                    viewHolder.avatar = (RoundedImageView) v.findViewById(R.id.ivAvatar);
                    viewHolder.label = (TextView) v.findViewById(R.id.tvName);
                    v.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolderMentions) v.getTag();
                }
                LinkedText linkedText = getItem(position);
                if (!Strings.isNullOrEmpty(linkedText.getIconUrl())) {
                    getImageLoader()
                            .displayImage(linkedText.getIconUrl(), viewHolder.avatar, noCacheOptions);
                } else {
                    // Rows without an icon URL clear the avatar, so a recycled row does not keep
                    // the previous entry's image.
                    viewHolder.avatar.setImageDrawable(null);
                }
                viewHolder.label.setText(linkedText.getLabel());

                return v;
            }

            private class ViewHolderMentions {
                private RoundedImageView avatar;
                private TextView label;
            }
        }

    }

    public static class HintEditTextViewHolder extends BlockCreator.BlockViewHolder {
        MaterialEditText editText;
        /**
         * Kept on the holder so the next setupBlockView can remove it before adding a new one.
         */
        View.OnAttachStateChangeListener detachListener;

        public HintEditTextViewHolder(ViewGroup view) {
            super(view);
            editText = (MaterialEditText) view.findViewById(R.id.editText);
        }

        @Override
        protected int getBlockTitleId() {
            return 0;
        }

        /**
         * Returns the richtext input value for this HintEditText. Basically, this meant to return a map with text
         * and a list of links
         *
         * @return map of structured richtext or plain text
         */
        @Override
        public Object getInputValue() {
            // Collects the link span of every mention and hashtag in the whole text. With no
            // spans, the plain string is returned; "hi #fun" with one hashtag span gives a map of
            // that text and a one-item links list.
            ArrayList<LinkedText> links = new ArrayList<>();
            LinkedText.LinkedTextSpan[] linkedTextSpans =
                    editText.getText().getSpans(0, editText.getText().length(), LinkedText.LinkedTextSpan.class);
            for (final LinkedText.LinkedTextSpan span : linkedTextSpans) {
                links.add(span.getLinkedText());
            }

            if (links.isEmpty()) {
                return editText.getText().toString();
            }

            Map<String, Object> values = new HashMap<>();
            values.put("text", editText.getText().toString());
            values.put("links", links);

            return values;
        }

    }
}
