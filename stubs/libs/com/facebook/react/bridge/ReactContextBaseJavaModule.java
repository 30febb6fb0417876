/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule. React Native's
 * engine (the JavaScript host and its bridge) is a host absent here; this plain stand-in is a
 * native module that keeps the context it was built with and names itself through getName().
 */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule {

    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    /** The name under which JavaScript would reach this module. */
    public abstract String getName();

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }
}
