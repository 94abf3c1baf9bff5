/*
 * Holds a labelled fragment of text, mapped from JSON, and marks it in a Spannable as bold,
 * clickable and drawn in the theme's primary color without underline. A click runs the attached
 * app script, looked up by path through AppScripts, with a copy of its params plus the label under
 * "text". Equality and hashing use all four fields.
 */
package com.prirero.android.models

import android.graphics.Typeface
import android.text.Spannable
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.Objects
import com.prirero.android.appscripts.core.JsEngine
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack
import com.prirero.android.helpers.Themer
import java.io.IOException
import java.io.Serializable

data class LinkedText @JvmOverloads constructor(
        @JsonProperty("text") var label: String?,
        @JsonProperty("metadata") var metadata: Any?,
        @JsonProperty("index") var startIndex: Int = 0,
        @JsonProperty("icon_url") var iconUrl: String? = null) : Serializable {

    /**
     * The startIndex parameter, not the field, positions the spans: start 5 with label "Hello"
     * covers 5 to 10. A null label throws.
     */
    fun applyStyle(targetSpannable: Spannable, startIndex: Int, action: AppScriptInfo?) {
        val boldSpan = StyleSpan(Typeface.BOLD)
        val linkSpan = LinkedTextSpan(this)
        linkSpan.action = action
        targetSpannable.setSpan(linkSpan, startIndex, startIndex + label!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        targetSpannable.setSpan(boldSpan, startIndex, startIndex + label!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as LinkedText?
        return (startIndex == that!!.startIndex
                && iconUrl == that.iconUrl
                && label == that.label
                && metadata == that.metadata)
    }

    override fun hashCode(): Int {
        return Objects.hashCode(startIndex, iconUrl, label, metadata)
    }

    override fun toString(): String {
        return "LinkedText{" +
                "iconUrl='" + iconUrl + '\'' +
                ", label='" + label + '\'' +
                ", metadata=" + metadata +
                ", startIndex=" + startIndex +
                '}'
    }

    /**
     * Carries its LinkedText so a click can pass the label to the script; action stays null unless
     * set, and then clicks do nothing.
     */
    class LinkedTextSpan(val linkedText: LinkedText) : ClickableSpan() {
        var action: AppScriptInfo? = null

        override fun onClick(view: View) {
            if (action != null) {
                val asExecutor = JsEngine.getInstance().asExecutor

                try {
                    // The params are copied so adding "text" does not change the shared
                    // AppScriptInfo; when params are null the script receives null and no "text".
                    val params: Map<String, Any?>? = action!!.params?.let { HashMap<String, Any?>(it) }
                    if (action!!.params != null) {
                        (params as HashMap<String, Any?>?)!!["text"] = linkedText.label!!
                    }
                    // A local copy of action keeps the path and the run call on one value.
                    val action = action
                    val jsSourceCode = AppScripts.getJsSourceCode(action!!.jsPath)
                    asExecutor.runScript(jsSourceCode, params, action!!.jsPath, object : OnScriptExecutedCallBack {
                        override fun onSuccessResult(results: Any?) {
                        }

                        override fun onErrorResult(err: Throwable?) {
                        }
                    })
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            val colorPrimary = Themer.getColorPrimary()
            // Throws if the theme has no primary color.
            ds.color = colorPrimary!!
            // remove underline
            ds.isUnderlineText = false
        }
    }

    companion object {
        private const val serialVersionUID = 5677583653529076755L
    }
}
