// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.ui.toolbar;

import android.content.Context;

import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;

public class AnnotationEditingToolbar extends ContextualToolbar<AnnotationEditingController> {
    public AnnotationEditingToolbar(Context context) {
        super(context);
    }
}
