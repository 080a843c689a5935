/*
 * Cordova plugin with two actions callable from JavaScript. "getUniqueId" returns the device's
 * Settings.Secure.ANDROID_ID, and "echo" logs an analytics select-content event and returns the
 * app's version name. pluginInitialize stores the application context that getUniqueId reads, so
 * it must run before execute.
 */
package co.com.quasato.utilplg;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UtilPLG extends CordovaPlugin {

    private Context context;

    /**
     * Static, so all instances share it; each getUniqueId call overwrites it.
     */
    private static String deviceId;

    @Override
    protected void pluginInitialize() {
        this.context = this.cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false tells Cordova the action is not handled by this plugin.
        boolean ret = true;
        if (action.equals("getUniqueId")) {
            getUniqueId(callbackContext);
        } else if ("echo".equals(action)) {
            try {
                // args.getString(0) throws JSONException when no argument was passed, and that
                // exception leaves execute. NameNotFoundException from the version lookup is only
                // printed.
                echo(args.getString(0), callbackContext);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            ret=false;
        }
        return ret;
    }


    private void getUniqueId(final CallbackContext callbackContext) {

                Log.i(null, " getUniqueId11111111111111 ");

        // Runs on Cordova's thread pool instead of the calling thread. The id, or the exception
        // message, is returned through callbackContext.
        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                Log.i(null, " getUniqueId22222222222222222 ");
                try {
                    deviceId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    Log.i(null, "device id: " + deviceId);
                    callbackContext.success(deviceId);
                } catch (Exception e) {
                    Log.i(null, "error unique id" + e.getMessage());
                    callbackContext.error(e.getMessage());
                }
            }

        });
    }


    private void echo(String message, CallbackContext callbackContext) throws PackageManager.NameNotFoundException {
        PackageManager manager = this.cordova.getActivity().getPackageManager();
        // A null or empty message gets the "Empty message!" error. Any other message logs the same
        // fixed item id, name and content type, so its text affects only which branch runs.
        if (message!=null && message.length()>0) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.cordova.getActivity());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "01");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "image");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);

           // Version name of the app's own package, looked up with no extra flags.
           callbackContext.success(manager.getPackageInfo(this.cordova.getActivity().getPackageName(), 0).versionName);
        } else {
            callbackContext.error("Empty message!");
        }
    }
}
