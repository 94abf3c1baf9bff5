/*
 * Wraps Jackson's default deserializer for menu rows and fills in a missing render row type
 * afterwards. The row JSON is first buffered as a tree, so that it can be handed to the default
 * deserializer and still be read for "navtype" once that deserializer has consumed it.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;

import java.io.IOException;

/**
 * Reads a menu row with the default deserializer, then, when the row's render section names no
 * row type, uses the row's navtype (for example "profilerow_nav") as its row type.
 */
public class SpotManRowNavDocDeserializer extends DelegatingDeserializer {
    private static final long serialVersionUID = -3196377812862227040L;

    public SpotManRowNavDocDeserializer(JsonDeserializer<?> defaultDeserializer) {
        super(defaultDeserializer);
    }

    @Override
    protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
        // Jackson builds contextual copies of the delegate. Returning this class here keeps the
        // navtype step on those copies.
        return new SpotManRowNavDocDeserializer(newDelegatee);
    }

    @Override
    public Object deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonNode tree = parser.readValueAsTree();
        JsonParser treeParser = tree.traverse(parser.getCodec());
        // A tree parser starts before the first token, so it is advanced onto the object's start
        // as the delegate expects.
        treeParser.nextToken();
        Object value = _delegatee.deserialize(treeParser, context);
        if (value instanceof SpotManRowNavDoc) {
            SpotManRowNavDoc row = (SpotManRowNavDoc) value;
            // A missing or JSON-null navtype gives null, and the row is left as it is.
            String navtype = tree.path("navtype").asText(null);
            // A render type already in the data wins: a row rendered as "row_nav" with navtype
            // "profilerow_nav" stays "row_nav".
            if (row.getRenderInfo().getRowNavRenderType() == null && navtype != null) {
                row.getRenderInfo().setRowNavRenderType(navtype);
            }
        }
        return value;
    }
}
