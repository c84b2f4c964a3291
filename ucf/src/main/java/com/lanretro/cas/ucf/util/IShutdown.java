package com.lanretro.cas.ucf.util;

public interface IShutdown {

    /**
     * May throw any exception.
     */
    public void onShutdown() throws Exception;
}
