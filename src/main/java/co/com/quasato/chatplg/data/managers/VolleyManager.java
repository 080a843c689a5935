/*
 * Keeps one VolleyManager for the whole process. It holds a Volley RequestQueue and the session
 * values used to POST JSON to the chat services host. Callers first store a token and call data
 * through setToken and setData. The request bodies, and the headers built when Volley asks for
 * them, read those stored values. basicRequest posts the call id and an optional convenio block to
 * a given URL. enviarArchivo posts a base64 file to the host's attachFile endpoint and shows
 * toasts. Both share one retry policy and forward the outcome to an OnVolleyResponse callback.
 */
package co.com.quasato.chatplg.data.managers;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import co.com.quasato.chatplg.util.OnVolleyResponse;
import co.com.quasato.chatplg.util.VisionJsonRequest;
import co.com.jaltevio.R;

import com.android.volley.AuthFailureError;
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

public class VolleyManager {
    public static String TAG = VolleyManager.class.getCanonicalName();
    public static VolleyManager mInstance;
    private RequestQueue mRequestQueue;
    private String servicesHost;
    /**
     * This is static and is set by the constructor. Both the host lookup and getRequestQueue read
     * it.
     */
    private static Context mCtx;
    private String mToken;
    private String mConvenioID, mConvenioCAT;
    private String mVideoCallID;
    /**
     * Only the three-argument setData sets this to true, and nothing sets it back. Once a convenio
     * has been set on the shared instance, later bodies keep carrying the stored convenio id and
     * category, even after the one-argument setData.
     */
    private Boolean isConvenio = false;

    private VolleyManager(Context context) {
        mCtx = context.getApplicationContext();
        // mRequestQueue is still null here, so this call creates the queue from mCtx, which must
        // already be assigned.
        mRequestQueue = getRequestQueue();
        servicesHost = mCtx.getString(R.string.chatServicesHost);
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setData(String videoCallID, String convenioID, String convenioCAT) {
        this.isConvenio = true;
        this.mVideoCallID = videoCallID;
        this.mConvenioCAT = convenioCAT;
        this.mConvenioID = convenioID;
    }

    public void setData(String videoCallID){
        mVideoCallID = videoCallID;
    }

    /**
     * Only the first caller's application context is kept. Contexts passed on later calls are
     * ignored.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyManager(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public void basicRequest(final OnVolleyResponse callback, String url) {
        // The body is built now from the stored call and convenio data. Headers are built only
        // when Volley calls getHeaders.
        JsonObjectRequest request = new VisionJsonRequest(Request.Method.POST, url, getJsonObject(),
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getSavedHeaders();
            }
        };
        request.setRetryPolicy(getRetryPolicy());
        addToRequestQueue(request);
    }

    public void enviarArchivo(String archivoBase64, String type, String userRemoteID, final OnVolleyResponse callback) {
        // Showing a Toast requires calling this from a thread with a Looper, such as the main
        // thread.
        Toast.makeText(mCtx, "Enviando", Toast.LENGTH_LONG).show();
        JSONObject jsonObject = getFileJsonObject(archivoBase64, type, userRemoteID);
        JsonObjectRequest request = new VisionJsonRequest(Request.Method.POST, String
                .format("%s/videoCall/attachFile/", servicesHost), jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The callback runs before the log line and the success toast.
                        callback.onResponse(response);

                        Log.i("", "onResponse: Archivo enviado");
                        Toast.makeText(mCtx, "Archivo enviado", Toast.LENGTH_LONG).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
                Log.e(null, "onErrorResponse: No se ha podido enviar el archivo");
                Toast.makeText(mCtx, "Ocurrio un error al enviar el archivos", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getSavedHeaders();
            }
        };
        request.setRetryPolicy(getRetryPolicy());
        addToRequestQueue(request);
    }

    private JSONObject getFileJsonObject (String archivo, String type, String userRemoteID) {
        JSONObject obj;
        // dateCreate is the device clock in epoch milliseconds, not a server time.
        Long time = System.currentTimeMillis();
        try {
            obj = new JSONObject();
            // String.valueOf turns a null argument into the text "null", so missing values are
            // sent as that string, not as JSON null. mVideoCallID before setData becomes "null"
            // the same way.
            obj.put("base64", String.valueOf(archivo));
            obj.put("type", String.valueOf(type));
            obj.put("idChatVideoCall", String.valueOf(mVideoCallID));
            obj.put("idReceiver", String.valueOf(userRemoteID));
            obj.put("dateCreate", time);
        } catch (Exception e1) {
            e1.printStackTrace();
            // A failed build returns null, and null is then handed on as the request body.
            obj = null;
        }
        Log.e(TAG, "getFileJsonObject: " + obj);
        return obj;
    }

    private RetryPolicy getRetryPolicy() {
        // The first attempt times out after 7500 ms. With Volley's default of one retry and a
        // backoff multiplier of 1, the retry waits 7500 + 7500 × 1 = 15000 ms.
        return new DefaultRetryPolicy(7500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    private JSONObject getJsonObject(){
        // JSONObject.NULL keeps the "BA" key present, because putting a plain null would remove
        // the key. Without a convenio the body is {"idVideoCall":"v4","BA":null}. With one it is
        // {"idVideoCall":"v4","BA":{"id":"c3","category":"k"}}.
        Object BA = JSONObject.NULL;
        if (isConvenio){
                try {
                    JSONObject baObj = new JSONObject();
                    baObj.put("id", mConvenioID);
                    baObj.put("category", mConvenioCAT);
                    BA = baObj;
                } catch (JSONException e) {
                }
        }
        JSONObject obj;
        try {
            obj = new JSONObject();
            obj.put("idVideoCall", String.valueOf(mVideoCallID));
            obj.put("BA", BA);
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    private Map<String, String> getSavedHeaders() {

        HashMap<String, String> headers = new HashMap<String, String>();
        // The token is sent as given, without a scheme prefix. The log in the else branch fires
        // when the token is null or at most one character long.
        if (mToken != null && mToken.length() > 1) {
            headers.put("Authorization", mToken);
        } else {
            headers.put("Authorization", mToken);
            Log.e(TAG, "getSavedHeaders: NO TOKEN!!!!!!!!!!");
        }
        // A Content-Type entry is also added to the map returned from getHeaders.
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
