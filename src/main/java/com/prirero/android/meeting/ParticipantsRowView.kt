/*
 * Builds a horizontal row of overlapping avatars for meeting participants, drawn either from a
 * bitmap or as initials on a round coloured badge. Both add methods first bump a shared count,
 * which decides whether the new view gets a left margin and whether the row is already full. Past
 * four avatars no view is added; the last view created is redrawn as a "+N" badge instead. The id
 * of that last view is kept so the counter can find it again.
 */
package com.prirero.android.meeting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Shader
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.makeramen.roundedimageview.RoundedImageView
import com.prirero.android.utils.ScreenUtils

class ParticipantsRowView(val ctx: Context) : LinearLayout(ctx) {

    /**
     * Counts every add call, including those shown only in the counter, and is incremented before
     * any view is built.
     */
    private var numOfAvatarsAdded = 0
    /**
     * Id of the most recently created avatar view of either kind; stays -1 until the first one.
     */
    private var lastRoundedImageViewId = -1

    init {
        id = View.generateViewId()
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = HORIZONTAL
    }

    fun addImageAvatar(bitmap: Bitmap) {
        // Must come before the view is built, because getImageLayoutParams reads this count to
        // spot the first image.
        numOfAvatarsAdded += 1
        if (hasTooMany()) incrementImageCounter()
        else {
            val imageView = generateRoundedImageView()
            imageView.setImageBitmap(bitmap)
            this.addView(imageView)
        }
    }

    fun addInitialsAvatar(initials: String) {
        numOfAvatarsAdded += 1
        if (hasTooMany()) incrementImageCounter()
        else {
            val imageView = generateImageView()
            val initialsDrawable: TextDrawable = TextDrawable.builder()
                    .beginConfig()
                    .width(ScreenUtils.pxFromDp(ctx, IMAGE_WIDTH_DP))
                    .height(ScreenUtils.pxFromDp(ctx, IMAGE_HEIGHT_DP))
                    .fontSize(AVATAR_TEXT_SIZE)
                    .endConfig()
                    .buildRound(initials, getRandomColor())
            imageView.setImageDrawable(initialsDrawable)
            this.addView(imageView)
        }
    }

    /**
     * Example: on the fifth add the count is 5 and the badge reads +2, covering the fourth and
     * fifth avatars; a sixth add redraws it as +3 with a new random colour.
     */
    private fun incrementImageCounter() {
        // The counter replaces the last visible avatar, so it also counts that one
        val counterDrawable: TextDrawable = TextDrawable.builder()
                .beginConfig()
                .width(ScreenUtils.pxFromDp(ctx, IMAGE_WIDTH_DP))
                .height(ScreenUtils.pxFromDp(ctx, IMAGE_HEIGHT_DP))
                .fontSize(AVATAR_TEXT_SIZE)
                .endConfig()
                .buildRound("+${numOfAvatarsAdded - 3}", getRandomColor())

        // If no child with that id exists, the call does nothing.
        findViewById<ImageView>(lastRoundedImageViewId)?.setImageDrawable(counterDrawable)
    }

    private fun getRandomColor(): Int {
        // Each call picks a fresh colour, so a redrawn counter changes colour too.
        return ColorGenerator.MATERIAL.randomColor
    }

    private fun generateRoundedImageView(): RoundedImageView {
        val imageView = RoundedImageView(ctx)
        imageView.id = View.generateViewId()
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.layoutParams = getImageLayoutParams()
        imageView.cornerRadius = IMAGE_CORNER_RADIUS_DIP
        imageView.borderWidth = IMAGE_BORDER_WIDTH_DIP
        imageView.borderColor = Color.WHITE
        imageView.mutateBackground(true)
        imageView.tileModeX = Shader.TileMode.CLAMP
        imageView.tileModeY = Shader.TileMode.CLAMP
        // Width and height are equal, so the oval is a circle.
        imageView.isOval = true
        lastRoundedImageViewId = imageView.id

        return imageView
    }

    private fun generateImageView(): ImageView {
        val imageView = ImageView(ctx)
        imageView.id = View.generateViewId()
        // The circle comes from the round TextDrawable, not from this view.
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.layoutParams = getImageLayoutParams()
        // Set here too, so the counter may replace an initials avatar as well as a photo.
        lastRoundedImageViewId = imageView.id

        return imageView
    }

    private fun getImageLayoutParams(): LinearLayout.LayoutParams {
        val layoutParams = LinearLayout
                .LayoutParams(ScreenUtils.pxFromDp(ctx, IMAGE_WIDTH_DP), ScreenUtils.pxFromDp(ctx, IMAGE_HEIGHT_DP))

        // The -12dp margin makes each avatar after the first overlap its left neighbour, while the
        // first starts flush.
        if (!isFirstImage()) layoutParams.leftMargin =
                ScreenUtils.pxFromDp(ctx, IMAGE_LEFT_MARGIN_DP)

        return layoutParams
    }

    /**
     * True only during the first add call, since the count is already incremented when layout
     * params are built.
     */
    private fun isFirstImage(): Boolean = numOfAvatarsAdded == 1

    /**
     * With a limit of 4, the fifth and later adds go to the counter.
     */
    private fun hasTooMany(): Boolean = numOfAvatarsAdded > MAX_NUM_OF_IMAGES

    companion object {
        const val MAX_NUM_OF_IMAGES = 4
        const val IMAGE_WIDTH_DP = 32
        const val IMAGE_HEIGHT_DP = 32
        const val IMAGE_LEFT_MARGIN_DP = -12
        const val AVATAR_TEXT_SIZE = 39
        const val IMAGE_CORNER_RADIUS_DIP = 30f
        const val IMAGE_BORDER_WIDTH_DIP = 2f
    }
}
