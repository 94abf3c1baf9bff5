package com.prirero.android.notes.ui

/**
 * Told when the soft keyboard's delete key is pressed in a notes edit text.
 */
fun interface DeleteSoftKeyListener {
    fun onEmptyEditTextDeletePressed()
}
