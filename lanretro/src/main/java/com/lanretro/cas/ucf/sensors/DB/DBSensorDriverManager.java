package com.lanretro.cas.ucf.sensors.DB;

import com.lanretro.cas.ucf.sensors.InitSensorException;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class DBSensorDriverManager encapsulates creation of JDBC Driver objects and
 * cache them
 */
final class DBSensorDriverManager {
    private static final Logger log = LoggerFactory.getLogger(DBSensorDriverManager.class);

    /**
     * A process-wide cache guarded by the map's own lock. Entries are never removed.
     */
    private static final Map<DriverKey, DBSensorDriver> drivers = new LinkedHashMap<DriverKey, DBSensorDriver>();

    private DBSensorDriverManager() {
    }

    /**
     * get/reserve driver which described by prop
     *
     * @param prop - properties to describe JDBC Driver.
     * @return Driver - a driver which can be used to get DB Connection
     * @throws Exception if some problem
     */
    static DBSensorDriver getDriver(PropertiesExt prop) throws Exception {
        String driverDir = prop.getProperty(Const.XML_JDBC_DRIVER_DIR);
        String driverLibs = prop.getProperty(Const.XML_JDBC_DRIVER_FILES);
        String driverClass = prop.getProperty(Const.XML_DATABASE_DRIVER);
        if (driverClass == null || driverClass.trim().length() == 0) {
            throw new InitSensorException("JDBC driver class not specified.");
        }

        // The connection class and path are not part of the key, so later requests with the same
        // driver settings reuse the first request's connection class.
        DriverKey key = new DriverKey(driverClass, driverDir, driverLibs);
        // Loading happens inside the lock, so each key loads its driver once and concurrent
        // callers wait.
        synchronized (drivers) {
            DBSensorDriver result = drivers.get(key);

            if (result == null) {
                result = new DBSensorDriver(loadDriver(driverClass, driverDir, driverLibs), prop.getProperty(Const.XML_DATABASE_CONNECTION_CLASS),
                        prop.getProperty(Const.XML_DATABASE_CONNECTION_PATH));
                drivers.put(key, result);
            } else if (log.isDebugEnabled()) {
                log.debug("Driver for " + key + " already loaded");
            }
            return result;
        }
    }

    /**
     * Get class Loader to load JDBC Driver
     *
     * @param driverClasspathDir directory with the driver files, or null for the default loader
     * @param driverLibs driver file names separated by ';'
     * @return ClassLoader or null if no special Loader needed
     * @throws MalformedURLException if a driver file URL cannot be built
     */
    private static ClassLoader getDriverClassLoader(String driverClasspathDir, String driverLibs) throws MalformedURLException {
        if (driverClasspathDir == null) {
            log.debug("use default class loader to load JDBC driver");
            return null;
        }

        if (log.isDebugEnabled()) {
            log.debug("use URLClassLoader to load JDBC driver class, dir=" + driverClasspathDir + "; files=" + driverLibs);
        }

        String[] files;
        if (driverLibs == null) {
            // With no file list, a single URL points at the directory itself.
            files = new String[] { "" };
        } else {
            files = driverLibs.split(";");
        }

        int length = files.length;
        URL[] urls = new URL[length];
        StringBuilder url = new StringBuilder(256);

        for (int i = 0; i < length; i++) {
            String filename = files[i];
            // For example, dir "/opt/jdbc" and file "a.jar" give "jar:file:/opt/jdbc/a.jar!/".
            if (filename.endsWith(".jar")) {
                url.append("jar:file:").append(driverClasspathDir).append('/').append(filename).append("!/");
            } else {
                url.append("file:").append(driverClasspathDir).append('/').append(filename);
            }

            urls[i] = new URL(url.toString());
            url.setLength(0);
        }

        if (log.isDebugEnabled()) {
            log.debug("URLs are loaded: " + Arrays.toString(urls));

            log.debug("java.library.path: " + System.getProperty("java.library.path"));
        }

        // The driver classes can still see classes from the sensor module's loader.
        return new URLClassLoader(urls, DBSensorModule.class.getClassLoader());
    }

    /**
     * real create and load JDBC Driver
     *
     * @param driverClass - name
     * @param driverClasspathDir - where the Driver can be located
     * @param driverLibs - jar's names
     * @return Driver
     * @throws DBSensorDriverNotFoundException if cannot find and load Driver
     * @throws DBSensorDriverInitializationException if JDBC Driver failed to init self
     * @throws MalformedURLException if a driver file URL cannot be built
     */
    private static Driver loadDriver(String driverClass, String driverClasspathDir, String driverLibs)
        throws DBSensorDriverNotFoundException, DBSensorDriverInitializationException, MalformedURLException {
        ClassLoader classLoader = getDriverClassLoader(driverClasspathDir, driverLibs);
        try {
            if (classLoader == null) {
                // Without a directory, the class comes from this class's loader. The class must
                // have an accessible no-argument constructor.
                return (Driver) Class.forName(driverClass).getDeclaredConstructor().newInstance();
            } else {
                return (Driver) Class.forName(driverClass, true, classLoader).getDeclaredConstructor().newInstance();
            }
        } catch (NullPointerException ex) {
            throw new DBSensorDriverNotFoundException("Cannot find JDBC driver class. It is possible an incorrect \"JDBC Drivers Directory\" was specified. NullPointerException.");
        } catch (ClassNotFoundException ex) {
            String message = "Cannot find JDBC driver class \"" + driverClass + "\".";
            if (driverClasspathDir != null) {
                message += " It is possible an incorrect \"JDBC Drivers Directory\" was specified.";
            }
            throw new DBSensorDriverNotFoundException(message);
        } catch (ClassCastException ex) {
            throw new DBSensorDriverNotFoundException("Class \"" + driverClass + "\" is not JDBC driver.");
        } catch (Exception e) {
            throw new DBSensorDriverInitializationException(e);
        }
    }

    /**
     * inner class to describe a driver in Cache
     */
    private static final class DriverKey {
        private final String driverClass;
        private final String driverClasspathDir;
        private final String driverClasspath;

        private DriverKey(String driverClass, String driverClasspathDir, String driverClasspath) {
            this.driverClass = driverClass;
            this.driverClasspathDir = driverClasspathDir;
            this.driverClasspath = driverClasspath;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            DriverKey driverKey = (DriverKey) o;

            return driverClass.equals(driverKey.driverClass) && (driverClasspathDir == null ? driverKey.driverClasspathDir == null :
                    driverClasspathDir.equals(driverKey.driverClasspathDir) && (driverClasspath == null ? driverKey.driverClasspath == null :
                            driverClasspath.equals(driverKey.driverClasspath)));
        }

        @Override
        public int hashCode() {
            int result = driverClass.hashCode();
            result = 31 * result + (driverClasspathDir != null ? driverClasspathDir.hashCode() : 0);
            result = 31 * result + (driverClasspath != null ? driverClasspath.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(128);
            buf.append("dir=").append(driverClasspathDir).append("; files=").append(driverClasspath).append("; class=").append(driverClass);
            return buf.toString();
        }
    }
}
