/*
 * Reads a database through a list of configured query sets and remembers, for each
 * last-position-style parameter, the value it has reached so reading can resume after a restart.
 * init turns the XML or merged properties into connection settings, a driver and query sets, and
 * prepares their SQL. open then connects lazily, seeds each last-position parameter from the
 * checkpoint file or from its init query, and counts repeated failures against a limit. Prepared
 * statements are cached per query on one shared connection and are dropped whenever that
 * connection is closed. close and writeCheckpoint persist positions to a properties file keyed by
 * query name and parameter index, and a separate read_policy.txt records the initial read policy
 * for each sensor.
 */
package com.lanretro.cas.ucf.sensors.DB;

import com.lanretro.cas.ucf.collector.CollectorFactory;
import com.lanretro.cas.ucf.sensors.InitSensorException;
import com.lanretro.cas.ucf.sensors.OpenDeviceException;
import com.lanretro.cas.ucf.util.XmlUtils;
import com.lanretro.lib.crypto.CryptoTools;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Bytes;
import com.lanretro.lib.util.Strings;
import com.lanretro.sensor.SensorModule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Common base for the database sensor modules.
 */
public abstract class DBSensorModule extends SensorModule implements IConnectionManager {

    private final static Logger logger = LoggerFactory.getLogger(DBSensorModule.class);

    /** Sets the JDBC create connection login timeout (in sec). */
    private final static int DATABASE_LOGIN_TIMEOUT = 30;

    /**
     * Filled by init from the QuerySet keys. open, closeConnection and close all walk every entry.
     */
    final LinkedList<QuerySet> querySets = new LinkedList<>();

    // sensor parameters
    private String databaseURL;
    private String databaseUserName;
    private String databasePassword;
    private boolean isDatabasePasswordEncrypted;
    private boolean isDatabasePasswordSymLibEncrypted;
    /**
     * Single lazily created connection shared by every query. Null means not connected, and
     * getConnection then creates one on demand.
     */
    private Connection connection;
    private String initialReadPolicy;
    /**
     * Consecutive open failures with the same cause. open compares this with
     * dbConnectionErrorsLimit at its start, and a successful open or close resets it.
     */
    private int openRetryCount = 0;
    /**
     * The failure that started the current streak. A new failure extends the streak only when it
     * matches this one, by SQL error code or by message.
     */
    private Exception openRetryReason;
    /**
     * Default of 3, which init can override with the dynamic DB_CONNECTION_ERRORS_LIMIT property.
     */
    private int dbConnectionErrorsLimit = 3;

    /**
     * Statement cache keyed by Query. The entries belong to the current connection, so
     * closeConnection closes and clears them all together.
     */
    private final Map<Query, PreparedStatement> pstmtMap = new ConcurrentHashMap<>();

    // file storing latest position
    private static final String LastPositionFileName = "database-checkpoint.properties";
    /**
     * Checkpoint file in the collector directory, or in the working directory when there are no
     * sensor properties.
     */
    private final File lastPositionFile;
    private final Properties lastPositionProperties = new Properties();
    /**
     * Set when a position changes in memory. saveLastPositionProperties writes the file only while
     * this is true.
     */
    private boolean lastPositionUpdated;
    /**
     * When true, the first open seeds positions from the init queries and ignores the checkpoint
     * file.
     */
    private boolean ignoreLastPositionOnStart;

    // the sensor start sequence
    boolean isFirstStart = true;
    /**
     * Set once any query set has run successfully. After that, the retry limit in open no longer
     * stops the sensor.
     */
    boolean isFirstReadSuccessful;

    /**
     * Indicates the query sets in which the queries failed, e.g. while the last position
     * was initialized inside the {@link #open}.
     */
    final Set<QuerySet> brokenQuerySets = new HashSet<>(0);

    /**
     * True only between a fully successful open and the next close or open. close saves positions
     * only in this state.
     */
    private boolean isDeviceOpened;
    /**
     * Chosen in init from the properties; getConnection uses it to open the connection.
     */
    private DBSensorDriver driver;

