package com.lanretro.cas.ucf.sensors.DB;

import com.lanretro.cas.ucf.sensors.ReadDeviceException;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads rows from the configured query sets into event maps and saves the read position after each
 * set that returns rows.
 */
public class DBSensor extends DBSensorModule {
    private static final Logger logger = LoggerFactory.getLogger(DBSensor.class);

    public DBSensor(Settings config, Sink<Message> sink) {
        super(config, sink);
    }

    /**
     * Reads events from DB and stores them in the returned Collection.
     * 
     * The DB connection is closed when all query sets are broken.
     * 
     * 
     * @param maxEventsToReturn
     *            maximum number of events which should return method to the
     *            caller
     * @return Collection of events read from sensor device.
     * @throws Exception
     *             - ReadDeviceException on an unsupported product version or
     *             a database configuration error, InterruptedException when
     *             the thread is interrupted or the query is canceled, or
     *             another exception if reading fails.
     */
    @Override
    public Collection<Map<String, Object>> read(int maxEventsToReturn) throws Exception {
        // maxEventsToReturn is used as the initial capacity, so a negative value throws
        // IllegalArgumentException here.
        Collection<Map<String, Object>> events = new ArrayList<Map<String, Object>>(maxEventsToReturn);

        try {
            // The loop starts at the tail set. An empty read moves the head to the tail and makes
            // it current, so after size() empty reads the starting set is current again and the
            // loop ends. A set that returns rows stays current and is read again, unless it is the
            // starting set.
            QuerySet firstQuerySet = querySets.getLast();
            QuerySet querySet = firstQuerySet;
            do {
                int beforeEvents = events.size();
                readQuerySet(querySet, events, maxEventsToReturn - beforeEvents);
                // isInterrupted leaves the interrupt flag set for the caller.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                if (events.size() == beforeEvents) { // No records read, try next querySet
                    querySet = querySets.pollFirst();
                    querySets.addLast(querySet);
                } else { // Records read. Save last position
                    // The position is saved only when this pass added rows.
                    setLastPositionToProperties(querySet);
                }
            } while (events.size() < maxEventsToReturn && querySet != firstQuerySet);

            // If all querySets are broken -> close current connection
            if (querySets.size() == brokenQuerySets.size()) {
                closeConnection();
            }
        } catch (Exception ex) {
            // isFirstStart is cleared on any failure before the exception is rethrown.
            isFirstStart = false;
            throw ex;
        }

