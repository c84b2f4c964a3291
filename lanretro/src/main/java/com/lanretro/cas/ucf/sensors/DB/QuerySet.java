package com.lanretro.cas.ucf.sensors.DB;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The queries of one "QuerySet.&lt;s&gt;" key. Each row of the first (primary) query becomes an
 * event; the later queries add their columns to it.
 *
 * <pre>
 * QuerySet.&lt;s&gt;.Query.&lt;q&gt;.Name               the query's name; it keys the saved position
 * QuerySet.&lt;s&gt;.Query.&lt;q&gt;.SQL                the SQL, one ? per parameter
 * QuerySet.&lt;s&gt;.Query.&lt;q&gt;.Param.&lt;n&gt;.Field    1-based field of the first query that fills the n-th ?
 * QuerySet.&lt;s&gt;.Query.1.Param.&lt;n&gt;.InitQuery  where to start under InitialReadPolicy 1
 * QuerySet.&lt;s&gt;.Query.1.Param.&lt;n&gt;.InitValue  where to start otherwise; "0" when not set
 * </pre>
 */
class QuerySet {

    private final Query[] queries;
    private ResultSet primaryQueryResultSet;
    private boolean moreToRead;

    QuerySet(PropertiesExt prop, String initialReadPolicy, String querySetKey) throws DBSensorException {
        final List<String> queryKeys = childKeys(prop, querySetKey + ".Query");
        if (queryKeys.isEmpty()) {
            throw new DBSensorException(querySetKey + " has no Query");
        }
        queries = new Query[queryKeys.size()];
        for (int q = 0; q < queries.length; q++) {
            final String queryKey = queryKeys.get(q);
            final String sql = prop.getProperty(queryKey + ".SQL");
            if (sql == null || sql.trim().isEmpty()) {
                throw new DBSensorException(queryKey + ".SQL is not configured");
            }
            final List<String> paramKeys = childKeys(prop, queryKey + ".Param");
            final int paramCount = paramKeys.isEmpty() ? 0 : number(paramKeys.get(paramKeys.size() - 1));
            queries[q] = new Query(prop.getProperty(queryKey + ".Name", queryKey), sql, paramCount);
            for (String paramKey : paramKeys) {
                final int paramIndex = number(paramKey);
                final int fieldIndex = number(prop.getProperty(paramKey + ".Field"), paramKey + ".Field");
                if (q == 0) {
                    // The init query is only run under the policy that starts from the end.
                    queries[q].setQueryParam(paramIndex - 1, new QueryParamLastPositionStyle(paramIndex, fieldIndex, queries[0],
                            Const.XML_INITIAL_END.equals(initialReadPolicy) ? prop.getProperty(paramKey + ".InitQuery") : null,
                            prop.getProperty(paramKey + ".InitValue", "0")));
                } else {
                    queries[q].setQueryParam(paramIndex - 1, new QueryParam(paramIndex, fieldIndex, queries[0]));
                }
            }
        }
    }

    /**
     * @return the keys one level below the prefix, such as "QuerySet.1.Query.2", by their number
     */
    private static List<String> childKeys(PropertiesExt prop, String prefix) throws DBSensorException {
        final Set<String> keys = prop.getDistinctChildKeyNameSet(prefix);
        final List<String> children = new ArrayList<>();
        if (keys != null) {
            for (String key : keys) {
                number(key);
                children.add(key);
            }
        }
        children.sort(Comparator.comparingInt(key -> Integer.parseInt(key.substring(key.lastIndexOf('.') + 1))));
        return children;
    }

    /**
     * @return the number after the key's last dot
     */
    private static int number(String key) throws DBSensorException {
        return number(key.substring(key.lastIndexOf('.') + 1), key);
    }

    /**
     * @return the text as a number, which must be 1 or more
     */
    private static int number(String text, String key) throws DBSensorException {
        try {
            final int number = Integer.parseInt(String.valueOf(text).trim());
            if (number > 0) {
                return number;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new DBSensorException("A number of 1 or more is expected in " + key + ", not \"" + text + "\"");
    }

    /**
     * @return the queries; the first is the primary query
     */
    Query[] queries() {
        return queries;
    }

    ResultSet getPrimaryQueryResultSet() {
        return primaryQueryResultSet;
    }

    void setPrimaryQueryResultSet(ResultSet primaryQueryResultSet) {
        this.primaryQueryResultSet = primaryQueryResultSet;
    }

    boolean isMoreToRead() {
        return moreToRead;
    }

    /**
     * @return the value given
     */
    boolean setMoreToRead(boolean moreToRead) {
        this.moreToRead = moreToRead;
        return moreToRead;
    }
}
