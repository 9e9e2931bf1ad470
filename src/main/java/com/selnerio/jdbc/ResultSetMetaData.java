package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * Descriptor of one statement result, read from the reply to an execute request (layout in
 * stubs/com/selnerio/standin/Statements.java): command type, result columns, parameters and the
 * row geometry of fetch blocks. Serves ResultSet.getMetaData().
 */
public class ResultSetMetaData implements java.sql.ResultSetMetaData
{
    /** Room for one encoded row number (ColumnType(0, 10, 0) takes 7 bytes). */
    private static final int ROW_NUMBER_SIZE = 8;

    int commandType;
    int rowLength;      // Bytes per row in a fetch block
    int paramLength;    // Bytes of one parameter row
    int resultKind;     // 1 when the statement gives a result set
    String cursorName;  // Cursor named by WHERE CURRENT OF
    String programIdent;
    String programPassword;
    String explainText;
    AbstractColumn[] columns;
    AbstractColumn[] params;
    private final Connection connection;
    private boolean namesRead;

    /**
     * One descriptor per statement result. The reply is copied, since the buffer it came in is
     * reused by the next request while the columns read their names from it.
     */
    static ResultSetMetaData[] fromResponse(IntMap metaBuf) throws SQLException
        {
        IntMap reply = metaBuf.duplicate();
        ResultSetMetaData[] result = new ResultSetMetaData[reply.getInt(4)];
        for (int i = 0; i < result.length; i++)
            result[i] = new ResultSetMetaData(reply, reply.getInt(5) + 1 + i * reply.getInt(6),
                                              reply.getInt(7) + 1);
        return result;
        }

    private ResultSetMetaData(IntMap m, int descriptor, int names) throws SQLException
        {
        connection = m.getConnection();
        commandType = m.getInt(descriptor);
        rowLength = m.getInt(descriptor + 2);
        paramLength = m.getInt(descriptor + 3);
        resultKind = m.getInt(descriptor + 7);
        cursorName = text(m, names, descriptor + 8);
        programIdent = text(m, names, descriptor + 10);
        programPassword = text(m, names, descriptor + 12);
        explainText = text(m, names, descriptor + 14);
        columns = build(m, names, m.getInt(descriptor + 5), m.getInt(descriptor + 1));
        params = build(m, names, m.getInt(descriptor + 6), m.getInt(descriptor + 4));
        }

    private static String text(IntMap m, int names, int slot)
        {
        int length = m.getInt(slot + 1);
        if (length < 0)
            return null;
        m.setIntPos(names, m.getInt(slot));
        return m.readStrLatin1orNcharChars(length);
        }

    private static AbstractColumn[] build(IntMap m, int names, int first, int count)
                                          throws SQLException
        {
        AbstractColumn[] cols = new AbstractColumn[count];
        for (int i = 0; i < count; i++)
            {
            int ref = first + 11 * i;
            int type = m.getInt(ref + 1);
            int offset = m.getInt(ref + 10);
            boolean nullable = m.getInt(ref + 11) != 0;
            AbstractColumn col;
            if (type >= 1 && type <= 4)
                col = new CharColumn(m, names, ref, offset, nullable, i + 1);
            else if (type >= 5 && type <= 11)
                col = new DecimalColumn(m, names, ref, offset, nullable, i + 1);
            else if (type == 12)
                col = new DateType(m, names, ref, offset, nullable, i + 1);
            else if (type == 13)
                col = new TimeType(m, names, ref, offset, nullable, i + 1);
            else if (type == 14)
                col = new TimestampColumn(m, names, ref, offset, nullable, i + 1);
            else if (type >= 15 && type <= 27)
                col = new IntervalColumn(m, names, ref, offset, nullable, i + 1);
            else if (type == 30)
                col = new BooleanColumn(m, names, ref, offset, nullable, i + 1);
            else if (type == 34 || type == 35)
                col = new BinaryColumn(m, names, ref, offset, nullable, i + 1, type == 35);
            else if (type >= 40 && type <= 42)
                col = new LobAttribute(m, names, ref, offset, nullable, i + 1,
                                       type == 40 ? 0 : type == 41 ? 1 : 3);
            else
                throw ErrorFactory.create(-22046, "column type " + type);
            // Parameters are written and result rows read at the same place of their row.
            col.setDataOffsets(offset, offset);
            cols[i] = col;
            }
        return cols;
        }

