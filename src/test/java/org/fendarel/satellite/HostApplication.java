/*
 * Adapts the app to run under Robolectric. onCreate resets the static state a previous test left
 * behind and installs a Volley queue whose stack turns a bodiless error answer into an empty
 * stream. It then grants the network permissions, runs the app's own start, and registers a
 * lifecycle hook that points each activity's Resources at the activity's class loader before the
 * activity is created. All of this must happen before super.onCreate or before the activity's
 * onCreate, since the app and its views read this state as they start. setStatic does every static
 * write and hands back the value it replaced.
 */
package org.fendarel.satellite;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import butterknife.internal.DebouncingOnClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;

import org.fendarel.satellite.core.Api;
import org.fendarel.satellite.utils.AppPreferences;
import org.robolectric.Shadows;

/**
 * The app under Robolectric, the host that runs it here (robolectric.properties names this class).
 * AppCompat 23 wraps each activity's resources in a TintResources made with the class loader of the
 * system, which on a device loads the framework, but here holds an uninstrumented copy of it, so
 * framework drawables such as a ProgressBar's fail to inflate. The host hands the wrapper the
 * activity's own class loader before the activity is created; the app itself runs unchanged.
 * Robolectric also keeps one JVM for every test, where a device starts a new process for the app:
 * the app's singletons are dropped before it starts again (and ButterKnife's click debouncing,
 * which a tap at the end of a test may leave closed, opened).
 * A device grants the manifest's normal permissions at install (Google Analytics turns itself off
 * without them), and its HttpURLConnection gives an error answer without a body (the 401 of an
 * unknown session) an empty stream where the JDK's gives none, which Volley cannot read: the host
 * grants them, and gives the app's request queue a stack that reads such an answer as a device does.
 */
public class HostApplication extends SatelliteApplication {

    @Override
    public void onCreate() {
        try {
            // This runs before super.onCreate, so the app's own start cannot pick up the
            // preferences instance a previous test built in this JVM.
            setStatic(AppPreferences.class, "INSTANCE", null);
            setStatic(DebouncingOnClickListener.class, "enabled", true);
            // setStatic returns the queue the previous test left in the field. It is null on the
            // first start, and is stopped below once the new queue has taken its place.
            RequestQueue queue = (RequestQueue) setStatic(Api.class, "requestQueue", Volley.newRequestQueue(this, new HurlStack() {
                @Override
                protected InputStream createInputStream(com.android.volley.Request<?> request, HttpURLConnection connection) {
                    try {
                        // Example: an unknown session gets a 401 with no error body, so the
                        // connection is closed and an empty stream is returned, and Volley reads a
                        // 401 with zero bytes. A 404 that carries a body, or any 200, goes on to
                        // super.
                        if (connection.getResponseCode() >= 400 && connection.getErrorStream() == null) {
                            // Nothing will be read from this connection, so it is released here.
                            connection.disconnect();
                            return new ByteArrayInputStream(new byte[0]);
                        }
                    } catch (IOException e) {
                        // Volley's own reading reports it.
                    }
                    // Successful answers, and error answers that do carry a body, take Volley's
                    // usual path.
                    return super.createInputStream(request, connection);
                }
            }));
            // Stopping the old queue halts its dispatcher threads, which would otherwise keep
            // running across tests in the shared JVM.
            if (queue != null) {
                queue.stop();
            }
        } catch (ReflectiveOperationException e) {
            // onCreate cannot throw a checked exception. A field that is missing or renamed
            // therefore fails the app's start at once instead of leaving the old state in place.
            throw new IllegalStateException(e);
        }
        // The grant comes before super.onCreate so that anything the app sets up at start already
        // sees the permissions.
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
        // Only the pre-create callback does any work. It runs before the activity's onCreate, so
        // views inflated in setContentView already use the replaced class loader.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                try {
                    Field field = Resources.class.getDeclaredField("mClassLoader");
                    field.setAccessible(true);
                    // The field is declared on Resources, so setting it works whatever Resources
                    // subclass the activity returns.
                    field.set(activity.getResources(), activity.getClassLoader());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }

            // These callbacks are required by the interface, and none of them is needed here.
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** Sets a static field and returns what it held before. */
    private static Object setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        // get(null) works only for a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