    /**
     * Constructor.
     *
     * @see SensorModule#SensorModule(Settings, Sink)
     */
    DBSensorModule(Settings config, Sink<Message> sink) {
        super(config, sink);
        // Resolved once here, after the super constructor has set sensorProperties. It then serves
        // as both the target of checkpoint I/O and a lock object in setInitialReadPolicy.
        lastPositionFile = makeLastPositionFile();
    }

    /**
     * Writes only the positions already recorded in lastPositionProperties. Unlike close, it does
     * not first copy the current parameter values.
     */
    @Override
    protected void writeCheckpoint() throws IOException {
        saveLastPositionProperties();
    }

    /**
     * Example: for a collector whose directory is dir, the file is
     * dir/database-checkpoint.properties.
     */
    private File makeLastPositionFile() {
        if (sensorProperties != null) {
            final String dir = CollectorFactory.getCollectorDir(sensorProperties.getCollector());
            return Paths.get(dir, LastPositionFileName).toFile();
        } else {
            return new File(LastPositionFileName);
        }
    }

    /**
     * Gathers every property element under the XML config into properties and passes them to the
     * private init, which does the real work.
     */
    @Override
    public final void init(Element config) {
        init(XmlUtils.nodeList2properties(config.getElementsByTagName("property")));
    }

    /**
     * Copies each query set's current parameter values into the checkpoint and saves it, but only
     * if open had completed. An IOException is logged, not thrown, so the connection is still
     * closed. The retry state is reset, so the next open starts a fresh failure count.
     */
    @Override
    public final void close() {
        if (isDeviceOpened) {
            isDeviceOpened = false;
            try {
                setLastPositionToProperties(querySets.toArray(new QuerySet[0]));
                saveLastPositionProperties();
            } catch (IOException e) {
                logger.warn("{} - could not write the last position to file: {} ", name, lastPositionFile);
            }
        }
        closeConnection();

        openRetryCount = 0;
        openRetryReason = null;
    }

    /**
     * Cancels running statements first, so a query still executing in the database is asked to
     * stop before the base shutdown runs.
     */
    @Override
    public void shutdown() {
        cancelQueries();
        super.shutdown();
    }

    /**
     * Returns the cached statement for this query. On first use it prepares one on the current
     * connection, connecting first if needed, and caches it.
     */
    @Override
    public PreparedStatement getPreparedStatement(Query query) throws SQLException {
        PreparedStatement pstmt = pstmtMap.get(query);
        if (pstmt == null) {
            pstmt = getConnection().prepareStatement(query.getQuerySQL());
            pstmtMap.put(query, pstmt);
            if (logger.isTraceEnabled()) {
                logger.trace("{} - {} created new statement: {}", name, query.getName(), query.getQuerySQL());
            }
        }
        return pstmt;
    }

