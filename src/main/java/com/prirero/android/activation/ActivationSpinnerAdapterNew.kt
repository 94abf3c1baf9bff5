/*
 * Shows a fixed list of ActivationInfo.Value entries in a spinner, with each entry's text passed
 * through ActivationHelper.translateBranding. The closed view and the drop-down rows use the
 * platform simple spinner layouts and fill their text1 view the same way. Item ids are the list
 * positions.
 */
package com.prirero.android.activation

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.prirero.android.PrireRoActivity
import com.prirero.android.helpers.ActivationHelper
import com.prirero.android.models.ActivationInfo

class ActivationSpinnerAdapterNew(private val prireRoActivity: PrireRoActivity,
                                  private val entries: List<ActivationInfo.Value>) : BaseAdapter() {

    override fun getCount(): Int {
        return entries.size
    }

    override fun getItem(position: Int): ActivationInfo.Value {
        return entries[position]
    }

    /**
     * Ids are positions, so they stay meaningful only while the entries list is unchanged.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each call inflates a new drop-down row from the platform layout and does not reuse
     * convertView.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val dropDownView = prireRoActivity.layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
        val optionsTv = dropDownView.findViewById<View>(android.R.id.text1) as TextView
        optionsTv.text = ActivationHelper.translateBranding(entries[position].text)
        return dropDownView
    }

    /**
     * The closed spinner shows the same translated text as the drop-down row, using the plainer
     * simple_spinner_item layout.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val rootView = prireRoActivity.layoutInflater.inflate(android.R.layout.simple_spinner_item, parent, false)
        val optionsTv = rootView.findViewById<View>(android.R.id.text1) as TextView
        optionsTv.text = ActivationHelper.translateBranding(entries[position].text)
        return rootView
    }

}
