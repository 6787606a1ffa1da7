// Stand-in for React Native's bridge (not served on Maven; its bridge needs native libraries no
// JVM loads): a map handed to JS, which the host reads with toHashMap().
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableMap {

    private final Map<String, Object> values = new LinkedHashMap<>();

    WritableMap() {
    }

    public void putNull(String key) {
        values.put(key, null);
    }

    /**
     * The value stays an Integer in toHashMap, whereas React Native's native map returns numbers
     * as Double.
     */
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putArray(String key, WritableArray value) {
        values.put(key, value);
    }

    public void putMap(String key, WritableMap value) {
        values.put(key, value);
    }

    /**
     * Nested maps and arrays come as HashMap and ArrayList too.
     */
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            map.put(entry.getKey(), WritableArray.toJava(entry.getValue()));
        }
        return map;
    }
}
