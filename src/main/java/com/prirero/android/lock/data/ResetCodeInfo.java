/*
 * Holds a reset token plus brand, event and person ids, written by toString as
 * "token;brand;event;pax" and read back in that order by the string constructor. The no-argument
 * constructor creates a new random token and fills the ids from the application's active event and
 * branding.
 */
package com.prirero.android.lock.data;

import com.google.common.base.Verify;
import com.prirero.android.PrireRoApplication;

import java.util.UUID;

public class ResetCodeInfo {
    /**
     * Used only by toString; the parsing constructor splits on the literal ";", so both must
     * change together.
     */
    private static String SEPARATOR = ";";
    private String resetToken;
    private String brandId;
    private String eventId;
    private String paxId;

    public ResetCodeInfo() {
        // Throws before any field is assigned when no event is active.
        Verify.verifyNotNull(PrireRoApplication.getInstance().getActiveEvent(),
                "PrireRo event is NULL!");
        this.resetToken = generateResetToken();
        this.paxId = PrireRoApplication.getInstance().getActiveEvent().getPersonId();
        this.brandId = PrireRoApplication.getInstance().getAppBranding();
        this.eventId = PrireRoApplication.getInstance().getActiveEvent().getEventId();
    }

    public ResetCodeInfo(String resetCodeString) {
        Verify.verifyNotNull(resetCodeString, "String is NULL!");
        // Needs at least four parts and ignores any after the fourth. Because split drops trailing
        // empty strings, "t;b;e;" yields three parts, and reading index 3 then throws.
        String[] resetCodeStringArray = resetCodeString.split(";");
        this.resetToken = resetCodeStringArray[0];
        this.brandId = resetCodeStringArray[1];
        this.eventId = resetCodeStringArray[2];
        this.paxId = resetCodeStringArray[3];
    }

    private String generateResetToken() {
        // A random UUID in its standard 36-character form with hyphens.
        UUID resetCodeUUID = UUID.randomUUID();
        return resetCodeUUID.toString();
    }

    public String getEventId() {
        return eventId;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getPaxId() {
        return paxId;
    }

    public String getResetToken() {
        return resetToken;
    }

    /**
     * Fields that are null appear as the text "null", which the parsing constructor would read
     * back as that literal string.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(resetToken).append(SEPARATOR)
                .append(brandId).append(SEPARATOR)
                .append(eventId).append(SEPARATOR)
                .append(paxId);
        return stringBuilder.toString();
    }
}
