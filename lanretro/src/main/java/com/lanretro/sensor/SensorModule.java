/*
 * Runs a polling sensor as a producer module that reads events and pushes them to a message sink.
 * The constructor reads batch size, intervals and sensor properties from Settings. init parses an
 * optional XML config file and hands its root element to the subclass. The run loop opens the
 * sensor with retries, reads up to maxEvents events, turns each into a message and writes a
 * checkpoint. After a batch it pauses readInterval with the sensor open; after an empty or failed
 * read it closes the sensor and waits idleInterval. Open and read device failures end the loop as
 * an Error; other errors are logged and retried after retryInterval.
 */
package com.lanretro.sensor;

import com.lanretro.cas.ucf.collector.Collector;
import com.lanretro.cas.ucf.sensors.IPollSensor;
import com.lanretro.cas.ucf.sensors.InitSensorException;
import com.lanretro.cas.ucf.sensors.OpenDeviceException;
import com.lanretro.cas.ucf.sensors.ReadDeviceException;
import com.lanretro.cas.ucf.sensors.SensorsProperties;
import com.lanretro.cas.ucf.util.XmlUtils;
import com.lanretro.lib.app.ProducerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public abstract class SensorModule extends ProducerModule implements IPollSensor {
    
    private static final Logger logger = LoggerFactory.getLogger(SensorModule.class);

    private static final String SensorConfigFile = "SensorConfigFileName";
    private static final String SensorProperties = "sensor-properties";

    private static final String MaxEvents = "MaxEvents";
    private static final int DefaultMaxEvents = 100;

    private static final String RetryInterval = "RetryInterval";
    private static final long DefaultRetryInterval = 20000;

    private static final String IdleInterval = "IdleInterval";
    private static final long DefaultIdleInterval = 30000;

    private static final String ReadInterval = "ReadInterval";
    private static final long DefaultReadInterval = 1000;

    private static final String Directory = "directory";

    private final Settings settings;

    protected final SensorsProperties sensorProperties; 

    private final int maxEvents;
    private final long retryInterval;
    private final long readInterval;
    private final long idleInterval;
    

    public SensorModule(Settings conf, Sink<Message> sink) {
        super(conf, sink);
        settings = conf;
        // Upper bound passed to read() on each poll; the setting is cast to Integer, so it must
        // hold an Integer.
        maxEvents = (Integer) settings.get(MaxEvents, DefaultMaxEvents);
        // Missing or negative values fall back to the defaults, in milliseconds; 0 is kept.
        retryInterval = interval((Number) settings.get(RetryInterval), DefaultRetryInterval);
        readInterval = interval((Number) settings.get(ReadInterval), DefaultReadInterval);
        // Idle wait is floored at one second: a setting of 200 gives 1000, and -5 gives the
        // default 30000.
        idleInterval = Math.max(interval((Number) settings.get(IdleInterval), DefaultIdleInterval), 1000);
        sensorProperties = sensorProperties(settings);
    }

    @Override
    public void init() throws InitSensorException {
        if (logger.isInfoEnabled()) logger.info("{} - initializing...", name);
        try {
            // The element is null when no config file is set; any failure, including XML parsing,
            // is wrapped in InitSensorException.
            init(createXMLSensorConfig(settings));
        } catch (Exception e) {
            throw new InitSensorException(e.getMessage(), e);
        }
        if (logger.isInfoEnabled()) logger.info("{} - initialized", name);
    }

    @Override
    public final String getName() {
        return toString();
    }
    
    private static SensorsProperties sensorProperties(Settings settings) {
        final SensorsProperties props = createSensorPropertiesFromSettings(settings);
        // setup collector staff
        props.setCollector(new Collector(settings.getString(Directory, "."), settings.getString("name")));
        return props;
    }
    
    /**
     * sensor-properties may be one map or a list of maps, merged in order so later keys override
     * earlier ones; anything else yields empty properties, and a non-map list item fails with an
     * Error.
     */
    private static SensorsProperties createSensorPropertiesFromSettings(Settings settings) {
        final Properties properties = new Properties();
        final Object obj = settings.get(SensorProperties);
        if( obj instanceof Map ) {
            properties.putAll((Map) obj);
        } else if( obj instanceof List ) {
            ((List) obj).forEach(i -> {
                if( i instanceof Map ) {
                    properties.putAll((Map) i);
                } else {
                    throw new Error("Invalid sensor-properties config: " + i);
                }
            });
        }
        return new SensorsProperties(properties);
    }

    private static Element createXMLSensorConfig(Settings settings) throws Exception {
        final String sensorConfig = settings.getString(SensorConfigFile);
        if (sensorConfig != null) {
            return XmlUtils.parseXML(new File(sensorConfig)).getDocumentElement();
        }
        return null;
    }
    
    /**
     * Loops until open() returns true, or returns without opening once the thread is interrupted.
     * OpenDeviceException passes through; another exception with no message is escalated to an
     * OpenDeviceException with stack trace, while one with a message is logged and retried.
     */
    private void openSensor(Thread self) throws InterruptedException {
        if (logger.isInfoEnabled()) 
            logger.info("{} - open sensor", name);

        while (!self.isInterrupted() ) {
            try {
                if( open() ) return;
            } catch (OpenDeviceException e) {
                throw e;
            } catch (Exception e) {
                final String msg = String.format("Cannot open sensor: %s. %s", name, e);
                if( e.getMessage() == null ) {
                    final OpenDeviceException newEx = new OpenDeviceException(msg, e);
                    newEx.setShowStackTrace(true);
                    throw newEx;
                } else {
                    logger.error(msg);
                }
            }

            if (logger.isInfoEnabled()) 
                logger.info("{} - will retry after {} sec", name, retryInterval / 1000);
            // An interrupt during this sleep throws InterruptedException out of run.
            Thread.sleep(retryInterval);
        }
    }

    /**
     * Swallows close failures so it can be called between polls and from run's finally block.
     */
    private void closeSensor() {
        if (logger.isInfoEnabled()) 
            logger.info("{} - close sensor", name);

        try {
            close();
        } catch (Exception e) {
            logger.warn("{} - unable to close sensor. {}", name, e);
        }
    }

    /**
     * Returns the batch size after putting messages and writing the checkpoint, or -1 for an empty
     * read or a recoverable error. An IOException from writeCheckpoint lands in the generic catch
     * and is retried.
     */
    private int pollSensor() throws InterruptedException {
        Collection<?> events = null;

        try {
            events = read(maxEvents);

            if (!Lists.isEmpty(events)) {
                if (logger.isDebugEnabled()) 
                    logger.debug("{} - processing {} events", name, events.size());

                processEvents(events);
                writeCheckpoint();

                return events.size();
            } else {
                if (logger.isDebugEnabled()) 
                    logger.debug("{} - no events", name);
            }
        } catch (InterruptedException ie) {
            if (logger.isInfoEnabled()) 
                logger.info("{} - has been interrupted", name);
            throw ie;

        } catch (ReadDeviceException e) {
            throw e;

        } catch (Exception e) {
            logger.warn("{} - recoverable error: {}", name, e);
            // It will sleep and retry the loop, unless interrupted
            Thread.sleep(retryInterval);
        }
        return -1;
    }

    /**
     * A String becomes a map with the key "orig_data"; a Map is forwarded as is. Other types
     * throw, which pollSensor treats as recoverable, with earlier events of the batch already put
     * and no checkpoint written.
     */
    private void processEvents(Collection<?> events) throws InterruptedException {
        for(Object data : events) {
            Map<String, Object> map = null;

            if(data instanceof String) {
                map = new HashMap<>();
                map.put("orig_data", data);
            } else if(data instanceof Map)
                map = (Map<String, Object>) data;
            else
                throw new RuntimeException(name + " wrong data type: " + data.getClass().getName());

            put(new SimpleMessage(map));
        }
    }

    @Override
    protected void run(Thread self) throws InterruptedException {
        logger.info("{} - running in loop mode", name);

        try {
            while( !self.isInterrupted() ) {

                openSensor(self);

                // Keeps the sensor open between batches (readInterval 0 skips the pause); an empty
                // or failed poll closes it, so the next iteration reopens it.
                if (pollSensor() > 0) {
                    if( readInterval > 0 ) Thread.sleep(readInterval);
                } else {
                    closeSensor();
                    Thread.sleep(idleInterval);
                }
            }
        } catch (OpenDeviceException ex) {
            logger.error("{} - open sensor failed. {}", name, ex);
            // rethrown as Error so the run failure stops the module
            throw new Error(ex);
        } catch (ReadDeviceException ex) {
            logger.error("{} - read sensor failed. {}", name, ex);
            throw new Error(ex);
        } finally {
            // Runs on every exit, including interrupts and the Error rethrows above.
            closeSensor();
        }
    }
    
    protected abstract void writeCheckpoint() throws IOException;

    /**
     * Example: null gives value, -1 gives value, 0 gives 0, 5000 gives 5000.
     */
    private static long interval(Number interval, long value) {
        if( interval != null ) {
            final long n = interval.longValue();
            return n < 0 ? value : n;
        }
        return value;
    }
}
