// Stand-in for React Native's bridge (not served on Maven; its bridge needs native libraries no
// JVM loads): the context the modules are built with, wrapping the application.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
