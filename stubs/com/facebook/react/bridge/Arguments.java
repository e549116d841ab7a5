/* Stand-in for React Native's Arguments: makes the maps that cross to JavaScript, here backed by a HashMap. */
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaMap();
    }

    private static class JavaMap extends HashMap<String, String> implements WritableMap {
        @Override
        public boolean hasKey(String name) {
            return containsKey(name);
        }

        @Override
        public String getString(String name) {
            return get(name);
        }

        @Override
        public void putString(String key, String value) {
            put(key, value);
        }
    }
}