        return events;
    }

    /**
     * Reads at most maxEventsToReturn rows from the first query of the set. The open result set
     * stays in the set, so the next call continues from where this one stopped. The query runs at
     * most once per call.
     */
    private void readQuerySet(QuerySet querySet, Collection<Map<String, Object>> events, int maxEventsToReturn)
            throws SQLException, InterruptedException {
        Query[] queries = querySet.queries();
        // queries would be not empty
        Query query = queries[0];
        boolean queryExecuted = false;
        ResultSet query0ResultSet = querySet.getPrimaryQueryResultSet();
        try {
            // Once the previous result set is used up, it is closed and the query is run again
            // with the current parameter values.
            if (!querySet.isMoreToRead()) {
                if (query0ResultSet != null) {
                    query0ResultSet.close();
                }
                query0ResultSet = query.execute(this);
                querySet.setPrimaryQueryResultSet(query0ResultSet);
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                queryExecuted = true;
                // An empty result still counts as a successful read, but it adds no events.
                if (!querySet.setMoreToRead(query0ResultSet.next())) {
                    setQuerySetIsSuccessful(querySet);
                    return;
                }
            }
            QueryParam[] queryParams = query.getQueryParams();
            QueryField[] queryFields = query.getFields();
            for (int rowCount = 0; rowCount < maxEventsToReturn; rowCount++) {
                Map<String, Object> row = new HashMap<String, Object>(64);
                dbRowToMap(row, query, query0ResultSet);
                // the later queries add their columns for this row
                processOneQueryResult(row, queries, 1, new HashMap<Integer, String>());

                // temporary save event in array list
                events.add(row);

                // use lastFieldValue for param values
                for (QueryParam queryParam : queryParams) {
                    // Last-position parameters take the value of their field, which is 1-based,
                    // from the row just mapped, so the next execution starts after it. A timestamp
                    // becomes millis "." nanos: 1500 ms with 500000000 ns gives "1500.500000000".
                    if (queryParam instanceof QueryParamLastPositionStyle) {
                        int fieldIndex = queryParam.getFieldIndex();
                        QueryField field = queryFields[fieldIndex - 1];
                        Object lastId = field.getLastFieldValue();
                        if (queryParam.isTimestamp() && lastId instanceof Timestamp) {
                            lastId = ((Timestamp) lastId).getTime() + "." + ((Timestamp) lastId).getNanos();
                        }
                        queryParam.setParamValue(String.valueOf(lastId));
                    }
                }

                // When the rows run out, the query is run again with the updated parameters,
                // unless it already ran during this call.
                if (!querySet.setMoreToRead(query0ResultSet.next())) {
                    query0ResultSet.close();
                    if (queryExecuted) {
                        // no more records to read after retrying request
                        break;
                    }

                    query0ResultSet = query.execute(this);
                    querySet.setPrimaryQueryResultSet(query0ResultSet);
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    queryExecuted = true;

                    if (!querySet.setMoreToRead(query0ResultSet.next())) {
                        // no more records to read
                        break;
                    }
                }
            }
            // mark successful execution of query set
            setQuerySetIsSuccessful(querySet);
        } catch (SQLException e) {
            // These two messages are raised as errors and do not mark the set broken.
            String msg = e.getMessage();
            if (msg != null) {
                if (msg.contains("Invalid column name")) {
                    logger.error("Database query {} failed. Code: {}, error: {}",
                            query.getName(), e.getErrorCode(), e.getMessage());
                    throw new ReadDeviceException("Unsupported product version.", e);
                }
                if (msg.contains("The query was canceled")) {
                    logger.warn("Database query {}. {}", query.getName(), msg);
                    throw new InterruptedException();
                }
            }

            // Only the first failure of a set is logged. A set that is already broken fails
            // silently, and any rows it added stay in events.
            if (!brokenQuerySets.contains(querySet)) {
                logger.warn("Database query {} failed. {}", query.getName(), e.getMessage());
                brokenQuerySets.add(querySet);
            } else {
                return;
            }

            // If other sets still work, the error is swallowed. Once every set is broken, a raw
            // error means an earlier read succeeded, and no earlier success means a configuration
            // error.
            if (querySets.size() == brokenQuerySets.size()) {
                if (isFirstReadSuccessful) {
                    throw e;
                } else {
                    throw new ReadDeviceException("Database configuration error", e);
                }
            }
        }
    }

    /**
     * Processes query (which index in {@code queryIndex}), get its JDBC's {@link ResultSet} for processing, pull out all
     * value into provided {@code map} and do the same for the "next" query in the {@code queries} sequence.
     *
     * @param map a map which should be filled with SQL result set
     * @param queries set of SQL queries to be executed consequently
     * @param queryIndex index of next query in {@code queries}
     * @param queryIndex2ParamCombo param values last used for each query index, to skip repeated executions
     * @throws SQLException if error during SQL execution
     */
    private void processOneQueryResult(Map<String, Object> map, Query[] queries, int queryIndex,
            HashMap<Integer, String> queryIndex2ParamCombo) throws SQLException {
        // all queries were processed, nothing to do with this
        if (queryIndex >= queries.length) {
            return;
        }

        // The parameter values are joined into a key, for example "5" and "abc" give "5||abc||". A
        // query is skipped when its key matches the last one stored for its index. With a null
        // parameter array the key is null, so the query always runs.
        Query query = queries[queryIndex];
        QueryParam[] queryParams = query.getQueryParams();
        StringBuilder paramCombo = null;
        if (queryParams != null) {
            paramCombo = new StringBuilder();
            for (QueryParam queryParam : queryParams) {
                paramCombo.append(queryParam.getParamValue()).append("||");
            }
        }

        String paramComboStr = (paramCombo != null) ? paramCombo.toString() : null;
        String paramComboEntry = queryIndex2ParamCombo.get(queryIndex);
        boolean alreadyDoneQuery = paramComboEntry != null && paramComboEntry.equals(paramComboStr);

        // hasNext flag to indicate the query has some row in result set
        int curQueryIndex = queryIndex;
        ResultSet queryResultSet = null;
        boolean hasNext = !alreadyDoneQuery;

        if (hasNext) {
            try {
                // A paused query is treated as empty. A failed execution pauses the query, and its
                // key is still stored.
                if (query.isPaused()) {
                    hasNext = false;
                } else {
                    queryResultSet = query.execute(this);
                    hasNext = queryResultSet.next();
                }
            } catch (SQLException ex) {
                // turn off the failed query
                query.pause();
                hasNext = false;
            }

            // save combination of params with have been used with this query for further cases
            queryIndex2ParamCombo.put(queryIndex, paramComboStr);
        }

        // The next index is always processed, so the recursion depth equals the number of queries.
        if (!hasNext) {
            // the query hasn't any rows
            // if there are some queries if the queue, then process them
            curQueryIndex++;
            if (curQueryIndex < queries.length) {
                processOneQueryResult(map, queries, curQueryIndex, queryIndex2ParamCombo);
            }
        } else {
            // Every row is written into the same map, so later rows and later queries overwrite
            // fields with the same name.
            while (hasNext) {
                dbRowToMap(map, queries[queryIndex], queryResultSet);
                // pull the next row from ResultSet
                hasNext = queryResultSet.next();
            }

            // the last row was pulled out, go with the next query in line
            curQueryIndex++;
            if (curQueryIndex < queries.length) {
                processOneQueryResult(map, queries, curQueryIndex, queryIndex2ParamCombo);
            }
        }

        // close ResultSet for the query anyway
        if (queryResultSet != null) {
            try {
                queryResultSet.close();
            } catch (SQLException ex) {
                logger.warn("Cannot close ResultSet ({})", ex.getMessage());
            }
        }
    }

    /**
     * create a map of the row values from DB
     * 
     * @param map
     *            to put values
     * @param query
     *            is used to get field descriptions
     * @param queryResultSet
     *            is used to pull data
     * @throws SQLException - error during SQL execution
     */
    private static void dbRowToMap(Map<String, Object> map, Query query, ResultSet queryResultSet) throws SQLException {
        QueryField[] fields = query.getFields();
        if (fields != null) {
            // JDBC columns are 1-based, so field i is read from column i+1 by the pre-increment.
            for (int i = 0; i < fields.length;) {
                QueryField field = fields[i];
                Object value = field.setLastFieldValue(queryResultSet.getObject(++i));
                // Null values are stored as the field's last value but left out of the map.
                if (value != null) {
                    map.put(field.getFieldName(), toJavaType(field, value));
                }
            }
        } else {
            // The caller handles this like any other failure of the query set.
            throw new SQLException("Field list for query " + query + " is empty");
        }
    }

    /**
     * JDBC Driver returns values of many types. For not supported types default
     * value would be used: {@code value.toString()}. Basic types supported
     * explicitly.
     *
     * @param field field description which gives the value type
     * @param value value read from the result set
     * @return value was passed in or default representation for value of
     *         unsupported type.
     */
    private static Object toJavaType(QueryField field, Object value) {
        switch (field.type()) {
            case CHAR:
                return trim(String.valueOf(value));
            case TIMESTAMP:
                // Converted to epoch milliseconds. Any type other than Timestamp fails the cast.
                return ((Timestamp) value).getTime();
            case BYTES:
                return byteArrayToHexString((byte[]) value);
            // basic data types
            case INT:
            case LONG:
            case BOOL:
            case FLOAT:
            case DOUBLE:
                return value;
            case NUMBER: {
                BigDecimal num = (BigDecimal) value;
                // A scale of 0 gives an Integer when the value fits in int and a Long otherwise:
                // 42 gives 42, and 3000000000 stays a Long. Other scales give a double, so 1.50
                // gives 1.5, and 1E+3 (scale -3) gives 1000.0.
                if (num.scale() == 0) {
                    // it is an integer actually
                    long l = num.longValue();
                    int i = (int) l;
                    return ((l == i) ? (Object) i : l);
                } else {
                    return num.doubleValue();
                }
            }
            default:
                return value.toString();
        }
    }

}
