/*
 * Stand-in for React Native's com.facebook.react.bridge.Callback. React Native's engine (the
 * JavaScript host and its bridge) is a host absent here; this plain stand-in is the function a
 * native module calls back with its results.
 */
package com.facebook.react.bridge;

public interface Callback {

    void invoke(Object... args);
}