    /**
     * Returns true when at least one query set is usable, and false for a retryable failure or
     * when there is nothing to read. Throws OpenDeviceException when the sensor must stop.
     */
    @Override
    public boolean open() {
        // Cleared first, so a failed open leaves the device marked closed and close will not save
        // positions.
        isDeviceOpened = false;

        // Throw an exception and stop the sensor if a limit of DBConnectionErrorsLimit is reached.
        if (openRetryCount >= dbConnectionErrorsLimit && !isFirstReadSuccessful) {
            // Example with the default limit of 3: three failed opens with the same cause bring
            // openRetryCount to 3. The fourth open then throws here, unless some query set has
            // already read successfully.
            OpenDeviceException ex = new OpenDeviceException(openRetryReason.getMessage());
            ex.setShowStackTrace(false);
            throw ex;
        }

        // Broken sets are re-evaluated from scratch on every open.
        brokenQuerySets.clear();

        // Corner case: no QuerySets configured.
        if (querySets.isEmpty()) {
            // Not error, but the sensor has nothing to read.
            return false;
        }

        try {
            getConnection(); // To avoid unwanted messages for invalid credentials.
        } catch (SQLException e) {
            // Case of invalid username or password,
            // so it is necessary to stop the sensor avoiding endless attempts to connect with invalid credentials.
            final int error = e.getErrorCode(); // 18456 (Microsoft SQL Server) and 1017 (Oracle) mean invalid credentials.

            // A repeat of the same SQL error code only extends the streak. Any other error starts
            // a new streak of 1 and is reported once, so repeated identical failures are not
            // logged again each time.
            if (openRetryReason instanceof SQLException && ((SQLException) openRetryReason).getErrorCode() == error) {
                openRetryCount++;
            } else {
                openRetryCount = 1;
                openRetryReason = e;
                if (error == 1017 /* invalid credentials */ || error == 18456 /* invalid credentials */) {
                    // Invalid credentials are passed to initiateExit with code 2 on their first
                    // occurrence, instead of being counted toward the retry limit.
                    initiateExit(2, "invalid database credentials. Error: %s.", e.getMessage());
                } else {
                    logger.error("{} - unable to connect to database: {}. Error: [{}] {}.", name, databaseURL, error, e.getMessage());
                }
            }
            // A connection failure ends this open as retryable; the seeding below needs a
            // connection.
            return false;
        }
        try {
            for (QuerySet querySet : querySets) {
                for (Query query : querySet.queries()) {

                    // The query reads its custom attributes from the live connection before its
                    // parameters are seeded.
                    query.readCustomAttributes(getConnection());

                    for (QueryParam queryParam : query.getQueryParams()) {
                        if (queryParam instanceof QueryParamLastPositionStyle) {
                            String initValue;
                            // Only the first open after start honours ignoreLastPositionOnStart.
                            // Later reopens resume from the checkpoint.
                            if (ignoreLastPositionOnStart && isFirstStart) {
                                // Ignore the last position. Fetch data from the current tracking field max value.
                                initValue = null;
                            } else {
                                // Retrieve the last position, saved by previous sensor run.
                                initValue = getLastPosition(query, queryParam);
                            }
                            // A null position, whether missing from the checkpoint or ignored,
                            // falls back to the init query or the configured init value.
                            if (initValue == null) {
                                // Get the current tracking field max value.
                                try {
                                    initValue = executeInitQuery((QueryParamLastPositionStyle) queryParam);
                                    // The init query succeeded, so the query set is no longer broken.
                                    brokenQuerySets.remove(querySet);
                                } catch (SQLException ex) {
                                    // Warns only the first time a set breaks during this open,
                                    // since its other queries may fail the same way.
                                    if (!brokenQuerySets.contains(querySet)) {
                                        logger.warn("{} - cannot get init value(error message: " + ex.getMessage()
                                                + ") for query(name: " + query.getName() + "): " + query.getQuerySQL(), name);
                                    }
                                    brokenQuerySets.add(querySet);
                                    // Skips only this parameter and leaves its value unset. The
                                    // loops go on with the remaining parameters and queries.
                                    continue;
                                }
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug("{} - init {}/{} last position: {}", name, query.getName(), queryParam, initValue);
                            }
                            queryParam.setParamValue(initValue);
                        }
                    }
                }
            }

            // Example: with two query sets and both broken, the sensor stops. With one of two
            // broken, open still succeeds and the healthy set runs.
            if (querySets.size() == brokenQuerySets.size()) {
                OpenDeviceException ex = new OpenDeviceException("There are no properly working queries.");
                ex.setShowStackTrace(false);
                throw ex;
            }
        } catch (OpenDeviceException e) {
            // Rethrown unchanged, so the catch below cannot turn a stop condition into a retryable
            // failure.
            throw e;
        } catch (Exception e) {
            // Fixed retry count for a given exception message
            if (openRetryReason != null && !different(e.getMessage(), openRetryReason.getMessage()))
                openRetryCount++;
            else {
                // A failure with the same message as the previous one only raises the count. A new
                // or null message restarts the streak at 1 and is logged with its stack trace.
                openRetryCount = 1;
                openRetryReason = e;
                logger.error("{} - exception while opening database and compiling SQL queries", name, e);
            }

            return false;
        }

        // Success clears the failure streak.
        openRetryCount = 0;
        openRetryReason = null;

        // After the first successful open, the start is past.
        isFirstStart = false;
        isDeviceOpened = true;

        return true;
    }

