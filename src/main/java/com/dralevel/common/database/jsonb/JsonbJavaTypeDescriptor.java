/*
 * Binds Jackson JsonNode to the generic jsonb Java type descriptor, passing JsonNode::deepCopy as
 * the function that copies a value; INSTANCE is a shared instance.
 */
package com.dralevel.common.database.jsonb;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serial;

public class JsonbJavaTypeDescriptor extends JsonbJavaTypeGenericDescriptor<JsonNode> {

    @Serial
    private static final long serialVersionUID = 2968151286462530839L;

    public static final JsonbJavaTypeDescriptor INSTANCE = new JsonbJavaTypeDescriptor();

    public JsonbJavaTypeDescriptor() {
        super(JsonNode.class, JsonNode::deepCopy);
    }
}
