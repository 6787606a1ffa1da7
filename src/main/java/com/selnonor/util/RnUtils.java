/*
 * Converts a Java map with string keys into a React Native WritableMap for sending across the
 * bridge.
 */
package com.selnonor.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

public final class RnUtils {
    private RnUtils() {
    }

    /**
     * Values are matched by their exact boxed type: null, Integer, String, Boolean and Double are
     * copied. Anything else, such as a Long or Float, throws IllegalArgumentException with the
     * whole map in the message, and the partly filled result is dropped. An empty map gives an
     * empty WritableMap.
     */
    public static <T> WritableMap toRnMap(Map<String, T> map) {
        WritableMap rnMap = Arguments.createMap();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                rnMap.putNull(entry.getKey());
            } else if (value instanceof Integer) {
                rnMap.putInt(entry.getKey(), (int) value);
            } else if (value instanceof String) {
                rnMap.putString(entry.getKey(), ((String) value));
            } else if (value instanceof Boolean) {
                rnMap.putBoolean(entry.getKey(), (boolean) value);
            } else if (value instanceof Double) {
                rnMap.putDouble(entry.getKey(), (Double) value);
            } else {
                throw new IllegalArgumentException("not support map value: " + map);
            }
        }
        return rnMap;
    }
}
