/*
 * Checks DatabaseMetaData on a fresh connection: product and driver versions, URL and user, some
 * capability flags, and catalog queries for tables, columns, primary keys, schemas, type info and
 * procedures over a table md_t that the test creates and drops.
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

/** DatabaseMetaData through DriverManager against the stand-in. */
class DatabaseMetaDataTest {

    @Test
    void productDriverCapabilitiesAndCatalog() throws Exception {
        try (java.sql.Connection c = DriverManager.getConnection(StandIn.url("MDDB"))) {
            c.createStatement().executeUpdate("create table md_t (id int primary key, name varchar(9))");
            DatabaseMetaData md = c.getMetaData();
            assertEquals("Selnerio SQL", md.getDatabaseProductName());
            assertTrue(md.getDatabaseProductVersion().startsWith("Selnerio SQL "));
            assertEquals(3, md.getDriverMajorVersion());
            assertEquals(30, md.getDriverMinorVersion());
            assertEquals(StandIn.url("MDDB"), md.getURL());
            assertEquals("SYSADM", md.getUserName());
            assertTrue(md.supportsBatchUpdates());
            assertFalse(md.supportsSavepoints());
            assertTrue(md.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE));
            // The escaped underscore in MD\\_% matches a literal _, so names must start with MD_
            // and only MD_T is expected.
            ResultSet rs = md.getTables(null, "PUBLIC", "MD\\_%", new String[] {"TABLE"});
            assertTrue(rs.next());
            assertEquals("MD_T", rs.getString("TABLE_NAME"));
            assertFalse(rs.next());
            // Columns come in declaration order; ID maps to Types.INTEGER and varchar(9) reports
            // COLUMN_SIZE 9.
            rs = md.getColumns(null, "PUBLIC", "MD_T", null);
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertEquals(java.sql.Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertTrue(rs.next());
            assertEquals("NAME", rs.getString("COLUMN_NAME"));
            assertEquals(9, rs.getInt("COLUMN_SIZE"));
            rs = md.getPrimaryKeys(null, "PUBLIC", "MD_T");
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            rs = md.getSchemas();
            // PUBLIC may be any row of the schema list, so every row is scanned.
            boolean pub = false;
            while (rs.next()) pub |= "PUBLIC".equals(rs.getString("TABLE_SCHEM"));
            assertTrue(pub);
            assertTrue(md.getTypeInfo().next());
            // A pattern that matches no procedure gives an empty result set.
            assertFalse(md.getProcedures(null, null, "NOSUCH%").next());
            c.createStatement().executeUpdate("drop table md_t");
        }
    }
}
