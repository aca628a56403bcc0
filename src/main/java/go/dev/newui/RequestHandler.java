/*
 * Sends a CustomRequest through a Volley queue that each handler creates for itself. The parsed
 * JSON reply goes to a CallbackHandler if one is given; otherwise to a handler method looked up by
 * reflection, on a class under the app package or on the activity; otherwise to handle(). Every
 * request is stamped with platform, device id, version, language, token and, when present, the
 * push token. GET requests carry these fields in the URL, and getParams returns the same fields.
 * An optional overlay is shown while a request is in flight and hidden on reply or error, and
 * requests are neither cached nor retried.
 */
package go.dev.newui;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import alsarex.utility.AppControl;
import alsarex.utility.MessageBox;
import alsarex.utility.NWarningMessages;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHandler {

    public Activity activity;
    public RequestQueue requestQueue;
    /**
     * Prefix for CustomRequest.classname; e.g. a classname "ui.Home" resolves to packageName +
     * ".ui.Home".
     */
    public String packageName;
    /**
     * Optional; when it is null, no progress view is toggled.
     */
    public RelativeLayout overlay;

    public RequestHandler(Activity activity) {
        this.activity = activity;
        this.packageName = activity.getPackageName();
        requestQueue = Volley.newRequestQueue(activity);
        System.out.println("activity = " + activity);
    }

    public RequestHandler(Activity activity, RelativeLayout overlay) {
        this.activity = activity;
        this.overlay = overlay;
        this.packageName = activity.getPackageName();
        requestQueue = Volley.newRequestQueue(activity);
        System.out.println("activity = " + activity);
    }

    public void setOverlay(RelativeLayout overlay) {
        this.overlay = overlay;
    }

    public void request(CustomRequest request) {
        request(request, null);
    }

    public void request(final CustomRequest request, final CallbackHandler<JSONObject> callbackHandler) {
        // With no connection, a message is shown and nothing is queued, so no callback or handler
        // runs and the overlay is left unchanged.
        if (!AppControl.InternetConnectionListener(AppControl.ActiveActivity)) {
            MessageBox.Show(NWarningMessages.getInternetConnectionError());
            return;
        }
        // When request.parameters is a JSONObject, the common fields below are put into that same
        // object; a null or other value gets a fresh empty object instead.
        final JSONObject requestParams = request.parameters instanceof JSONObject ? request.parameters : new JSONObject();

        if (overlay != null)
            overlay.setVisibility(View.VISIBLE);

        // Any exception here ends the block, keeping only the fields put before it; pushToken is
        // added only when it is non-empty.
        try {
            requestParams.put("platform", "android");
            requestParams.put("platformid", AppControl.GetDeviceID());
            requestParams.put("version", AppControl.getVersionCode());
            requestParams.put("lang", AppControl.CurrentLanguage);
            requestParams.put("token", AppControl.Token);
            if (!AppControl.PushToken.isEmpty())
                requestParams.put("pushToken", AppControl.PushToken);

        } catch (Exception ex) {
        }

        // For GET, each key is appended as "&key=value" with UTF-8 form encoding, so request.url
        // must already hold a '?'; e.g. lang "en" adds "&lang=en". The url field of the request
        // object itself is changed, so sending the same CustomRequest again appends the fields a
        // second time.
        if (request.method == Request.Method.GET) {
            Iterator<String> bunIt = requestParams.keys();
            while (bunIt.hasNext()) {
                final String key = bunIt.next();
                try {
                    request.url += "&" + key + "=" + URLEncoder.encode(requestParams.getString(key), "UTF-8");
                } catch (Exception e) {
                }
            }
        }
        Iterator<String> bunIt2 = requestParams.keys();
        while (bunIt2.hasNext()) {
            final String key = bunIt2.next();
        }

        StringRequest stringReq = new StringRequest(request.method, request.url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response_) {
                        if (overlay != null)
                            overlay.setVisibility(View.GONE);

                        JSONObject response = new JSONObject();
                        try {
                            // If the body is not valid JSON, the error is only printed: the
                            // overlay is already hidden, and no callback, handler or handle()
                            // runs.
                            response = new JSONObject(response_);

                            // A callback takes priority and skips both reflection and handle().
                            if (callbackHandler != null) {
                                callbackHandler.onResponse(response);
                                return;
                            }
                            if (request.handler == null) {
                                handle(response);
                                return;
                            }

                            // dispatch to the named handler method by reflection
                            try {
                                if (request.classname != null && !request.classname.isEmpty()) {
                                    // Class.forName needs the full class name, and newInstance
                                    // needs an accessible no-argument constructor; a new instance
                                    // is made for every reply.
                                    Class cls = Class.forName(packageName + "." + request.classname);
                                    // getDeclaredMethod finds only a method declared on that exact
                                    // class, not an inherited one, and it must take exactly one
                                    // JSONObject; a private method fails at invoke, because
                                    // accessibility is not changed.
                                    Method method = cls.getDeclaredMethod(request.handler, JSONObject.class);
                                    method.invoke(cls.newInstance(), response);
                                }
                                else {
                                    // The method runs on the running activity.
                                    Method method = activity.getClass().getDeclaredMethod(request.handler, JSONObject.class);
                                    // activity.getClass() is the concrete activity subclass, so
                                    // the method must be declared there and not in a parent class.
                                    method.invoke(activity, response);
                                }

                            } catch (Exception ex) {
                                // Any reflection failure, including an exception thrown inside the
                                // handler, is printed and falls back to handle().
                                ex.printStackTrace();
                                handle(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // An error only hides the overlay; the callback and handlers are not told
                        // of the failure.
                        if (overlay != null)
                            overlay.setVisibility(View.GONE);
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                Iterator<String> bunIt = requestParams.keys();
                while (bunIt.hasNext()) {
                    final String key = bunIt.next();
                    try {
                        params.put(key, requestParams.getString(key));
                    } catch (Exception ex) {
                    }
                }
                return params;
            }
        };

        // 30-second timeout, zero retries and the default backoff multiplier, so a slow reply
        // fails once after 30 s rather than being sent again.
        stringReq.setRetryPolicy(new DefaultRetryPolicy(
                30 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        stringReq.setShouldCache(false);

        requestQueue.add(stringReq);
    }

    /**
     * Fallback for replies that have no callback and no handler name, and for any failed
     * reflective dispatch; it does nothing here, and it is public and non-final, so a subclass may
     * override it.
     */
    public void handle(JSONObject response) {

    }
}
