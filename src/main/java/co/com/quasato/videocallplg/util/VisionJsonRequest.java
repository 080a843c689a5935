package co.com.quasato.videocallplg.util;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * The video-call managers' name for the chat's JSON request to the back end.
 */
public class VisionJsonRequest extends co.com.quasato.chatplg.util.VisionJsonRequest {

    public VisionJsonRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}
