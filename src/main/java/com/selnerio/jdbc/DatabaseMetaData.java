/*
 * Answers JDBC metadata calls for one connection, mostly by building SQL over INFORMATION_SCHEMA
 * and handing it to query. query wraps that SQL as a derived table and adds an AND condition and a
 * bound value for each filter argument that is not null. It then orders the rows and runs a
 * statement that closes with its result set. Fragments used by several calls, such as the
 * type-code mapping, the key join, the foreign-key select and the routine parameter union, are
 * built once in static fields. Calls with no source view go through empty. The capability methods
 * give fixed answers, except isolation and holdability, which ask ErrorFactory and the connection.
 */
package com.selnerio.jdbc;

import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Metadata of one connection. Catalog result sets are read from the server's INFORMATION_SCHEMA
 * through the connection's own prepared statements, with the caller's names and patterns as
 * parameters; a null pattern matches everything. The driver has no catalogs, so every catalog
 * column is null and catalog arguments are ignored.
 */
final class DatabaseMetaData implements java.sql.DatabaseMetaData {
    private static final String N = "CAST(NULL AS VARCHAR(128)) ", I = "CAST(NULL AS INTEGER) ",
        L = " LIKE ? ESCAPE '\\'", IS = " FROM INFORMATION_SCHEMA.";
    // The SQL type names the server reports, with their java.sql.Types codes.
    private static final String[] TYPES = ("CHARACTER:1,CHARACTER VARYING:12,NATIONAL CHARACTER:-15,"
        + "NATIONAL CHARACTER VARYING:-9,NUMERIC:2,DECIMAL:3,INTEGER:4,SMALLINT:5,BIGINT:-5,FLOAT:6,REAL:7,"
        + "DOUBLE PRECISION:8,BOOLEAN:16,BINARY:-2,VARBINARY:-3,DATE:91,TIME:92,TIMESTAMP:93,INTERVAL:1111,"
        + "BINARY LARGE OBJECT:2004,CHARACTER LARGE OBJECT:2005,NATIONAL CHARACTER LARGE OBJECT:2011").split(",");
    /**
     * Both are built once from TYPES in the static block below, where each entry is split at ':'
     * into a name and a java.sql.Types code.
     */
    private static final String DT, VALUES;
    static {
        StringBuilder c = new StringBuilder("CASE DATA_TYPE"), v = new StringBuilder();
        // For the entry "INTEGER:4", c gains " WHEN 'INTEGER' THEN 4" and v gains "('INTEGER',
        // 4)". The separator ", " goes before every tuple but the first.
        for (String t : TYPES) {
            String[] p = t.split(":");
            c.append(" WHEN '").append(p[0]).append("' THEN ").append(p[1]);
            v.append(v.length() == 0 ? "" : ", ").append("('").append(p[0]).append("', ").append(p[1]).append(')');
        }
        // A type name not in TYPES maps to 1111, Types.OTHER. The trailing comma lets type()
        // append the size columns right after.
        DT = c.append(" ELSE 1111 END DATA_TYPE, DATA_TYPE TYPE_NAME, ").toString();
        VALUES = v.toString();
    }
    /**
     * Tables in the INFORMATION_SCHEMA schema report SYSTEM TABLE whatever their own type, BASE
     * TABLE is shown as TABLE, and other types pass through. getTables and getTableTypes share it,
     * so their values agree.
     */
    private static final String TABLE_TYPE = "CASE WHEN TABLE_SCHEMA = 'INFORMATION_SCHEMA' THEN 'SYSTEM TABLE' "
        + "WHEN TABLE_TYPE = 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END TABLE_TYPE";
    /**
     * Ends with CONSTRAINT_TYPE and a space, so the caller must append the test, such as "=
     * 'PRIMARY KEY'" or "IN ('PRIMARY KEY', 'UNIQUE')".
     */
    private static final String KEYS = IS + "KEY_COLUMN_USAGE K JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS C "
        + "USING (CONSTRAINT_CATALOG, CONSTRAINT_SCHEMA, CONSTRAINT_NAME) WHERE CONSTRAINT_TYPE ";
    /**
     * The same seven columns are taken from both PARAMETERS and ROUTINES, so the UNION ALL in
     * PARAMS lines up.
     */
    private static final String TC = "DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, CHARACTER_OCTET_LENGTH, NUMERIC_PRECISION, "
        + "NUMERIC_PRECISION_RADIX, NUMERIC_SCALE, DATETIME_PRECISION";
    // Parameters of every routine plus a row of position 0 for each function's return value.
    private static final String PARAMS = " FROM (SELECT SPECIFIC_SCHEMA, SPECIFIC_NAME, PARAMETER_NAME, PARAMETER_MODE, "
        + "ORDINAL_POSITION, " + TC + IS + "PARAMETERS UNION ALL SELECT SPECIFIC_SCHEMA, SPECIFIC_NAME, '', 'RETURN', 0, "
        + TC + IS + "ROUTINES WHERE DATA_TYPE IS NOT NULL) P JOIN (SELECT SPECIFIC_SCHEMA, SPECIFIC_NAME, ROUTINE_NAME, "
        + "ROUTINE_TYPE" + IS + "ROUTINES) R USING (SPECIFIC_SCHEMA, SPECIFIC_NAME)";
    /**
     * Pairs each foreign key column F with the column P of the referenced unique constraint at the
     * position F names. The rule codes come from rule(), and 7 is the JDBC value
     * importedKeyNotDeferrable.
     */
    private static final String FKEYS = "SELECT " + N + "PKTABLE_CAT, P.TABLE_SCHEMA PKTABLE_SCHEM, "
        + "P.TABLE_NAME PKTABLE_NAME, P.COLUMN_NAME PKCOLUMN_NAME, " + N + "FKTABLE_CAT, F.TABLE_SCHEMA FKTABLE_SCHEM, "
        + "F.TABLE_NAME FKTABLE_NAME, F.COLUMN_NAME FKCOLUMN_NAME, F.ORDINAL_POSITION KEY_SEQ, " + rule("UPDATE_RULE")
        + rule("DELETE_RULE") + "R.CONSTRAINT_NAME FK_NAME, R.UNIQUE_CONSTRAINT_NAME PK_NAME, 7 DEFERRABILITY" + IS
        + "REFERENTIAL_CONSTRAINTS R JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE F ON F.CONSTRAINT_SCHEMA = "
        + "R.CONSTRAINT_SCHEMA AND F.CONSTRAINT_NAME = R.CONSTRAINT_NAME JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE P "
        + "ON P.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA AND P.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME "
        + "AND P.ORDINAL_POSITION = F.POSITION_IN_UNIQUE_CONSTRAINT";

