package com.lanretro.cas.ucf.sensors.DB;

import java.sql.Types;

/**
 * A column of a query's result: its label, its type and the value it had in the last row read.
 */
class QueryField {

    /**
     * The kinds of value that the sensor converts; anything else is sent as text.
     */
    enum Type {
        CHAR, TIMESTAMP, BYTES, INT, LONG, BOOL, FLOAT, DOUBLE, NUMBER, OTHER
    }

    private final String fieldName;
    private final Type type;
    private Object lastFieldValue;

    QueryField(String fieldName, int sqlType) {
        this.fieldName = fieldName;
        this.type = typeOf(sqlType);
    }

    String getFieldName() {
        return fieldName;
    }

    Type type() {
        return type;
    }

    Object getLastFieldValue() {
        return lastFieldValue;
    }

    /**
     * Keeps the value as read and returns it.
     */
    Object setLastFieldValue(Object lastFieldValue) {
        this.lastFieldValue = lastFieldValue;
        return lastFieldValue;
    }

    /**
     * Maps a {@link Types} code to the kind of value the driver returns for it.
     */
    static Type typeOf(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return Type.CHAR;
            case Types.TIMESTAMP:
                return Type.TIMESTAMP;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return Type.BYTES;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return Type.INT;
            case Types.BIGINT:
                return Type.LONG;
            case Types.BIT:
            case Types.BOOLEAN:
                return Type.BOOL;
            case Types.REAL:
                return Type.FLOAT;
            case Types.FLOAT:
            case Types.DOUBLE:
                return Type.DOUBLE;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return Type.NUMBER;
            default:
                return Type.OTHER;
        }
    }
}
