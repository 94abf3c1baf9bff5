/*
 * Shows a list of component licenses as RecyclerView rows, each showing the component's project
 * name and passing taps to an optional listener. Rows are inflated from row_open_source, the view
 * holder looks up the title view once, and each bind sets the text and a click handler for the
 * position given to that bind.
 */
package com.prirero.android.attributions.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prirero.android.R
import com.prirero.android.adapters.recyclerviews.RecyclerModelAdapter
import com.prirero.android.attributions.data.Component
import com.prirero.android.attributions.data.ComponentLicense

class OpenSourceRecyclerAdapter(
    val items: List<ComponentLicense>,
    val openSourceAdapterListener: OpenSourceAdapterListener?
) : RecyclerView.Adapter<OpenSourceRecyclerAdapter.OpenSourceViewHolder>() {
    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): OpenSourceViewHolder {
        return OpenSourceViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.row_open_source, viewGroup, false)
        )
    }

    override fun onBindViewHolder(openSourceViewHolder: OpenSourceViewHolder, pos: Int) {
        openSourceViewHolder.title.text = items[pos].component.projectName

        // The click handler is replaced on every bind, so a recycled row reports its newest item;
        // with a null listener, taps do nothing.
        openSourceViewHolder.itemView.setOnClickListener {
            openSourceAdapterListener?.onClick(items[pos].component, pos)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class OpenSourceViewHolder(itemView: View) : RecyclerModelAdapter.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
    }

    interface OpenSourceAdapterListener {
        fun onClick(item: Component, position: Int)
    }

}
