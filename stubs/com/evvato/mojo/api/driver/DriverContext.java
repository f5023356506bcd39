/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.api.driver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * One driver instance's context: its configuration, its descriptor (read from the project's
 * drivers.properties) and the host that receives its events.
 */
public class DriverContext {
    /** What the host does with an instance's events, parameter updates and online changes. */
    public interface Host {
        void event(String event, Map<String, Object> args);

        void parameter(String parameter, Object value);

        void online(boolean online);
    }

    private final Config config;
    private final Descriptor descriptor;
    private final Host host;

    public DriverContext(String driverId, Map<String, Object> config, Host host) {
        this.config = new Config(config);
        this.host = host;
        Properties descriptors = new Properties();
        try (InputStream in = DriverContext.class.getClassLoader().getResourceAsStream("drivers.properties")) {
            descriptors.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        descriptor = new Descriptor(descriptors.getProperty(driverId + ".parameters", ""),
                descriptors.getProperty(driverId + ".events", ""));
    }

    public Config config() {
        return config;
    }

    public Descriptor descriptor() {
        return descriptor;
    }

    public Host host() {
        return host;
    }

    public static class Config {
        private final Map<String, Object> values;

        Config(Map<String, Object> values) {
            this.values = Collections.synchronizedMap(new HashMap<>(values));
        }

        public Object get(String key) {
            return values.get(key);
        }

        public Object get(String key, Object defaultValue) {
            return values.containsKey(key) ? values.get(key) : defaultValue;
        }

        public boolean has(String key) {
            return values.containsKey(key);
        }

        public void update(Map<String, Object> changes) {
            values.putAll(changes);
        }
    }

    /** The parameters and events that the driver's descriptor declares. */
    public static class Descriptor {
        private final Set<String> parameters;
        private final Set<String> events;

        Descriptor(String parameters, String events) {
            this.parameters = split(parameters);
            this.events = split(events);
        }

        private static Set<String> split(String list) {
            Set<String> names = new LinkedHashSet<>(Arrays.asList(list.split("\\s*,\\s*")));
            names.remove("");
            return names;
        }

        public Set<String> parameters() {
            return parameters;
        }

        public Set<String> events() {
            return events;
        }
    }
}
