package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The camera (profile photo) nav doc: its "editing" settings (for example "cropping" with
 * enabled, aspect_ratio, background_color and padding) and whether leaving with a photo taken
 * asks for confirmation.
 */
public class CameraNavDoc extends NavDoc {
    private static final long serialVersionUID = -1810617187812356361L;

    @JsonProperty("editing")
    private Map<String, Object> editing;

    @JsonProperty("shows_cancel_warning")
    private boolean showsCancelWarning;

    public Map<String, Object> getEditing() {
        return editing;
    }

    public boolean isShowsCancelWarning() {
        return showsCancelWarning;
    }
}
