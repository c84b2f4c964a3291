package com.lanretro.cas.ucf.sensors.DB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One query of a query set: its SQL, its parameters and the fields of its result.
 */
class Query {
    private static final Logger logger = LoggerFactory.getLogger(Query.class);

    private final String name;
    /** The SQL as the user wrote it. */
    private final String sql;
    private final QueryParam[] queryParams;
    private String querySQL;
    private QueryField[] fields;
    private boolean paused;

    Query(String name, String sql, int paramCount) {
        this.name = name;
        this.sql = sql;
        this.queryParams = new QueryParam[paramCount];
    }

    String getName() {
        return name;
    }

    /**
     * @return the SQL that is run, made by {@link #createResultQueryString()}
     */
    String getQuerySQL() {
        return querySQL;
    }

    /**
     * @return the fields read on the last open, or null when they could not be read
     */
    QueryField[] getFields() {
        return fields;
    }

    /**
     * @return the parameters, in the order of their ? in the SQL
     */
    QueryParam[] getQueryParams() {
        return queryParams;
    }

    /**
     * Checks that each ? of the SQL, outside quoted text, has its parameter.
     */
    void checkParameters() throws DBSensorException {
        int marks = 0;
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == '?' && !quoted) {
                marks++;
            }
        }
        if (marks != queryParams.length) {
            throw new DBSensorException("Query " + name + " has " + marks + " parameter marks but " + queryParams.length
                    + " parameters are configured");
        }
        for (int i = 0; i < queryParams.length; i++) {
            if (queryParams[i] == null) {
                throw new DBSensorException("Query " + name + ": parameter " + (i + 1) + " is not configured");
            }
        }
    }

    void createResultQueryString() {
        querySQL = toResultQueryString(sql);
    }

    /**
     * Drops the whitespace around the SQL and a closing semicolon, which JDBC drivers do not all
     * take.
     */
    static String toResultQueryString(String sql) {
        final String trimmed = sql.trim();
        return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1).trim() : trimmed;
    }

    /**
     * Reads the labels and types of the query's columns from the database, and resumes a paused
     * query. Fields that can't be read are left null, which fails the query set when it runs.
     */
    void readCustomAttributes(Connection connection) {
        paused = false;
        fields = null;
        try (PreparedStatement pstmt = connection.prepareStatement(querySQL)) {
            final ResultSetMetaData metaData = pstmt.getMetaData();
            if (metaData != null) {
                final QueryField[] newFields = new QueryField[metaData.getColumnCount()];
                for (int i = 0; i < newFields.length; i++) {
                    newFields[i] = new QueryField(metaData.getColumnLabel(i + 1), metaData.getColumnType(i + 1));
                }
                fields = newFields;
            }
        } catch (SQLException e) {
            logger.warn("{} - cannot read the fields of the query: {}", name, e.getMessage());
        }
    }

    /**
     * Binds the parameters and runs the query.
     */
    ResultSet execute(IConnectionManager connectionManager) throws SQLException {
        final PreparedStatement pstmt = connectionManager.getPreparedStatement(this);
        for (QueryParam queryParam : queryParams) {
            queryParam.bind(pstmt);
        }
        return pstmt.executeQuery();
    }

    /**
     * Stops running the query until the next open.
     */
    void pause() {
        paused = true;
    }

    boolean isPaused() {
        return paused;
    }

    void setQueryParam(int index, QueryParam queryParam) {
        queryParams[index] = queryParam;
    }

    @Override
    public String toString() {
        return name;
    }
}
