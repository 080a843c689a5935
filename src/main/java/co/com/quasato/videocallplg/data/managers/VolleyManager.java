/*
 * Singleton that queues Volley JSON requests with a body built from the current video call id and
 * optional convenio data, plus Authorization and Content-Type headers. getInstance clears the call
 * data on every call, so setData must run after getInstance and before a request. The token
 * survives that reset. Each request method applies the same retry policy and passes successes and
 * errors to an OnVolleyResponse.
 */
package co.com.quasato.videocallplg.data.managers;

import android.content.Context;
import android.util.Log;

import co.com.quasato.videocallplg.util.OnVolleyResponse;
import co.com.quasato.videocallplg.util.VisionJsonRequest;
import co.com.jaltevio.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Clase que permite manejar todas las peticiones HTTP de volley
 */
public class VolleyManager {

    public static VolleyManager mInstance;
    public static String TAG = VolleyManager.class.getCanonicalName();
    /**
     * Holds the application context, not the caller's, because the singleton outlives any single
     * screen.
     */
    private static Context mCtx;
    private RequestQueue mRequestQueue;
    /**
     * chargeRequest has a parameter with the same name that shadows this field, so it posts to the
     * URL passed in.
     */
    private String servicesHost;
    private String mToken;
    private String mConvenioID;
    private String mConvenioCAT;
    private Boolean isConvenio = false;
    private String mVideoCallID;

    private VolleyManager(Context context) {
        mCtx = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
        servicesHost = mCtx.getString(R.string.chatServicesHost);
    }

    public void setToken(String token){
        mToken = token;
    }

    /**
     * Only this overload sets isConvenio; the one-argument form leaves it false after the reset in
     * getInstance.
     */
    public void setData(String idServicio, String idConvenio, String catConvenio ){
        isConvenio = true;
        mVideoCallID = idServicio;
        mConvenioCAT = catConvenio;
        mConvenioID = idConvenio;
    }

    public void setData(String idServicio){
        mVideoCallID = idServicio;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Every call, including
     * later ones, wipes the call and convenio data through resetData.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (mInstance == null) mInstance = new VolleyManager(context);

        mInstance.resetData();
        return mInstance;
    }

    private void resetData(){
        isConvenio = false;
        mVideoCallID = null;
        mConvenioCAT = null;
        mConvenioID = null;
    }

    /**
     * Creates the queue lazily; the constructor calls this before servicesHost is read.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * POSTs the body built by getJsonObject at call time. getHeaders is overridden so the token is
     * read when Volley asks for headers, not when the request is built.
     */
    public void basicRequest(final OnVolleyResponse callback, final String endPoint) {

        JsonObjectRequest jsonObjectRequest = new VisionJsonRequest(
                Request.Method.POST,
                endPoint,
                getJsonObject(),
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        callback.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return VolleyManager.this.getSavedHeaders();
            }
        };

        jsonObjectRequest.setRetryPolicy(getRetryPolicy());

        addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Volley sends this as a GET because the body is null; it uses the same headers and retry
     * policy as the POST methods.
     */
    public void requestGet(final OnVolleyResponse callback, String endPoint) {

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(endPoint,
                null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        callback.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }) {

            public Map<String, String> getHeaders() {
                return VolleyManager.this.getSavedHeaders();
            }
        };

        jsonObjectRequest.setRetryPolicy(getRetryPolicy());
        addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Adds serviceQuantity to the shared body. If the put fails, the method only logs and returns,
     * so the callback is never invoked.
     */
    public void chargeRequest(final OnVolleyResponse callback, String servicesHost, Integer minutos) {

        JSONObject jsonObject = getJsonObject();

        try {
            jsonObject.put("serviceQuantity", minutos);
        } catch (JSONException exc){
            Log.e(TAG, "chargeRequest: Error put serviceQuantity", exc.fillInStackTrace());
            return;
        }

        JsonObjectRequest jsonObjectRequest = new VisionJsonRequest(
                Request.Method.POST,
                servicesHost,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        callback.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return VolleyManager.this.getSavedHeaders();
            }
        };

        jsonObjectRequest.setRetryPolicy(getRetryPolicy());

        addToRequestQueue(jsonObjectRequest);
    }

    private RetryPolicy getRetryPolicy() {
        // 7500 ms initial timeout, with Volley's default retry count and backoff multiplier.
        return new DefaultRetryPolicy(
                        7500,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /**
     * Builds the body as a string and parses it, relying on org.json accepting single quotes. For
     * example, call id 42 with no convenio gives {"idVideoCall":"42","BA":null}; with a convenio,
     * BA becomes a nested object with id and category. A null call id becomes the text "null" in
     * quotes. Returns null if parsing throws.
     */
    private JSONObject getJsonObject() {

        // Without a convenio, BA stays the JSON literal null rather than an object.
        String BA = "null";
        if (isConvenio){
            try {
                JSONObject baObj = new JSONObject();
                baObj.put("id", mConvenioID);
                baObj.put("category", mConvenioCAT);
                BA = baObj.toString();
            } catch (JSONException ignored) {}
        }

        // The id is quoted and escaped so it cannot alter the JSON structure
        String jsonString = String.format("{'idVideoCall':%s,'BA':%s}", JSONObject.quote(String.valueOf(mVideoCallID)), BA);

        JSONObject object;
        try {
            object = new JSONObject(
                    jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            object = null;
        }

        return object;

    }


    /**
     * The token is sent as the raw Authorization value with no prefix. When it is null or one
     * character or shorter, the method logs an error and still puts that value.
     */
    private Map<String, String> getSavedHeaders() {

        Map<String, String> headers = new HashMap<>();

        if (mToken != null && mToken.length() > 1)
            headers.put("Authorization", mToken);
        else {
                   headers.put("Authorization", mToken);
            Log.e(TAG, "getSavedHeaders: NO TOKEN!!!!!!!!!!");
        }


        headers.put("Content-Type", "application/json");

        return headers;
    }


}
