/*
 * Base class for one result or parameter column: it holds the column's identity, read from an
 * IntMap name table, and turns stored values into Java types. The first constructor reads ids,
 * flags and name bounds from a record in the table; the column name and the table, schema, catalog
 * and domain names are then decoded on first request and cached. readColumnInfo must run before
 * those name getters, because it sets nameTable and the indexes they read, and setDataOffsets must
 * run before isNullAt. Every getter and setter throws -22006 unless a subclass overrides it. The
 * narrow integer, floating point, decimal, object and calendar variants all go through a few
 * overridable primitives such as getLong, getString, setLong and getDate.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Subclasses supply the type-specific primitives, and the conversions and checks shared by all
 * column types are built on top of them.
 */
abstract class AbstractColumn {


    // ********************************** References **********************************
    // Receives conversion warnings.
    protected WarningSink        warnings                     = null;

    // For META data columns
    protected IntMap             nameTable;

    // ********************************** Column information **********************************
    //For data columns
    private int                  columnNumber;
    /**
     * Zero means the column has no table; the name getters then return "" and writeColumnInfo and
     * readColumnInfo skip the column.
     */
    private int                  tableId;
    private int                  domainId;
    /**
     * Decimal-coded flags. (flags / 10) & 7 selects writability and (flags / 100) % 10 selects
     * case, sign or currency; for example 20 gives 2, so the column is read-only, and its hundreds
     * digit of 0 makes it case sensitive.
     */
    private int                  unnamedFlags;
    private String               columnName                   = null;
    private boolean              nullable;
    protected int                columnIndex;



    //For meta data columns
    // Indexes into the name table for the meta data names.
    private int                  tableNameRef;
    private int 				 schemaNameRef;
    private int					 catalogNameRef;
    private int					 domainNameRef; 
    /**
     * Each cached name stays null until its getter first decodes it, so the table is read at most
     * once per name.
     */
    private String               cachedTableName              = null;
    private String 				 cachedSchemaName			  = null;
    private String				 cachedCatalogName			  = null;
    protected String			 cachedDomainName 			  = null;

 
    // ********************************** Offset information **********************************

    protected int                dataOffset;                  // Offset into buffert where data for column starts.
    /**
     * isNullAt passes this offset, not dataOffset, to the codec's null check.
     */
    protected int                dataOutOffset;               // Offset into buffert where meta data for column starts.


    /**
     * Passed with nameStart to source.setIntPos to place the reader before the name characters are
     * read.
     */
    private int                  nameOffset;                  // Offset into nametab.
    // Name table the column name is read from; released once the name has been read.
    private IntMap               source;
    /**
     * Read in the constructor from the record at reference + 4; nameLength comes from reference +
     * 5.
     */
    private int                  nameStart;
    private int                  nameLength;

    
    
    
    
    
    /**
     * Returns the column name, reading it from <code>source</code> at <code>nameOffset</code>
     * for <code>nameLength</code> characters the first time it is requested.
     */
    final String getColumnName() {
        // Either the name is already cached or the table it is read from is still held; the second
        // constructor satisfies this by setting the name to "".
        assert columnName != null || source != null;
        if (columnName == null) {
            source.setIntPos(this.nameOffset, this.nameStart);
            columnName = this.source.readStrLatin1orNcharChars(nameLength);
            // After the first read the cached string alone answers later calls, so dropping the
            // table reference here cannot break them.
            source = null;
        }
        assert columnName != null;
        return columnName;
    }
    
