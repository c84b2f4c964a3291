package com.lanretro.cas.ucf.sensors;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used for Sensors definition, naming the sensor and its configurable properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface ConfigurableSensor {
    /**
     * Retained at runtime and placed on types only.
     */
    String name();
    /**
     * Each entry describes one setting of the annotated sensor.
     */
    ConfigurableProperty[] configurableProperties();
}
