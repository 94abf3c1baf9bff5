/*
 * Pairs the layout that is searched for tagged views with the behavior that expands and collapses
 * it.
 */
package com.prirero.android.notification.inapp.data

import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetBehavior

data class InAppNotificationView(val bottomSheetLayout: ViewGroup,
                                 val bottomSheetBehavior: BottomSheetBehavior<View>) {
}
