/*
 * Adds an image URL to block content and includes it in equals and hashCode alongside the title
 * that the base class compares.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

/**
 * Content of an empty-state block: an image and a text (the title).
 */
public class EmptyStateContent extends BlockContent {

	private static final long serialVersionUID = 7745307016402751781L;

	@JsonProperty("image_url")
	private String imageUrl;

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the exact same class, so this never equals a plain BlockContent with the same
		// title.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		return Objects.equal(imageUrl, ((EmptyStateContent) o).imageUrl);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(super.hashCode(), imageUrl);
	}
}
