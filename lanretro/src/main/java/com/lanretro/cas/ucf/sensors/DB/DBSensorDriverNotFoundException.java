package com.lanretro.cas.ucf.sensors.DB;

/**
 * The exception is thrown when JDBC Driver cannot be found or loaded
 */
public class DBSensorDriverNotFoundException extends DBSensorException {
    /**
     * Keeps only the message; no cause is attached.
     */
    public DBSensorDriverNotFoundException(String message) {
        super(message);
    }
}
