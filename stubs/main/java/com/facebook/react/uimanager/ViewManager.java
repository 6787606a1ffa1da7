// Stand-in for React Native's ViewManager (not served on Maven; its bridge needs native
// libraries no JVM loads): only the type ReactPackage.createViewManagers names.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
