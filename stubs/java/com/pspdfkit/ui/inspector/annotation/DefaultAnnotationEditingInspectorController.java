// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.ui.inspector.annotation;

import android.content.Context;

import com.pspdfkit.ui.inspector.PropertyInspectorCoordinatorLayout;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;

/** Keeps the bound controller; the stand-in shows no property editor. */
public class DefaultAnnotationEditingInspectorController implements AnnotationEditingInspectorController {
    private final PropertyInspectorCoordinatorLayout layout;
    private AnnotationEditingController controller;

    public DefaultAnnotationEditingInspectorController(Context context, PropertyInspectorCoordinatorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void bindAnnotationEditingController(AnnotationEditingController controller) {
        this.controller = controller;
    }

    @Override
    public void unbindAnnotationEditingController() {
        controller = null;
    }

    public AnnotationEditingController getController() {
        return controller;
    }
}
