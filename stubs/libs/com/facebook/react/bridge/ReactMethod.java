/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactMethod. React Native's engine (the
 * JavaScript host and its bridge) is a host absent here; this plain stand-in marks the methods of
 * a native module that JavaScript may call.
 */
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
