package com.prirero.android.functions;

/**
 * prirero://presentnav?{"_id": "nav_x", ...}: like opennav, but the nav is presented over the whole
 * screen.
 */
public class PresentNavFunction extends OpenNavFunction {

    @Override
    protected boolean isFullscreen() {
        return true;
    }
}
