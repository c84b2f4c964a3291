/*
 * Error that signals a failed sensor initialization; being an Error, it passes through catch
 * (Exception) blocks.
 */
package com.lanretro.cas.ucf.sensors;

public class InitSensorException extends Error {
    private static final long serialVersionUID = -486577105690175505L;

    public InitSensorException(String msg, Throwable t) {
        super(msg, t);
    }

    public InitSensorException(String msg) {
        super(msg);
    }

}
