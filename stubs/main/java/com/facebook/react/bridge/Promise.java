// Stand-in for React Native's bridge (not served on Maven; its bridge needs native libraries no
// JVM loads). The host implements it (a lambda will do) to receive what a module resolves; the
// code never rejects.
package com.facebook.react.bridge;

public interface Promise {

    /**
     * value is null, a String, a number, a Boolean, a WritableMap or a WritableArray.
     */
    void resolve(Object value);
}
