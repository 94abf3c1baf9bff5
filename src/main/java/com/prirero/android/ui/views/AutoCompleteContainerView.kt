/*
 * Wraps an AutoCompleteTextView and a LinearLayout container in one view inflated from a layout.
 * Most methods forward to the autocomplete field. The container methods let callers add, remove
 * and show or hide extra child views next to it. setEnabled and setOnFocusChangeListener are
 * overridden to act on the inner field instead of this frame.
 */
package com.prirero.android.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListAdapter
import com.prirero.android.R

class AutoCompleteContainerView : FrameLayout {
	
	private val layoutResource = R.layout.autocomplete_container
	/**
	 * Readable from outside so callers can configure the field directly, but assigned only in
	 * init.
	 */
	lateinit var autocomplete: AutoCompleteTextView
		private set
	private lateinit var container: LinearLayout
	
	constructor(context: Context) : this(context, null)
	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
	init {
		inflate(context, layoutResource, this)
		autocomplete = findViewById(R.id.autocomplete)
		container = findViewById(R.id.container)
	}
	
	fun setHint(hint: String?) {
		autocomplete.hint = hint
	}
	
	fun setText(text: String?) {
		autocomplete.setText(text)
	}
	
	/**
	 * Never null in practice; an empty field gives "".
	 */
	val text: String?
		get() = autocomplete.text.toString()
	
	/**
	 * Every ArrayAdapter is a ListAdapter, so any adapter given here is accepted; null passes through.
	 */
	fun setAdapter(adapter: ArrayAdapter<*>?) {
		autocomplete.setAdapter(adapter)
	}
	
	val adapter: ListAdapter?
		get() = autocomplete.adapter
	
	/**
	 * super is not called, so this frame's own enabled state stays unchanged and only the inner
	 * field is enabled or disabled.
	 */
	override fun setEnabled(enabled: Boolean) {
		autocomplete.isEnabled = enabled
	}
	
	/**
	 * This sets how many characters must be typed before suggestions appear; with 2, the drop-down
	 * opens after the second character.
	 */
	fun setThreshold(threshold: Int) {
		autocomplete.threshold = threshold
	}
	
	fun setOnItemClickListener(onItemClickListener: AdapterView.OnItemClickListener) {
		autocomplete.onItemClickListener = onItemClickListener
	}
	
	/**
	 * The listener is attached to the inner field, so focus changes on this frame itself are not
	 * reported.
	 */
	override fun setOnFocusChangeListener(onFocusChangeListener: OnFocusChangeListener) {
		autocomplete.onFocusChangeListener = onFocusChangeListener
	}
	
	fun showDropDown() {
		autocomplete.showDropDown()
	}
	
	/**
	 * The index is a position among the container's children; -1 appends at the end, and an index
	 * past the child count makes the platform throw.
	 */
	fun addViewToContainer(view: View?, index: Int) {
		container.addView(view, index)
	}
	
	fun removeViewFromContainer(view: View?) {
		container.removeView(view)
	}
	
	fun removeAllContainerViews() {
		container.removeAllViews()
	}
	
	fun setContainerVisibility(visibility: Int) {
		container.visibility = visibility
	}
}
