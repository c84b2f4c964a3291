/*
 * Sensor module contract: configured from a DOM element, opened, named, and closed as an
 * AutoCloseable.
 */
package com.lanretro.cas.ucf.sensors;

import com.lanretro.lib.app.Module;

import org.w3c.dom.Element;

interface ISensor extends Module, AutoCloseable {

    boolean open();

    @Override
    void close();

    void init(Element elementHavingChild) throws Exception;

    String getName();
}
