/*
 * Immutable pair of an event type and a throwable. The one-argument constructor stores a shared
 * placeholder throwable, so throwable is never null there, and toString drops the throwable part
 * by comparing identity with that placeholder; any other throwable, even one with empty text, is
 * printed.
 */
package com.selnonor.ble;

class BleEvent  {
    enum Type {
        CONNECT_FAILED,
        CONNECTED,
        DISCONNECTED,
        AVAILABLE,
        AUTHORIZED, AUTHORIZE_FAILED,
    }

    private static final Throwable DEFAULT_THROWABLE = new RuntimeException("");

    final BleEvent.Type type;
    final Throwable throwable;

    public BleEvent(BleEvent.Type type) {
        this.type = type;
        this.throwable = DEFAULT_THROWABLE;
    }

    public BleEvent(BleEvent.Type type, Throwable throwable) {
        this.type = type;
        this.throwable = throwable;
    }



    @Override
    public String toString() {
        return "BleEvent{" +
                "type=" + type +
                (throwable == DEFAULT_THROWABLE ? "" : (", throwable='" + throwable + '\'')) +
                '}';
    }
}