    /**
     * @return the existing or a new connection to the database.
     */
    private Connection getConnection() throws SQLException {
        // Connects only when no connection exists. closeConnection sets the field back to null, so
        // the next call reconnects.
        if (connection == null) {
            // This is the JVM-wide DriverManager login timeout, so it applies to every
            // DriverManager login in the process.
            DriverManager.setLoginTimeout(DATABASE_LOGIN_TIMEOUT);

            // databasePassword() decrypts the configured password anew for each new connection.
            connection = driver.connect(databaseURL, databaseUserName, databasePassword());
            // The sensor only reads, so the connection is marked read-only. The isolation level is
            // lowered to read uncommitted only when the metadata reports support for it.
            connection.setReadOnly(true);

            DatabaseMetaData metadata = connection.getMetaData();
            if (metadata.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
                connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                logger.info("Set the transaction isolation level to read uncommitted");
            } else {
                logger.info("The database does not support the read uncommitted transaction isolation level.");
            }

            // Driver and database details are gathered only when info logging is on, which avoids
            // the metadata calls otherwise.
            if (logger.isInfoEnabled()) {
                String driverName = metadata.getDriverName();
                String driverVersion = metadata.getDriverVersion();
                int majorVersion  = metadata.getDriverMajorVersion();
                int minorVersion  = metadata.getDriverMinorVersion();
                logger.info("JDBC driver: driverName = \"" + driverName + "\", driverVersion = \"" + driverVersion
                        + "\", majorVersion = \"" + majorVersion + "\", minorVersion = \"" + minorVersion + "\"" );
                String productName = metadata.getDatabaseProductName();
                String productVersion = metadata.getDatabaseProductVersion();
                String productMajorVersion;
                String productMinorVersion;
                // The version lookups are guarded with Throwable, so any failure there, including
                // an Error, only logs unknown and never aborts the connection.
                try {
                    productMajorVersion  = String.valueOf(metadata.getDatabaseMajorVersion());
                    productMinorVersion  = String.valueOf(metadata.getDatabaseMinorVersion());
                } catch (Throwable ex) {
                    productMajorVersion  = "unknown";
                    productMinorVersion  = "unknown";
                }

                logger.info("Database: productName = \"" + productName + "\", productVersion = \"" + productVersion
                        + "\", productMajorVersion = \"" + productMajorVersion + "\", productMinorVersion = \"" + productMinorVersion + "\"" );
            }
        }
        return connection;
    }

    /**
     * Stops every query set from reporting more to read, then cancels and closes each cached
     * statement before closing the connection. A statement that fails to close is logged, and the
     * rest are still closed.
     */
    void closeConnection() {
        for (QuerySet querySet : querySets) {
            querySet.setMoreToRead(false);
        }

        if (connection != null) {
            try {
                // close statements
                for (PreparedStatement pstmt : pstmtMap.values()) {
                    try {
                        if (!pstmt.isClosed()) {
                            pstmt.cancel();
                            pstmt.close();
                        }
                    } catch (SQLException ex) {
                        logger.warn("{} - close statement failed: {}", name, ex.getMessage());
                    }
                }
                // close the connection
                connection.close();
                if (logger.isDebugEnabled()) {
                    logger.debug("{} - database connection has been closed: {} ", name, databaseURL);
                }
            } catch (Exception ex) {
                logger.error("{} - database close error", name, ex);
            } finally {
                // Done in finally, so even a failed close leaves no stale connection or
                // statements, and the next getConnection reconnects.
                connection = null;
                pstmtMap.clear();
            }
        }
    }

