/*
 * Connects Hibernate to a PostgreSQL jsonb column without fixing the Java type. The binder asks
 * the paired Java type descriptor to unwrap the value into a JsonNode and sends that tree's JSON
 * text through setObject. Each extractor hands the column's raw driver object to the descriptor's
 * wrap. All conversion between JSON and the mapped Java class therefore lives in the Java type
 * descriptor.
 */
package com.dralevel.common.database.jsonb;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serial;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.type.descriptor.ValueBinder;
import org.hibernate.type.descriptor.ValueExtractor;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.JavaTypeDescriptor;
import org.hibernate.type.descriptor.sql.BasicBinder;
import org.hibernate.type.descriptor.sql.BasicExtractor;
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;

/**
 * A PostgreSQL jsonb column: values are sent as JSON text of unspecified type, which the server
 * casts to jsonb.
 */
public class JsonbSqlTypeDescriptor implements SqlTypeDescriptor {

    @Serial
    private static final long serialVersionUID = -3590627367411581413L;

    public static final JsonbSqlTypeDescriptor INSTANCE = new JsonbSqlTypeDescriptor();

    @Override
    public int getSqlType() {
        // The same code is reported to Hibernate and passed to setObject by the binder below.
        return Types.OTHER;
    }

    @Override
    public boolean canBeRemapped() {
        // False keeps a dialect from swapping this descriptor for another one with the same type
        // code.
        return false;
    }

    @Override
    public <X> ValueBinder<X> getBinder(JavaTypeDescriptor<X> javaTypeDescriptor) {
        return new BasicBinder<>(javaTypeDescriptor, this) {
            @Override
            protected void doBind(PreparedStatement st, X value, int index, WrapperOptions options) throws SQLException {
                st.setObject(index, toJson(value, options), getSqlType());
            }

            @Override
            protected void doBind(CallableStatement st, X value, String name, WrapperOptions options) throws SQLException {
                st.setObject(name, toJson(value, options), getSqlType());
            }

            private String toJson(X value, WrapperOptions options) {
                // JsonNode.toString yields the tree's JSON text, so any Java type works as long as
                // its descriptor can unwrap it to a JsonNode.
                return javaTypeDescriptor.unwrap(value, JsonNode.class, options).toString();
            }
        };
    }

    @Override
    public <X> ValueExtractor<X> getExtractor(JavaTypeDescriptor<X> javaTypeDescriptor) {
        return new BasicExtractor<>(javaTypeDescriptor, this) {
            @Override
            protected X doExtract(ResultSet rs, String name, WrapperOptions options) throws SQLException {
                // The raw object from getObject is passed on untouched, so wrap must accept
                // whatever the driver returns for a jsonb column.
                return javaTypeDescriptor.wrap(rs.getObject(name), options);
            }

            @Override
            protected X doExtract(CallableStatement statement, int index, WrapperOptions options) throws SQLException {
                return javaTypeDescriptor.wrap(statement.getObject(index), options);
            }

            @Override
            protected X doExtract(CallableStatement statement, String name, WrapperOptions options) throws SQLException {
                return javaTypeDescriptor.wrap(statement.getObject(name), options);
            }
        };
    }
}
