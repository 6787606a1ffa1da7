// Stand-in for React Native's bridge (not served on Maven; its bridge needs native libraries no
// JVM loads): an array handed to JS, which the host reads with toArrayList().
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableArray {

    final List<Object> values = new ArrayList<>();

    WritableArray() {
    }

    public void pushMap(WritableMap value) {
        values.add(value);
    }

    /**
     * Nested maps and arrays come as HashMap and ArrayList too.
     */
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(toJava(value));
        }
        return list;
    }

    static Object toJava(Object value) {
        if (value instanceof WritableMap) {
            return ((WritableMap) value).toHashMap();
        }
        if (value instanceof WritableArray) {
            return ((WritableArray) value).toArrayList();
        }
        return value;
    }
}
