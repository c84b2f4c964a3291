/*
 * Unit tests for three helpers: XmlUtils parsing sensor XML into PropertiesExt and its child-key
 * lookups, ConstrainedSizeLRUMap eviction, and the SensorAuditMessage factories.
 */
package com.lanretro.cas.ucf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanretro.cas.ucf.sensors.DB.PropertiesExt;
import com.lanretro.cas.ucf.sensors.SensorAuditMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UcfHelpersTest {

    @Test
    void sensorXmlBecomesPropertiesWithChildKeys(@TempDir Path dir) throws Exception {
        final Path xml = dir.resolve("sensor.xml");
        Files.writeString(xml, "<sensor>\n"
                + "  <property name=\"LogPath\">/var/log</property>\n"
                + "  <!-- a comment -->\n"
                + "  <property name=\"Empty\"></property>\n"
                + "  <property name=\"QuerySet.1.Query.1.SQL\">SELECT 1</property>\n"
                + "  <property name=\"QuerySet.1.Query.2.SQL\">SELECT 2</property>\n"
                + "  <property name=\"QuerySet.2.Query.1.SQL\">SELECT 3</property>\n"
                + "</sensor>\n");

        final PropertiesExt props = XmlUtils.nodeList2properties(
                XmlUtils.parseXML(xml.toFile()).getDocumentElement().getElementsByTagName("property"));

        // Only the five property elements are counted; the XML comment is not one of them. The
        // empty element is kept as "" rather than left out.
        assertEquals(5, props.size());
        assertEquals("/var/log", props.getProperty("LogPath"));
        assertEquals("", props.getProperty("Empty"));
        assertEquals("SELECT 2", props.getProperty("QuerySet.1.Query.2.SQL"));
        // The lookup returns distinct names one dotted segment below the prefix. "QuerySet.1"
        // comes from two keys but is listed once. At a full key's parent, the key itself is the
        // only child, and an unknown prefix gives null rather than an empty set.
        assertEquals(List.of("QuerySet.1", "QuerySet.2"), List.copyOf(props.getDistinctChildKeyNameSet("QuerySet")));
        assertEquals(List.of("QuerySet.1.Query.1", "QuerySet.1.Query.2"),
                List.copyOf(props.getDistinctChildKeyNameSet("QuerySet.1.Query")));
        assertEquals(List.of("QuerySet.1.Query.1.SQL"), List.copyOf(props.getDistinctChildKeyNameSet("QuerySet.1.Query.1")));
        assertNull(props.getDistinctChildKeyNameSet("Missing"));
    }

    @Test
    void boundedMapDropsItsEldestEntry() {
        // With a limit of 2, putting "c" drops "a", the oldest entry, because no get has touched
        // it. The remaining keys keep their insertion order.
        final ConstrainedSizeLRUMap<String, Integer> map = new ConstrainedSizeLRUMap<>(2);
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        assertEquals(Arrays.asList("b", "c"), List.copyOf(map.keySet()));
    }

    @Test
    void auditMessageFactories() {
        // For an error code message, the text is what toString returns and the code is stored
        // under option1 with a type label.
        final SensorAuditMessage error = SensorAuditMessage.createErrorCodeMessage("login failed", "1017");
        assertEquals("login failed", error.toString());
        assertEquals(Map.of("option1", "1017", "option1_type", "vendor error code"), error.getFields());

        // The invalid-position message keeps its text in getMessage and carries event_id 42.
        final SensorAuditMessage position = SensorAuditMessage.createInvalidLastPositionMessage("bad position");
        assertEquals("bad position", position.getMessage());
        assertEquals(Map.of("event_id", 42), position.getFields());
    }
}
