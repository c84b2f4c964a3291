/*
 * Unchecked exception for a failed device read, with a message and an optional cause.
 */
package com.lanretro.cas.ucf.sensors;

public class ReadDeviceException extends RuntimeException {

    private static final long serialVersionUID = -3134117514130713021L;

    public ReadDeviceException(String msg, Throwable t) {
        super(msg, t);
    }

    public ReadDeviceException(String msg) {
        super(msg);
    }
}
