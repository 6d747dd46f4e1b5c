/* Stand-in for the platform's runtime entry point (not the platform's code): services, properties, test mode, privileged runs. */
package org.nuxeo.runtime.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

public class Framework {

    private static final Map<Class<?>, Object> services = new HashMap<>();

    private static final Properties properties = new Properties();

    private Framework() {
    }

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    public static void registerService(Class<?> serviceClass, Object service) {
        services.put(serviceClass, service);
    }

    public static Properties getProperties() {
        return properties;
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public static boolean isTestModeSet() {
        return Boolean.parseBoolean(properties.getProperty("org.nuxeo.runtime.testing"));
    }

    public static void doPrivileged(Runnable runnable) {
        doPrivileged(() -> {
            runnable.run();
            return null;
        });
    }

    /** Sessions opened here are system sessions anyway, so the code simply runs. */
    public static <T> T doPrivileged(Supplier<T> supplier) {
        return supplier.get();
    }

    /** Forgets every service and property, as a new runtime would. */
    public static void reset() {
        services.clear();
        properties.clear();
    }
}
