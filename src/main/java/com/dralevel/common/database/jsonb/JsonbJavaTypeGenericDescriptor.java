/*
 * Hibernate Java type descriptor mapping any class T to JSON through the shared JsonHelper.MAPPER.
 * wrap turns a JsonNode, or any other value's text, from the database into T, and unwrap turns T
 * into a JsonNode. The mutability plan caches values as JSON strings and delegates deep copies to
 * a caller-supplied DeepCopiable.
 */
package com.dralevel.common.database.jsonb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.dralevel.common.json.mapper.JsonHelper;

import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.AbstractTypeDescriptor;
import org.hibernate.type.descriptor.java.MutableMutabilityPlan;

public class JsonbJavaTypeGenericDescriptor<T> extends AbstractTypeDescriptor<T> {

    /**
     * Target class for deserialization in fromString and wrap; the anonymous plan reads the
     * constructor parameter of the same name.
     */
    private final Class<T> type;

    @Serial
    private static final long serialVersionUID = 7664933356137442747L;

    public <X extends DeepCopiable<T>> JsonbJavaTypeGenericDescriptor(Class<T> type, X copier) {
        super(type, new MutableMutabilityPlan<T>() {

            @Serial
            private static final long serialVersionUID = -8932779830438194061L;

            // The cached form is the JSON string, which assemble parses back into T with the same
            // mapper.
            @Override
            public Serializable disassemble(T value) {
                try {
                    return JsonHelper.MAPPER.writeValueAsString(value);
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public T assemble(Serializable cached) {
                try {
                    return JsonHelper.MAPPER.readValue((String) cached, type);
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
            }

            // Hibernate keeps this copy as the entity snapshot, so the copier must return an
            // independent object.
            @Override
            protected T deepCopyNotNull(T value) {
                return copier.deepCopy(value);
            }
        });
        this.type = type;
    }

    /**
     * This relies on T's equals, so dirty detection needs T to implement value equality.
     */
    @Override
    public boolean areEqual(T one, T another) {
        return Objects.equals(one, another);
    }

    @Override
    public T fromString(String string) {
        try {
            return JsonHelper.MAPPER.readValue(string, type);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <X> X unwrap(T value, Class<X> clazz, WrapperOptions wrapperOptions) {
        if (value == null) {
            return null;
        }
        // Only JsonNode or a supertype such as Object can be requested; any other target class
        // fails through unknownWrap.
        if (clazz.isAssignableFrom(JsonNode.class)) {
            return JsonHelper.MAPPER.convertValue(value, clazz);
        }
        throw unknownWrap(clazz);
    }

    @Override
    public <X> T wrap(X value, WrapperOptions wrapperOptions) {
        if (value == null) {
            return null;
        }
        if (value instanceof JsonNode) {
            return JsonHelper.MAPPER.convertValue(value, type);
        }
        // Any non-JsonNode value, for example a String, is parsed from its toString text, so that
        // text must be valid JSON for T.
        return fromString(value.toString());
    }
}
