/*
 * Sends form POST requests through one static Volley RequestQueue. Each request carries a caller's
 * tag, and the instance keeps the last tag it used so cancel can drop those requests.
 */
package com.telvitor.jutai_christmas.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

/**
 * One request queue for the app. cancel() drops the requests posted with this instance's tag.
 */
public class VolleyUtil {
    /**
     * Shared by all instances and created by the first constructor call.
     */
    private static RequestQueue sQueue;
    private Object mTag;

    public VolleyUtil(Context context) {
        // Locking on the class means two constructors racing still create a single queue.
        synchronized (VolleyUtil.class) {
            // Uses the application context, so the queue does not hold on to the caller's
            // activity.
            if (sQueue == null) sQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    public void postStringRequest(Object tag, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener, final Map<String, String> params) {
        // Overwritten by each post, so cancel drops only the requests tagged with the latest tag.
        mTag = tag;
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley encodes this map as the form body of the POST.
                return params;
            }
        };
        request.setTag(tag);
        sQueue.add(request);
    }

    public void cancel() {
        if (mTag != null) sQueue.cancelAll(mTag);
    }
}
