/*
 * Runs a syslog file sensor end to end over a temporary two-line log. The test writes the log and
 * the sensor XML, starts the sensor with a queue as its sink, and takes two messages. It then
 * shuts the sensor down and checks the messages, the exit code and the position file the sensor
 * leaves in the directory.
 */
package com.lanretro.sensor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.cas.ucf.sensors.syslogfile.SyslogFileSensor;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SensorModuleTest {

    @Test
    void runLoopTurnsEventsIntoMessagesAndClosesOnShutdown(@TempDir Path dir) throws Exception {
        final Path log = Files.writeString(dir.resolve("app.log"), "Dec 18 09:00:01 web01 sshd: accepted\n"
                + "Dec 18 09:00:05 web01 last message repeated 2 times\n");
        final Path xml = Files.writeString(dir.resolve("sensor.xml"), "<sensor>\n"
                + "  <property name=\"LogPath\">" + dir + "</property>\n"
                + "  <property name=\"LogToMonitor\">app.log</property>\n"
                + "  <property name=\"InitialReadPolicy\">Beginning</property>\n"
                + "  <property name=\"MonitorInRealTime\">true</property>\n"
                + "</sensor>\n");
        final Map<String, Object> settings = new HashMap<>();
        settings.put("name", "module-test");
        settings.put("directory", dir.toString());
        settings.put("SensorConfigFileName", xml.toString());
        settings.put("ReadInterval", 0);
        settings.put("IdleInterval", 0);
        // These rollup settings make the second line count as a repeat of the first. The test
        // expects the count, 2, to be cut out between "repeated " and " times". It expects the
        // text to become the rollup line's own stamp and host, then the earlier event's "sshd:
        // accepted", then " event_ct 2".
        settings.put("sensor-properties", List.of(Map.of("rollupEventDescription", "last message repeated"),
                Map.of("rollupEventCountBeginningToken", "repeated ", "rollupEventCountEndToken", " times")));
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        final SyslogFileSensor sensor = new SyslogFileSensor(new Settings(settings), messages::put);

        sensor.init();
        sensor.start();
        // poll returns null after 10 seconds without a message, so a stalled sensor fails at the
        // getFields call instead of hanging the test.
        final SimpleMessage first = (SimpleMessage) messages.poll(10, TimeUnit.SECONDS);
        final SimpleMessage second = (SimpleMessage) messages.poll(10, TimeUnit.SECONDS);
        // Shutting down before the assertions means awaitExit below returns at once with the code
        // the sensor ended with.
        sensor.shutdown();

        assertEquals(Map.of("orig_data", "Dec 18 09:00:01 web01 sshd: accepted"), first.getFields());
        assertEquals(Map.of("orig_data", "Dec 18 09:00:05 web01 sshd: accepted event_ct 2"), second.getFields());
        assertEquals(0, sensor.awaitExit());
        // The log is 37 + 52 = 89 bytes, so the file named from the module name and the log name
        // must hold "89=", the offset after both lines.
        assertTrue(Files.readString(dir.resolve("module-test_app.log")).contains(Files.size(log) + "="));
    }
}
