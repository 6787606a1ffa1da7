// Stand-in for React Native's bridge (not served on Maven; its bridge needs native libraries no
// JVM loads): what the host calls on each module a ReactPackage gives it.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();

    void initialize();

    void onCatalystInstanceDestroy();
}
