/*
 * Holds one block's data as Jackson reads it: the content from "content" and a raw theme tree from
 * "theme", while each subclass supplies the actions. Equality and hashing depend on the content
 * alone, so instances that differ only in theme or actions count as equal. toString still reports
 * all three.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

@JsonAutoDetect(
	fieldVisibility = JsonAutoDetect.Visibility.NONE,
	getterVisibility = JsonAutoDetect.Visibility.NONE,
	isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
public abstract class BlockData<C extends BlockContent, A> implements Serializable {

	private static final long serialVersionUID = 5324531624950081221L;

	@JsonProperty("content")
	protected C content;

	@JsonProperty("theme")
	JsonNode blockTheme;

	public C getContent() {
		return content;
	}

	void setContent(C content) {
		this.content = content;
	}

	public JsonNode getBlockTheme() {
		return blockTheme;
	}

	@Override
	public boolean equals(Object o) {
		// Uses instanceof rather than comparing classes, so data of two different subclasses with
		// equal content compare equal.
		if (!(o instanceof BlockData)) {
			return false;
		}

		BlockData blockData = (BlockData) o;

		return Objects.equal(getContent(), blockData.getContent());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(content);
	}

	@Override
	public String toString() {
		return MoreObjects
				.toStringHelper(this)
				.add("content", content)
				.add("actions", getActions())
				.add("blockTheme", blockTheme)
				.toString();
	}

	/**
	 * @return the actions of this block
	 */
	public abstract A getActions();
}
