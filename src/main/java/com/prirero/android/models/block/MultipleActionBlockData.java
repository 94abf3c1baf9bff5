/*
 * Jackson-bound block model that parses the "actions" JSON object into the nested Actions holder
 * and returns it through the typed getActions accessor that BlockData declares. Actions maps each
 * JSON key to one field. These are single script descriptors, button lists for the left footer,
 * the right footer and moderators, a load-previous action, toolbar actions and a contextual menu.
 * Callers read the parsed values through plain getters, and only the moderator list can be
 * replaced afterward.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.AppScriptButton;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.actions.LoadPreviousAction;
import com.prirero.android.modules.feed.data.FeedContextualMenu;
import com.prirero.android.modules.feed.data.FeedToolbarActions;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a parent class for BlockData that have collections of actions
 */
public class MultipleActionBlockData<C extends BlockContent> extends BlockData<C, MultipleActionBlockData.Actions> {

	private static final long serialVersionUID = -646761104934668117L;

	@JsonProperty("actions")
	private Actions actions;

	@Override
	public Actions getActions() {
		return actions;
	}

	/**
	 * Inner, non-static class, so each Actions instance belongs to an enclosing
	 * MultipleActionBlockData.
	 */
	public class Actions {

		@JsonProperty("block")
		private AppScriptInfo blockAction;

		@JsonProperty("footer_left")
		private List<AppScriptButton> leftActions = new ArrayList<>();

		@JsonProperty("footer_right")
		private List<AppScriptButton> rightActions = new ArrayList<>();

		@JsonProperty("load_previous")
		private LoadPreviousAction loadPrevious;

		@JsonProperty("autocomplete")
		private AppScriptInfo autocomplete;

		@JsonProperty("profile")
		private AppScriptInfo feedProfile;

		@JsonProperty("toggle")
		private AppScriptInfo toggle;

		@JsonProperty("links")
		private AppScriptInfo links;

		@JsonProperty("supplementary")
		private AppScriptInfo supplementary;

		@JsonProperty("attendance")
		private AppScriptInfo attendanceAction;

		@JsonProperty("toolbar_actions")
		private FeedToolbarActions feedToolbarActions = new FeedToolbarActions();

		@JsonProperty("contextual_menu")
		private FeedContextualMenu feedContextualMenu;

		@JsonProperty("moderator_actions")
		private List<AppScriptButton> moderatorActions = new ArrayList<>();

		public AppScriptInfo getBlockAction() {
			return blockAction;
		}

		public List<AppScriptButton> getLeftActions() {
			return leftActions;
		}

		public List<AppScriptButton> getRightActions() {
			return rightActions;
		}

		public LoadPreviousAction getLoadPrevious() {
			return loadPrevious;
		}

		public AppScriptInfo getFeedProfile() {
			return feedProfile;
		}

		public AppScriptInfo getAutocomplete() {
			return autocomplete;
		}

		public AppScriptInfo getToggle() {
			return toggle;
		}

		public AppScriptInfo getLinks() {
			return links;
		}

		public AppScriptInfo getSupplementary() {
			return supplementary;
		}

		public AppScriptInfo getAttendanceAction() {
			return attendanceAction;
		}

		public FeedToolbarActions getFeedToolbarActions() {
			return feedToolbarActions;
		}

		public FeedContextualMenu getFeedContextualMenu() {
			return feedContextualMenu;
		}

		public List<AppScriptButton> getModeratorActions() {
			return moderatorActions;
		}

		/**
		 * Replaces the list reference itself, so the getter then returns whatever was passed,
		 * including null.
		 */
		public void setModeratorActions(List<AppScriptButton> moderatorActions) {
			this.moderatorActions = moderatorActions;
		}
	}
}
