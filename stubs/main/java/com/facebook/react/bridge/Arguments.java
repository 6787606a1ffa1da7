// Stand-in for React Native's bridge (not served on Maven; its bridge needs native libraries no
// JVM loads): makes the maps and arrays handed to JS.
package com.facebook.react.bridge;

import java.util.Arrays;

public final class Arguments {

    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }

    /**
     * Args are copied unconverted here. React Native converts each one and throws on unsupported
     * types.
     */
    public static WritableArray fromJavaArgs(Object[] args) {
        WritableArray array = new WritableArray();
        array.values.addAll(Arrays.asList(args));
        return array;
    }
}
