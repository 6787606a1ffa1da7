// Stand-in for React Native's bridge (not served on Maven; its bridge needs native libraries no
// JVM loads): marks an interface the JS side implements.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