    /**
     * All queries run through this connection's prepareStatement, and the product and version
     * getters read from it.
     */
    private final Connection connection;

    DatabaseMetaData(Connection connection) {
        this.connection = connection;
    }

    /**
     * Maps referential actions to the JDBC importedKey codes: CASCADE 0, RESTRICT 1, SET NULL 2,
     * SET DEFAULT 4, and anything else, such as NO ACTION, 3. The trailing comma and space let the
     * next column follow.
     */
    private static String rule(String col) {
        return "CASE R." + col + " WHEN 'CASCADE' THEN 0 WHEN 'RESTRICT' THEN 1 WHEN 'SET NULL' THEN 2 "
            + "WHEN 'SET DEFAULT' THEN 4 ELSE 3 END " + col + ", ";
    }

    // The type columns shared by getColumns, getProcedureColumns, getFunctionColumns and
    // getBestRowIdentifier, under the names each of them uses.
    private static String type(String size, String length, String digits) {
        // The size is the first non-null of character length, numeric precision and datetime
        // precision, so VARCHAR(20) gives 20 and DECIMAL(10,2) gives 10. The digits column takes
        // the scale, or else the datetime precision.
        return DT + "COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, DATETIME_PRECISION) " + size
            + ", CHARACTER_OCTET_LENGTH " + length + ", COALESCE(NUMERIC_SCALE, DATETIME_PRECISION) " + digits;
    }

