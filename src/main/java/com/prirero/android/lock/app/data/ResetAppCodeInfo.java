/*
 * Holds a reset token and a brand id, either freshly generated or parsed back from the string that
 * toString produces.
 */
package com.prirero.android.lock.app.data;

import com.google.common.base.Verify;
import com.prirero.android.PrireRoApplication;

import java.util.UUID;

public class ResetAppCodeInfo {
    private static String SEPARATOR = ";";
    private String brandId;
    private String resetToken;

    public ResetAppCodeInfo() {
        resetToken = generateResetToken();
        brandId = PrireRoApplication.getInstance().getAppBranding();
    }

    public ResetAppCodeInfo(String infoData) {
        Verify.verifyNotNull(infoData, "String is NULL!");
        // Expects the "token;brandId" form that toString writes; for example, "t;b" gives token
        // "t" and brand "b". A string with no separator throws ArrayIndexOutOfBoundsException.
        String[] splitData = infoData.split(SEPARATOR);
        resetToken = splitData[0];
        brandId = splitData[1];
    }

    private String generateResetToken() {
        return UUID.randomUUID().toString();
    }

    public String getBrandId() {
        return brandId;
    }

    public String getResetToken() {
        return resetToken;
    }

    @Override
    public String toString() {
        return resetToken + SEPARATOR + brandId;
    }
}
