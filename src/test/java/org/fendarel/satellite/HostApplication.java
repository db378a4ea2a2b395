package org.fendarel.satellite;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;

import org.fendarel.satellite.core.Api;
import org.fendarel.satellite.utils.AppPreferences;

/**
 * The app under Robolectric, the host that runs it here (robolectric.properties names this class).
 * AppCompat 23 wraps each activity's resources in a TintResources made with the class loader of the
 * system, which on a device loads the framework, but here holds an uninstrumented copy of it, so
 * framework drawables such as a ProgressBar's fail to inflate. The host hands the wrapper the
 * activity's own class loader before the activity is created; the app itself runs unchanged.
 * Robolectric also keeps one JVM for every test, where a device starts a new process for the app:
 * the app's singletons are dropped before it starts again.
 */
public class HostApplication extends SatelliteApplication {

    @Override
    public void onCreate() {
        try {
            clearStatic(AppPreferences.class, "INSTANCE");
            RequestQueue queue = (RequestQueue) clearStatic(Api.class, "requestQueue");
            if (queue != null) {
                queue.stop();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                try {
                    Field field = Resources.class.getDeclaredField("mClassLoader");
                    field.setAccessible(true);
                    field.set(activity.getResources(), activity.getClassLoader());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    private static Object clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        field.set(null, null);
        return value;
    }
}
