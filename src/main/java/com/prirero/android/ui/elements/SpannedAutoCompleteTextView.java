package com.prirero.android.ui.elements;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a standard Android AutoCompleteTextView that preserves a list of Spannables associated with the input.
 * <p/>
 * <ul>
 * <li>When an item is selected from the list of available choices, replaceText has
 * been overriden to keep track of it in this SpannedAutoCompleteTextView.</li>
 * <li>when computing the entries displayed in the dropdown, performFiltering is overriden.
 * If there are Spannables in the picture, the Spannables' length is subtracted to the overall
 * string, so that the Spannables are not taken into account while computing drop down entries</li>
 * </ul>
 */
public class SpannedAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * Offset where typed text starts: the sum of each chosen item's length plus one separating
     * space.
     */
    int startOfText = 0; // the character sequence that corresponds to plain text (as opposed to Spannables)
    // see performFiltering
    List<SpannableInfo> spannableInfos = new ArrayList<>(); // the list of Spannables chosen in a dropdown. Order matters
    TextWatcher textWatcher; // currently not applied to this view

    boolean isInitialized = false;

    public SpannedAutoCompleteTextView(Context context) {
        super(context);
    }

    public SpannedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpannedAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * reset the start where the text which is not "spannable" should be
     */
    protected void setStartOfText() {
        startOfText = 0;
        for (SpannableInfo spannableInfo : spannableInfos) {
            // Example: chosen items "#a" and "#bcd" give 3 + 5 = 8.
            startOfText += spannableInfo.spannable.length() + 1;
        }
    }

    @Override
    protected void replaceText(CharSequence text)
    {
        // we keep our own list of hashtags in spannable as well as the full text in the EditText

        BackgroundColorSpan span = new BackgroundColorSpan(Color.parseColor("#70a8d4"));
        Spannable spannable = new SpannableString(text);
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the highlight.
        spannable.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // List order must match display order, or startOfText points at the wrong place.
        spannableInfos.add(new SpannableInfo(spannable));

        // now display the spannables
        displaySpannables(text);
        // This must run after the add, so that the offset includes the new item.
        setStartOfText(); // each spannable is followed by a space character
    }

    private void displaySpannables(CharSequence text)
    {
        // The view text is rebuilt only from the stored items, so the partly typed text is
        // replaced by the chosen item.
        setText("");
        for (SpannableInfo spannableInfo : spannableInfos)
        {
            append(spannableInfo.spannable);
            append(" "); // add a space character at the end
        }
    }

    private void displaySpannablesAndText(CharSequence text)
    {
        setText("");
        for (SpannableInfo spannableInfo : spannableInfos)
        {
            append(spannableInfo.spannable);
            append(" "); // add a space character at the end
        }
        append(text);
    }

    /**
     * when computing the dropdown entries, we need to
     * extract the text that is not accounted for in the spannables
     * @param filterText the whole text of the view
     */
    @Override
    protected void performFiltering(CharSequence filterText, int keyCode)
    {
        // If text was deleted back into the items, the offset no longer fits, and the whole text
        // is filtered instead.
        if ((startOfText > 0) && (startOfText <= filterText.length()))
        {
            filterText = filterText.subSequence(startOfText, filterText.length());
        }
        super.performFiltering(filterText, keyCode);
    }

    public class SpannableInfo
    {
        public int start; // start within the overall string
        public int end;
        public Spannable spannable;

        public SpannableInfo(Spannable _spannable)
        {
            spannable = _spannable;
        }
    }
}
