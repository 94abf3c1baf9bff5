/*
 * Wraps an auto-complete text field in a frame with an optional tinted icon, a divider, a progress
 * bar and a side container. The constructor inflates the layout and reads the XML attributes into
 * fields. It then pushes those values onto the child views and attaches a text watcher. The
 * watcher compares each edit against the baseline text from XML or setText, and reports only the
 * switches between modified and unchanged to one registered TextStateCallbacks. Each setter stores
 * its value in the field and applies it to the matching child view at once.
 */
package com.prirero.android.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ProgressBar
import com.prirero.android.R

class PrireRoEditText : FrameLayout {
    /**
     * The raw values are the integers the prMode attribute is matched against in the constructor;
     * only PICKER changes anything there, by showing the container.
     */
    enum class Mode(val value: Int) {
        EDIT_TEXT(0),
        SUGGESTIONS(1),
        PICKER(2)
    }

    /**
     * Tracks whether the editor's current text differs from the baseline held in text, so
     * callbacks fire once per switch rather than on every keystroke.
     */
    enum class TextState {
        MODIFIED,
        UNCHANGED
    }

    interface TextStateCallbacks {
        fun onTextModified()

        fun onTextUnchanged()
    }

    private val layoutResource = R.layout.edit_text
    /**
     * Baseline text that the watcher compares against; it comes from prText and is replaced by
     * setText, never by typing.
     */
    private var text: String? = null
    private var hint: String? = null
    private var iconRes: Int = 0
    /**
     * The constructor overwrites these colors from attributes, falling back to the same resources;
     * progressBarColor has no attribute and keeps its default until setProgressBarColor.
     */
    private var textColor: Int = context.resources.getColor(R.color.text_primary)
    private var hintColor: Int = context.resources.getColor(R.color.gray_mid)
    private var iconColor: Int = context.resources.getColor(R.color.gray_dark)
    private var dividerColor: Int = context.resources.getColor(R.color.gray_light)
    private var progressBarColor: Int = context.resources.getColor(R.color.prirero_orange)
    private var maxLines: Int = 1
    private var editTextFocusableInTouchMode = true
    /**
     * By default the fullscreen extract editor is suppressed in landscape and the keyboard shows a
     * Done action.
     */
    private var editTextImeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
    private var editTextInputType = InputType.TYPE_CLASS_TEXT
    private var textStateListener: TextStateCallbacks? = null
    private var mode = Mode.EDIT_TEXT
    private var textState = TextState.UNCHANGED

    val editText: AutoCompleteTextView
    private val iconView: ImageView
    private val dividerView: View
    private val container: LinearLayout
    private val progressBar: ProgressBar

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // Inflating with this frame as root attaches the layout's children here, which the
        // findViewById lookups below depend on.
        LayoutInflater.from(context).inflate(layoutResource, this)

        editText = this.findViewById(R.id.edit_text)
        iconView = this.findViewById(R.id.icon)
        dividerView = this.findViewById(R.id.divider)
        container = this.findViewById(R.id.container)
        progressBar = this.findViewById(R.id.progressBar)

