package org.fendarel.satellite;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;

import java.lang.reflect.Field;

/**
 * The app under Robolectric, the host that runs it here (robolectric.properties names this class).
 * AppCompat 23 wraps each activity's resources in a TintResources made with the class loader of the
 * system, which on a device loads the framework, but here holds an uninstrumented copy of it, so
 * framework drawables such as a ProgressBar's fail to inflate. The host hands the wrapper the
 * activity's own class loader before the activity is created; the app itself runs unchanged.
 */
public class HostApplication extends SatelliteApplication {

    @Override
    public void onCreate() {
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
}
