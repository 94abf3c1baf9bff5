/*
 * Builds a framed note image from the note_image_view layout and exposes its image, overlay and
 * progress bar views so callers can set the picture and show loading state.
 */
package com.prirero.android.notes.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.prirero.android.R

/**
 * This view displays a note image with an overlay and a progress bar.
 */
class NoteImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val layoutResource = R.layout.note_image_view
    val image: ImageView
    val overlayView: View
    val progressBar: ProgressBar

    init {
        // Inflating with this view as root attaches the layout's children to this frame, so the
        // lookups below must run after this call.
        inflate(context, layoutResource, this)

        image = findViewById<ImageView>(R.id.image)
        overlayView = findViewById<View>(R.id.overlay)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
    }
}
