/*
 * Cordova plugin that opens SignActivity for the "sign" action and returns that activity's result
 * to JavaScript. pluginInitialize publishes the plugin in a static field so SignActivity can reach
 * it. sign stores the callback context, and guardarSign later completes it with the signature or
 * "cancel".
 */
package co.com.ixlanex.signplg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SignPLG extends CordovaPlugin {

    public static SignPLG instance;
    CallbackContext callback;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        instance = this;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any action other than "sign" returns false, which Cordova reports as an invalid action.
        boolean val = false;
        if (action.equals("sign")) {
            sign(callbackContext);
            val = true;
        }
        return val;
    }

    /**
     * Metodo para lanzar a firmar.
     *
     * @param callbackContext el callback
     */
    @SuppressLint("ResourceType")
    private void sign(CallbackContext callbackContext) {
        callback = callbackContext;
        // NO_RESULT with keepCallback leaves the JavaScript callback open while the activity runs.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        Intent i = new Intent(this.cordova.getActivity(), SignActivity.class);
        this.cordova.getActivity().startActivity(i);
    }

    public void guardarSign(String result) {
        // The callback is null only if guardarSign runs before any sign call; the result is then
        // logged and dropped.
        if (callback != null) {
            callback.success(result);
            Log.i("FIRMA", "FIRMA: SEND");
        } else {
            Log.e("FIRMA", "FIRMA: NO CALLBACK CONTEXT");

        }
    }

}
