/* Stand-in for React Native's ReadableMap: a JavaScript object handed to a native method. */
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    /** Gives null for a key the map does not hold. */
    String getString(String name);
}
