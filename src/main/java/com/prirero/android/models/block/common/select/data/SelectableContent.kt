package com.prirero.android.models.block.common.select.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * One item of a select block: the id reported as the block's input value, the title shown and an
 * optional icon ("" for none).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SelectableContent(
        @JsonProperty("id") var id: String = "",
        @JsonProperty("title") var title: String = "",
        @JsonProperty("icon_url") var iconUrl: String = ""
) : Serializable {
    companion object {
        private const val serialVersionUID = -5630744466316045310L
    }
}
