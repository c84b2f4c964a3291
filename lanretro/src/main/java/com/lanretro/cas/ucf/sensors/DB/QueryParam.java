package com.lanretro.cas.ucf.sensors.DB;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A parameter (a ?) of a query. In a set's later query it takes the value of a field of the
 * first query's current row.
 */
class QueryParam {

    /** 1-based position of the ? in the query's SQL. */
    private final int paramIndex;
    /** 1-based index of the field of the set's first query that fills this parameter. */
    private final int fieldIndex;
    /** The set's first query, whose fields are known once it has been read on open. */
    private final Query primaryQuery;
    private String paramValue;

    QueryParam(int paramIndex, int fieldIndex, Query primaryQuery) {
        this.paramIndex = paramIndex;
        this.fieldIndex = fieldIndex;
        this.primaryQuery = primaryQuery;
    }

    int getParamIndex() {
        return paramIndex;
    }

    int getFieldIndex() {
        return fieldIndex;
    }

    /**
     * @return the value that was set, or else the value of the field in the first query's current
     *         row; a timestamp is given as "millis.nanos"
     */
    String getParamValue() {
        if (paramValue != null) {
            return paramValue;
        }
        final QueryField field = field();
        final Object value = field != null ? field.getLastFieldValue() : null;
        if (value instanceof Timestamp) {
            return ((Timestamp) value).getTime() + "." + ((Timestamp) value).getNanos();
        }
        return value != null ? String.valueOf(value) : null;
    }

    void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    boolean isTimestamp() {
        return fieldType() == QueryField.Type.TIMESTAMP;
    }

    /**
     * @return the type of the field this parameter takes its value from, OTHER while unknown
     */
    private QueryField.Type fieldType() {
        final QueryField field = field();
        return field != null ? field.type() : QueryField.Type.OTHER;
    }

    private QueryField field() {
        final QueryField[] fields = primaryQuery.getFields();
        return fields != null && fieldIndex <= fields.length ? fields[fieldIndex - 1] : null;
    }

    /**
     * Binds the value with the type of its field, so that the database compares like with like.
     */
    void bind(PreparedStatement pstmt) throws SQLException {
        final String value = getParamValue();
        if (value == null) {
            pstmt.setNull(paramIndex, Types.NULL);
            return;
        }
        switch (fieldType()) {
            case INT:
                pstmt.setInt(paramIndex, Integer.parseInt(value));
                break;
            case LONG:
                pstmt.setLong(paramIndex, Long.parseLong(value));
                break;
            case NUMBER:
                pstmt.setBigDecimal(paramIndex, new BigDecimal(value));
                break;
            case FLOAT:
            case DOUBLE:
                pstmt.setDouble(paramIndex, Double.parseDouble(value));
                break;
            case BOOL:
                pstmt.setBoolean(paramIndex, Boolean.parseBoolean(value));
                break;
            case TIMESTAMP:
                pstmt.setTimestamp(paramIndex, toTimestamp(value));
                break;
            default:
                pstmt.setString(paramIndex, value);
        }
    }

    /**
     * Reads a timestamp position kept as "millis" or "millis.nanos".
     */
    static Timestamp toTimestamp(String value) {
        final int dot = value.indexOf('.');
        final Timestamp timestamp = new Timestamp(Long.parseLong(dot < 0 ? value : value.substring(0, dot)));
        if (dot >= 0) {
            timestamp.setNanos(Integer.parseInt(value.substring(dot + 1)));
        }
        return timestamp;
    }

    @Override
    public String toString() {
        return "param " + paramIndex + " (field " + fieldIndex + ")";
    }
}
