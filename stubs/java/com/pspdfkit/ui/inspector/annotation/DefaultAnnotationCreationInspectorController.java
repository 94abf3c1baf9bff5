// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.ui.inspector.annotation;

import android.content.Context;

import com.pspdfkit.ui.inspector.PropertyInspectorCoordinatorLayout;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;

/** Keeps the bound controller; the stand-in shows no property editor. */
public class DefaultAnnotationCreationInspectorController implements AnnotationCreationInspectorController {
    private final PropertyInspectorCoordinatorLayout layout;
    private AnnotationCreationController controller;

    public DefaultAnnotationCreationInspectorController(Context context, PropertyInspectorCoordinatorLayout layout) {
        this.layout = layout;
    }

    @Override
    public void bindAnnotationCreationController(AnnotationCreationController controller) {
        this.controller = controller;
    }

    @Override
    public void unbindAnnotationCreationController() {
        controller = null;
    }

    public AnnotationCreationController getController() {
        return controller;
    }
}