        val attributes = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.PrireRoEditText,
                0,
                0
        )
        // Indices into R.styleable.PrireRoEditText
        attributes.apply {
            try {
                text = getString(R.styleable.PrireRoEditText_prText)
                hint = getString(R.styleable.PrireRoEditText_prHint)
                iconRes = getResourceId(R.styleable.PrireRoEditText_prIcon, 0)
                textColor = getColor(R.styleable.PrireRoEditText_prTextColor, context.resources.getColor(R.color.text_primary))
                hintColor = getColor(R.styleable.PrireRoEditText_prHintColor, context.resources.getColor(R.color.gray_mid))
                iconColor = getColor(R.styleable.PrireRoEditText_prIconColor, context.resources.getColor(R.color.gray_dark))
                dividerColor = getColor(R.styleable.PrireRoEditText_prDividerColor, context.resources.getColor(R.color.gray_light))
                maxLines = getInt(R.styleable.PrireRoEditText_prMaxLines, 1)
                editTextFocusableInTouchMode = getBoolean(R.styleable.PrireRoEditText_prFocusableInTouchMode, true)
                editTextImeOptions = getInt(R.styleable.PrireRoEditText_prImeOptions, EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE)
                editTextInputType = getInt(R.styleable.PrireRoEditText_prInputType, InputType.TYPE_CLASS_TEXT)
                // A prMode value that matches no Mode, such as 5, leaves mode at EDIT_TEXT; a
                // value of 2 selects PICKER.
                if (hasValue(R.styleable.PrireRoEditText_prMode)) {
                    val modeVal = getInt(R.styleable.PrireRoEditText_prMode, 0)
                    for (modeEnum in Mode.values()) {
                        if (modeVal == modeEnum.value) {
                            mode = modeEnum
                            break
                        }
                    }
                }
            } finally {
                // The TypedArray must be recycled after reading, and finally ensures that happens
                // even if a read throws.
                recycle()
            }
        }

        // The text is set before the watcher is added, so the initial text triggers no callback.
        editText.setText(text)
        editText.hint = hint
        editText.setTextColor(textColor)
        editText.setHintTextColor(hintColor)
        editText.maxLines = maxLines
        editText.isFocusableInTouchMode = editTextFocusableInTouchMode
        editText.imeOptions = editTextImeOptions
        editText.inputType = editTextInputType

        // A resource id of 0 means no icon, so the view is removed from layout rather than shown
        // empty.
        if (iconRes != 0) {
            iconView.visibility = View.VISIBLE
            iconView.setImageResource(iconRes)
            // SRC_ATOP paints iconColor only over the drawable's opaque pixels, which tints the
            // icon but keeps its shape.
            iconView.colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        } else {
            iconView.visibility = View.GONE
        }

        dividerView.setBackgroundColor(dividerColor)

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Example: with baseline "abc", typing "abcd" moves UNCHANGED to MODIFIED and calls
            // onTextModified once. Further typing calls nothing, and deleting back to "abc"
            // returns to UNCHANGED with onTextUnchanged.
            override fun afterTextChanged(s: Editable) {
                when(textState) {
                    TextState.UNCHANGED -> {
                        if (s.toString() != text) {
                            textState = TextState.MODIFIED
                            textStateListener?.let {
                                it.onTextModified()
                            }
                        }
                    }
                    TextState.MODIFIED -> {
                        if (s.toString() == text) {
                            textState = TextState.UNCHANGED
                            textStateListener?.let {
                                it.onTextUnchanged()
                            }
                        }
                    }
                }
            }
        })

        progressBar.indeterminateTintList = ColorStateList.valueOf(progressBarColor);

        // In other modes the container keeps whatever visibility the layout gives it.
        if (mode == Mode.PICKER) {
            container.visibility = View.VISIBLE
        }
    }

    /**
     * Returns the live editor content, which may differ from the baseline kept in text.
     */
    fun getText(): String {
        return editText.text.toString()
    }

    fun setText(text: String?) {
        this.text = text
        // The listener is held back while the text is replaced, since a null baseline never
        // compares equal to the empty text the view then holds.
        val listener = textStateListener
        textStateListener = null
        editText.setText(text)
        textStateListener = listener
        // The view now matches the new baseline, so the state is reset and onTextUnchanged is
        // reported even if the state was already UNCHANGED.
        textState = TextState.UNCHANGED
        textStateListener?.let { it.onTextUnchanged() }
    }

    fun setHint(hint: String?) {
        this.hint = hint
        editText.hint = hint
    }

    fun setMaxLines(maxLines: Int) {
        this.maxLines = maxLines
        editText.maxLines = maxLines
    }

    /**
     * Uses the same visibility and tint handling as the constructor, so passing 0 hides the icon.
     */
    fun setIconRes(iconRes: Int) {
        this.iconRes = iconRes
        if (iconRes != 0) {
            iconView.visibility = View.VISIBLE
            iconView.setImageResource(iconRes)
            iconView.colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        } else {
            iconView.visibility = View.GONE
        }
    }

    fun setTextColor(color: Int) {
        this.textColor = color
        editText.setTextColor(textColor)
    }

    fun setHintColor(color: Int) {
        this.hintColor = color
        editText.setHintTextColor(hintColor)
    }

    fun setIconColor(color: Int) {
        this.iconColor = color
        // The filter is replaced even while the icon is hidden; setIconRes reapplies iconColor
        // whenever it shows an icon.
        iconView.colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
    }

    fun setDividerColor(color: Int) {
        this.dividerColor = color
        dividerView.setBackgroundColor(dividerColor)
    }

    fun setProgressBarColor(color: Int) {
        this.progressBarColor = color
        progressBar.indeterminateTintList = ColorStateList.valueOf(progressBarColor);
    }

    fun setTextStateListener(callbacks: TextStateCallbacks) {
        // Only one listener is kept, so a new one replaces the previous. It is not told the
        // current state when registered.
        textStateListener = callbacks
    }

    fun setDropDownAnchor(anchor: Int) {
        // The anchor is a view id, and the suggestion dropdown is positioned against that view
        // instead of the field itself.
        editText.dropDownAnchor = anchor
    }

    fun showDropDown() {
        editText.showDropDown()
    }

    fun setAdapter(adapter: ArrayAdapter<out Any>?) {
        editText.setAdapter(adapter)
    }

    fun getAdapter(): ListAdapter? {
        return editText.adapter
    }

    fun setThreshold(threshold: Int) {
        // Sets the number of typed characters needed before the dropdown shows suggestions from
        // the adapter.
        editText.threshold = threshold
    }

    fun setOnItemClickListener(onItemClickListener: AdapterView.OnItemClickListener) {
        editText.onItemClickListener = onItemClickListener
    }

    fun addViewToContainer(view: View?, index: Int) {
        // The index is passed to LinearLayout.addView, where -1 appends the view at the end.
        container.addView(view, index)
    }

    fun removeViewFromContainer(view: View?) {
        container.removeView(view)
    }

    fun removeAllContainerViews() {
        container.removeAllViews()
    }

    fun setContainerVisibility(visibility: Int){
        container.visibility = visibility
    }

    fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }
}
