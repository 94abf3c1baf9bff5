/*
 * An EditText that gives up focus when the Back key reaches it before the soft keyboard does, then
 * passes the key on to the normal pre-IME handling.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextAjustPanFix extends AppCompatEditText {

    public EditTextAjustPanFix(Context context) {
        super(context);
    }

    public EditTextAjustPanFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextAjustPanFix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Focus is cleared before super runs, and the event still goes to super, so Back is not
        // consumed here; this runs for both the down and up events of the key.
        if (keyCode ==  KeyEvent.KEYCODE_BACK) {
            this.clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
