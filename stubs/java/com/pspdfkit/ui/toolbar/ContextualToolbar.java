// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.ui.toolbar;

import android.content.Context;
import android.widget.LinearLayout;

/** A toolbar shown for a mode of the fragment, bound to that mode's controller. */
public abstract class ContextualToolbar<T> extends LinearLayout {
    private T controller;

    protected ContextualToolbar(Context context) {
        super(context);
    }

    public void bindController(T controller) {
        this.controller = controller;
    }

    public void unbindController() {
        controller = null;
    }

    public T getController() {
        return controller;
    }
}
