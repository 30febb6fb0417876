/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext. React Native's
 * engine (the JavaScript host and its bridge) is a host absent here; this plain stand-in only
 * lets the project's native modules compile and run. It is the application Context the modules
 * are built with.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {

    public ReactApplicationContext(Context context) {
        super(context);
    }
}
