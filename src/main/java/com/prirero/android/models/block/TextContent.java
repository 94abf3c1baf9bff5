/*
 * Text block content filled from JSON through its annotated setters. Equality covers the inherited
 * content plus the body, the subtitle and three image URIs.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class TextContent extends BlockContent {

	private static final long serialVersionUID = -7074093169539544539L;

	private String bodyText;
	private String subtitleText;
	private String titleImageUri;
	private String leftImageUri;
	private String rightImageUri;

	public String getBodyText() {
		return bodyText;
	}

	@JsonProperty("body")
	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}

	public String getSubtitleText() {
		return subtitleText;
	}

	@JsonProperty("subtitle")
	public void setSubtitleText(String subtitleText) {
		this.subtitleText = subtitleText;
	}

	public String getTitleImageUri() {
		return titleImageUri;
	}

	@JsonProperty("title_image_uri")
	public void setTitleImageUri(String titleImageUri) {
		this.titleImageUri = titleImageUri;
	}

	public String getLeftImageUri() {
		return leftImageUri;
	}

	@JsonProperty("left_image_uri")
	public void setLeftImageUri(String leftImageUri) {
		this.leftImageUri = leftImageUri;
	}

	public String getRightImageUri() {
		return rightImageUri;
	}

	@JsonProperty("right_image_uri")
	public void setRightImageUri(String rightImageUri) {
		this.rightImageUri = rightImageUri;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Requires the exact same runtime class, so a subclass instance never equals a
		// TextContent, and then defers to BlockContent's equality for inherited fields.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}

		TextContent that = (TextContent) o;

		// Guava's Objects.equal treats two nulls as equal and never calls equals on a null field.
		return Objects.equal(getBodyText(), that.getBodyText()) &&
				Objects.equal(getSubtitleText(), that.getSubtitleText()) &&
				Objects.equal(getTitleImageUri(), that.getTitleImageUri()) &&
				Objects.equal(getLeftImageUri(), that.getLeftImageUri()) &&
				Objects.equal(getRightImageUri(), that.getRightImageUri());
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields together with the superclass hash, so equal objects always
		// produce equal hashes.
		return Objects.hashCode(super.hashCode(), getBodyText(), getSubtitleText(), getTitleImageUri(), getLeftImageUri(), getRightImageUri());
	}
}
