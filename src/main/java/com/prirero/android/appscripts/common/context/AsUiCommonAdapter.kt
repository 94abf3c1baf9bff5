/*
 * Gives script access to an AsUi for nav queries, URL dispatch, sharing, in-app messages, the
 * system browser and alert dialogs, all by delegation. Only alert reshapes its input: it copies
 * the dialog map, its button list and each button map, then swaps each button's action for the
 * result of toAsFunctionWhenReadFromJsObject.
 */
package com.prirero.android.appscripts.common.context

import com.prirero.android.appscripts.core.JsObjectAdapter
import com.prirero.android.appscripts.core.context.AsUi
import com.prirero.android.appscripts.core.context.ui.AsAlertDialog
import com.prirero.android.appscripts.core.context.ui.AsNav
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import org.mozilla.javascript.annotations.JSFunction

interface AsUiCommonAdapter<F: Any> : JsObjectCommonAdapter<AsUi, F> {

    override fun createAdaptee(): AsUi {
        return AsUi()
    }

    @JSFunction fun isNavDisplayed(navId: String?) = adaptee.isNavDisplayed(navId)

    @JSFunction fun isNavAdded(navId: String?) = adaptee.isNavAdded(navId)

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    @JSFunction fun getNav(navId: String?): JsObjectAdapter<AsNav> = adaptee.getNav(navId)

    @JSFunction fun dispatchURL(paramsOrUriString: Any?) {
        adaptee.dispatchURL(paramsOrUriString)
    }

    fun shareText(textToShare: String?, extra: Map<*, *>?) {
        adaptee.shareText(textToShare, extra)
    }

    @Throws(IOException::class)
    fun shareBinary(uriToShare: String?, extra: Map<*, *>?) {
        adaptee.shareBinary(uriToShare, extra)
    }

    @JSFunction fun showInAppMessage(params: Any?) {
        adaptee.showInAppMessage(params)
    }

    @JSFunction fun presentSystemBrowser(params: Any?) {
        adaptee.presentSystemBrowser(params)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
    fun alert(dialogData: Map<*, *>?): JsObjectAdapter<AsAlertDialog>? {
        // Copying leaves the caller's map untouched; a null dialogData gives a null map, which
        // alert passes on.
        val dialogAsMap = dialogData?.toMutableMap()

        // A missing buttons key gives null, and that null is put back under the key. A non-list
        // value fails the cast with ClassCastException.
        val buttons = (dialogAsMap?.get("buttons") as List<*>?)?.toMutableList()
        dialogAsMap?.put("buttons", buttons)

        buttons?.forEachIndexed { index, v: Any? ->
            val button = (v as Map<*, *>?)?.toMutableMap()
            // Setting by index inside forEachIndexed is fine here because only elements change,
            // not the size. A null entry stays null.
            buttons[index] = button

            // Wrap each button's JS action into a native callback
            if (button != null) {
                val action = button["action"]
                val actionFun = toAsFunctionWhenReadFromJsObject(action)
                // A button without an action key still gets an action entry, holding whatever the
                // converter returns for null.
                button["action"] = actionFun
            }
        }

        return adaptee.alert(dialogAsMap)
    }
}
