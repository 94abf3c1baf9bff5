// Stand-in for Toro's (im.ene.toro3:toro) ToroUtil, which is not served: only visibleAreaOffset.
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

public final class ToroUtil {

    private ToroUtil() {
    }

    /**
     * Fraction (0..1) of the player's view that is visible inside the given parent view. 0 when
     * the view is detached, has no size or lies outside the parent.
     */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent parent) {
        View playerView = player.getPlayerView();
        if (playerView == null || parent == null || !(parent instanceof View)) {
            return 0f;
        }
        int width = playerView.getWidth();
        int height = playerView.getHeight();
        if (width <= 0 || height <= 0) {
            return 0f;
        }
        Rect visible = new Rect();
        if (!playerView.getGlobalVisibleRect(visible)) {
            return 0f;
        }
        Rect parentRect = new Rect();
        if (!((View) parent).getGlobalVisibleRect(parentRect) || !visible.intersect(parentRect)) {
            return 0f;
        }
        return (visible.width() * (float) visible.height()) / (width * (float) height);
    }
}
