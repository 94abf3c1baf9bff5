// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.ui.inspector;

import android.content.Context;
import android.widget.FrameLayout;

/** Container of the annotation property inspectors. */
public class PropertyInspectorCoordinatorLayout extends FrameLayout {
    public PropertyInspectorCoordinatorLayout(Context context) {
        super(context);
    }
}
