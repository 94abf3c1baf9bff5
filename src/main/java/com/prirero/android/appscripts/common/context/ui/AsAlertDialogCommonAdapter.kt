/*
 * Exposes an AsAlertDialog to scripts, with a new dialog created as the adaptee and show and
 * dismiss forwarded to it.
 */
package com.prirero.android.appscripts.common.context.ui

import com.prirero.android.appscripts.common.context.JsObjectCommonAdapter
import com.prirero.android.appscripts.core.context.ui.AsAlertDialog
import org.mozilla.javascript.annotations.JSFunction

interface AsAlertDialogCommonAdapter<F : Any> : JsObjectCommonAdapter<AsAlertDialog, F> {

    override fun createAdaptee(): AsAlertDialog = AsAlertDialog()

    @JSFunction
    fun dismiss() = adaptee.dismiss()

    @JSFunction
    fun show() = adaptee.show()
}
