package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An activation answer that asks the user to agree to one or more notices ("blockers") before the
 * event is installed. Each blocker is shown in turn in a dialog.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockersInfo implements Serializable {

	private static final long serialVersionUID = -4771683018612542233L;

	@JsonProperty("blockers")
	private List<Blocker> blockers;

	/**
	 * Never null.
	 */
	public List<Blocker> getBlockers() {
		return blockers != null ? blockers : new ArrayList<Blocker>();
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Blocker implements Serializable {

		private static final long serialVersionUID = 2280213658617404409L;

		@JsonProperty("title")
		private String title;

		@JsonProperty("message")
		private String message;

		@JsonProperty("cancel_button_text")
		private String cancelButtonText;

		@JsonProperty("next_button_text")
		private String nextButtonText;

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}

		public String getCancelButtonText() {
			return cancelButtonText;
		}

		public String getNextButtonText() {
			return nextButtonText;
		}
	}
}
