// Stand-in for the kotlin-android-extensions synthetic view properties of layout digit_layout
// (kotlinx.android.synthetic.main.digit_layout), which no compiler plugin generates here: each one
// looks its view up by id in the container's view.
package kotlinx.android.synthetic.main.digit_layout

import android.widget.EditText
import com.prirero.android.R
import kotlinx.android.extensions.LayoutContainer

val LayoutContainer.digit0: EditText get() = containerView!!.findViewById(R.id.digit0)
val LayoutContainer.digit1: EditText get() = containerView!!.findViewById(R.id.digit1)
val LayoutContainer.digit2: EditText get() = containerView!!.findViewById(R.id.digit2)
val LayoutContainer.digit3: EditText get() = containerView!!.findViewById(R.id.digit3)
val LayoutContainer.digit4: EditText get() = containerView!!.findViewById(R.id.digit4)
val LayoutContainer.digit5: EditText get() = containerView!!.findViewById(R.id.digit5)
val LayoutContainer.hiddenDigitText: EditText get() = containerView!!.findViewById(R.id.hiddenDigitText)