    /**
     * Runs sql as a derived table, ANDing each condition c[i] whose value c[i + 1] is not null
     * (an array value binds each element). A null condition binds its value to a marker already
     * in sql.
     */
    private ResultSet query(String sql, String order, Object... c) throws SQLException {
        // The wrapper lets conditions use the output aliases, such as TABLE_SCHEM, and "1 = 1"
        // lets every condition start with AND.
        StringBuilder q = new StringBuilder("SELECT * FROM (").append(sql).append(") T WHERE 1 = 1");
        ArrayList<Object> v = new ArrayList<>();
        // c holds pairs, so its length must be even. For getTables(null, "A%", null, null) only
        // the schema pair is used: the SQL gains the TABLE_SCHEM LIKE test, and "A%" is bound as
        // parameter 1.
        for (int i = 0; i < c.length; i += 2) {
            if (c[i + 1] != null) {
                // A pair with a null condition and a non-null value adds only the value, which
                // binds to a marker already in sql, as in getBestRowIdentifier. Values bind in
                // pair order, so such markers must come in the same order as the pairs.
                if (c[i] != null) q.append(" AND ").append(c[i]);
                // An array is bound element by element, matching the markers that in() writes:
                // types {"TABLE", "VIEW"} give "TABLE_TYPE IN (?, ?, NULL)" with two values.
                if (c[i + 1] instanceof Object[]) v.addAll(Arrays.asList((Object[]) c[i + 1]));
                else v.add(c[i + 1]);
            }
        }
        // order is appended as given and names output aliases of sql.
        java.sql.PreparedStatement ps = connection.prepareStatement(q.append(" ORDER BY ").append(order).toString());
        for (int i = 0; i < v.size(); i++) ps.setObject(i + 1, v.get(i));
        // The statement closes when its result set is closed, so callers hold only the result set.
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    // An empty result with the given VARCHAR columns, for what INFORMATION_SCHEMA has no source for.
    private ResultSet empty(String cols) throws SQLException {
        // Each word in cols becomes a typed NULL under that name, so "TABLE_CAT, TABLE_SCHEM"
        // turns into two VARCHAR(128) null columns. WHERE 1 = 0 gives no rows, and the order "1"
        // is by the first column. Columns with numeric JDBC meanings, such as DATA_TYPE, are still
        // VARCHAR here.
        return query("SELECT " + cols.replaceAll("(\\w+)", N + "$1")
            + " FROM \"INFORMATION_SCHEMA\".\"EXT_ONEROW\" WHERE 1 = 0", "1");
    }

    private static String in(String col, Object[] v) {
        // Returns null for a null array, so query skips the pair. The trailing NULL keeps the list
        // valid for an empty array, where IN (NULL) matches no row.
        return v == null ? null : col + " IN (" + "?, ".repeat(v.length) + "NULL)";
    }

    /**
     * catalog is ignored. A null types array applies no type filter, while an empty one matches
     * nothing.
     */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        return query("SELECT " + N + "TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, " + TABLE_TYPE + ", " + N
            + "REMARKS, " + N + "TYPE_CAT, " + N + "TYPE_SCHEM, " + N + "TYPE_NAME, " + N + "SELF_REFERENCING_COL_NAME, "
            + N + "REF_GENERATION" + IS + "TABLES", "TABLE_TYPE, TABLE_CAT, TABLE_SCHEM, TABLE_NAME",
            "TABLE_SCHEM" + L, schemaPattern, "TABLE_NAME" + L, tableNamePattern, in("TABLE_TYPE", types), types);
    }

    /**
     * DISTINCT over the mapped TABLE_TYPE, so only the types some table has are listed.
     */
    public ResultSet getTableTypes() throws SQLException {
        return query("SELECT DISTINCT " + TABLE_TYPE + IS + "TABLES", "TABLE_TYPE");
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        // NULLABLE is 0 (columnNoNulls) only for IS_NULLABLE 'NO' and 1 otherwise. SQL_DATA_TYPE,
        // SQL_DATETIME_SUB and SOURCE_DATA_TYPE are always NULL.
        return query("SELECT " + N + "TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, "
            + type("COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS") + ", NUMERIC_PRECISION_RADIX NUM_PREC_RADIX, "
            + "CASE IS_NULLABLE WHEN 'NO' THEN 0 ELSE 1 END NULLABLE, " + N + "REMARKS, COLUMN_DEFAULT COLUMN_DEF, " + I
            + "SQL_DATA_TYPE, " + I + "SQL_DATETIME_SUB, CHARACTER_OCTET_LENGTH CHAR_OCTET_LENGTH, ORDINAL_POSITION, "
            + "IS_NULLABLE, " + N + "SCOPE_CATALOG, " + N + "SCOPE_SCHEMA, " + N + "SCOPE_TABLE, CAST(NULL AS SMALLINT) "
            + "SOURCE_DATA_TYPE, IS_IDENTITY IS_AUTOINCREMENT, TRIM(CASE IS_GENERATED WHEN 'NEVER' THEN 'NO' ELSE "
            + "'YES' END) IS_GENERATEDCOLUMN" + IS + "COLUMNS", "TABLE_CAT, TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION",
            "TABLE_SCHEM" + L, schemaPattern, "TABLE_NAME" + L, tableNamePattern, "COLUMN_NAME" + L, columnNamePattern);
    }

    public ResultSet getSchemas() throws SQLException {
        // Same as a null catalog and a null pattern: every schema.
        return getSchemas(null, null);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // catalog is ignored, and the TABLE_CATALOG column is always NULL.
        return query("SELECT SCHEMA_NAME TABLE_SCHEM, " + N + "TABLE_CATALOG" + IS + "SCHEMATA",
            "TABLE_CATALOG, TABLE_SCHEM", "TABLE_SCHEM" + L, schemaPattern);
    }

