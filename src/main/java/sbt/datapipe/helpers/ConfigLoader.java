/*
 * Resolves a resource name to a URL through the thread's context class loader, or through this
 * class's own loader when the thread has none.
 */
package sbt.datapipe.helpers;

import java.net.URL;

/**
 * Finds resources, such as datapipe.properties or an SQL script, on the classpath.
 */
public class ConfigLoader {
    /**
     * Returns the URL of the named resource, or null when the classpath has none.
     */
    public static URL getResource(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ConfigLoader.class.getClassLoader();
        return loader.getResource(name);
    }
}
