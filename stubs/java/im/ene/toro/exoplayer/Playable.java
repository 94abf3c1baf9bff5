// Stand-in for Toro's (im.ene.toro3:toro-ext-exoplayer) Playable listeners, which are not served:
// the callbacks ExoPlayerViewHelper passes on from its ExoPlayer.
package im.ene.toro.exoplayer;

public interface Playable {

    interface EventListener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onRenderedFirstFrame();
    }

    /**
     * Does nothing on each callback; subclasses override what they need.
     */
    class DefaultEventListener implements EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onRenderedFirstFrame() {
        }
    }
}
