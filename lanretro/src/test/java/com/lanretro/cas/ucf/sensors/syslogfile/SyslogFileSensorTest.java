/*
 * Tests the syslog file sensor the way the runner drives it. Each test writes a settings XML into
 * a temporary folder that also holds the monitored logs, builds the sensor, runs init(), and reads
 * through open() and read(). The base setup reads app.log in real time from its beginning. Tests
 * vary the read policy, encoding, record markers, roll-up of repeated lines and rotation to newer
 * files. They check both the records returned and the position file left behind.
 */
package com.lanretro.cas.ucf.sensors.syslogfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.cas.ucf.sensors.InitSensorException;
import com.lanretro.cas.ucf.sensors.OpenDeviceException;
import com.lanretro.lib.msg.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyslogFileSensorTest {

    @TempDir
    Path dir;

    /** Appended to the runner's {@code directory} setting. */
    private String directorySuffix = "";

    /** Real-time reading of app.log in the test folder, from the beginning. */
    private Map<String, String> config() {
        final Map<String, String> config = new LinkedHashMap<>();
        config.put("LogPath", dir.toString());
        config.put("LogToMonitor", "app.log");
        config.put("InitialReadPolicy", "Beginning");
        config.put("MonitorInRealTime", "true");
        return config;
    }

    /** A sensor as the runner makes it: settings, the sensor's XML file, then init(). */
    private SyslogFileSensor sensor(Map<String, String> config, Map<String, String> sensorProperties) throws Exception {
        final StringBuilder xml = new StringBuilder("<sensor>\n");
        // Values go into the XML without escaping or CDATA, so they must not contain markup
        // characters; the paths and markers used here do not.
        config.forEach((name, value) -> xml.append("  <property name=\"").append(name).append("\">").append(value)
                .append("</property>\n"));
        final Path xmlFile = Files.writeString(dir.resolve("sensor.xml"), xml.append("</sensor>\n"));
        final Map<String, Object> settings = new HashMap<>();
        settings.put("name", "syslog-test");
        // The suffix is appended as plain text, letting a test give the directory with a trailing
        // separator.
        settings.put("directory", dir + directorySuffix);
        settings.put("SensorConfigFileName", xmlFile.toString());
        settings.put("sensor-properties", sensorProperties);
        // Messages sent by the sensor are dropped.
        final SyslogFileSensor sensor = new SyslogFileSensor(new Settings(settings), message -> { });
        sensor.init();
        return sensor;
    }

    private SyslogFileSensor sensor(Map<String, String> config) throws Exception {
        return sensor(config, Map.of());
    }

    private void append(String name, String text) throws Exception {
        Files.writeString(dir.resolve(name), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static List<Object> read(SyslogFileSensor sensor) throws Exception {
        // Every read goes through open() first, so the tests also cover reopening a sensor after
        // close.
        assertTrue(sensor.open());
        final List<Object> events = new ArrayList<>();
        final Collection<?> read = sensor.read(100);
        // read may return null, as checked at the end of configurationErrors, so null counts as no
        // records.
        if (read != null) {
            events.addAll(read);
        }
        return events;
    }

    @Test
    void readsRecordsWithWhitespaceFoldedAndSavesThePositionInsideADirectoryWithATrailingSlash() throws Exception {
        // The directory now ends in a separator, and the position file must still land inside it.
        directorySuffix = File.separator;
        // Runs of spaces in both lines are folded to one, while the tab stays as it is.
        append("app.log", "Dec 18 09:00:01 web01 sshd:   accepted\tkey\nDec 18 09:00:02 db01 cron: job  done\n");
        final SyslogFileSensor sensor = sensor(config());
        assertEquals(List.of("Dec 18 09:00:01 web01 sshd: accepted\tkey", "Dec 18 09:00:02 db01 cron: job done"), read(sensor));
        sensor.close();
        // The position file is named from the sensor name and the log name, and holds the log's
        // full size followed by "=".
        assertTrue(Files.readString(dir.resolve("syslog-test_app.log")).contains(Files.size(dir.resolve("app.log")) + "="));
    }

    @Test
    void endSkipsWhatWasThereAndReadsWhatIsAppended() throws Exception {
        append("app.log", "old line\n");
        final Map<String, String> config = config();
        // Without a policy the sensor starts at the end, so the line already there is skipped.
        config.remove("InitialReadPolicy");
        final SyslogFileSensor sensor = sensor(config);
        assertEquals(List.of(), read(sensor));
        sensor.close();

        append("app.log", "new line\n");
        // A new open after close continues where the last one stopped, so each read returns only
        // the line appended since.
        assertEquals(List.of("new line"), read(sensor));
        append("app.log", "newer line\n");
        assertEquals(List.of("newer line"), read(sensor));
        sensor.close();
    }

    @Test
    void restartUnderLastPositionGoesOnWithARelativeLogPath() throws Exception {
        append("app.log", "first\nsecond\n");
        final Map<String, String> config = config();
        // This policy resumes from the saved position on restart.
        config.put("InitialReadPolicy", "Last Position");
        // LogPath is made relative to the working directory, so the sensor must resolve it against
        // that directory.
        config.put("LogPath", Paths.get("").toAbsolutePath().relativize(dir).toString());
        SyslogFileSensor sensor = sensor(config);
        assertEquals(List.of("first", "second"), read(sensor));
        // A second read with nothing appended returns no records.
        assertEquals(List.of(), read(sensor));
        sensor.close();

        append("app.log", "third\n");
        sensor = sensor(config);
        // The new sensor starts after "second", so only the appended line comes back.
        assertEquals(List.of("third"), read(sensor));
        sensor.close();
    }

    @Test
    void offlineReadsTheFileOnce() throws Exception {
        append("app.log", "one\ntwo\n");
        final Map<String, String> config = config();
        // Offline the file is read once, so the line appended later is never returned.
        config.put("MonitorInRealTime", "false");
        final SyslogFileSensor sensor = sensor(config);
        assertEquals(List.of("one", "two"), read(sensor));
        append("app.log", "three\n");
        assertEquals(List.of(), read(sensor));
    }

    @Test
    void fileEncodingInBothModes() throws Exception {
        // The accented letter is written as a single ISO-8859-1 byte, which reads correctly only
        // if FileEncoding is honoured.
        Files.write(dir.resolve("app.log"), "caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
        final Map<String, String> config = config();
        config.put("FileEncoding", "ISO-8859-1");
        assertEquals(List.of("caf\u00e9"), read(sensor(config)));
        config.put("MonitorInRealTime", "false");
        // The same file is read again offline, which uses the other reading path.
        assertEquals(List.of("caf\u00e9"), read(sensor(config)));
    }

    @Test
    void blankLineAndHexEndOfRecordMarkers() throws Exception {
        // With BLANKLINE a record runs until an empty line, and its lines are joined with a space:
        // a and b give "a b", and c gives "c".
        append("app.log", "a\nb\n\nc\n\n");
        final Map<String, String> config = config();
        config.put("EndOfRecordMarker", "BLANKLINE");
        assertEquals(List.of("a b", "c"), read(sensor(config)));

        append("semi.log", "x;y;");
        config.put("LogToMonitor", "semi.log");
        // The marker is given as a hex byte, and each record ends at that byte, so this file
        // splits into x and y.
        config.put("EndOfRecordMarker", "0x3B");
        assertEquals(List.of("x", "y"), read(sensor(config)));
    }

    @Test
    void rollUpLineRepeatsTheHostsLastEvent() throws Exception {
        append("app.log", "Dec 18 09:00:01 web01 sshd: accepted\n"
                + "Dec 18 09:00:02 db01 cron: done\n"
                + "Dec 18 09:05:00 web01 last message repeated 4 times\n");
        // A line holding the description repeats the same host's last event with the line's own
        // timestamp, and the text between the two tokens becomes the count. Here web01's "sshd:
        // accepted" comes back stamped 09:05:00 with "event_ct 4".
        final SyslogFileSensor sensor = sensor(config(), Map.of("rollupEventDescription", "last message repeated",
                "rollupEventCountBeginningToken", "repeated ", "rollupEventCountEndToken", " times"));
        assertEquals(List.of("Dec 18 09:00:01 web01 sshd: accepted", "Dec 18 09:00:02 db01 cron: done",
                "Dec 18 09:05:00 web01 sshd: accepted event_ct 4"), read(sensor));
    }

    @Test
    void dynamicNameRollsOverToTheNewerFile() throws Exception {
        append("old.log", "stale\n");
        append("app-1.log", "first\n");
        final long now = System.currentTimeMillis();
        // old.log is older and lies outside the "app-" prefix, so only app-1.log is read.
        Files.setLastModifiedTime(dir.resolve("old.log"), FileTime.fromMillis(now - 20000));
        Files.setLastModifiedTime(dir.resolve("app-1.log"), FileTime.fromMillis(now - 10000));
        final Map<String, String> config = config();
        // With NameIsDynamic, LogToMonitor is a prefix, and the sensor follows the newest matching
        // file.
        config.put("NameIsDynamic", "true");
        config.put("LogToMonitor", "app-");
        final SyslogFileSensor sensor = sensor(config);
        assertEquals(List.of("first"), read(sensor));

        // a line still being written waits for its end, unless a newer file follows
        append("app-1.log", "sec");
        assertEquals(List.of(), read(sensor));
        append("app-1.log", "ond\nthi");
        // The completed line is returned, and the new partial "thi" is held back.
        assertEquals(List.of("second"), read(sensor));
        // Appending moved app-1.log's time to now; setting it back makes app-2.log clearly the
        // newer file.
        Files.setLastModifiedTime(dir.resolve("app-1.log"), FileTime.fromMillis(now - 10000));
        append("app-2.log", "fourth\n");
        // Once a newer file exists, the held partial line is given out as a record before the new
        // file's lines.
        assertEquals(List.of("thi", "fourth"), read(sensor));
    }

    @Test
    void configurationErrors() throws Exception {
        final Map<String, String> noLog = config();
        noLog.remove("LogToMonitor");
        // Without LogToMonitor, init fails.
        assertThrows(InitSensorException.class, () -> sensor(noLog));

        final Map<String, String> noDirectory = config();
        noDirectory.put("LogPath", dir.resolve("missing").toString());
        // The method reference runs sensor(noDirectory) at once, so init must succeed here and
        // only open is expected to throw for the missing folder.
        assertThrows(OpenDeviceException.class, sensor(noDirectory)::open);
        // Reading a sensor that was never opened returns null instead of throwing.
        assertNull(sensor(config()).read(100));
    }
}
