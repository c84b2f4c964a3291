/*
 * Runtime-retained class annotation that lists the sub-properties a Custom plugin can be
 * configured with, as ConfigurableProperty entries.
 */
package com.lanretro.cas.ucf.sensors;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the configurable sub-properties of a Custom plugin.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface CustomConfigurableSensor {
    /**
     * May be an empty array, giving no sub-properties.
     */
    ConfigurableProperty[] properties();
}
