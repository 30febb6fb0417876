// Stand-in for ARouter's @Route (com.alibaba.android.arouter.facade.annotation.Route). ARouter
// finds routes only through its Gradle plugin or a device's dex files; here the annotation is
// kept at run time and ARouter reads it from the activities declared in the app's manifest.
package com.alibaba.android.arouter.facade.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Route {
    /** The route path, e.g. "/activity/OnlineDeviceActivity". */
    String path();
}
