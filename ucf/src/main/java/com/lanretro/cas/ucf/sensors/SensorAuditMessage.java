/*
 * Holds an audit message from a sensor: non-null text plus a map of named fields. The factories
 * preset fields, one tagging a vendor error code and the other an invalid-last-position event id.
 * toString gives only the text, so fields are reached through getField or getFields.
 */
package com.lanretro.cas.ucf.sensors;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SensorAuditMessage {

    private static final Integer EVENT_ID_INVALID_LAST_POSITION = 42;

    private final String message;

    private final Map<String, Object> fields = new HashMap<String, Object>();

    public SensorAuditMessage(String message) {
        if (message == null) {
            throw new IllegalArgumentException("null message");
        }
        this.message = message;
    }

    public SensorAuditMessage(String message, Map<String, Object> fields) {
        this(message);
        if (fields != null) {
            // Copies the entries, so later changes to the caller's map do not reach this message.
            this.fields.putAll(fields);
        }
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the previous value for the name, or null if there was none.
     */
    public Object setField(String name, Object value) {
        return fields.put(name, value);
    }

    public Object getField(String name) {
        return fields.get(name);
    }

    /**
     * Read-only view that still reflects later setField calls.
     */
    public Map<String, Object> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    @Override
    public String toString() {
        return message;
    }

    public static SensorAuditMessage createErrorCodeMessage(String message, String errorCode) {
        SensorAuditMessage sam = new SensorAuditMessage(message);
        sam.setField("option1", errorCode);
        sam.setField("option1_type", "vendor error code");
        return sam;
    }

    public static SensorAuditMessage createInvalidLastPositionMessage(String message) {
        SensorAuditMessage sam = new SensorAuditMessage(message);
        sam.setField("event_id", EVENT_ID_INVALID_LAST_POSITION);
        return sam;
    }
}
