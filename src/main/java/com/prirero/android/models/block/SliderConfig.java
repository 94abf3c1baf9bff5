/*
 * Slider settings read from JSON: the "autosliding_interval" value, in seconds with a default of
 * 8, is converted to whole milliseconds for the pager.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SliderConfig extends Config {

	private static final long serialVersionUID = -5044042500723759960L;

	private static final float DEFAULT_SLIDING_INTERVAL_SECONDS = 8;//int seconds (can be float)
	private static final long MILLIS_IN_SECOND = 1000;
	Float autoSlidingSeconds = DEFAULT_SLIDING_INTERVAL_SECONDS; //this field can be null

	public Integer getAutoSlidingMillis() {
		if (autoSlidingSeconds == null) {
			return null;
		}

		// The cast truncates after multiplying, so 2.5 s becomes 2500 ms. A null interval returns
		// null, which the slider treats as no auto-scroll.
		return (int) (autoSlidingSeconds * MILLIS_IN_SECOND);
	}

	@JsonProperty("autosliding_interval")
	public void setAutoSlidingSeconds(Float autoSlidingSeconds) {
		this.autoSlidingSeconds = autoSlidingSeconds;
	}
}
