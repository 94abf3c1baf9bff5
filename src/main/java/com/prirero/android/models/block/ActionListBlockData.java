package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Block data of the old blocks, whose actions are a plain list of nav targets run in order on a
 * tap.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionListBlockData<C extends BlockContent> extends BlockData<C, List<String>> {

	private static final long serialVersionUID = 4517311227410370411L;

	@JsonProperty("actions")
	private List<String> actions;

	@Override
	public List<String> getActions() {
		return actions;
	}
}
