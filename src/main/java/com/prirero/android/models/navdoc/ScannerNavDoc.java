package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.AppScriptInfo;

import java.io.Serializable;

/**
 * A code scanner: the app script run with each scanned code ("actions.scan"), and optionally the
 * user's own QR code (its data and an avatar shown with it).
 */
public class ScannerNavDoc extends NavDoc {
    private static final long serialVersionUID = -5580919016981839003L;

    @JsonProperty("actions")
    private ScannerActions actions;

    @JsonProperty("qr")
    private String qr;

    @JsonProperty("qr_image_url")
    private String qrImageUrl;

    /**
     * Never null.
     */
    public ScannerActions getActions() {
        return actions != null ? actions : new ScannerActions();
    }

    public String getQr() {
        return qr;
    }

    public String getQrImageUrl() {
        return qrImageUrl;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ScannerActions implements Serializable {
        private static final long serialVersionUID = 4990712364118230766L;

        @JsonProperty("scan")
        private AppScriptInfo scan;

        public AppScriptInfo getScan() {
            return scan;
        }
    }
}
