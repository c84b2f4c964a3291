/*
 * Wraps a JDBC Driver and opens connections through it, either directly or through a static
 * connect(Driver, String, Properties) method of a class loaded by name from a comma-separated
 * path. The constructor decides once which route applies by setting method, and connect(url, user,
 * password) builds the user and password Properties and takes that route on each call. Errors from
 * the reflective call are logged and rethrown as SQLException, keeping the original SQLException
 * when the invoked method threw one.
 */
package com.lanretro.cas.ucf.sensors.DB;

import com.lanretro.lib.app.CustomClassLoader;
import com.lanretro.lib.util.Files;
import com.lanretro.lib.util.Strings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DBSensorDriver {
    private static final Logger logger = LoggerFactory.getLogger(DBSensorDriver.class);
    private static final String MethodName = "connect";
    /**
     * Null means connecting through driver directly. It is set only when the named class declares
     * a static connect(Driver, String, Properties).
     */
    private final Method method;
    private final Driver driver;

    DBSensorDriver(Driver driver, String name, String path) throws IOException, ClassNotFoundException {
        this.driver = driver;
        if (name != null) {
            if (logger.isInfoEnabled()) {
                logger.info("loading database connection class: {}, path: {}", name, path);
            }
            // The path is split on commas, and the class is loaded by a new loader whose parent is
            // this class's loader.
            Class<?> type = loadClass(name, Strings.toList(path, ","));
            method = getConnectMethod(type, Driver.class, String.class, Properties.class);
        } else {
            method = null;
        }
    }

    /**
     * Matches the signature getConnectMethod looks for, so a class offering this method can serve
     * as the connection class.
     */
    public static Connection connect(Driver driver, String url, Properties info) throws SQLException {
        return driver.connect(url, info);
    }

    Connection connect(String url, String user, String password) throws SQLException {
        Properties info = new Properties();
        if (user != null) {
            info.put("user", user);
        }
        if (password != null) {
            info.put("password", password);
        }
        if (logger.isInfoEnabled()) {
            logger.info("created a new database connection: {}", url);
        }
        if (method == null) {
            return driver.connect(url, info);
        } else {
            return connect(url, info);
        }
    }

    private static Class<?> loadClass(String name, List<String> path) throws IOException, ClassNotFoundException {
        List<String> classPath = Files.getClassPath(path);
        ClassLoader loader = CustomClassLoader.createClassLoader(classPath, DBSensorDriver.class.getClassLoader());
        return loader.loadClass(name);
    }

    private static Method getConnectMethod(Class<?> type, Class<?>... params) {
        try {
            Method method = type.getDeclaredMethod(MethodName, params);
            // A non-static match is treated like a missing method, so the constructor falls back
            // to calling driver.connect directly.
            if ((method.getModifiers() & Modifier.STATIC) == 0) {
                return null;
            }
            return method;
        } catch (NoSuchMethodException e) {
            logger.error("unable to find the '{}' method", MethodName, e);
        }
        return null;
    }

    private Connection connect(String url, Properties info) throws SQLException {
        try {
            // The method is static, so the target is null, and driver, url and info fill its three
            // parameters.
            return (Connection) method.invoke(null, driver, url, info);
        } catch (IllegalAccessException e) {
            logger.error("unable to call the '{}' method", MethodName, e);
            throw new SQLException(e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            logger.warn("'{}' exception", MethodName, t);
            if (t instanceof SQLException) {
                throw (SQLException) t;
            }
            throw new SQLException(t);
        }
    }
}
