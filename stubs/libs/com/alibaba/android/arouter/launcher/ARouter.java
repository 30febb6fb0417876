// Stand-in for ARouter (com.alibaba.android.arouter.launcher.ARouter), the page router. The real
// one finds its routes through a Gradle plugin or the device's dex files, neither of which exists
// here. This one resolves a route path to the activity declared in the app's manifest whose class
// carries @Route with that path (read through PackageManager's activity list) and starts it.
package com.alibaba.android.arouter.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.callback.NavigationCallback;

import java.util.HashMap;
import java.util.Map;

public final class ARouter {
    private static final ARouter INSTANCE = new ARouter();

    /** path -> activity class, per package; built on first navigation. */
    private final Map<String, Map<String, Class<?>>> routes = new HashMap<>();

    private ARouter() {
    }

    public static ARouter getInstance() {
        return INSTANCE;
    }

    public Postcard build(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.getPath())) {
            throw new IllegalArgumentException("route uri has no path: " + uri);
        }
        return new Postcard(uri.getPath(), uri);
    }

    /** Resolves the path to the activity class carrying @Route(path), or null. */
    public synchronized Class<?> findRoute(Context context, String path) {
        String pkg = context.getPackageName();
        Map<String, Class<?>> table = routes.get(pkg);
        if (table == null) {
            table = loadRoutes(context);
            routes.put(pkg, table);
        }
        return table.get(path);
    }

    private static Map<String, Class<?>> loadRoutes(Context context) {
        Map<String, Class<?>> table = new HashMap<>();
        ActivityInfo[] activities = null;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            activities = info.activities;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (activities == null) {
            return table;
        }
        ClassLoader loader = context.getClassLoader();
        for (ActivityInfo activity : activities) {
            String name = activity.name;
            if (name == null) {
                continue;
            }
            if (name.startsWith(".")) {
                name = context.getPackageName() + name;
            }
            try {
                Class<?> cls = Class.forName(name, false, loader);
                Route route = cls.getAnnotation(Route.class);
                if (route != null) {
                    table.put(route.path(), cls);
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return table;
    }

    /** Starts the activity of the postcard's route and tells the callback how it went. */
    public Object navigation(Context context, Postcard postcard, NavigationCallback callback) {
        Class<?> destination = findRoute(context, postcard.getPath());
        if (destination == null) {
            if (callback != null) {
                callback.onLost(postcard);
            }
            return null;
        }
        if (callback != null) {
            callback.onFound(postcard);
        }
        Intent intent = new Intent(context, destination);
        intent.putExtras(postcard.getExtras());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (callback != null) {
            callback.onArrival(postcard);
        }
        return null;
    }
}
