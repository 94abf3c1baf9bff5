/*
 * Supplies the rows of the bottom-sheet list built by SelectBlockCreator. Each row shows an
 * optional icon and a title. Binding a row runs three steps in turn: load or hide the icon, set
 * the text, and attach a click handler that passes the row's item to the listener given in the
 * constructor.
 */
package com.prirero.android.models.block.common.select.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.nostra13.universalimageloader.core.ImageLoader
import com.prirero.android.R
import com.prirero.android.models.block.common.select.SelectBlockCreator
import com.prirero.android.models.block.common.select.data.SelectableContent

import androidx.annotation.VisibleForTesting

class SelectBlockAdapter(private val selectableItemList: List<SelectableContent>,
                         private val selectableBlockItemListener: SelectBlockCreator.SelectBlockItemListener)
    : RecyclerView.Adapter<SelectBlockAdapter.SelectBlockItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectBlockItemViewHolder {
        // With a null parent, any layout_ attributes on the item's root view are ignored.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.block_selectable_item, null)
        return SelectBlockItemViewHolder(view)
    }

    override fun getItemCount() = selectableItemList.size

    override fun onBindViewHolder(selectBlockItemViewHolder: SelectBlockItemViewHolder, position: Int) {
        val content = selectableItemList[position]
        loadOrHideImage(content.iconUrl, selectBlockItemViewHolder.selectableBlockImageView)
        loadText(content.title, selectBlockItemViewHolder.selectableBlockTextView)
        setOnClickListener(selectBlockItemViewHolder, position)
    }

    @VisibleForTesting
    fun loadOrHideImage(imageUri: String, imageView: ImageView) {
        // An empty URL hides the icon with GONE, so it takes up no space in the row.
        if (imageUri.isEmpty()) {
            imageView.visibility = View.GONE
        } else {
            // Recycled holders may have been hidden for an earlier item
            imageView.visibility = View.VISIBLE
            ImageLoader.getInstance().displayImage(imageUri, imageView)
        }
    }

    @VisibleForTesting
    fun loadText(label: String, textView: TextView) {
        textView.text = label
    }

    @VisibleForTesting
    fun setOnClickListener(selectBlockItemViewHolder: SelectBlockItemViewHolder, position: Int) {
        // The item is captured at bind time, and rebinding a recycled holder replaces the handler,
        // so each row reports the item it currently shows. Only the text view is clickable, so
        // taps on the icon do not select.
        val selectableItem = selectableItemList[position]
        selectBlockItemViewHolder.selectableBlockTextView.setOnClickListener {
            selectableBlockItemListener.onSelectBlockItemSelected(selectableItem)
        }
    }

    class SelectBlockItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both views are looked up once per holder, not on each bind.
         */
        val selectableBlockImageView: ImageView = itemView.findViewById(R.id.selectableBlockImageView)
        val selectableBlockTextView: TextView = itemView.findViewById(R.id.selectableBlockTextView)
    }
}