    /**
     * Dispatch class of a command type: 1 query, 2 positioned statement on a cursor, 3 LOB
     * transfer, 4 DDL, 5 update count, 7 program ident, 8 auto-commit, 9 commit, 10 rollback,
     * 11 start transaction, 0 not supported.
     */
    static int classOf(int type)
        {
        switch (type)
            {
        case 1: return 1;
        case 6: case 7: return 2;
        case 12: return 3;
        case 8: return 4;
        case 2: case 3: case 4: case 5: return 5;
        case 42: case 43: return 7;
        case 47: case 48: return 8;
        case 9: return 9;
        case 10: return 10;
        case 11: return 11;
        default: return 0;
            }
        }

    /** Bytes of a fetch request for the given number of row numbers. */
    final int requestSize(int rows)
        {
        return rows * ROW_NUMBER_SIZE;
        }

    /** Bytes of row data in a reply of the given number of rows. */
    final int replySize(int rows)
        {
        return rows * rowLength;
        }

    /** Number of whole rows in the given number of bytes. */
    final int rowsInBytes(int bytes)
        {
        return bytes / rowLength;
        }

    final void setWarnings(WarningSink sink)
        {
        for (int i = 0; i < columns.length; i++)
            columns[i].setWarnings(sink);
        }

    final AbstractColumn column(int index) throws SQLException
        {
        if (index < 1 || index > columns.length)
            throw ErrorFactory.create(-22044, String.valueOf(index));
        return columns[index - 1];
        }

    /**
     * Table, schema and catalog names come from the server on first use (request 97): each
     * column with a table asks by table id and column number.
     */
    private AbstractColumn named(int index) throws SQLException
        {
        AbstractColumn col = column(index);
        if (!namesRead)
            {
            IntMap map = connection.newMimBuf(4096 + 1600 * columns.length).intMap(5);
            int pos = 4;
            for (int i = 0; i < columns.length; i++)
                pos = columns[i].writeColumnInfo(map, pos);
            map.setHeaderInts(pos - 1, 3, ErrorFactory.toWords(map.remaining()));
            map.sendRaw(map);
            pos = 3;
            for (int i = 0; i < columns.length; i++)
                pos = columns[i].readColumnInfo(map, pos);
            namesRead = true;
            }
        return col;
        }

    public int getColumnCount() throws SQLException { return columns.length; }
    public boolean isAutoIncrement(int column) throws SQLException { column(column); return false; }
    public boolean isCaseSensitive(int column) throws SQLException { return column(column).isCaseSensitive(); }
    public boolean isSearchable(int column) throws SQLException { return column(column).isSearchable(); }
    public boolean isCurrency(int column) throws SQLException { return column(column).isCurrency(); }
    public int isNullable(int column) throws SQLException
        {
        return column(column).isNullable() ? columnNullable : columnNoNulls;
        }
    public boolean isSigned(int column) throws SQLException { return column(column).isSigned(); }
    public int getColumnDisplaySize(int column) throws SQLException { return column(column).getDisplaySize(); }
    public String getColumnLabel(int column) throws SQLException { return column(column).getColumnName(); }
    public String getColumnName(int column) throws SQLException { return column(column).getColumnName(); }
    public String getSchemaName(int column) throws SQLException { return named(column).getSchemaName(); }
    public int getPrecision(int column) throws SQLException { return column(column).getPrecision(); }
    public int getScale(int column) throws SQLException { return column(column).getScale(); }
    public String getTableName(int column) throws SQLException { return named(column).getTableName(); }
    public String getCatalogName(int column) throws SQLException { return named(column).getCatalogName(); }
    public int getColumnType(int column) throws SQLException { return column(column).getSqlType(); }
    public String getColumnTypeName(int column) throws SQLException { return column(column).getTypeName(); }
    public boolean isReadOnly(int column) throws SQLException { return column(column).isReadOnly(); }
    public boolean isWritable(int column) throws SQLException { return column(column).isWritable(); }
    public boolean isDefinitelyWritable(int column) throws SQLException
        {
        return column(column).isDefinitelyWritable();
        }
    public String getColumnClassName(int column) throws SQLException { return column(column).getClassName(); }

    public <T> T unwrap(Class<T> iface) throws SQLException
        {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw ErrorFactory.create(-22000, "unwrap to " + iface.getName());
        }

    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    }
