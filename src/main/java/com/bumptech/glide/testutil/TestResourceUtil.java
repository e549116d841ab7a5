/*
 * Opens a resource by its path from the classpath root, through the given class's resource lookup.
 */
package com.bumptech.glide.testutil;

import java.io.InputStream;

public final class TestResourceUtil {
    private TestResourceUtil() { }

    public static InputStream openResource(Class testClass, String subPath) {
        return testClass.getResourceAsStream("/" + subPath);
    }
}
