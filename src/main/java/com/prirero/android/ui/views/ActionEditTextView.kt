/*
 * Combines a text field and an action icon inflated from one layout. The icon is tinted dark gray
 * while the field holds text and mid gray when it is empty, and taps on it go to the optional
 * listener. Text, hint and extra watchers pass straight through to the inner field.
 */
package com.prirero.android.ui.views

import android.content.Context
import android.graphics.PorterDuff
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.prirero.android.R

class ActionEditTextView : FrameLayout {
	
	private val layoutResource = R.layout.action_edit_text
	
	private lateinit var editText: EditText
	private lateinit var button: ImageView
	
	var listener: Callbacks? = null
	
	interface Callbacks {
		fun onButtonClick()
	}
	
	constructor(context: Context) : this(context, null)
	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
	
	init {
		// Inflating into this view first is required so that the findViewById calls below can find
		// the child views.
		inflate(context, layoutResource, this)
		
		editText = this.findViewById(R.id.edit_text)
		button = this.findViewById(R.id.button)
		
		button.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				// With no listener set, a tap does nothing.
				if (listener != null)
					listener!!.onButtonClick()
			}
		})
		
		editText.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
			
			// The tint changes only when the text changes, so until the first edit the icon keeps
			// the color from the layout.
			override fun afterTextChanged(editable: Editable?) {
				if (editable == null || editable.length == 0) {
					button.setColorFilter(ContextCompat.getColor(context, R.color.gray_mid), PorterDuff.Mode.SRC_ATOP)
				} else {
					button.setColorFilter(ContextCompat.getColor(context, R.color.gray_dark), PorterDuff.Mode.SRC_ATOP)
				}
			}
		})
	}
	
	/**
	 * GONE takes the icon out of the layout, and turning off clickable also stops taps when the
	 * icon is hidden.
	 */
	fun setButtonEnabled(enabled: Boolean) {
		button.visibility = if (enabled) View.VISIBLE else View.GONE
		button.isClickable = enabled
	}
	
	fun setHint(hint: String?) {
		editText.hint = hint
	}
	
	fun setText(text: String?) {
		editText.setText(text)
	}
	
	/**
	 * Never returns null despite the type; an empty field gives "".
	 */
	fun getText(): String? {
		return editText.text.toString()
	}
	
	/**
	 * Watchers added here run alongside the internal tint watcher and do not replace it.
	 */
	fun addTextChangedListener(watcher: TextWatcher) {
		editText.addTextChangedListener(watcher)
	}
}