    public ResultSet getCatalogs() throws SQLException {
        // With no catalogs, the result has the single TABLE_CAT column and no rows.
        return empty("TABLE_CAT");
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // schema and table are matched exactly, not as patterns, and a null one is not filtered at
        // all. Rows come in column-name order.
        return query("SELECT " + N + "TABLE_CAT, K.TABLE_SCHEMA TABLE_SCHEM, K.TABLE_NAME, COLUMN_NAME, "
            + "ORDINAL_POSITION KEY_SEQ, CONSTRAINT_NAME PK_NAME" + KEYS + "= 'PRIMARY KEY'", "COLUMN_NAME",
            "TABLE_SCHEM = ?", schema, "TABLE_NAME = ?", table);
    }

    // Only the indexes behind primary key and unique constraints are visible in INFORMATION_SCHEMA.
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
            throws SQLException {
        // unique and approximate do not change the query. Every row has NON_UNIQUE FALSE and TYPE
        // 3, the JDBC value tableIndexOther.
        return query("SELECT " + N + "TABLE_CAT, K.TABLE_SCHEMA TABLE_SCHEM, K.TABLE_NAME, FALSE NON_UNIQUE, " + N
            + "INDEX_QUALIFIER, CONSTRAINT_NAME INDEX_NAME, 3 TYPE, ORDINAL_POSITION, COLUMN_NAME, " + N + "ASC_OR_DESC, "
            + "CAST(NULL AS BIGINT) CARDINALITY, CAST(NULL AS BIGINT) PAGES, " + N + "FILTER_CONDITION" + KEYS
            + "IN ('PRIMARY KEY', 'UNIQUE')", "NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION",
            "TABLE_SCHEM = ?", schema, "TABLE_NAME = ?", table);
    }

    // The primary key identifies a row for the whole session, whatever scope is asked for.
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
            throws SQLException {
        // scope and nullable are ignored; SCOPE 2 is bestRowSession and PSEUDO_COLUMN 1 is
        // bestRowNotPseudo. The markers sit inside the IN subquery, so both pairs have a null
        // condition. table binds first, then schema, whose marker is written only when schema is
        // not null.
        return query("SELECT 2 SCOPE, COLUMN_NAME, " + type("COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS")
            + ", 1 PSEUDO_COLUMN" + IS + "COLUMNS WHERE (TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME) IN (SELECT K.TABLE_SCHEMA, "
            + "K.TABLE_NAME, COLUMN_NAME" + KEYS + "= 'PRIMARY KEY' AND K.TABLE_NAME = ?"
            + (schema == null ? ")" : " AND K.TABLE_SCHEMA = ?)"), "COLUMN_NAME", null, table, null, schema);
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        // No source view gives version columns, so the result is empty.
        return empty("SCOPE, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS, PSEUDO_COLUMN");
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // Keys of the named table that point elsewhere, ordered by the referenced table.
        return query(FKEYS, "PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ",
            "FKTABLE_SCHEM = ?", schema, "FKTABLE_NAME = ?", table);
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // Keys elsewhere that point at the named table, ordered by the referencing table.
        return query(FKEYS, "FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ",
            "PKTABLE_SCHEM = ?", schema, "PKTABLE_NAME = ?", table);
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // Both sides can be narrowed, and each null name drops only its own condition.
        return query(FKEYS, "FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ", "PKTABLE_SCHEM = ?", parentSchema,
            "PKTABLE_NAME = ?", parentTable, "FKTABLE_SCHEM = ?", foreignSchema, "FKTABLE_NAME = ?", foreignTable);
    }

