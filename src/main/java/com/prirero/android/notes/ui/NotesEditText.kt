/*
 * An EditText whose input connection reports soft-keyboard delete presses to an optional listener.
 * The listener is wired only through the two-argument constructor; the XML-style constructors pass
 * null, so no callback fires for views built from a layout.
 */
package com.prirero.android.notes.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText

class NotesEditText : EditText {

    private var deleteSoftKeyListener: DeleteSoftKeyListener? = null

    constructor(context: Context, deleteSoftKeyListener: DeleteSoftKeyListener?) : super(context) {
        this.deleteSoftKeyListener = deleteSoftKeyListener
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : this(context, null) {}

    /**
     * Each new input connection from the framework is wrapped, so soft keyboard key events pass
     * through sendKeyEvent below.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection {
        return NotesEditTextInputConnection(
            super.onCreateInputConnection(outAttrs),
            true,
            deleteSoftKeyListener
        )
    }

    private class NotesEditTextInputConnection(
        inputConnectionTarget: InputConnection,
        mutable: Boolean,
        val deleteSoftKeyListener: DeleteSoftKeyListener?
    ) : InputConnectionWrapper(inputConnectionTarget, mutable) {

        /**
         * Calls the listener on every DEL key-down event, then passes the event on unchanged; the
         * result is the wrapped connection's result.
         */
        override fun sendKeyEvent(event: KeyEvent?): Boolean {
            if (event != null
                && event.action == KeyEvent.ACTION_DOWN
                && event.keyCode == KeyEvent.KEYCODE_DEL) {
                deleteSoftKeyListener?.onEmptyEditTextDeletePressed()
            }
            return super.sendKeyEvent(event)
        }
    }
}
