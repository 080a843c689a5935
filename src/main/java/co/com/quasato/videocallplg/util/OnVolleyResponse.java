/*
 * Callback pair for a Volley request: the JSON body on success, the VolleyError otherwise.
 */
package co.com.quasato.videocallplg.util;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface OnVolleyResponse {
    void onResponse(JSONObject response);
    void onError(VolleyError error);
}
