package co.com.quasato.chatplg.util;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Success delivers a JSONObject; failures arrive as a VolleyError.
 */
public interface OnVolleyResponse {
    void onResponse(JSONObject response);

    void onError(VolleyError error);
}
