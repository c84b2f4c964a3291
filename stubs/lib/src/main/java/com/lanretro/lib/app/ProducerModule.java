// Stand-in for the maker's module framework (com.lanretro.lib), which is not to be had.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A module that produces messages into a sink from its own thread.
 */
public abstract class ProducerModule implements Module {

    private static final Logger logger = LoggerFactory.getLogger(ProducerModule.class);

    /** The module's name, from the setting "name". */
    protected final String name;

    private final Sink<Message> sink;
    private volatile Thread thread;
    private volatile int exitCode;

    public ProducerModule(Settings settings, Sink<Message> sink) {
        this.name = settings.getString("name");
        this.sink = sink;
    }

    @Override
    public void init() throws Exception {
    }

    /**
     * The module's work, run on the thread that {@link #start()} creates.
     */
    protected abstract void run(Thread self) throws InterruptedException;

    @Override
    public void start() {
        thread = new Thread(() -> {
            try {
                run(Thread.currentThread());
            } catch (InterruptedException e) {
                logger.debug("{} - interrupted", name);
            } catch (Throwable t) {
                logger.error("{} - stopped by a failure", name, t);
                if (exitCode == 0) {
                    exitCode = 1;
                }
            }
        }, String.valueOf(name));
        thread.start();
    }

    @Override
    public void shutdown() {
        final Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public int awaitExit() throws InterruptedException {
        final Thread t = thread;
        if (t != null) {
            t.join();
        }
        return exitCode;
    }

    /**
     * Hands the message to the sink.
     */
    protected void put(Message message) throws InterruptedException {
        sink.put(message);
    }

    /**
     * Logs the reason and stops the module; the host then exits with the given code.
     */
    protected void initiateExit(int code, String format, Object... args) {
        logger.error("{} - exit with code {}: {}", name, code, String.format(format, args));
        exitCode = code;
        final Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
