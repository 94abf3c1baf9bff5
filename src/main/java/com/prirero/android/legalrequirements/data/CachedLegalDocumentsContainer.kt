package com.prirero.android.legalrequirements.data

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory

/**
 * The brand's legal documents for offline use: listOfLinks maps each document url to its HTML per
 * language, listOfPdf maps each language to a PDF url.
 */
class CachedLegalDocumentsContainer {
    @JsonProperty("list_of_links")
    var listOfLinks: JsonNode = JsonNodeFactory.instance.objectNode()

    @JsonProperty("list_of_pdf")
    var listOfPdf: JsonNode = JsonNodeFactory.instance.objectNode()
}
