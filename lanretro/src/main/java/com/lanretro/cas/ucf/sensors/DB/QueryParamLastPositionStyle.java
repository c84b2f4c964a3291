package com.lanretro.cas.ucf.sensors.DB;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A parameter of a set's first query: it holds the last position read, so that the next execution
 * goes on after it. It starts from the init query's result or from the init value.
 */
class QueryParamLastPositionStyle extends QueryParam {

    /** The init query as the user wrote it; null when the read policy does not use it. */
    private final String initQueryText;
    private final String initValue;
    private String initQuery;
    private QueryField.Type initQueryType;

    QueryParamLastPositionStyle(int paramIndex, int fieldIndex, Query primaryQuery, String initQuery, String initValue) {
        super(paramIndex, fieldIndex, primaryQuery);
        this.initQueryText = initQuery;
        this.initValue = initValue;
    }

    String getInitQuery() {
        return initQuery;
    }

    String getInitValue() {
        return initValue;
    }

    /**
     * Takes the type of the init query's result, which decides how its value is read.
     */
    void setFieldType(ResultSet rs) throws SQLException {
        initQueryType = QueryField.typeOf(rs.getMetaData().getColumnType(1));
    }

    @Override
    boolean isTimestamp() {
        return initQueryType == QueryField.Type.TIMESTAMP || super.isTimestamp();
    }

    void createResultInitQuery() {
        initQuery = initQueryText != null ? Query.toResultQueryString(initQueryText) : null;
    }
}
