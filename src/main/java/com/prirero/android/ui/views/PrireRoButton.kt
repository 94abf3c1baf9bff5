/*
 * Shows a labeled button with an optional tinted icon and a colored divider, configured from XML
 * attributes and changeable later. init inflates the layout and reads the PrireRoButton
 * attributes. When an attribute is missing, it falls back to the same resource colors the fields
 * start with, and then it applies the text, colors and icon. Each setter stores the value and
 * applies it at once, so the fields match what is shown.
 */
package com.prirero.android.ui.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.prirero.android.R

class PrireRoButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
	
	private var text: String? = null
	private var iconRes = 0
	/**
	 * These starting values are replaced in init, either by attribute values or by the same
	 * fallback colors.
	 */
	private var textColor = resources.getColor(R.color.text_primary)
	private var iconColor = resources.getColor(R.color.gray_dark)
	private var dividerColor = resources.getColor(R.color.gray_light)
	
	private val layoutResource = R.layout.button
	private val textView: TextView
	private val iconView: ImageView
	private val dividerView: View
	
	init {
		inflate(context, layoutResource, this)
		textView = findViewById(R.id.text)
		iconView = findViewById(R.id.icon)
		dividerView = findViewById(R.id.divider)
		
		// Indices into the PrireRoButton styleable array
		context.theme.obtainStyledAttributes(attrs, R.styleable.PrireRoButton, 0, 0).run {
			// The finally block recycles the TypedArray even if a read throws, because the array
			// must not be used after recycle.
			try {
				text = getString(R.styleable.PrireRoButton_prText)
				// 0 means no icon was given, and the icon check below relies on that.
				iconRes = getResourceId(R.styleable.PrireRoButton_prIcon, 0)
				textColor = getColor(R.styleable.PrireRoButton_prTextColor, context.resources.getColor(R.color.text_primary))
				iconColor = getColor(R.styleable.PrireRoButton_prIconColor, context.resources.getColor(R.color.gray_dark))
				dividerColor = getColor(R.styleable.PrireRoButton_prDividerColor, context.resources.getColor(R.color.gray_light))
			} finally {
				recycle()
			}
		}
		
		textView.text = text
		textView.setTextColor(textColor)
		// For example, with no prIcon attribute iconRes stays 0, so the icon view is hidden and
		// gets no tint.
		if (iconRes != 0) {
			iconView.visibility = View.VISIBLE
			iconView.setImageResource(iconRes)
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
		} else {
			iconView.visibility = View.GONE
		}
		dividerView.setBackgroundColor(dividerColor)
	}
	
	fun setText(text: String) {
		this.text = text
		textView.text = text
	}
	
	/**
	 * The icon is tinted here too, since init sets no color filter when the layout gives no icon.
	 */
	fun setIconRes(iconRes: Int) {
		this.iconRes = iconRes
		if (iconRes != 0) {
			iconView.visibility = View.VISIBLE
			iconView.setImageResource(iconRes)
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
		} else {
			iconView.visibility = View.GONE
		}
	}
	
	fun setTextColor(color: Int) {
		this.textColor = color
		textView.setTextColor(textColor)
	}
	
	/**
	 * The filter is applied even while the icon is hidden, and the stored color is used again by
	 * setIconRes.
	 */
	fun setIconColor(color: Int) {
		this.iconColor = color
		iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
	}
	
	fun setDividerColor(color: Int) {
		this.dividerColor = color
		dividerView.setBackgroundColor(dividerColor)
	}
}
