/*
 * Gives list-based nav fragments a scroll-to-top reaction. While the fragment is resumed, a local
 * broadcast receiver listens for the bottom navigation's repeated tap on the already active item.
 * On that tap it smooth-scrolls the subclass's RecyclerView back to its first item. Registering in
 * onResume and unregistering in onPause means only resumed fragments react.
 */
package com.prirero.android.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.prirero.android.models.navdoc.NavDoc
import com.prirero.android.ui.views.NavFragmentView
import timber.log.Timber

abstract class ScrollableNavFragment<ND : NavDoc, V : NavFragmentView<*, *>> : NavFragment<ND, V>() {

    private val localBroadcastManager: LocalBroadcastManager get() = LocalBroadcastManager.getInstance(context!!)

    override fun onResume() {
        super.onResume()
        // The action string has to match exactly the one the bottom navigation broadcasts, or no
        // tap ever arrives here.
        localBroadcastManager.registerReceiver(scrollToTopReceiver, IntentFilter("BottomNavigationNavFragment#TappedOnAlreadyActiveItem"))
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(scrollToTopReceiver)
        super.onPause()
    }

    /**
     * Returning null makes the scroll a no-op, as does a RecyclerView without a layout manager.
     */
    protected abstract fun getRecyclerView(): RecyclerView?

    private fun scrollToTop() {
        val smoothScroller = object : LinearSmoothScroller(context!!) {
            override fun getVerticalSnapPreference(): Int {
                // Scroll to the top of the item
                return LinearSmoothScroller.SNAP_TO_START
            }
        }
        smoothScroller.targetPosition = 0
        getRecyclerView()?.layoutManager?.startSmoothScroll(smoothScroller)
    }

    private val scrollToTopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any exception thrown while scrolling is logged instead of escaping onReceive.
            try {
                scrollToTop()
            } catch (e: Exception) {
                Timber.e(e, "Couldn't scroll to top triggered from broadcast")
            }
        }
    }
}
