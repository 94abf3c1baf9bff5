/*
 * Holds the icon and colour strings for withStyle. A null bitmap clears the icon, and an empty
 * iconColor leaves it untinted.
 */
package com.prirero.android.notification.inapp.data

import android.graphics.Bitmap

data class InAppNotificationStyle(val iconImage: Bitmap?,
                                  val iconColor: String,
                                  val textColor: String,
                                  val backgroundColor: String) {
}