    public ResultSet getTypeInfo() throws SQLException {
        // Rows come from the VALUES list built from TYPES, not from the server. CASE_SENSITIVE is
        // true for the character and character-LOB codes; NULLABLE 1 is typeNullable and
        // SEARCHABLE 3 is typeSearchable.
        return query("SELECT TRIM(TYPE_NAME) TYPE_NAME, DATA_TYPE, " + I + "PRECISION, " + N + "LITERAL_PREFIX, " + N
            + "LITERAL_SUFFIX, " + N + "CREATE_PARAMS, 1 NULLABLE, DATA_TYPE IN (1, 12, -15, -9, 2005, 2011) CASE_SENSITIVE, 3 SEARCHABLE, "
            + "FALSE UNSIGNED_ATTRIBUTE, FALSE FIXED_PREC_SCALE, FALSE AUTO_INCREMENT, " + N + "LOCAL_TYPE_NAME, " + I
            + "MINIMUM_SCALE, " + I + "MAXIMUM_SCALE, " + I + "SQL_DATA_TYPE, " + I + "SQL_DATETIME_SUB, " + I
            + "NUM_PREC_RADIX FROM (VALUES " + VALUES + ") V (TYPE_NAME, DATA_TYPE)", "DATA_TYPE");
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
            throws SQLException {
        // PROCEDURE_TYPE is 2 (procedureReturnsResult) for functions and 1 (procedureNoResult) for
        // all other routines, so functions are listed here too.
        return query("SELECT " + N + "PROCEDURE_CAT, ROUTINE_SCHEMA PROCEDURE_SCHEM, ROUTINE_NAME PROCEDURE_NAME, " + N
            + "RESERVED1, " + N + "RESERVED2, " + N + "RESERVED3, " + N + "REMARKS, CASE ROUTINE_TYPE WHEN 'FUNCTION' "
            + "THEN 2 ELSE 1 END PROCEDURE_TYPE, SPECIFIC_NAME" + IS + "ROUTINES",
            "PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, SPECIFIC_NAME",
            "PROCEDURE_SCHEM" + L, schemaPattern, "PROCEDURE_NAME" + L, procedureNamePattern);
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
            throws SQLException {
        // Only ROUTINE_TYPE FUNCTION rows are listed; FUNCTION_TYPE 1 is functionNoTable.
        return query("SELECT " + N + "FUNCTION_CAT, ROUTINE_SCHEMA FUNCTION_SCHEM, ROUTINE_NAME FUNCTION_NAME, " + N
            + "REMARKS, 1 FUNCTION_TYPE, SPECIFIC_NAME" + IS + "ROUTINES WHERE ROUTINE_TYPE = 'FUNCTION'",
            "FUNCTION_CAT, FUNCTION_SCHEM, FUNCTION_NAME, SPECIFIC_NAME",
            "FUNCTION_SCHEM" + L, schemaPattern, "FUNCTION_NAME" + L, functionNamePattern);
    }

    // Column types: procedures in 1, inout 2, out 4, return 5; functions in 1, inout 2, out 3, return 4.
    private ResultSet routineColumns(String kind, String schemaPattern, String namePattern, String columnNamePattern)
            throws SQLException {
        // kind must be PROCEDURE or FUNCTION: it names the leading columns and the order, and it
        // picks the code set. The RETURN row from PARAMS matches no mode, so it takes the ELSE
        // code, 5 for procedures and 4 for functions. Its name is an empty string, so a column
        // pattern of % still takes it in. Procedure rows carry COLUMN_DEF, SQL_DATA_TYPE and
        // SQL_DATETIME_SUB, which the function form leaves out. NULLABLE 2 is the unknown code.
        boolean procedure = kind.equals("PROCEDURE");
        return query("SELECT " + N + kind + "_CAT, SPECIFIC_SCHEMA " + kind + "_SCHEM, ROUTINE_NAME " + kind + "_NAME, "
            + "PARAMETER_NAME COLUMN_NAME, CASE PARAMETER_MODE WHEN 'IN' THEN 1 WHEN 'INOUT' THEN 2 WHEN 'OUT' THEN "
            + (procedure ? "4 ELSE 5" : "3 ELSE 4") + " END COLUMN_TYPE, " + type("PRECISION", "LENGTH", "SCALE")
            + ", NUMERIC_PRECISION_RADIX RADIX, 2 NULLABLE, " + N + "REMARKS, "
            + (procedure ? N + "COLUMN_DEF, " + I + "SQL_DATA_TYPE, " + I + "SQL_DATETIME_SUB, " : "")
            + "CHARACTER_OCTET_LENGTH CHAR_OCTET_LENGTH, ORDINAL_POSITION, CAST('' AS VARCHAR(3)) IS_NULLABLE, "
            + "SPECIFIC_NAME" + PARAMS
            + (procedure ? "" : " WHERE ROUTINE_TYPE = 'FUNCTION'"), kind + "_SCHEM, " + kind + "_NAME, SPECIFIC_NAME, ORDINAL_POSITION",
            kind + "_SCHEM" + L, schemaPattern, kind + "_NAME" + L, namePattern, "COLUMN_NAME" + L, columnNamePattern);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
        return routineColumns("PROCEDURE", schemaPattern, procedureNamePattern, columnNamePattern);
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
            String columnNamePattern) throws SQLException {
        return routineColumns("FUNCTION", schemaPattern, functionNamePattern, columnNamePattern);
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
        // Matched by schema and table patterns and ordered by privilege within each table.
        return query("SELECT " + N + "TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, GRANTOR, GRANTEE, "
            + "PRIVILEGE_TYPE PRIVILEGE, IS_GRANTABLE" + IS + "TABLE_PRIVILEGES",
            "TABLE_CAT, TABLE_SCHEM, TABLE_NAME, PRIVILEGE", "TABLE_SCHEM" + L, schemaPattern,
            "TABLE_NAME" + L, tableNamePattern);
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
            throws SQLException {
        // schema and table are exact names here; only the column name is a pattern.
        return query("SELECT " + N + "TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, GRANTOR, GRANTEE, "
            + "PRIVILEGE_TYPE PRIVILEGE, IS_GRANTABLE" + IS + "COLUMN_PRIVILEGES", "COLUMN_NAME, PRIVILEGE",
            "TABLE_SCHEM = ?", schema, "TABLE_NAME = ?", table, "COLUMN_NAME" + L, columnNamePattern);
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
            throws SQLException {
        // The int codes are boxed into an Object array, so query binds each one and in() writes a
        // marker per code. DATA_TYPE is 2002 (STRUCT) for structured types and 2001 (DISTINCT)
        // otherwise.
        Object[] t = types == null ? null : Arrays.stream(types).boxed().toArray();
        return query("SELECT " + N + "TYPE_CAT, USER_DEFINED_TYPE_SCHEMA TYPE_SCHEM, USER_DEFINED_TYPE_NAME TYPE_NAME, "
            + N + "CLASS_NAME, CASE USER_DEFINED_TYPE_CATEGORY WHEN 'STRUCTURED' THEN 2002 ELSE 2001 END DATA_TYPE, " + N
            + "REMARKS, CAST(NULL AS SMALLINT) BASE_TYPE" + IS + "USER_DEFINED_TYPES",
            "DATA_TYPE, TYPE_CAT, TYPE_SCHEM, TYPE_NAME", "TYPE_SCHEM" + L, schemaPattern,
            "TYPE_NAME" + L, typeNamePattern, in("DATA_TYPE", t), t);
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return empty("TYPE_CAT, TYPE_SCHEM, TYPE_NAME, SUPERTYPE_CAT, SUPERTYPE_SCHEM, SUPERTYPE_NAME");
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
        return empty("TABLE_CAT, TABLE_SCHEM, TABLE_NAME, SUPERTABLE_NAME");
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
            String attributeNamePattern) throws SQLException {
        return empty("TYPE_CAT, TYPE_SCHEM, TYPE_NAME, ATTR_NAME, DATA_TYPE, ATTR_TYPE_NAME, ATTR_SIZE, DECIMAL_DIGITS, "
            + "NUM_PREC_RADIX, NULLABLE, REMARKS, ATTR_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB, CHAR_OCTET_LENGTH, "
            + "ORDINAL_POSITION, IS_NULLABLE, SCOPE_CATALOG, SCOPE_SCHEMA, SCOPE_TABLE, SOURCE_DATA_TYPE");
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        return empty("NAME, MAX_LEN, DEFAULT_VALUE, DESCRIPTION");
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        return empty("TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE, COLUMN_SIZE, DECIMAL_DIGITS, "
            + "NUM_PREC_RADIX, COLUMN_USAGE, REMARKS, CHAR_OCTET_LENGTH, IS_NULLABLE");
    }

    // Product, driver and connection.
    public String getDatabaseProductName() { return "Selnerio SQL"; }
    /**
     * The version numbers and the URL come from the connection; the driver values are constants.
     */
    public String getDatabaseProductVersion() { return connection.getVersionString(); }
    public int getDatabaseMajorVersion() { return connection.getMajorVersion(); }
    public int getDatabaseMinorVersion() { return connection.getMinorVersion(); }
    public String getDriverName() { return "Selnerio JDBC driver"; }
    public String getDriverVersion() { return "3.30"; }
    public int getDriverMajorVersion() { return 3; }
    public int getDriverMinorVersion() { return 30; }
    public int getJDBCMajorVersion() { return 4; }
    public int getJDBCMinorVersion() { return 1; }
    public String getURL() { return connection.getSourceName(); }
    public String getUserName() throws SQLException { return connection.getUserName(); }
    public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    public java.sql.Connection getConnection() { return connection; }

    // Transactions and result sets, as the driver handles them.
    public boolean supportsTransactions() { return true; }
    public int getDefaultTransactionIsolation() { return java.sql.Connection.TRANSACTION_REPEATABLE_READ; }

    // A JDBC level is supported when the server mapping takes it and gives it back unchanged.
    public boolean supportsTransactionIsolationLevel(int level) {
        try {
            // A level counts only if it is one of the four JDBC levels and comes back unchanged
            // from the trip to the server code and back. A level that the server maps to another
            // one reports false, and so does any exception from the mapping.
            return (level == java.sql.Connection.TRANSACTION_READ_UNCOMMITTED || level == java.sql.Connection.TRANSACTION_READ_COMMITTED
                || level == java.sql.Connection.TRANSACTION_REPEATABLE_READ || level == java.sql.Connection.TRANSACTION_SERIALIZABLE)
                && ErrorFactory.toJdbcIsolation(ErrorFactory.toServerIsolation(level)) == level;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean supportsMultipleTransactions() { return true; }
    /**
     * Only data manipulation runs inside a transaction; data definition commits it.
     */
    public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
    public boolean supportsDataManipulationTransactionsOnly() { return true; }
    public boolean dataDefinitionCausesTransactionCommit() { return true; }
    public boolean dataDefinitionIgnoredInTransactions() { return false; }
    public boolean supportsSavepoints() { return false; }
    public boolean supportsGetGeneratedKeys() { return false; }
    public boolean generatedKeyAlwaysReturned() { return false; }
    public boolean supportsBatchUpdates() { return true; }
    /**
     * Matches CallableStatement, whose named forms all throw.
     */
    public boolean supportsNamedParameters() { return false; }
    public boolean supportsMultipleResultSets() { return false; }
    public boolean supportsMultipleOpenResults() { return false; }
    public boolean supportsStatementPooling() { return false; }
    public boolean autoCommitFailureClosesAllResultSets() { return false; }

    // TYPE_SCROLL_SENSITIVE is downgraded to insensitive with a warning, so it does not count.
    public boolean supportsResultSetType(int type) {
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) {
        // Only read-only concurrency is reported, and only for the two supported types.
        return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    // Holdable cursors depend on the server version (Connection.checkHoldable).
    public boolean supportsResultSetHoldability(int holdability) {
        try {
            // checkHoldable throws for a holdability the connected server does not take, which
            // reports false. A value it lets through must still be one of the two JDBC constants.
            connection.checkHoldable(holdability);
            return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT || holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
        } catch (SQLException e) {
            return false;
        }
    }

    public int getResultSetHoldability() throws SQLException { return connection.getHoldability(); }
    /**
     * Answers through the same server check as supportsResultSetHoldability.
     */
    public boolean supportsOpenCursorsAcrossCommit() { return supportsResultSetHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT); }
    public boolean supportsOpenCursorsAcrossRollback() { return false; }
    public boolean supportsOpenStatementsAcrossCommit() { return true; }
    public boolean supportsOpenStatementsAcrossRollback() { return true; }
    public boolean ownUpdatesAreVisible(int type) { return false; }
    public boolean ownDeletesAreVisible(int type) { return false; }
    public boolean ownInsertsAreVisible(int type) { return false; }
    public boolean othersUpdatesAreVisible(int type) { return false; }
    public boolean othersDeletesAreVisible(int type) { return false; }
    public boolean othersInsertsAreVisible(int type) { return false; }
    public boolean updatesAreDetected(int type) { return false; }
    public boolean deletesAreDetected(int type) { return false; }
    public boolean insertsAreDetected(int type) { return false; }
    public boolean supportsPositionedDelete() { return true; }
    public boolean supportsPositionedUpdate() { return true; }
    public boolean supportsSelectForUpdate() { return true; }
    public boolean supportsStoredProcedures() { return true; }
    public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
    public boolean allProceduresAreCallable() { return false; }
    public boolean allTablesAreSelectable() { return false; }
    public boolean locatorsUpdateCopy() { return false; }
    /**
     * sqlStateSQL is the constant inherited from java.sql.DatabaseMetaData.
     */
    public int getSQLStateType() { return sqlStateSQL; }
    public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }

    // Names and SQL.
    public String getIdentifierQuoteString() { return "\""; }
    /**
     * Must stay the escape that the fragment L uses, or the escapes in callers' patterns would
     * mean something else.
     */
    public String getSearchStringEscape() { return "\\"; }
    public String getExtraNameCharacters() { return ""; }
    public String getSQLKeywords() { return ""; }
    public String getNumericFunctions() { return ""; }
    public String getStringFunctions() { return ""; }
    public String getSystemFunctions() { return ""; }
    public String getTimeDateFunctions() { return ""; }
    public String getSchemaTerm() { return "schema"; }
    public String getProcedureTerm() { return "procedure"; }
    public String getCatalogTerm() { return "catalog"; }
    public String getCatalogSeparator() { return ""; }
    public boolean isCatalogAtStart() { return false; }
    public boolean supportsMixedCaseIdentifiers() { return false; }
    /**
     * Unquoted names are stored in upper case; quoted names keep their case and are compared with
     * it.
     */
    public boolean storesUpperCaseIdentifiers() { return true; }
    public boolean storesLowerCaseIdentifiers() { return false; }
    public boolean storesMixedCaseIdentifiers() { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
    public boolean storesUpperCaseQuotedIdentifiers() { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() { return false; }
    public boolean nullsAreSortedHigh() { return false; }
    /**
     * NULLs sort as lower than any value: first in ascending order, last in descending.
     */
    public boolean nullsAreSortedLow() { return true; }
    public boolean nullsAreSortedAtStart() { return false; }
    public boolean nullsAreSortedAtEnd() { return false; }
    public boolean usesLocalFiles() { return false; }
    public boolean usesLocalFilePerTable() { return false; }
    public boolean supportsAlterTableWithAddColumn() { return true; }
    public boolean supportsAlterTableWithDropColumn() { return true; }
    public boolean supportsColumnAliasing() { return true; }
    public boolean nullPlusNonNullIsNull() { return true; }
    public boolean supportsConvert() { return false; }
    public boolean supportsConvert(int fromType, int toType) { return false; }
    public boolean supportsTableCorrelationNames() { return true; }
    public boolean supportsDifferentTableCorrelationNames() { return false; }
    public boolean supportsExpressionsInOrderBy() { return true; }
    public boolean supportsOrderByUnrelated() { return true; }
    public boolean supportsGroupBy() { return true; }
    public boolean supportsGroupByUnrelated() { return true; }
    public boolean supportsGroupByBeyondSelect() { return true; }
    public boolean supportsLikeEscapeClause() { return true; }
    public boolean supportsNonNullableColumns() { return true; }
    public boolean supportsMinimumSQLGrammar() { return true; }
    public boolean supportsCoreSQLGrammar() { return true; }
    public boolean supportsExtendedSQLGrammar() { return false; }
    public boolean supportsANSI92EntryLevelSQL() { return true; }
    public boolean supportsANSI92IntermediateSQL() { return false; }
    public boolean supportsANSI92FullSQL() { return false; }
    public boolean supportsIntegrityEnhancementFacility() { return true; }
    public boolean supportsOuterJoins() { return true; }
    public boolean supportsFullOuterJoins() { return true; }
    public boolean supportsLimitedOuterJoins() { return true; }
    public boolean supportsSchemasInDataManipulation() { return true; }
    public boolean supportsSchemasInProcedureCalls() { return true; }
    public boolean supportsSchemasInTableDefinitions() { return true; }
    public boolean supportsSchemasInIndexDefinitions() { return true; }
    public boolean supportsSchemasInPrivilegeDefinitions() { return true; }
    public boolean supportsCatalogsInDataManipulation() { return false; }
    public boolean supportsCatalogsInProcedureCalls() { return false; }
    public boolean supportsCatalogsInTableDefinitions() { return false; }
    public boolean supportsCatalogsInIndexDefinitions() { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
    public boolean supportsSubqueriesInComparisons() { return true; }
    public boolean supportsSubqueriesInExists() { return true; }
    public boolean supportsSubqueriesInIns() { return true; }
    public boolean supportsSubqueriesInQuantifieds() { return true; }
    public boolean supportsCorrelatedSubqueries() { return true; }
    public boolean supportsUnion() { return true; }
    public boolean supportsUnionAll() { return true; }

    // No limits are known; 0 means none or unknown.
    public int getMaxBinaryLiteralLength() { return 0; }
    public int getMaxCharLiteralLength() { return 0; }
    public int getMaxColumnNameLength() { return 0; }
    public int getMaxColumnsInGroupBy() { return 0; }
    public int getMaxColumnsInIndex() { return 0; }
    public int getMaxColumnsInOrderBy() { return 0; }
    public int getMaxColumnsInSelect() { return 0; }
    public int getMaxColumnsInTable() { return 0; }
    public int getMaxConnections() { return 0; }
    public int getMaxCursorNameLength() { return 0; }
    public int getMaxIndexLength() { return 0; }
    public int getMaxSchemaNameLength() { return 0; }
    public int getMaxProcedureNameLength() { return 0; }
    public int getMaxCatalogNameLength() { return 0; }
    public int getMaxRowSize() { return 0; }
    public boolean doesMaxRowSizeIncludeBlobs() { return false; }
    public int getMaxStatementLength() { return 0; }
    public int getMaxStatements() { return 0; }
    public int getMaxTableNameLength() { return 0; }
    public int getMaxTablesInSelect() { return 0; }
    public int getMaxUserNameLength() { return 0; }

    /**
     * True for any interface this class implements, such as java.sql.DatabaseMetaData or
     * java.sql.Wrapper.
     */
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself is given out; any other interface raises -22000 with its name.
        if (iface.isInstance(this)) return iface.cast(this);
        throw ErrorFactory.create(-22000, "unwrap to " + iface.getName());
    }
}
