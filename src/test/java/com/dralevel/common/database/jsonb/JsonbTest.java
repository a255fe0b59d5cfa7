/*
 * Integration tests of the jsonb mappings against PostgreSQL through Hibernate. A Document entity
 * stores a JsonNode column through JsonbType and a Point column through PointType, which pairs
 * JsonbSqlTypeDescriptor with the generic Java descriptor. The tests persist, reload and compare,
 * check that changes made in place to loaded values are written at commit, and check that null
 * becomes SQL NULL. Every database step uses its own entity manager, so reads come from the rows.
 */
package com.dralevel.common.database.jsonb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.common.database.DbType;
import com.dralevel.common.database.TestDatabases;
import com.dralevel.common.json.mapper.JsonHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serial;
import java.sql.SQLException;
import java.util.function.Consumer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;
import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class JsonbTest {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Point {
        int x;
        int y;
    }

    public static class PointType extends AbstractSingleColumnStandardBasicType<Point> {
        @Serial
        private static final long serialVersionUID = 1L;

        public PointType() {
            // The second argument copies a Point field by field, so later changes to the entity's
            // Point don't alter the copy.
            super(JsonbSqlTypeDescriptor.INSTANCE,
                    new JsonbJavaTypeGenericDescriptor<>(Point.class, point -> new Point(point.x, point.y)));
        }

        @Override
        public String getName() {
            return "point-jsonb";
        }
    }

    @Entity(name = "json_document")
    @TypeDef(name = "jsonb", typeClass = JsonbType.class)
    static class Document {
        @Id
        Long id;

        @Type(type = "jsonb")
        @Column(columnDefinition = "jsonb")
        JsonNode content;

        /**
         * The type is named by its binary class name, with $ before the nested class.
         */
        @Type(type = "com.dralevel.common.database.jsonb.JsonbTest$PointType")
        @Column(columnDefinition = "jsonb")
        Point point;
    }

    private static DataSource dataSource;
    private static EntityManagerFactory factory;

    @BeforeAll
    static void setUp() throws SQLException {
        dataSource = TestDatabases.freshDatabase(TestDatabases.properties(DbType.POSTGRES, "common_jsonb_test")).openDataSource();
        factory = TestDatabases.entityManagerFactory(dataSource, JsonbTest.class.getPackageName());
    }

    @Test
    void jsonNodeAndOwnClassRoundTrip() throws Exception {
        var content = JsonHelper.MAPPER.readTree("{\"name\":\"a\",\"tags\":[1,2]}");
        var read = persistAndRead(1L, content, new Point(3, 4));

        // JsonNode equality compares the whole tree, so both the name field and the tags array
        // must survive.
        assertEquals(content, read.content);
        assertEquals(new Point(3, 4), read.point);
    }

    @Test
    void changesToLoadedValuesAreWrittenAtCommit() throws Exception {
        persistAndRead(2L, JsonHelper.MAPPER.readTree("{\"name\":\"a\"}"), new Point(1, 1));

        // One change a transaction: an update writes every column, so a change found in one
        // attribute would write the other too.
        inTransaction(em -> ((ObjectNode) em.find(Document.class, 2L).content).put("name", "b"));
        // setX changes the loaded Point in place, so only a comparison against a copy can reveal
        // the change.
        inTransaction(em -> em.find(Document.class, 2L).point.setX(9));

        // Read through a new entity manager, so the values come from the stored row.
        var read = read(2L);
        assertEquals("b", read.content.get("name").asText());
        assertEquals(9, read.point.getX());
    }

    @Test
    void nullIsStoredAsSqlNull() {
        var read = persistAndRead(3L, null, null);

        assertNull(read.content);
        assertNull(read.point);
        // Checks that both columns are SQL NULL rather than the JSON literal null.
        assertTrue(new JdbcTemplate(dataSource).queryForObject(
                "select content is null and point is null from json_document where id = 3", Boolean.class));
    }

    private static Document persistAndRead(Long id, JsonNode content, Point point) {
        var document = new Document();
        document.id = id;
        document.content = content;
        document.point = point;
        inTransaction(em -> em.persist(document));
        return read(id);
    }

    private static Document read(Long id) {
        var em = factory.createEntityManager();
        try {
            // The entity is returned after its manager closes; its plain fields stay readable.
            return em.find(Document.class, id);
        } finally {
            em.close();
        }
    }

    private static void inTransaction(Consumer<EntityManager> work) {
        // A fresh manager for each call starts with an empty persistence context.
        var em = factory.createEntityManager();
        em.getTransaction().begin();
        work.accept(em);
        em.getTransaction().commit();
        em.close();
    }
}
