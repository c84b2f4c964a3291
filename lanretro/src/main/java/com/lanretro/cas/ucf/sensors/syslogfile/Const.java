/*
 * Holds the XML configuration key names read for a syslog-file sensor, plus the
 * initial-read-policy value that means resuming from the last position.
 */
package com.lanretro.cas.ucf.sensors.syslogfile;

final class Const {

    // XML constants
    public static final String XML_LOG_PATH = "LogPath";
    public static final String XML_LOG_TO_MONITOR = "LogToMonitor";
    public static final String XML_NAME_IS_DYNAMIC = "NameIsDynamic";
    public static final String XML_INITIAL_READ_POLICY = "InitialReadPolicy";
    public static final String XML_MONITOR_IN_REAL_TIME = "MonitorInRealTime";
    public static final String XML_FILE_ENCODING = "FileEncoding";
    public static final String XML_END_OF_RECORD_MARKER = "EndOfRecordMarker";
    public static final String XML_END_OF_FILE_MARKER = "EndOfFileMarker";

    /**
     * Compared against the InitialReadPolicy value rather than used as a key.
     */
    public static final String XML_LAST_POSITION_POLICY = "Last Position";

    /**
     * Private constructor, so the class only serves as a holder of constants.
     */
    private Const() {
    }
}
