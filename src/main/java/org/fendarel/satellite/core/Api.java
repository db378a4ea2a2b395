/*
 * Every Api instance wraps the same lazily created Volley queue, built on the application context
 * so that it outlives any one activity. execute links a Request to this Api, fills in the error
 * listeners the request lacks, builds the Volley request and enqueues it. cancelRequest then
 * cancels by the class tag that execute set.
 */
package org.fendarel.satellite.core;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.fendarel.satellite.requests.Request;

/**
 * Runs requests on one Volley queue shared by the whole application. Each request is tagged
 * with its class, so it can be cancelled by class.
 */
public class Api {

    private static RequestQueue requestQueue;

    private final RequestQueue queue;
    private Request.OnRequestErrorListener onRequestErrorListener;
    private Request.OnHttpErrorListener onHttpErrorListener;

    public Api(Context context) {
        queue = getRequestQueue(context);
    }

    /**
     * The method is synchronized so that two Api instances created at once on different threads
     * cannot each build their own queue.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public void setOnRequestErrorListener(Request.OnRequestErrorListener onRequestErrorListener) {
        this.onRequestErrorListener = onRequestErrorListener;
    }

    public void setOnHttpErrorListener(Request.OnHttpErrorListener onHttpErrorListener) {
        this.onHttpErrorListener = onHttpErrorListener;
    }

    public void execute(Request request) {
        request.setApi(this);
        // A request keeps its own listeners; the Api's are only a fallback.
        if (request.getOnRequestErrorListener() == null) {
            request.setOnRequestErrorListener(onRequestErrorListener);
        }
        if (request.getOnHttpErrorListener() == null) {
            request.setOnHttpErrorListener(onHttpErrorListener);
        }
        com.android.volley.Request r = request.build();
        // Tagging with the concrete class means cancelRequest(LoginRequest.class) drops every
        // pending login at once, whichever Api instance queued it, because the queue is shared.
        r.setTag(request.getClass());
        queue.add(r);
    }

    public void cancelRequest(Class c) {
        // Tags are compared with equals against the request's exact class, so passing a superclass
        // such as Request.class matches nothing.
        queue.cancelAll(c);
    }
}