    /**
     * Cancels statements without closing them or the connection, so closeConnection can still
     * close them later. Does nothing when not connected.
     */
    private void cancelQueries() {
        if (connection != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}, cancel prepared statements", name);
            }
            for (PreparedStatement pstmt : pstmtMap.values()) {
                try {
                    if (!pstmt.isClosed()) {
                        pstmt.cancel();
                    }
                } catch (SQLException ex) {
                    logger.info("{} - cancel statements failed: {}", name, ex);
                }
            }
        }
    }

    /**
     * @return true if the error messages differ.
     */
    private static boolean different(String msg1, String msg2) {
        // A null current message always counts as different, so it never extends a streak.
        // Example: "timeout" against "timeout" gives false, while null against null gives true.
        return msg1 == null || !msg1.equals(msg2);
    }

    /**
     * Retrieves the initial position from the DB table.
     */
    private String executeInitQuery(QueryParamLastPositionStyle param) throws SQLException {
        // Runs the parameter's init query when it has one and returns the first column of the
        // first row. With no init query, or when the query returns no rows, the configured init
        // value is returned instead.
        String initQuery = param.getInitQuery();
        if (initQuery != null) {
            // Closing the statement also closes its result set.
            try (Statement stmt = getConnection().createStatement()) {
                final ResultSet rs = stmt.executeQuery(initQuery);
                // The field type is learned from the result set before reading, so isTimestamp
                // below reflects the tracked column.
                param.setFieldType(rs);
                if (rs.next()) {
                    if (param.isTimestamp()) {
                        final Timestamp t = rs.getTimestamp(1);
                        // Timestamps are stored as epoch milliseconds; a timestamp one second
                        // after the epoch becomes "1000". A null column yields null, not the init
                        // value.
                        return t != null ? String.valueOf(t.getTime()) : null;
                    } else {
                        return rs.getString(1);
                    }
                }
            }
        }
        return param.getInitValue();
    }

    /**
     * Copies each last-position parameter's current value into the in-memory checkpoint.
     * Parameters still holding null are skipped, so a previously stored position for them
     * survives.
     */
    void setLastPositionToProperties(QuerySet... querySets) {
        for (QuerySet querySet : querySets) {
            for (Query query : querySet.queries()) {
                for (QueryParam queryParam : query.getQueryParams()) {
                    if (queryParam instanceof QueryParamLastPositionStyle) {
                        setLastPosition(query, queryParam);
                    }
                }
            }
        }
    }

    /**
     * Nothing is written unless a position changed since the last save. The flag is cleared only
     * after a successful store, so a failed write is attempted again at the next checkpoint.
     */
    private void saveLastPositionProperties() throws IOException {
        if (lastPositionUpdated) {
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(lastPositionFile))) {
                lastPositionProperties.store(os, getComments());
                lastPositionUpdated = false;
                if (logger.isDebugEnabled()) {
                    logger.debug("{} - saved the last position file: {}", name, lastPositionFile);
                }
            }
        }
    }

    /**
     * Reloads the checkpoint from disk and discards in-memory entries. If the file is missing, it
     * is created empty with the comment header.
     */
    private void readLastPositionFile() throws IOException {
        lastPositionProperties.clear();
        lastPositionUpdated = false;

        if (lastPositionFile.exists()) {
            try (InputStream is = new BufferedInputStream(new FileInputStream(lastPositionFile))) {
                lastPositionProperties.load(is);
                if (logger.isDebugEnabled()) {
                    logger.debug("{} - loaded the last position file: {}", name, lastPositionFile);
                    lastPositionProperties.forEach((key, pos) -> logger.debug("{} --> {}", key, pos));
                }
            }
        } else {
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(lastPositionFile))) {
                lastPositionProperties.store(os, getComments());
                if (logger.isDebugEnabled()) {
                    logger.debug("{} - created new last position file: {}", name, lastPositionFile);
                }
            }
        }
    }

    /**
     * Header written into both properties files, naming the sensor and its database URL.
     */
    private String getComments() {
        return getName() + ". URL: " + databaseURL;
    }

    /**
     * The file is read lazily on the first lookup, and again on any lookup while the loaded
     * properties are still empty. Returns null when no position is stored for this key.
     */
    private String getLastPosition(Query query, QueryParam queryParam) throws IOException {
        if (lastPositionProperties.isEmpty()) {
            readLastPositionFile();
        }
        String key = makeQueryKey(query, queryParam);
        String pos = lastPositionProperties.getProperty(key);
        if (logger.isDebugEnabled()) {
            logger.debug("{} - get last position: {} -> {}", name, key, pos);
        }
        return pos;
    }

    /**
     * Only non-null values are stored and mark the checkpoint as changed.
     */
    private void setLastPosition(Query query, QueryParam queryParam) {
        String pos = queryParam.getParamValue();
        if (pos != null) {
            String key = makeQueryKey(query, queryParam);
            lastPositionProperties.setProperty(key, pos);
            lastPositionUpdated = true;
            if (logger.isDebugEnabled()) {
                logger.debug("{} - set last position: {} -> {}", name, key, pos);
            }
        }
    }

    /**
     * Example: a query named orders with parameter index 2 gives the key [orders]2, so renaming a
     * query loses its stored position.
     */
    private static String makeQueryKey(Query query, QueryParam queryParam) {
        return "[" + query.getName() + "]" + queryParam.getParamIndex();
    }

    /**
     * Informs this module that the given QuerySet is executed successfully.
     */
    void setQuerySetIsSuccessful(QuerySet querySet) {
        // remove returns true only if the set was broken, so the resumed message is logged once
        // per recovery.
        if (brokenQuerySets.remove(querySet)) {
            // here we know the QuerySet resumed work
            if (logger.isInfoEnabled()) {
                // The set's first query names it in the log. An empty or null name is left out of
                // the message.
                final String primaryQueryName = querySet.queries()[0].getName();
                logger.info("{} - the query" + ((primaryQueryName != null && primaryQueryName.length() > 0) ? " \"" + primaryQueryName + "\"" : "")
                        + " resumed working.", name);
            }
        }

        // From here on, the retry limit in open no longer throws.
        isFirstReadSuccessful = true;
    }

    /**
     * Trims the string and returns null if the result string is empty.
     */
    static final String trim(String value) {
        // Example: "  a b " gives "a b", and "   " gives null.
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Returns the hex string representation of the given bytes.
     */
    static String byteArrayToHexString(byte[] bytes) {
        return Bytes.toHexString(bytes);
    }

    /**
     * The decrypted value is computed on each call and is not stored in a field.
     */
    private String databasePassword() {
        if (isDatabasePasswordEncrypted) {
            Base64.Decoder base64Decoder = Base64.getDecoder();
            // The key comes base64-encoded from the JVM system property named by
            // Const.PROPERTY_DB_KEY.
            final byte[] key = base64Decoder.decode(System.getProperty(Const.PROPERTY_DB_KEY));
            // The stored value is the base64 IV and the base64 ciphertext, separated by a colon.
            final String[] split = databasePassword.split(":");
            final byte[] iv = base64Decoder.decode(split[0]);
            final byte[] ciphertext = base64Decoder.decode(split[1]);
            try {
                final Cipher cipher = Cipher.getInstance(Const.CIPHER_TRANSFORMATION);
                // The transformation, algorithm and tag length come from Const. A bad key, IV or
                // tag surfaces as GeneralSecurityException and becomes InitSensorException.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, Const.CIPHER_ALGORITHM), new GCMParameterSpec(Const.CIPHER_GCM_TAG_LENGTH, iv));
                return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException e) {
                throw new InitSensorException("Could not decrypt database password", e);
            }
        } else if (isDatabasePasswordSymLibEncrypted) {
            // This flag selects CryptoTools decryption. If both flags are set, the first branch
            // wins.
            return CryptoTools.decryptFromString(databasePassword);
        } else {
            return databasePassword;
        }
    }

    /**
     * Reads the settings in this order: retry limit and dynamic properties, connection settings,
     * password checks, read policy, driver, then query sets, and finally prepares their SQL. Any
     * failure other than InitSensorException is logged and wrapped in InitSensorException.
     */
    private void init(PropertiesExt prop) {
        try {
            if (sensorProperties != null) {
                final String value = sensorProperties.getProps().getProperty(Const.DB_CONNECTION_ERRORS_LIMIT);
                if (!Strings.isEmpty(value)) {
                    try {
                        // parseUnsignedInt rejects negatives, so "-1" fails here, while "5" gives
                        // a limit of 5.
                        dbConnectionErrorsLimit = Integer.parseUnsignedInt(value);
                    } catch (NumberFormatException ex) {
                        throw new InitSensorException("Incorrect DBConnectionErrorsLimit value", ex);
                    }
                }
                // Dynamic properties only fill in keys the XML did not set, so XML values take
                // precedence.
                for (Map.Entry<?, ?> entry : sensorProperties.getProps().entrySet()) {
                    String key = entry.getKey().toString();
                    // dynamic property only applied if missing in XML config
                    if (prop.getProperty(key) == null) {
                        prop.setProperty(key, entry.getValue().toString());
                    }
                }
            }
            ignoreLastPositionOnStart = isTrue(prop.getProperty(Const.XML_IGNORE_LAST_POSITION_ON_START));
            databaseURL = prop.getProperty(Const.XML_DATABASE_URL);
            if (Strings.isEmpty(databaseURL)) {
                throw new DBSensorException("DatabaseURL parameter is not configured");
            } else if (databaseURL.contains("=null")) {
                // Every "=null" in the URL becomes "=false"; for example, a=null;b=1 becomes
                // a=false;b=1.
                databaseURL = databaseURL.replace("=null", "=false");
            }

            // Integrated Windows authentication support
            databaseUserName = prop.getProperty(Const.XML_DATABASE_USER_NAME);
            if (databaseUserName != null) {
                // Handle a double backslash, which might be used in the username for NT authentification.
                // Replace the symbol sequence '\\' to the single symbol '\' to avoid unexpected error in such ways:
                // - the JDBC URL parsing by the DriverManager.getConnection;
                // - further SQL queries using the JDBC preparedStatement;
                // - in case if username doesn't contain a single slash '\'.
                databaseUserName = databaseUserName.replace("\\\\", "\\");
            } else {
                // Without a user name, the URL must enable integrated security, otherwise init
                // fails.
                if (!databaseURL.contains("integratedSecurity=true")) {
                    throw new InitSensorException("DatabaseUserName parameter is not configured.");
                }
            }

            databasePassword = prop.getProperty(Const.XML_DATABASE_PASSWORD);
            // Both flags default to false when absent. Any value other than true, ignoring case,
            // parses as false.
            isDatabasePasswordEncrypted = Boolean.parseBoolean(prop.getProperty(Const.XML_IS_DATABASE_PASSWORD_ENCRYPTED, "false"));
            isDatabasePasswordSymLibEncrypted = Boolean.parseBoolean(prop.getProperty(Const.XML_IS_DATABASE_PASSWORD_SYMLIB_ENCRYPTED, "false"));
            if (!databaseURL.contains("integratedSecurity=true") && databasePassword == null) {
                throw new InitSensorException("DatabasePassword parameter is not configured.");
            }

            if (isDatabasePasswordEncrypted || isDatabasePasswordSymLibEncrypted) {
                // Getting the password here to early detect problems with decryption parameters and keep them from
                // being thrown in the middle of the queries.
                // The result is not important, only exception throwing.
                databasePassword();
            }

            setInitialReadPolicy(prop.getProperty(Const.XML_INITIAL_READ_POLICY));
            if (logger.isDebugEnabled()) {
                logger.debug("{} - initial read policy: {}", name, initialReadPolicy);
            }

            try {
                driver = DBSensorDriverManager.getDriver(prop);
            } catch (DBSensorDriverNotFoundException ex) {
                throw new InitSensorException(ex.getMessage());
            } catch (DBSensorDriverInitializationException ex) {
                // The underlying cause is rethrown, and the generic catch below wraps it in
                // InitSensorException.
                throw (Exception) ex.getCause();
            }

            final HashSet<String> querySetIndexes = prop.getDistinctChildKeyNameSet(Const.XML_QUERY_SET);
            // A missing QuerySet section is fatal. A present one replaces any query sets left from
            // an earlier init.
            if (querySetIndexes != null) {
                querySets.clear();
                for (String querySetIndex : querySetIndexes) {
                    if (logger.isInfoEnabled()) {
                        logger.info("{} -- adding query: {}", name, querySetIndex);
                    }
                    querySets.add(new QuerySet(prop, initialReadPolicy, querySetIndex));
                }
            } else {
                throw new InitSensorException("No QuerySet defined in configuration file");
            }

            // Preparing here surfaces parameter and SQL-building errors at init, before any
            // connection is made.
            prepareQueries();

        } catch (InitSensorException ex) {
            logger.error("{} - unable to initialize the sensor.", name, ex);
            throw ex;
        } catch (Exception ex) {
            logger.error("{} - error in reading configuration.", name, ex);
            throw new InitSensorException("loadProperties error", ex);
        }
    }

    /**
     * For each query, checks its parameters and builds its final SQL, then builds the init query
     * of each last-position parameter.
     */
    private void prepareQueries() throws DBSensorException {
        for (QuerySet querySet : querySets) {
            for (Query query : querySet.queries()) {
                query.checkParameters();
                query.createResultQueryString();
                QueryParam[] queryParams = query.getQueryParams();
                for (QueryParam queryParam : queryParams) {
                    if (queryParam instanceof QueryParamLastPositionStyle) {
                        QueryParamLastPositionStyle lastPosition = (QueryParamLastPositionStyle) queryParam;
                        lastPosition.createResultInitQuery();
                    }
                }
            }
        }
    }

    /**
     * Normalises the policy to one of the two Const values and fails for anything else. It then
     * records the policy in read_policy.txt under a key built from a hash and the database URL.
     */
    private final void setInitialReadPolicy(String initialReadPolicy) throws IOException {
        // Callers on the same module instance are serialised on its checkpoint file object.
        synchronized (lastPositionFile) {
            if (Const.XML_INITIAL_BEGINNING.equalsIgnoreCase(initialReadPolicy)) {
                this.initialReadPolicy = Const.XML_INITIAL_BEGINNING;
            } else if (Const.XML_INITIAL_END.equalsIgnoreCase(initialReadPolicy)) {
                this.initialReadPolicy = Const.XML_INITIAL_END;
            } else {
                throw new IllegalArgumentException("Initial read policy should be set to \"0/1/\" instead of \""
                        + initialReadPolicy + "\"");
            }

            String dir = "";
            // Without collector settings, the key uses the hash of the sensor name. With them, it
            // uses the hash of the collector name plus all sensor properties, so any property
            // change yields a new key.
            int hashCode = getName().hashCode();
            if (sensorProperties != null && sensorProperties.getCollector() != null) {
                dir = CollectorFactory.getCollectorDir(sensorProperties.getCollector());
                hashCode = (sensorProperties.getCollector().getName() + sensorProperties.getProps().toString()).hashCode();
            }

            File readPolicyFile = new File(dir, "read_policy.txt");
            String key = hashCode + "_" + databaseURL;

            // read_policy.txt exists?
            Properties initProps = new Properties();
            // A new file is written holding just this key. Otherwise the file is rewritten only
            // when the stored policy for the key is missing or differs.
            if (!readPolicyFile.exists()) {
                // here we save the new file
                initProps.setProperty(key, this.initialReadPolicy);
                saveInitialPolicy(readPolicyFile, initProps);
            } else {
                // read the property from read_policy.txt
                try (InputStream is = new BufferedInputStream(new FileInputStream(readPolicyFile))) {
                    initProps.load(is);
                }
                // check to see if policy has changed
                String prevPolicy = initProps.getProperty(key);
                if (prevPolicy == null || !prevPolicy.equals(initialReadPolicy)) {
                    initProps.setProperty(key, initialReadPolicy);
                    // here we just update the file
                    saveInitialPolicy(readPolicyFile, initProps);
                }
            }
        }
    }

    private void saveInitialPolicy(File readPolicyFile, Properties initProps) throws IOException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(readPolicyFile))) {
            initProps.store(os, getComments());
        }
    }

    /**
     * Example: "Yes", "ON" and "1" are true, while "2" and "false" are false.
     */
    private static boolean isTrue(String value) {
        if (Strings.isEmpty(value)) {
            return false;
        }
        return "true".equalsIgnoreCase(value)
                || "1".equalsIgnoreCase(value)
                || "yes".equalsIgnoreCase(value)
                || "on".equalsIgnoreCase(value);
    }

}
