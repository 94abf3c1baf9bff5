// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.framework;

import android.content.Context;
import android.util.TypedValue;

/** The SDK's internal unit helper: a(context, dp) converts density-independent pixels to pixels. */
public final class lg {
    private lg() {
    }

    public static float a(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
