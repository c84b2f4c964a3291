package com.lanretro.cas.ucf.sensors;

import java.util.Collection;

/**
 * A sensor read by polling, with the batch size set by the caller.
 */
public interface IPollSensor extends ISensor {

    /**
     * @param maxCount
     * @return read a collection of recently added records. the collections will at most hold 'maxcount' elements.
     *         null => no recent record found.
     */
    Collection<?> read(int maxCount) throws Exception;

}
