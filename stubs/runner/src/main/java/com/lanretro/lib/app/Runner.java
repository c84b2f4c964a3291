// Stand-in for the maker's host program, which is not to be had: it runs one module.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads a YAML settings file, creates the module class named under "class" with
 * (Settings, Sink&lt;Message&gt;), calls init() and starts it, prints each message on a line of its
 * own, shuts it down on Ctrl-C and exits with the code the module asked for.
 */
public final class Runner {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner SETTINGS.yaml");
            System.exit(64);
        }
        final Map<String, Object> values;
        try (Reader reader = new FileReader(args[0])) {
            values = new Yaml().load(reader);
        }
        final Object directory = values.get("directory");
        if (directory != null) {
            new File(directory.toString()).mkdirs();
        }
        final Sink<Message> sink = message -> System.out.println(message);
        final Module module = (Module) Class.forName(values.get("class").toString())
                .getConstructor(Settings.class, Sink.class).newInstance(new Settings(values), sink);
        module.init();
        Runtime.getRuntime().addShutdownHook(new Thread(module::shutdown));
        module.start();
        System.exit(module.awaitExit());
    }
}
