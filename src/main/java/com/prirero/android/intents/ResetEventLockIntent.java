package com.prirero.android.intents;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.common.base.Strings;

/**
 * Deep link that resets the event lock code: {scheme}://resetLock?token={reset token}, the link of the
 * recovery message. The token may also come as the link's last path segment.
 */
public class ResetEventLockIntent extends PrireRoIntent {

    private static final String TOKEN_PARAM = "token";

    public ResetEventLockIntent(Intent intent) {
        super(intent);
    }

    /**
     * The reset token of the link; empty when it has none, so it matches no stored token.
     */
    @NonNull
    public String getToken() {
        if (intentUrl == null) {
            return "";
        }
        String token = intentUrl.getQueryParameter(TOKEN_PARAM);
        return token != null ? token : Strings.nullToEmpty(intentUrl.getLastPathSegment());
    }
}
