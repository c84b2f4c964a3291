/*
 * Holds the string keys under which the DB sensor's settings are looked up, plus a property name
 * and cipher parameters; DBSensorDriverManager reads the driver directory, driver files, driver
 * class, connection class and connection path through these keys.
 */
package com.lanretro.cas.ucf.sensors.DB;

final class Const {
    // common properties
    static final String XML_JDBC_DRIVER_DIR = "JdbcDriverDir";
    static final String XML_JDBC_DRIVER_FILES = "JdbcDriverFiles";
    static final String XML_DATABASE_DRIVER = "DatabaseDriver";
    static final String XML_DATABASE_URL = "DatabaseURL";
    static final String XML_DATABASE_USER_NAME = "DatabaseUserName";
    static final String XML_DATABASE_CONNECTION_CLASS = "DatabaseConnectionClass";
    static final String XML_DATABASE_CONNECTION_PATH = "DatabaseConnectionPath";
    static final String XML_IS_DATABASE_PASSWORD_ENCRYPTED = "IsDatabasePasswordEncrypted";
    static final String XML_IS_DATABASE_PASSWORD_SYMLIB_ENCRYPTED = "IsDatabasePasswordSymLibEncrypted";
    static final String XML_DATABASE_PASSWORD = "DatabasePassword";
    static final String DB_CONNECTION_ERRORS_LIMIT = "DBConnectionErrorsLimit";
    static final String XML_INITIAL_READ_POLICY = "InitialReadPolicy";
    /**
     * The InitialReadPolicy values are strings, so compare them as text, not as ints.
     */
    static final String XML_INITIAL_BEGINNING = "0";
    static final String XML_INITIAL_END = "1";
    static final String XML_QUERY_SET = "QuerySet";
    static final String XML_IGNORE_LAST_POSITION_ON_START = "IgnoreLastPositionOnStart";

    // properties
    static final String PROPERTY_DB_KEY = "dbkey";

    // ciphering constants
    static final String CIPHER_ALGORITHM = "AES";
    /**
     * Resolves to "AES/GCM/NoPadding"; GCM is a counter-based mode, so it needs no padding.
     */
    static final String CIPHER_TRANSFORMATION = CIPHER_ALGORITHM + "/GCM/NoPadding";
    /**
     * The GCM tag length is given in bits (128 bits = 16 bytes), as GCMParameterSpec expects.
     */
    static final int CIPHER_GCM_TAG_LENGTH = 128;

    private Const() {
    }
}
