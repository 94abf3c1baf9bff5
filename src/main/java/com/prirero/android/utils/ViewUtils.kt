/*
 * Enlarges a view's touch area by installing a TouchDelegate on its parent; the bounds are read in
 * a main-thread callback.
 */
package com.prirero.android.utils

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

object ViewUtils {
    fun changeTouchableAreaOfView(view: View, extraSpace: Int) {
        val parent = view.parent as View
        Observable.just(parent).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread()).subscribe { parentV ->
                    val d = Rect()
                    view.getHitRect(d)
                    d.top -= extraSpace
                    d.bottom += extraSpace
                    d.left -= extraSpace
                    d.right += extraSpace
                    // Each side grows by extraSpace: a 100x40 rect at origin with 10 becomes
                    // (-10,-10)-(110,50). A parent holds one delegate, so this replaces any
                    // earlier one.
                    parent.touchDelegate = TouchDelegate(d, view)
                }
    }
}
