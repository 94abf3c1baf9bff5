/*
 * Drives an in-app notification shown as a bottom sheet: it fills child views found by tag with
 * text, an icon and colours, and it can run a script when the sheet is tapped. The builder methods
 * return this, so content, style, action and auto-dismiss can be chained before show(). withAction
 * stores the script that executeAction later runs. show() expands the sheet after a fixed delay,
 * and hide() collapses it.
 */
package com.prirero.android.notification.inapp

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.VisibleForTesting

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.prirero.android.appscripts.core.JsEngine
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack
import com.prirero.android.helpers.ThemeHelper
import com.prirero.android.models.AppScriptInfo
import com.prirero.android.notification.inapp.data.InAppNotificationContent
import com.prirero.android.notification.inapp.data.InAppNotificationStyle
import com.prirero.android.notification.inapp.data.InAppNotificationView

import java.io.IOException

import timber.log.Timber

class InAppNotificationImpl(inAppNotificationView: InAppNotificationView) : InAppNotificationContract.InAppNotification {

  private val bottomSheetLayout = inAppNotificationView.bottomSheetLayout
  private val bottomSheetBehavior = inAppNotificationView.bottomSheetBehavior
  private var actionAppScript: AppScriptInfo? = null

  /**
   * Returns this so the calls can be chained.
   */
  override fun withContent(content: InAppNotificationContent): InAppNotificationContract.InAppNotification {
    updateTitle(content.title)
    updateSubtitle(content.subtitle)
    return this
  }

  @VisibleForTesting
  fun updateTitle(title: String) {
    (getBottomSheetView(TAG_TITLE_TEXT) as TextView).text = title
  }

  @VisibleForTesting
  fun updateSubtitle(subtitle: String) {
    (getBottomSheetView(TAG_SUBTITLE_TEXT) as TextView).text = subtitle
  }

  /**
   * findViewWithTag searches the layout and its descendants. Callers cast the result, so each tag
   * must sit on a view of the type they expect.
   */
  @VisibleForTesting
  fun getBottomSheetView(viewTag: String): View = bottomSheetLayout.findViewWithTag(viewTag)

  override fun withStyle(style: InAppNotificationStyle): InAppNotificationContract.InAppNotification {
    updateIcon(style.iconImage)
    updateIconColor(style.iconColor)
    updateTextColor(style.textColor)
    updateBackgroundColor(style.backgroundColor)
    return this
  }

  @VisibleForTesting
  fun updateIcon(iconBitmap: Bitmap?) {
    (getBottomSheetView(TAG_IMAGE) as ImageView).setImageBitmap(iconBitmap)
  }

  /**
   * An empty string returns early and leaves any earlier filter in place. Otherwise SRC_IN paints
   * every opaque pixel of the icon in the parsed colour.
   */
  @VisibleForTesting
  fun updateIconColor(iconColor: String) {
    if (iconColor.isEmpty())
      return
    (getBottomSheetView(TAG_IMAGE) as ImageView)
      .setColorFilter(parseColor(iconColor), PorterDuff.Mode.SRC_IN)
  }

  /**
   * Both text views get the same colour. There is no empty check here, unlike the icon, so an
   * empty string still goes to parseColor.
   */
  @VisibleForTesting
  fun updateTextColor(textColor: String) {
    (getBottomSheetView(TAG_TITLE_TEXT) as TextView).setTextColor(parseColor(textColor))
    (getBottomSheetView(TAG_SUBTITLE_TEXT) as TextView).setTextColor(parseColor(textColor))
  }

  /**
   * Sets a tint instead of replacing the background, so the container's drawable shape is kept.
   */
  @VisibleForTesting
  fun updateBackgroundColor(backgroundColor: String) {
    (getBottomSheetView(TAG_BACKGROUND_CONTAINER) as RelativeLayout)
      .backgroundTintList = getColorStateList(backgroundColor)
  }

  @VisibleForTesting
  fun getColorStateList(color: String): ColorStateList = ColorStateList.valueOf(parseColor(color))

  /**
   * A later call replaces both the stored script and the click listener.
   */
  override fun withAction(action: AppScriptInfo): InAppNotificationContract.InAppNotification {
    actionAppScript = action
    (getBottomSheetView(TAG_BACKGROUND_CONTAINER) as RelativeLayout).setOnClickListener {
      executeAction()
    }
    return this
  }

  override fun dismissAfter(timeInMillis: Long): InAppNotificationContract.InAppNotification {
    // Zero means the sheet stays until hide() is called. Each non-zero call posts another hide.
    // The delay counts from this call, not from show(), so dismissAfter(200) followed by show()
    // collapses at 200 ms and then expands at 500 ms.
    if (timeInMillis != 0L)
      bottomSheetLayout.postDelayed({
        hide()
      }, timeInMillis)
    return this
  }

  override fun show() {
    // The state check skips setting EXPANDED again when the sheet is already expanded.
    bottomSheetLayout.postDelayed({
      if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }, EXPAND_DELAY_IN_MILLIS)
  }

  /**
   * Runs at once, not posted, so it can come before a pending expand from show().
   */
  override fun hide() {
    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
  }

  @VisibleForTesting
  fun parseColor(colorString: String): Int = ThemeHelper.getInstance().parseColor(colorString, android.graphics.Color.WHITE)

  /**
   * Does nothing when no action is set. On success the sheet collapses, and on error the error is
   * only logged. Anything runScript throws directly is rethrown wrapped in an IOException.
   */
  @VisibleForTesting
  fun executeAction() {
    actionAppScript?.let {
      try {
        JsEngine.getInstance().asExecutor.runScript(it, object : OnScriptExecutedCallBack {
          override fun onSuccessResult(resultObj: Any?) {
            hide()
          }

          override fun onErrorResult(error: Throwable?) {
            logError(error)
          }
        })
      } catch (ex: Throwable) {
        throw IOException("Unable to delete note: js is failed.", ex)
      }
    }
  }

  @VisibleForTesting
  fun logError(error: Throwable?) {
    Timber.e(error)
  }

  /**
   * The tag values must match the tags set on the layout's views.
   */
  companion object {
    private const val EXPAND_DELAY_IN_MILLIS: Long = 500
    const val TAG_TITLE_TEXT = "inAppNotificationTitleTag"
    const val TAG_SUBTITLE_TEXT = "inAppNotificationSubtitleTag"
    const val TAG_IMAGE = "inAppNotificationImageTag"
    const val TAG_BACKGROUND_CONTAINER = "inAppNotificationContainerTag"
  }
}
