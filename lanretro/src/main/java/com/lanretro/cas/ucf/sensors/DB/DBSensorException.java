/*
 * Checked base exception for DB sensor errors, which DBSensorDriverNotFoundException extends.
 */
package com.lanretro.cas.ucf.sensors.DB;

public class DBSensorException extends Exception {
    public DBSensorException() {
    }

    public DBSensorException(String message) {
        super(message);
    }

    public DBSensorException(Throwable cause) {
        super(cause);
    }
}
