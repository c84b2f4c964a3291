/*
 * Unchecked exception for a device that fails to open, carrying a flag that tells handlers whether
 * to print its stack trace.
 */
package com.lanretro.cas.ucf.sensors;

public class OpenDeviceException extends RuntimeException {

    private static final long serialVersionUID = -3668580076577609153L;
    /**
     * Stays true unless the message-and-boolean constructor or the setter turns it off.
     */
    private boolean showStackTrace = true;

    public OpenDeviceException(String msg, Throwable t) {
        super(msg, t);
    }

    public OpenDeviceException(String msg) {
        super(msg);
    }

    public OpenDeviceException(String msg, boolean showStackTrace) {
        super(msg);
        this.showStackTrace = showStackTrace;
    }
    
    public boolean isShowStackTrace() {
        return showStackTrace;
    }
    
    public void setShowStackTrace(boolean showStackTrace) {
        this.showStackTrace = showStackTrace;
    }
}
