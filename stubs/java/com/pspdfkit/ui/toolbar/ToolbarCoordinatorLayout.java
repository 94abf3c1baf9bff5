// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.ui.toolbar;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Shows at most one contextual toolbar at the top of the document. */
public class ToolbarCoordinatorLayout extends FrameLayout {
    private ContextualToolbar<?> displayed;

    public ToolbarCoordinatorLayout(Context context) {
        super(context);
    }

    public void displayContextualToolbar(ContextualToolbar<?> toolbar, boolean animate) {
        removeContextualToolbar(false);
        if (toolbar.getParent() instanceof ViewGroup) {
            ((ViewGroup) toolbar.getParent()).removeView(toolbar);
        }
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        displayed = toolbar;
    }

    public void removeContextualToolbar(boolean animate) {
        if (displayed != null) {
            removeView(displayed);
            displayed = null;
        }
    }

    public boolean isDisplayingContextualToolbar() {
        return displayed != null;
    }
}
