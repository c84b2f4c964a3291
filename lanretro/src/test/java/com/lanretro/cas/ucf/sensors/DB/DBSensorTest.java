/*
 * Exercises the database sensor end to end against an H2 in-memory database. Each test writes its
 * settings as a sensor XML file in a temporary folder, builds the sensor with the runner's
 * settings and calls init(), then open(), read() and close(). It then checks the returned events
 * and the files the sensor leaves in that folder. Every test starts from the same two tables,
 * which are recreated before it and dropped after it, so rows inserted mid-test show up on the
 * sensor's next read. The base configuration reads events by id after the saved position and adds
 * the host's owner from a second query, which is fed by the first query's second field.
 */
package com.lanretro.cas.ucf.sensors.DB;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.cas.ucf.sensors.InitSensorException;
import com.lanretro.cas.ucf.sensors.OpenDeviceException;
import com.lanretro.lib.msg.Settings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBSensorTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the JVM runs, even with no
     * connection open, so the sensor's own connections see the tables made here.
     */
    private static final String URL = "jdbc:h2:mem:dbsensor;DB_CLOSE_DELAY=-1";
    private static final String PASSWORD = "secret";

    @TempDir
    Path dir;
    private Connection db;

    @BeforeEach
    void createTables() throws SQLException {
        // This connection stays open until dropTables, and the sensor connects to the same URL
        // with the same user and password.
        db = DriverManager.getConnection(URL, "sa", PASSWORD);
        // Ids 1 to 3 point at hosts web01, db01 and web01, so the owners expected later are ops,
        // dba and ops.
        sql("CREATE TABLE hosts (name VARCHAR(20) PRIMARY KEY, owner VARCHAR(20))",
                "CREATE TABLE events (id BIGINT PRIMARY KEY, host VARCHAR(20), message VARCHAR(100), size NUMERIC(10, 0))",
                "INSERT INTO hosts VALUES ('web01', 'ops'), ('db01', 'dba')",
                "INSERT INTO events VALUES (1, 'web01', 'login', 10), (2, 'db01', 'backup', 20), (3, 'web01', 'logout', 30)");
    }

    @AfterEach
    void dropTables() throws SQLException {
        // Needed because the database outlives each test; without it the next CREATE TABLE would
        // fail on the tables that already exist.
        sql("DROP ALL OBJECTS");
        db.close();
    }

    private void sql(String... statements) throws SQLException {
        try (Statement stmt = db.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    /** The settings of a set reading events, and a later query adding the host's owner. */
    private static Map<String, String> config() {
        final Map<String, String> config = new LinkedHashMap<>();
        config.put("DatabaseDriver", "org.h2.Driver");
        config.put("DatabaseURL", URL);
        config.put("DatabaseUserName", "sa");
        config.put("DatabasePassword", PASSWORD);
        config.put("InitialReadPolicy", "0");
        config.put("QuerySet.1.Query.1.Name", "events");
        // The ? is bound from field 1, the id, so each execution returns only rows after the last
        // id read, and ORDER BY keeps the saved position at the largest id.
        config.put("QuerySet.1.Query.1.SQL", "SELECT id, host, message, size FROM events WHERE id > ? ORDER BY id");
        config.put("QuerySet.1.Query.1.Param.1.Field", "1");
        // Run only under InitialReadPolicy 1; on the starting rows it yields 3, the largest id.
        config.put("QuerySet.1.Query.1.Param.1.InitQuery", "SELECT MAX(id) FROM events");
        config.put("QuerySet.1.Query.2.Name", "owner");
        config.put("QuerySet.1.Query.2.SQL", "SELECT owner FROM hosts WHERE name = ?");
        // Field 2 of the first query is host, so each event's host name selects its owner.
        config.put("QuerySet.1.Query.2.Param.1.Field", "2");
        return config;
    }

    /** A sensor as the runner makes it: settings, the sensor's XML file, then init(). */
    private DBSensor sensor(Map<String, String> config) throws Exception {
        return sensor(config, Map.of());
    }

    private DBSensor sensor(Map<String, String> config, Map<String, String> sensorProperties) throws Exception {
        final StringBuilder xml = new StringBuilder("<sensor>\n");
        // CDATA lets SQL such as "id > ?" pass through the XML unescaped.
        config.forEach((name, value) -> xml.append("  <property name=\"").append(name).append("\"><![CDATA[")
                .append(value).append("]]></property>\n"));
        final Path xmlFile = Files.writeString(dir.resolve("sensor.xml"), xml.append("</sensor>\n"));
        final Map<String, Object> settings = new HashMap<>();
        settings.put("name", "db-test");
        settings.put("directory", dir.toString());
        settings.put("SensorConfigFileName", xmlFile.toString());
        settings.put("sensor-properties", sensorProperties);
        // The message sink drops everything; the tests check only returned events and written
        // files.
        final DBSensor sensor = new DBSensor(new Settings(settings), message -> { });
        sensor.init();
        return sensor;
    }

    private static List<Object> ids(Collection<Map<String, Object>> events) {
        final List<Object> ids = new ArrayList<>();
        // Keys are column labels as H2 reports them, in upper case for unquoted names; BIGINT ids
        // come back as Long, hence 1L in the assertions.
        events.forEach(event -> ids.add(event.get("ID")));
        return ids;
    }

    private Properties checkpoint() throws Exception {
        final Properties props = new Properties();
        // The checkpoint file lands in the runner's directory setting, which here is the temporary
        // folder.
        props.load(Files.newBufferedReader(dir.resolve("database-checkpoint.properties")));
        return props;
    }

    @Test
    void readsNewRowsWithTheLaterQueryColumnsAndSavesThePosition() throws Exception {
        final DBSensor sensor = sensor(config());
        assertTrue(sensor.open());
        final List<Map<String, Object>> events = new ArrayList<>(sensor.read(100));
        // Under policy 0 with no checkpoint, the start is the InitValue default "0", so all three
        // rows are read.
        assertEquals(List.of(1L, 2L, 3L), ids(events));
        assertEquals("login", events.get(0).get("MESSAGE"));
        assertEquals(List.of("ops", "dba", "ops"), List.of(events.get(0).get("OWNER"), events.get(1).get("OWNER"),
                events.get(2).get("OWNER")));
        // a NUMERIC that fits an int comes out as an Integer
        assertEquals(10, events.get(0).get("SIZE"));
        assertTrue(sensor.read(100).isEmpty());
        sensor.close();
        // The key is the first query's Name in brackets followed by the parameter number, and the
        // value is the last id read.
        assertEquals("3", checkpoint().getProperty("[events]1"));
    }

    @Test
    void restartGoesOnFromTheSavedPosition() throws Exception {
        DBSensor sensor = sensor(config());
        sensor.open();
        // read(1) returns only id 1, so the position saved on close is 1 rather than 3.
        assertEquals(List.of(1L), ids(sensor.read(1)));
        sensor.close();

        sql("INSERT INTO events VALUES (4, 'db01', 'restore', 40)");
        sensor = sensor(config());
        sensor.open();
        // The new sensor starts from the saved 1, so it picks up the two rows left unread plus the
        // inserted row 4.
        assertEquals(List.of(2L, 3L, 4L), ids(sensor.read(100)));
        sensor.close();
    }

    @Test
    void policyOneStartsFromTheInitQuery() throws Exception {
        final Map<String, String> config = config();
        config.put("InitialReadPolicy", "1");
        final DBSensor sensor = sensor(config);
        sensor.open();
        // The init query gives 3, so none of the existing rows is read.
        assertTrue(sensor.read(100).isEmpty());
        sql("INSERT INTO events VALUES (4, 'db01', 'restore', 40)");
        // The row inserted after open is read without reopening, because the next execution binds
        // the position 3.
        assertEquals(List.of(4L), ids(sensor.read(100)));
        sensor.close();
        // The chosen policy is recorded in read_policy.txt as text containing =1.
        assertTrue(Files.readString(dir.resolve("read_policy.txt")).contains("=1"));
    }

    @Test
    void ignoredLastPositionOnlyAtTheFirstOpen() throws Exception {
        DBSensor sensor = sensor(config());
        sensor.open();
        assertEquals(List.of(1L), ids(sensor.read(1)));
        sensor.close();

        final Map<String, String> config = config();
        config.put("InitialReadPolicy", "1");
        config.put("IgnoreLastPositionOnStart", "true");
        sensor = sensor(config);
        sensor.open();
        // the saved position 1 is ignored: the start is the init query's 3
        assertTrue(sensor.read(100).isEmpty());
        sensor.close();

        sql("INSERT INTO events VALUES (4, 'db01', 'restore', 40)");
        sensor.open();
        // The second open keeps the position 3 reached before; had the saved position been ignored
        // again, the init query would now give 4 and nothing would be read.
        assertEquals(List.of(4L), ids(sensor.read(100)));
        sensor.close();
    }

    @Test
    void encryptedPassword() throws Exception {
        final byte[] key = new byte[16];
        final byte[] iv = new byte[12];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        final Base64.Encoder base64 = Base64.getEncoder();
        final Map<String, String> config = config();
        config.put("IsDatabasePasswordEncrypted", "true");
        // The password is stored as the Base64 IV, a colon, then the Base64 AES-GCM output with
        // its 128-bit tag; the sensor is expected to decrypt it with the Base64 key held in the
        // dbkey system property.
        config.put("DatabasePassword", base64.encodeToString(iv) + ":"
                + base64.encodeToString(cipher.doFinal(PASSWORD.getBytes(StandardCharsets.UTF_8))));

        try {
            System.setProperty("dbkey", base64.encodeToString(new byte[16]));
            // Init is expected to throw while dbkey holds a key other than the one used to encrypt
            // above.
            assertThrows(InitSensorException.class, () -> sensor(config));

            System.setProperty("dbkey", base64.encodeToString(key));
            final DBSensor sensor = sensor(config);
            assertTrue(sensor.open());
            assertEquals(3, sensor.read(100).size());
            sensor.close();
        } finally {
            // Clearing the property in finally keeps it from reaching later tests in the same JVM.
            System.clearProperty("dbkey");
        }
    }

    @Test
    void badConfigurationFailsInit() {
        final Map<String, String> noUrl = config();
        noUrl.remove("DatabaseURL");
        assertThrows(InitSensorException.class, () -> sensor(noUrl));

        final Map<String, String> noQuerySet = config();
        noQuerySet.keySet().removeIf(key -> key.startsWith("QuerySet"));
        assertThrows(InitSensorException.class, () -> sensor(noQuerySet));

        final Map<String, String> missingMark = config();
        missingMark.put("QuerySet.1.Query.1.SQL", "SELECT id, host, message, size FROM events");
        assertThrows(InitSensorException.class, () -> sensor(missingMark));
    }

    @Test
    void failingQueriesAreSetAsideWhileTheOthersGoOn() throws Exception {
        final Map<String, String> config = config();
        // Only the set's second query fails, so the set keeps running and its events simply lack
        // OWNER.
        config.put("QuerySet.1.Query.2.SQL", "SELECT owner FROM missing WHERE name = ?");
        config.put("QuerySet.2.Query.1.Name", "broken");
        // The first query of set 2 fails, so the whole set is expected to be set aside in
        // brokenQuerySets while set 1 still reads.
        config.put("QuerySet.2.Query.1.SQL", "SELECT id FROM missing WHERE id > ?");
        config.put("QuerySet.2.Query.1.Param.1.Field", "1");
        final DBSensor sensor = sensor(config);
        assertTrue(sensor.open());

        final Collection<Map<String, Object>> events = sensor.read(100);
        assertEquals(List.of(1L, 2L, 3L), ids(events));
        events.forEach(event -> assertFalse(event.containsKey("OWNER")));
        assertEquals(1, sensor.brokenQuerySets.size());
        assertEquals("broken", sensor.brokenQuerySets.iterator().next().queries()[0].getName());
        sensor.close();
    }

    @Test
    void connectionErrorsStopTheSensorAtTheLimit() throws Exception {
        final Map<String, String> config = config();
        config.put("DatabasePassword", "wrong");
        // DBConnectionErrorsLimit comes from the sensor properties, not the XML; with 2, two
        // failed opens return false and the third throws.
        final DBSensor sensor = sensor(config, Map.of("DBConnectionErrorsLimit", "2"));
        assertFalse(sensor.open());
        assertFalse(sensor.open());
        assertThrows(OpenDeviceException.class, sensor::open);
    }

    @Test
    void invalidCredentialsAskTheHostToExitWithCodeTwo() throws Exception {
        final Map<String, String> config = config();
        // Naming this class as DatabaseDriver makes the sensor use it instead of H2.
        config.put("DatabaseDriver", InvalidCredentialsDriver.class.getName());
        final DBSensor sensor = sensor(config);
        assertFalse(sensor.open());
        // The sensor is expected to recognise the refused login and report exit code 2 through
        // awaitExit.
        assertEquals(2, sensor.awaitExit());
    }

    /** A driver that refuses every login as an Oracle server does. */
    static class InvalidCredentialsDriver implements Driver {
        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            // Every connect attempt fails with this message, SQL state and vendor code, whatever
            // URL and properties are given.
            throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
        }

        @Override
        public boolean acceptsURL(String url) {
            // Accepting every URL lets this driver take the configured H2 URL.
            return true;
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
            return new DriverPropertyInfo[0];
        }

        @Override
        public int getMajorVersion() {
            return 1;
        }

        @Override
        public int getMinorVersion() {
            return 0;
        }

        @Override
        public boolean jdbcCompliant() {
            return false;
        }

        @Override
        public Logger getParentLogger() {
            return Logger.getGlobal();
        }
    }
}
