package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Content of a block. Every block may have a title (a Mustache template rendered into the block's
 * title view); subclasses add their own fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockContent implements Serializable {

	private static final long serialVersionUID = -2387702101911370322L;

	private String titleText;

	public String getTitleText() {
		return titleText;
	}

	@JsonProperty("title")
	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BlockContent)) {
			return false;
		}
		return Objects.equal(titleText, ((BlockContent) o).titleText);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(titleText);
	}
}