    // Constructor for data columns
    AbstractColumn(IntMap source, int nameOffset, int reference, int dataOffset, boolean nullable, int columnIndex) {
        this.source = source;
        this.nameOffset = nameOffset;
        tableId = source.getInt(reference + 1 + 5);
        columnNumber = source.getInt(reference + 1 + 6);
        domainId = source.getInt(reference + 1 + 7);
        unnamedFlags = source.getInt(reference + 1 + 8);

        nameStart = source.getInt(reference + 1 + 3);
        nameLength = source.getInt(reference + 1 + 4);
        this.dataOffset = dataOffset;
        this.nullable = nullable;
        this.columnIndex = columnIndex;
        assert nameLength >= 0;
    }
    
    
    // Constructor for columns without name information
    AbstractColumn(int offset) {
        this.dataOffset = offset;
        tableId = 0;
        columnNumber = 0;
        domainId = 0;
        unnamedFlags = 0;
        columnName = "";
        nullable = true;
        columnIndex = 0;
    }

    void setWarnings(WarningSink w) {
        warnings = w;
    }

    /**
     * A failing getTypeName is reported as "ERROR!" instead of propagating, while getDataLength is
     * not guarded. The name comes from the field, so it prints as null until getColumnName has
     * run.
     */
    public String toString() {
        String t;
        try {
            t = getTypeName();
        } catch (Exception e) {
            t = "ERROR!";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Column ").append(columnName).append('\n');
        sb.append("Type name:     ").append(t);
        sb.append(nullable ? " " : " NOT ").append("NULL").append('\n');
        sb.append("Table id:      ").append(tableId).append('\n');
        sb.append("Column number: ").append(columnNumber).append('\n');
        sb.append("Domain id:     ").append(domainId).append('\n');
        sb.append("Unnamed:       ").append(unnamedFlags).append('\n');
        sb.append("Data offset:   ").append(dataOffset).append('\n');
        sb.append("Data out offset:   ").append(dataOutOffset).append('\n');
        sb.append("Data length:   ").append(getDataLength());
        return sb.toString();
    }

    abstract int getDataLength();

    abstract int getPrecision() throws SQLException;

    abstract int getScale() throws SQLException;


    abstract String getTypeName() throws SQLException;

    abstract Object getObject(ReplyHandler r, RowValueCodec c) throws SQLException;

    abstract String getClassName() throws SQLException;

    // java.sql.Types code, for ResultSetMetaData.getColumnType.
    abstract int getSqlType();

    /**
     * Uses the precision as the display width unless a subclass overrides it.
     */
    int getDisplaySize() throws SQLException {
        return getPrecision();
    }



    final boolean isNullable() {
        return nullable;
    }

    boolean isBinary() {
        return false;
    }

    boolean isSearchable() {
        return true;
    }

    final boolean isWritable() {
        // Codes 2 and 3 both make the column not writable; for flags 35, (35 / 10) & 7 is 3.
        if (((unnamedFlags / 10) & 7) == 2 || ((unnamedFlags / 10) & 7) == 3) {
            return false;
        }
        return true;
    }

    final boolean isReadOnly() {
        if (((unnamedFlags / 10) & 7) == 2 || ((unnamedFlags / 10) & 7) == 3) {
            return true;
        }
        return false;
    }
    
    /**
     * Only code 3 counts here, and isReadOnly also returns true for that same code.
     */
    final boolean isDefinitelyWritable() {
        if (((unnamedFlags / 10) & 7) == 3) {
            return true;
        }
        return false;
    }

    // 0,1 - case sensitive, 2 - signed, 3 - currency
    final boolean isCaseSensitive() {
        if (((unnamedFlags / 100) % 10) < 2) {
            return true;
        }
        return false;
    }

    /**
     * Not final, so a subclass can report signedness from its type instead of from the flags.
     */
    boolean isSigned() {
        if (((unnamedFlags / 100) % 10) == 2) {
            return true;
        }
        return false;
    }

    final boolean isCurrency() {
        if (((unnamedFlags / 100) % 10) == 3) {
            return true;
        }
        return false;
    }

    
    
    /**
     * Default for an accessor the column type does not support: it raises -22006, and so does
     * every other non-overridden getter and setter below.
     */
    InputStream getAsciiStream(ReplyHandler r, RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }



    /**
     * Shared by both BigDecimal getters. A null string, meaning SQL NULL, gives null, and blank or
     * unparsable text raises -22093; for example " 12.50 " is trimmed to "12.50" and parsed with
     * scale 2.
     */
    private BigDecimal parseBigDecimal(RowValueCodec c) throws SQLException {
        String s = getString(c);
        if (s == null) {
            return null;
        }
        BigDecimal ret = null;
        String trimmed;
        if ((trimmed = s.trim()).length() == 0) {
            throwInvalidDecimal(s);
        }
        try {
            ret = new BigDecimal(trimmed);
        } catch (NumberFormatException nfe) {
            throwInvalidDecimal(s);
        }
        return ret;
    }

    BigDecimal getBigDecimal(RowValueCodec c) throws SQLException {
        return parseBigDecimal(c);
    }

    /**
     * Digits are lost only when the parsed scale exceeds the requested one, so that case alone
     * adds the -22040 warning. For example, 1.235 at scale 2 warns and rounds half-even to 1.24,
     * while 1.5 at scale 3 becomes 1.500 silently.
     */
    BigDecimal getBigDecimalScaled(RowValueCodec c, int scale) throws SQLException {
        BigDecimal ret = parseBigDecimal(c);
        if (ret != null) {
            if (ret.scale() > scale) {
                warnings.addWarning(ErrorFactory.toWarning(ErrorFactory.create(-22040)));
            }
            ret = ret.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        }
        return ret;
    }

    InputStream getCharacterStream(ReplyHandler r, RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    /*
     * Getters
     */

    boolean getBoolean(RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    /**
     * Range check by round trip: the long is cast down and compared, so 300 becomes 44 as a byte,
     * the values differ and -22047 is raised.
     */
    final byte getByte(RowValueCodec c) throws SQLException {
        long value = this.getLong(c);
        byte ret = (byte) value;
        if (value != ret) {
            throw ErrorFactory.create(-22047);
        }
        return ret;
    }

    byte[] getBytes(RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    Date getDate(RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    /**
     * A SQL NULL reads as 0. Overflowing text such as "1e400" parses to infinity and raises
     * -22047, and "NaN" parses to NaN and raises -22046.
     */
    double getDouble(RowValueCodec c) throws SQLException {
        String s = getString(c);
        if (s == null) {
            return 0;
        }
        double ret = 0;
        try {
            ret = Double.parseDouble(s);
        } catch (NumberFormatException nfe) {
            // throwInvalidDecimal always throws, so ret is returned only when parsing succeeded.
            throwInvalidDecimal(s);
        }
        if (Double.isInfinite(ret)) {
            throw ErrorFactory.create(-22047);
        }
        if (Double.isNaN(ret)) {
            throw ErrorFactory.create(-22046);
        }
        return ret;
    }

    /**
     * Same steps as getDouble, except that the float range overflows sooner: "1e40" becomes
     * infinity and raises -22047.
     */
    float getFloat(RowValueCodec c) throws SQLException {
        String s = getString(c);
        if (s == null) {
            return 0;
        }
        float ret = 0;
        try {
            ret = Float.valueOf(s).floatValue();
        } catch (NumberFormatException nfe) {
            throwInvalidDecimal(s);
        }
        if (Float.isInfinite(ret)) {
            throw ErrorFactory.create(-22047);
        }
        if (Float.isNaN(ret)) {
            throw ErrorFactory.create(-22046);
        }
        return ret;
    }

    /**
     * For example, 3000000000 from getLong casts to -1294967296, which differs, so -22047 is
     * raised instead of a wrapped value.
     */
    int getInt(RowValueCodec c) throws SQLException {
        long value = getLong(c);
        int ret = (int) value;
        if (value != ret) {
            throw ErrorFactory.create(-22047);
        }
        return ret;
    }

    long getLong(RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    final short getShort(RowValueCodec c) throws SQLException {
        long value = getLong(c);
        short ret = (short) value;
        if (value != ret) {
            throw ErrorFactory.create(-22047);
        }
        return ret;
    }

    String getString(RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    String getNString(RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }


    int getChars(RowValueCodec c, char[] cbuf) throws SQLException {
        throw ErrorFactory.create(-22006);
    }


    Time getTime(RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }


    Timestamp getTimestamp(RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }
    
    InputStream getBinaryStream(ReplyHandler r, RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }


    /*
     * Setters
     */
    void setAsciiStream(ReplyHandler ph, RowValueCodec c, InputStream x, int length) throws SQLException {
        throw ErrorFactory.create(-22006);
    }
    
    
    void setBinaryStream(RowValueCodec c, InputStream x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    void setBigDecimal(RowValueCodec c, BigDecimal x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    void setBinaryStream(ReplyHandler r, RowValueCodec c, InputStream x, int length) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    void setNCharacterStream(RowValueCodec c, InputStream x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }
    
    void setBoolean(RowValueCodec c, boolean x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    final void setByte(RowValueCodec c, byte x) throws SQLException {
        setLong(c, x);
    }

    void setBytes(ReplyHandler r, RowValueCodec c, byte[] x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    void setCharacterStreamReader(ReplyHandler r, RowValueCodec c, Reader reader, int length) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    void setCharacterStreamOf(RowValueCodec c, Reader reader) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    void setDate(RowValueCodec c, Date x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    void setDouble(RowValueCodec c, double x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    void setFloat(RowValueCodec c, float x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    final void setInt(RowValueCodec c, int x) throws SQLException {
        setLong(c, x);
    }

    void setLong(RowValueCodec c, long x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    /**
     * The NOT NULL check runs before the codec is touched, so a rejected call changes nothing.
     */
    final void setNull(RowValueCodec c) throws SQLException {
        if (!nullable) {
            throw ErrorFactory.create(-22029);
        }
        c.setNull(this);
    }

    final void setNullWithType(RowValueCodec c, int sqlType) throws SQLException {
        // The SQL type is ignored.
        setNull(c);
    }

    void setObject(ReplyHandler r, RowValueCodec c, Object x) throws SQLException {
        // A null object is stored as NULL through setNull, which rejects it on a NOT NULL column.
        // Only the listed types are dispatched; anything else, such as Short or Byte, raises -22006.
        if (x == null) {
            setNull(c);
            return;
        }
        if (x instanceof String) {
            setString(r, c, (String) x);
            return;
        }
        if (x instanceof BigDecimal) {
            setBigDecimal(c, (BigDecimal) x);
            return;
        }
        if (x instanceof Boolean) {
            setBoolean(c, ((Boolean) x).booleanValue());
            return;
        }
        // Integer, like the final setByte, setShort and setInt, widens into setLong, so a subclass
        // overrides only setLong for all integer widths.
        if (x instanceof Integer) {
            setInt(c, ((Integer) x).intValue());
            return;
        }
        if (x instanceof Long) {
            setLong(c, ((Long) x).longValue());
            return;
        }
        if (x instanceof Float) {
            setFloat(c, ((Float) x).floatValue());
            return;
        }
        if (x instanceof Double) {
            setDouble(c, ((Double) x).doubleValue());
            return;
        }
        if (x instanceof byte[]) {
            setBytes(r, c, (byte[]) x);
            return;
        }
        if (x instanceof Date) {
            setDate(c, (Date) x);
            return;
        }
        if (x instanceof Time) {
            setTime(c, (Time) x);
            return;
        }
        if (x instanceof Timestamp) {
            setTimestamp(c, (Timestamp) x);
            return;
        }
        if (x instanceof java.sql.Clob) {
            setClob(r, c, (java.sql.Clob) x);
            return;
        }
        if (x instanceof java.sql.Blob) {
            setBlob(r, c, (java.sql.Blob) x);
            return;
        }
        throw ErrorFactory.create(-22006);
    }


    /**
     * Adds no checks of its own and behaves exactly like setObject; setObjectChecked does the
     * same.
     */
    final void setObjectTyped(ReplyHandler r, RowValueCodec c, Object x) throws SQLException {
        setObject(r, c, x);
    }


    final void setObjectChecked(ReplyHandler r, RowValueCodec c, Object x) throws SQLException {
       setObject(r, c, x);
    }

	final void setShort(RowValueCodec c, short x) throws SQLException {
        setLong(c, x);
    }

    void setString(ReplyHandler r, RowValueCodec c, String x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    void setTime(RowValueCodec c, Time x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }


    void setTimestamp(RowValueCodec c, Timestamp x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }


    void setUnicodeStream(
            ReplyHandler r,
            RowValueCodec c,
            InputStream x,
            int length)
            throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    /**
     * Static and unconditional: these unsupported kinds (array, ref, row id, SQLXML, NClob, URL)
     * raise -22006 for every column type.
     */
    static Array getArray() throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    java.sql.Blob getBlob(ReplyHandler r, RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    Reader getReader(ReplyHandler r, RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }


    java.sql.Clob getClob(ReplyHandler r, RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    /**
     * Shifts the value from getDate forward by the calendar's zone and DST offsets and changes
     * that object in place. For example, a zone offset of 3600000 ms with DST 0 moves it one hour
     * later; getDate must return a non-null value here.
     */
    final Date getDateWithCalendar(RowValueCodec c, Calendar cal) throws SQLException {
        Date d = getDate(c);
        // Both offsets are taken from the calendar's own current time, not from the date being
        // converted.
        int zone = cal.get(Calendar.ZONE_OFFSET);
        int dst = cal.get(Calendar.DST_OFFSET);
        d.setTime(d.getTime() + zone + dst);
        return d;
    }

    /**
     * The type map is ignored; the result is the same as from getObject.
     */
    Object getObjectWithMap(ReplyHandler r, RowValueCodec c, Map map) throws SQLException {
        return getObject(r, c);
    }

    static Ref getRef() throws SQLException {
        throw ErrorFactory.create(-22006);
    }


    final Time getTimeWithCalendar(RowValueCodec c, Calendar cal) throws SQLException {
        Time t = getTime(c);
        int zone = cal.get(Calendar.ZONE_OFFSET);
        int dst = cal.get(Calendar.DST_OFFSET);
        t.setTime(t.getTime() + zone + dst);
        return t;
    }


    final Timestamp getTimestampWithCalendar(RowValueCodec c, Calendar cal) throws SQLException {
        Timestamp t = getTimestamp(c);
        int zone = cal.get(Calendar.ZONE_OFFSET);
        int dst = cal.get(Calendar.DST_OFFSET);
        t.setTime(t.getTime() + zone + dst);
        return t;
    }

    static void getRowId() throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    void setBlob(ReplyHandler r, RowValueCodec c, java.sql.Blob x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    void setClob(ReplyHandler r, RowValueCodec c, java.sql.Clob x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    /**
     * The reverse of getDateWithCalendar: the offsets are subtracted, and the caller's Date object
     * is itself changed before it is stored.
     */
    final void setDateWithCalendar(RowValueCodec c, Date x, Calendar cal) throws SQLException {
        int zone = cal.get(Calendar.ZONE_OFFSET);
        int dst = cal.get(Calendar.DST_OFFSET);
        x.setTime(x.getTime() - zone - dst);
        setDate(c, x);
    }

    static void getSQLXML() throws SQLException {
        throw ErrorFactory.create(-22006);
    }


    final void setTimeWithCalendar(RowValueCodec c, Time x, Calendar cal) throws SQLException {
        int zone = cal.get(Calendar.ZONE_OFFSET);
        int dst = cal.get(Calendar.DST_OFFSET);
        x.setTime(x.getTime() - zone - dst);
        setTime(c, x);
    }

    final void setTimestampWithCalendar(RowValueCodec c, Timestamp x, Calendar cal) throws SQLException {
        int zone = cal.get(Calendar.ZONE_OFFSET);
        int dst = cal.get(Calendar.DST_OFFSET);
        x.setTime(x.getTime() - zone - dst);
        setTimestamp(c, x);
    }


    static void getNClob() throws SQLException {
        throw ErrorFactory.create(-22006);
    }




    ////////////////////////////// Other internal handling ////////////////////////////////////

    final boolean isNullAt(RowValueCodec codec) throws SQLException {
        return codec.checkNull(this, dataOutOffset);
    }


    void setDataOffsets(int dataOffset, int dataOutOffset) {
        this.dataOffset = dataOffset;
        this.dataOutOffset = dataOutOffset;
    }
    
    
    // Left-pads with zeros to a width of ten characters.
    static String zeroPad(String s) {
        if (s.length() < 10) {
            return new StringBuffer().append(ErrorFactory.repeat('0', 10 - s.length())).append(s).toString();
        }
        return s;
    }


    // Left-pads with zeros so that the last '.' ends up at index 19.
    static String zeroPadToDecimalPoint(String s) {
        int point;
        // For example, "123.45" has its point at 3, so 16 zeros are prepended. Without a '.',
        // lastIndexOf gives -1 and 20 zeros are added.
        if ((point = s.lastIndexOf('.')) < 19) {
            return new StringBuffer().append(ErrorFactory.repeat('0', 19 - point)).append(s).toString();
        }
        return s;
    }
    
    
    /**
     * Appends this column's table reference at offset and returns the next free position. It
     * writes nothing when tableId is 0, three ints without a domain and five with one; for tableId
     * 7 and domainId 0 it returns offset + 3.
     */
    int writeColumnInfo(IntMap map, int offset) {
        int pos = offset;
        // Shift binds looser than addition, so this checks room for (pos + 5) * 64; pos 2 tests
        // 448, and if there is not enough room the data array doubles in size.
        if (! map.hasRoomFor(pos + 5 << 6)) {
			map.resize(map.data.length << 1);
		}
        if (tableId != 0) {
            map.setInt(pos++, 147464);
            map.setInt(pos++, tableId);
            map.setInt(pos++, columnNumber);
            if (domainId != 0) {
                map.setInt(pos++, 69642);
                map.setInt(pos++, domainId);
            }
        }
        return pos;
    }


    /**
     * Assigns consecutive indexes starting at colindex: table, schema, catalog, one skipped slot,
     * then the domain if there is one. With colindex 10 and a domain this gives 10, 11, 12, 14 and
     * returns 15, or returns 14 without a domain.
     */
    int readColumnInfo(IntMap map, int colindex) {
        int pos = colindex;
        if (tableId != 0) {
        	tableNameRef = pos++;
            schemaNameRef     = pos++;
            catalogNameRef	 	  = pos++;
            pos++;
            if (domainId != 0){
                domainNameRef = pos++;
            }
            nameTable = map;
        }
        return pos;
    }
    
    final String getTableName() throws SQLException {
    	int tablePos = this.tableNameRef, offset, tableLength, maxNbr = -1;
    	if (0 == tableId) {
    		return "";
    	} 
    	if (null == cachedTableName) {
    		// Despite its name, this entry acts as an end offset, since the bytes read are this
    		// value minus the start; -1 means there is no name.
    		tableLength = nameTable.getInt(tablePos + 1);
    		if (-1 == tableLength) {
    			cachedTableName = "";
    		} else {
    			// The start offset is the first non-negative entry found scanning down from the
    			// name's index to index 4; if none is found it is 0. For example, entries 18 at
    			// tablePos and 25 at tablePos + 1 read 7 bytes from offset 18.
    			for (int ind = tablePos; ind >= 4 && maxNbr < 0; ind--) {
    				maxNbr = nameTable.getInt(ind);
    			}
    			offset = Math.max(0, maxNbr);
    			// The reader's base position comes from entry 2 of the same table, so all names
    			// are read from one shared area.
    			nameTable.setIntPos(nameTable.getInt(2) + 1, offset);
    			cachedTableName = nameTable.readStrLatin1orNcharBytes(tableLength
    					- offset);
    		}
    	}
    	return cachedTableName;    
    }
    
    
    final String getSchemaName() throws SQLException {
    	int offset, schemaPos = schemaNameRef, schemaLength, maxNbr = -1;
    	if (0 == tableId) {
    		return "";
    	} 
    	if (null == cachedSchemaName) {
    		// Uses the same end-offset, backward-scan and read steps as getTableName, applied to
    		// the schema index.
    		schemaLength = nameTable.getInt(schemaPos + 1);
    		if (-1 == schemaLength) {
    			cachedSchemaName = "";
    		} else { 
    			for (int ind = schemaPos; ind >= 4 && maxNbr < 0; ind--) {
    				maxNbr = nameTable.getInt(ind);
    			}
    			offset = Math.max(0, maxNbr);
    			nameTable.setIntPos(nameTable.getInt(2) + 1, offset);
    			cachedSchemaName = nameTable.readStrLatin1orNcharBytes(schemaLength
    					- offset);
    		}
    	}
    	return cachedSchemaName;    
    	}
    
    
    final String getCatalogName() throws SQLException {
    	int offset, catalogPos = this.catalogNameRef, catalogLength, maxNbr = -1;
    	if (0 == tableId) {
    		return "";
    	} 
    	if (null == cachedCatalogName) {
    		// Uses the same steps as getTableName, applied to the catalog index.
    		catalogLength = nameTable.getInt(catalogPos + 1);
    		if (-1 == catalogLength) {
    			cachedCatalogName = "";
    		} else {
    			for (int ind = catalogPos; ind >= 4 && maxNbr < 0; ind--) {
    				maxNbr = nameTable.getInt(ind);
    			}
    			offset = Math.max(0, maxNbr);
    			nameTable.setIntPos(nameTable.getInt(2) + 1, offset);
    			cachedCatalogName = nameTable.readStrLatin1orNcharBytes(catalogLength
    					- offset);
    		}
    	}
    	return cachedCatalogName;

    	}
    
    
    // Falls back to the type name when the column has no domain.
    final String getDomainName() throws SQLException {
    	int offset, domainEnd, maxNbr = -1; 
    	if (null == cachedDomainName) {
    		if (0 != this.domainId) {
    			domainEnd = domainNameRef;
    			// The local domainEnd first holds the ref; from here it holds the end offset read
    			// from the table, not an id.
    			domainEnd = nameTable.getInt(domainEnd + 1);
    			if (-1 == domainEnd) {
    				cachedDomainName = "";
    			} else {
    				// The scan starts from the domain index, since domainEnd now holds an offset
    				// rather than an index.
    				for (int ind = domainNameRef; ind >= 4 && maxNbr < 0; ind--) {
    					maxNbr = nameTable.getInt(ind);
    				}
    				offset = Math.max(0, maxNbr);
    				nameTable.setIntPos(nameTable.getInt(2) + 1, offset);
    				cachedDomainName = nameTable.readStrLatin1orNcharBytes(domainEnd
    						- offset);
    			}
    		} else {
    			// Cached like the other names, so getTypeName runs once for a column without a
    			// domain.
    			cachedDomainName = getTypeName();

    		}
    	}
    	return cachedDomainName;       
    }



	static URL getUrl() throws SQLException {
		throw ErrorFactory.create(-22006);
	}
    
    /**
     * Always throws. The message carries the type name, at most 20 characters of the value and the
     * target class, and an error from getTypeName propagates in place of -22093.
     */
    private void throwInvalidDecimal(String value) throws SQLException {
        throw ErrorFactory.create(-22093,
                getTypeName(),
                ErrorFactory.truncate(value, 20),
                "java.math.BigDecimal");
    }

}
