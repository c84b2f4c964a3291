package com.lanretro.cas.ucf.collector;

public class CollectorFactory {

    /**
     * Returns working dir of collector
     * @param collector collector to get working dir
     * @return working dir of collector or "." if collector is null.
     */
    public static String getCollectorDir(ICollector collector) {
        // A non-null collector's working dir is returned as is, without further normalization.
        return collector == null ? "." : collector.getWorkingDir();
    }

}
