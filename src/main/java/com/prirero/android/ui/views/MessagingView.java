package com.prirero.android.ui.views;

import androidx.annotation.NonNull;

import com.prirero.android.utils.PrireRoLog;

public interface MessagingView {

    String TAG = MessagingView.class.getSimpleName();

    /**
     * Must never return null, as the annotation declares. This is the text that gets sent.
     */
    @NonNull
    String getUserInputForSending();

    default void notifyMessageSendError(@NonNull Throwable e) {
        //Default impl must do nothing. Only provide a log statement
        PrireRoLog.e(TAG, "Failed to send the message: " + e.getMessage(), e);
    }

}
