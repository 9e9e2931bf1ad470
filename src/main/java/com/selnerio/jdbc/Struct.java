package com.selnerio.jdbc;

import java.util.Map;

/**
 *	Implementation of the JDBC Struct interface.
**/
public class Struct implements java.sql.Struct
    {
    private Object[] attributes;
    private String typeName;
    protected Connection connection;
    protected int typeIndex;
    private TypeNameSource typeSource;

    /**
     * This contructor takes a pre built array of attributes and builds
     * a new struct from that.
     * @param typeName The name of the SQL Type
     * @param attributes The pre built array containing natural objects.
     */
    Struct(String typeName, Object[] attributes,
           TypeNameSource typeSource, Connection connection, int typeIndex)
        {
        this.attributes = attributes;
        this.typeName = typeName;
        // A given name takes precedence; the source is kept only when no name is given.
        if (typeName != null)
            this.typeSource = null;
        else
            this.typeSource = typeSource;
        this.connection = connection;
        this.typeIndex = typeIndex;
        }

    /**
     * Returns the contents of this struct as an array of Objects in the same
     * order in which they appear in the SQL definition.
     * @return The array of this objects attributes.
     */
    public Object[] getAttributes()
        {
        // Returns the stored array itself, so a caller's changes to it are visible to this Struct.
        return attributes;
        }

    /**
     * Same as getAttributes but the Map argument is ignored.
     * Map is not supported in this implementation.
     * @param ignored The Map argument is ignored in this implementation.
     * @return Same as getAttributes.
     */
    public Object[] getAttributes(Map ignored)
        {
        return attributes;
        }

    /**
     * Returns the SQL type name. If the constructor got no name, it is
     * resolved on first use.
     * @see java.sql.Struct#getSQLTypeName()
     */
    public String getSQLTypeName() throws java.sql.SQLException
        {
        if (typeName == null)
            {
            // Resolved on first use only; the source is dropped afterwards, so it is consulted at
            // most once.
            typeName = typeSource.resolveTypeName();
            assert typeName != null;
            typeSource = null;
            }
        return typeName;
        }

    /**
     * Build a string that can be used for the Struct in SQL statements.
     * The fields will be separated by ',' and surrounded by '\'' if
     * the member are strings. Null is written as null without
     * the quotes.<br>
     * Example: {'private','gold','great',null,2700,10000}
     */
    public String toString()
        {
        StringBuffer b = new StringBuffer();
        b.append('{');
        for (int i=0; i<attributes.length; i++)
            {
            if (i > 0) b.append(',');
            // Only String attributes are quoted; null is written as null, so {"a", null, 5} prints
            // as {'a',null,5}.
            if (attributes[i] instanceof String) b.append('\'');

            b.append(attributes[i]);
            if (attributes[i] instanceof String) b.append('\'');
            }
        b.append('}');
        return b.toString();
        }

    }
