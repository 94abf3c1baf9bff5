package com.prirero.android.ui.elements;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * An AutoCompleteTextView that overrides performFiltering, replaceText and showDropDown,
 * making performFiltering public so that it can be called from other packages
 */
public class PrireRoAutoCompleteView extends AppCompatAutoCompleteTextView
{
    public PrireRoAutoCompleteView(Context context)
    {
        super(context);
    }

    public PrireRoAutoCompleteView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PrireRoAutoCompleteView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Widened to public so that callers in other packages can trigger filtering for any text. The
     * behaviour is the superclass's.
     */
    @Override
    public void performFiltering(CharSequence text, int keyCode)
    {
        super.performFiltering(text, keyCode);
    }

    @Override
    protected void replaceText(CharSequence text)
    {
        super.replaceText(text);
    }

    /**
     * Plain delegation with no added behaviour.
     */
    @Override
    public void showDropDown()
    {
        super.showDropDown();
    }
}
