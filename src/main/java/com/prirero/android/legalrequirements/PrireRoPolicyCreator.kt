/*
 * Builds the consent block for a list of legal requirements: a vertical layout with one row per
 * requirement, each row a checkbox beside its label. A checkbox change writes straight into the
 * requirement's isAccepted and then notifies PrireRoPolicyCheckBoxListener, so the list passed in
 * ends up holding the user's choices. Tapping the label toggles its checkbox. The link part of the
 * label, marked with a PolicyClickableSpan, opens a PolicyDialog showing the requirement's text
 * and link.
 */
package com.prirero.android.legalrequirements

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.prirero.android.R
import com.prirero.android.PrireRoActivity
import com.prirero.android.helpers.MustacheHelper
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.legalrequirements.policy.PolicyDialog
import com.prirero.android.utils.RenderValues
import com.prirero.android.utils.ScreenUtils

import java.util.ArrayList
import java.util.HashMap

internal class PrireRoPolicyCreator(val prireRoActivity: PrireRoActivity,
                          private val prireRoPolicyCheckBoxListener: PrireRoPolicyCheckBoxListener) {

    private val PRIRERO_POLICY_TEXT_COLOR = "#FF4A4A4A"
    private val PRIRERO_POLICY_TEXT_SIZE_SP = 12f
    private val PRIRERO_POLICY_LINK_COLOR = "#000000"
    private val PRIRERO_POLICY_FILLED_CHECKBOX_COLOR = "#fb4f15"
    private val PRIRERO_POLICY_BORDER_CHECKBOX_COLOR = "#FF9B9B9B"

    private var PRIRERO_POLICY_BOTTOM_MARGIN_DP = 0
    private var PRIRERO_POLICY_TOP_MARGIN_DP = 0
    private val PRIRERO_POLICY_LEFT_MARGIN_DP = 30
    private val PRIRERO_POLICY_RIGHT_MARGIN_DP = 30
    private val PRIRERO_POLICY_ROW_TOP_MARGIN_DP = 5
    private val PRIRERO_POLICY_ROW_BOTTOM_MARGIN_DP = 5

    /**
     * Rows are added in list order. A non-null checkBoxColor tints every checkbox state alike;
     * with null, the default palette is used.
     */
    fun createPrireRoPolicyView(legalRequirements: ArrayList<LegalRequirement>, checkBoxColor : Int?) : View {
        val prireRoPolicyLayout = createPolicyLayout()

        for (legalRequirement in legalRequirements) {
            val policyRowLayout = createPolicyRowLayout()
            val policyCheckBox = createPolicyCheckbox(legalRequirement,checkBoxColor)
            policyRowLayout.addView(policyCheckBox)
            policyRowLayout.addView(createPolicyText(legalRequirement, policyCheckBox))

            prireRoPolicyLayout.addView(policyRowLayout)
        }

        return prireRoPolicyLayout
    }

    private fun createPolicyLayout(): LinearLayout {
        val prireRoPolicyLayout = LinearLayout(prireRoActivity)
        prireRoPolicyLayout.orientation = LinearLayout.VERTICAL
        prireRoPolicyLayout.id = R.id.spp_main_layout

        val prireRoPolicyParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        prireRoPolicyParams.setMargins(ScreenUtils.pxFromDp(prireRoActivity, PRIRERO_POLICY_LEFT_MARGIN_DP),
                                        ScreenUtils.pxFromDp(prireRoActivity, PRIRERO_POLICY_TOP_MARGIN_DP),
                                        ScreenUtils.pxFromDp(prireRoActivity, PRIRERO_POLICY_RIGHT_MARGIN_DP),
                                        ScreenUtils.pxFromDp(prireRoActivity, PRIRERO_POLICY_BOTTOM_MARGIN_DP))
        prireRoPolicyLayout.layoutParams = prireRoPolicyParams

        return prireRoPolicyLayout
    }

    private fun createPolicyRowLayout(): LinearLayout {
        val prireRoPolicyRowLayout = LinearLayout(prireRoActivity)
        prireRoPolicyRowLayout.orientation = LinearLayout.HORIZONTAL

        val prireRoPolicyRowParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        prireRoPolicyRowParams.setMargins(0, ScreenUtils.pxFromDp(prireRoActivity, PRIRERO_POLICY_ROW_TOP_MARGIN_DP), 0, ScreenUtils.pxFromDp(prireRoActivity, PRIRERO_POLICY_ROW_BOTTOM_MARGIN_DP))
        prireRoPolicyRowLayout.layoutParams = prireRoPolicyRowParams

        return prireRoPolicyRowLayout
    }

    private fun createPolicyCheckbox(legalRequirement: LegalRequirement, checkBoxColor: Int?): CheckBox {
        val prireRoCheckbox = CheckBox(prireRoActivity)
        prireRoCheckbox.id = R.id.spp_checkbox
        // Every checkbox shares the id spp_checkbox, so restoring saved state would apply one
        // saved value to all of them; saving is switched off here for that reason.
        prireRoCheckbox.isSaveEnabled = false
        // The initial state is set before the listener is attached, so building the view neither
        // changes isAccepted nor notifies the listener.
        prireRoCheckbox.isChecked = legalRequirement.isAccepted
        prireRoCheckbox.buttonTintList = privacyCheckboxColor(checkBoxColor)
        prireRoCheckbox.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        prireRoCheckbox.gravity = Gravity.CENTER_VERTICAL

        prireRoCheckbox.setOnCheckedChangeListener { _, isChecked ->
            // When a CheckBox is clicked update the state of the legal requirement
            legalRequirement.isAccepted = isChecked
            // Called after isAccepted is updated, so the listener already sees the new value.
            prireRoPolicyCheckBoxListener.onPolicyCheckBoxClicked()
        }

        return prireRoCheckbox
    }

    private fun privacyCheckboxColor(checkBoxColor: Int?) : ColorStateList {
        // The state sets are matched in order: disabled, enabled and unchecked, enabled and
        // checked. With no colour given, the first two use the border colour and only the checked
        // state uses the filled colour.
        val states = arrayOf(intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked))
        val colors = if (checkBoxColor != null) {
            intArrayOf(checkBoxColor, checkBoxColor, checkBoxColor)
        } else {
            intArrayOf(Color.parseColor(PRIRERO_POLICY_BORDER_CHECKBOX_COLOR), Color.parseColor(PRIRERO_POLICY_BORDER_CHECKBOX_COLOR), Color.parseColor(PRIRERO_POLICY_FILLED_CHECKBOX_COLOR))
        }

        return ColorStateList(states, colors)
    }

    private fun createPolicyText(legalRequirement: LegalRequirement, checkBox: CheckBox): TextView {

        val textView = TextView(prireRoActivity)
        textView.setPadding(ScreenUtils.pxFromDp(prireRoActivity, 5), ScreenUtils.pxFromDp(prireRoActivity, 0), ScreenUtils.pxFromDp(prireRoActivity, 5), ScreenUtils.pxFromDp(prireRoActivity, 0))
        textView.setTextColor(Color.parseColor(PRIRERO_POLICY_TEXT_COLOR))
        textView.setLinkTextColor(Color.parseColor(PRIRERO_POLICY_LINK_COLOR))
        textView.textSize = PRIRERO_POLICY_TEXT_SIZE_SP
        // The template's link value is filled with linkLabel, and makeLink later searches the
        // rendered text for that label.
        textView.text = fillTemplateWithLinkValue(legalRequirement.label, legalRequirement.linkLabel)

        val prireRoPolicyTextParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        prireRoPolicyTextParams.gravity = Gravity.FILL
        textView.layoutParams = prireRoPolicyTextParams

        textView.isClickable = true
        @Suppress("ConstantConditionIf")
        textView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The expression reduces to !checkBox.isChecked, so a tap flips the box, which
                // fires its change listener and updates isAccepted.
                checkBox.isChecked = true && !checkBox.isChecked
            }
        })

        textView.movementMethod = LinkMovementMethod.getInstance()
        makeTextClickable(textView, legalRequirement)

        return textView
    }

    private fun fillTemplateWithLinkValue(template: String, value: String): String {
        val linkValueKey = "link"
        val values = HashMap<String, String>()
        values[linkValueKey] = value
        return MustacheHelper.execute(template, RenderValues(values))
    }

    private fun makeTextClickable(textView: TextView, legalRequirement: LegalRequirement) {
        val clickableLinkSpan: ClickableSpan = object : PolicyClickableSpan() {
            override fun onClick(widget: View?) {
                openPolicyLink(legalRequirement)
            }
        }
        makeLink(textView, legalRequirement.linkLabel, clickableLinkSpan)
    }

    private fun makeLink(textView: TextView, link: String, span: ClickableSpan) {
        var sp: Spannable = SpannableString(textView.text)
        var startIndexOfLink = textView.text.toString().indexOf(link)
        if (startIndexOfLink == -1) {
            val newText = textView.text.toString() + " " + link
            startIndexOfLink = newText.indexOf(link)
            sp = SpannableString(newText)
        }
        sp.setSpan(span, startIndexOfLink, startIndexOfLink + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.movementMethod = LinkMovementMethod.getInstance()
        // The text is set as SPANNABLE so the span stays attached, and LinkMovementMethod passes
        // taps on it to the span.
        textView.setText(sp, TextView.BufferType.SPANNABLE)
    }

    fun openPolicyLink(legalRequirement: LegalRequirement) {
        // The link label becomes the dialog title, and the requirement's text and link fill its
        // body and URL.
        openPolicyDialog(legalRequirement.linkLabel, legalRequirement.text, legalRequirement.link)
    }

    private fun openPolicyDialog(title : String, text : String, url : String) {
        val policyDialog = PolicyDialog()

        val initArguments = Bundle()
        initArguments.putString("title_policy_arg", title)
        initArguments.putString("text_policy_arg", text)
        initArguments.putString("url_policy_arg", url)
        policyDialog.arguments = initArguments

        policyDialog.show(prireRoActivity.supportFragmentManager, "policy_dialog")
    }

    /**
     * Called on every checkbox change, whether it comes from the box itself or from a tap on its
     * label.
     */
    interface PrireRoPolicyCheckBoxListener {
        fun onPolicyCheckBoxClicked()
    }
}
