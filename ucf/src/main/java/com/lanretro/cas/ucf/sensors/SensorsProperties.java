/*
 * Pairs a sensor's Properties with an ICollector; props is fixed at construction, while the
 * collector stays null until setCollector is called.
 */
package com.lanretro.cas.ucf.sensors;

import com.lanretro.cas.ucf.collector.ICollector;

import java.util.Properties;

public class SensorsProperties {

    private final Properties props;

    private ICollector collector;

    public SensorsProperties(Properties props) {
        super();
        this.props = props;
    }

    public ICollector getCollector() {
        return collector;
    }

    public void setCollector(ICollector collector) {
        this.collector = collector;
    }

    public Properties getProps() {
        return props;
    }

}
