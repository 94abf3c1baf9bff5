/*
 * Lets a script show or dismiss a dialog returned by ctx.event.ui.alert through
 * AsAlertDialogCommonAdapter. The overrides only carry the @JSFunction annotation Rhino needs.
 */
package com.prirero.android.appscripts.rhino.context.ui

import com.prirero.android.appscripts.common.context.ui.AsAlertDialogCommonAdapter
import com.prirero.android.appscripts.core.context.ui.AsAlertDialog
import com.prirero.android.appscripts.rhino.AsScriptableObject
import org.mozilla.javascript.Function
import org.mozilla.javascript.annotations.JSFunction

/**
 * Rhino face of AsAlertDialog, as returned by ctx.event.ui.alert(...).
 */
class RhinoAsAlertDialog : AsScriptableObject<AsAlertDialog>(), AsAlertDialogCommonAdapter<Function> {

    @JSFunction
    override fun show() = super.show()

    @JSFunction
    override fun dismiss() = super.dismiss()

    /**
     * The explicit override picks the inherited implementation the adaptee comes from.
     */
    override fun createAdaptee() = super.createAdaptee()

    override fun jsConstructor() {}
}
