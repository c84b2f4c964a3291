/*
 * Describes one configurable setting of a sensor, retained at runtime for reflection;
 * ConfigurableSensor and CustomConfigurableSensor hold arrays of it. Each entry gives the
 * setting's name, value type, flags, defaults and limits.
 */
package com.lanretro.cas.ucf.sensors;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the properties of a sensor that will be configurable.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface ConfigurableProperty {
    String name();
    String description();
    TYPE type() default TYPE.STRING;
    boolean optional() default false;
    boolean required() default false;
    boolean encrypted() default false;
    String[] defaultValue() default "";
    boolean copyToNewSensors() default false;
    String[] possibleValues() default {};
    String pattern() default "";
    /**
     * min and max default to the infinities, so a property that sets neither has no numeric bound.
     */
    double min() default Double.NEGATIVE_INFINITY;
    double max() default Double.POSITIVE_INFINITY;
    public static enum TYPE {
        STRING, INT, BOOLEAN, ENUM, PASSWORD
    }
}
