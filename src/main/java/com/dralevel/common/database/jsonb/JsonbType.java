/*
 * Hibernate single-column basic type for Jackson JsonNode values, pairing the
 * JsonbSqlTypeDescriptor and JsonbJavaTypeDescriptor singletons; getName reports "jsonb" as the
 * type's name.
 */
package com.dralevel.common.database.jsonb;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serial;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;

public class JsonbType extends AbstractSingleColumnStandardBasicType<JsonNode> {

    @Serial
    private static final long serialVersionUID = -6198792902062853588L;

    public JsonbType() {
        super(JsonbSqlTypeDescriptor.INSTANCE, JsonbJavaTypeDescriptor.INSTANCE);
    }

    @Override
    public String getName() {
        return "jsonb";
    }
}
