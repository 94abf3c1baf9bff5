/*
 * Pauses and resumes an image loader as a RecyclerView's scroll state changes, then forwards every
 * state change and scroll to an optional external listener. The idle state always resumes the
 * loader. Dragging and settling each pause it when their flag is set. Otherwise they resume it
 * only if an earlier state paused it, which the stopped field tracks.
 */
package com.prirero.android.ui.listeners;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class RecyclerPauseOnScrollListener extends RecyclerView.OnScrollListener {
    private ImageLoader imageLoader;
    private final boolean pauseOnScroll;
    private final boolean pauseOnSettling;
    private final RecyclerView.OnScrollListener externalListener;

    /**
     * True while this listener has paused the loader, so a state that does not pause resumes only
     * a loader that this listener paused.
     */
    private boolean stopped;

    public RecyclerPauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnSettling, RecyclerView.OnScrollListener listener) {
        stopped = false;
        this.imageLoader = imageLoader;
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnSettling = pauseOnSettling;
        externalListener = listener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int scrollState) {
        switch (scrollState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                imageLoader.resume();
                stopped = false;
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnScroll) {
                    imageLoader.pause();
                    stopped = true;
                } else if (stopped) {
                    imageLoader.resume();
                    stopped = false;
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnSettling) {
                    imageLoader.pause();
                    stopped = true;
                } else if (stopped) {
                    imageLoader.resume();
                    stopped = false;
                }
                break;
        }
        // Forwarding happens after the loader is changed, and a null external listener is skipped.
        if (externalListener != null) {
            externalListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (externalListener != null) {
            externalListener.onScrolled(view, dx, dy);
        }
    }

    public static class FastScrollerState {
        public boolean isEventActionDown;
    }
}
