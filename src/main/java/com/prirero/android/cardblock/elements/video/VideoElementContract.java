/*
 * Declares the calls a video presenter makes on its view. VideoElementPresenterImpl enables the
 * video and passes the URL only for a non-empty URL, and otherwise disables it.
 */
package com.prirero.android.cardblock.elements.video;

import androidx.annotation.NonNull;

import com.prirero.android.cardblock.elements.CardElement;

/**
 * Contract between the video element's presenter and view.
 */
public interface VideoElementContract {

    interface VideoElementView extends CardElement.ElementView {

        void enableVideo();

        void disableVideo();

        void setVideoUrl(@NonNull String videoUrl);
    }

    interface VideoElementPresenter extends CardElement.ElementPresenter<VideoElementConfig> {
    }
}
