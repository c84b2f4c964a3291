package com.lanretro.cas.ucf.sensors.DB;

/**
 * The exception is thrown when JDBC Driver fails to initialize itself
 */
public class DBSensorDriverInitializationException extends DBSensorException {
    /**
     * Keeps the driver's own failure as the cause.
     */
    public DBSensorDriverInitializationException(Throwable cause) {
        super(cause);
    }
}
