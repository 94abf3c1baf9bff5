/*
 * Shows a person row with avatar, name, description, divider and an overflow icon, inflated from
 * one layout. Setters forward values to the child views. The avatar and overflow views are also
 * exposed so callers can configure them directly. setOverflowMenu shows the overflow icon and
 * opens the given popup when it is tapped.
 */
package com.prirero.android.ui.views

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import com.prirero.android.R

class PrireRoConversationPersonLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
	
	private val layoutResource = R.layout.person_layout
	private val avatar: ImageView
	private val name: TextView
	private val description: TextView
	private val dividerView: View
	private val overflow: ImageView
	
	init {
		inflate(context, layoutResource, this)
		
		avatar = findViewById(R.id.avatar)
		name = findViewById(R.id.name)
		description = findViewById(R.id.description)
		dividerView = findViewById(R.id.divider)
		overflow = findViewById(R.id.overflow)
	}
	
	fun setAvatar(avatar: Bitmap) {
		this.avatar.setImageBitmap(avatar)
	}
	
	fun setName(name: String) {
		this.name.text = name
	}
	
	fun setDescription(description: String) {
		this.description.text = description
	}
	
	/**
	 * INVISIBLE keeps the divider's space, so hiding it does not shift the rest of the row.
	 */
	fun setDividerVisibility(visible: Boolean) {
		dividerView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
	}
	
	fun getAvatarImageView(): ImageView {
		return avatar
	}
	
	/**
	 * Hiding the icon does not remove a click listener set earlier by setOverflowMenu.
	 */
	fun setOverflowVisibility(visible: Boolean) {
		overflow.visibility = if (visible) View.VISIBLE else View.INVISIBLE
	}
	
	val overflowView: ImageView
		get() = overflow
	
	/**
	 * Each call replaces the previous click listener, and the icon is made visible even if it was
	 * hidden before.
	 */
	fun setOverflowMenu(popupMenu: PopupMenu) {
		overflow.visibility = View.VISIBLE
		overflow.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				popupMenu.show()
			}
		})
	}
}
