// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.ui.inspector.annotation;

import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;

/** Shows the properties of the annotation being edited. */
public interface AnnotationEditingInspectorController {
    void bindAnnotationEditingController(AnnotationEditingController controller);

    void unbindAnnotationEditingController();
}
