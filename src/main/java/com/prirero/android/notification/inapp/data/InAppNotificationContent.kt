/*
 * Holds the title and subtitle that withContent writes into the two text views.
 */
package com.prirero.android.notification.inapp.data

data class InAppNotificationContent(val title: String,
                                    val subtitle: String) {
}
