package com.prirero.android.models.block.common.select.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.prirero.android.models.block.BlockContent

/**
 * Content of a select block: the text shown until something is picked, the title of the bottom
 * sheet list and the items to pick from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class SelectContent : BlockContent() {

    @JsonProperty("placeholder")
    var placeHolder: String = ""

    @JsonProperty("list_title")
    var listTitle: String = ""

    @JsonProperty("items")
    var items: List<SelectableContent> = emptyList()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false
        other as SelectContent
        return placeHolder == other.placeHolder && listTitle == other.listTitle && items == other.items
    }

    override fun hashCode(): Int = listOf(super.hashCode(), placeHolder, listTitle, items).hashCode()

    companion object {
        private const val serialVersionUID = 4186905336114263905L
    }
}
