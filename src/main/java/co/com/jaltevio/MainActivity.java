/*
 * Cordova host activity that also brings the user back to an ongoing call and records app state in
 * the default shared preferences. A static instance lets other code reach it, for example to open
 * the incoming-call screen through launchCall. Lifecycle callbacks set "stateapp" to 1 on resume
 * and 0 on stop, and reset "badges" to 0. The launcher badge is cleared on both pause and stop.
 */
package co.com.jaltevio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import co.com.quasato.videocallplg.call.CallPT;
import co.com.quasato.videocallplg.call.CallVW;
import co.com.quasato.videocallplg.incomingcall.IncomingCallVW;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    public static MainActivity instance;
    public SharedPreferences preferences;

    /**
     * Metodo para lanzar una llamada.
     */
    public void launchCall(Bundle bundle) {
        Intent intent = new Intent(MainActivity.this, IncomingCallVW.class);
        // Copies the caller's bundle onto the intent, so IncomingCallVW receives those extras
        // unchanged.
        intent.putExtras(bundle);
        Log.e(TAG, "launchCall: MAINACTIVITY");
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // Si hay una llamada en curso, volver a la pantalla de la llamada
        if (CallPT.enLlamada) {
            Intent intent = new Intent(this, CallVW.class);
            startActivity(intent);
            Log.e(TAG, "onCreate: RETURNING TO CALLPT");
        } else {
            Log.e(TAG, "onCreate: NO CALLPT EN LLAMADA");
        }

        // setShowWhenLocked and setTurnScreenOn exist from API 27 (O_MR1). Older versions get the
        // same effect from window flags: the activity shows over the lock screen and wakes the
        // display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        Bundle extras = getIntent().getExtras();
        // When the launch intent carries cdvStartInBackground as true, the task is sent behind
        // other apps, while the page below still loads.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        // apply writes asynchronously, and the badge count is reset to 0 on every creation.
        editor.putInt("badges", 0);
        editor.apply();
        loadUrl(launchUrl);
    }

    public void onResume() {
        super.onResume();
        if (CallPT.enLlamada) {
            Intent intent = new Intent(this, CallVW.class);
            startActivity(intent);
            Log.e(TAG, "onResume: RETURNING TO CALLPT");
        } else {
            Log.e(TAG, "onResume: NO CALLPT EN LLAMADA");
        }
        Log.i(null, "resume !!!!!!!!");
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        // "stateapp" stays 1 between onResume and onStop, which writes 0.
        editor.putInt("stateapp", 1);
        editor.putInt("badges", 0);
        editor.apply();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the launcher badge here and again in onStop, so it is reset whichever of the two
        // runs.
        ShortcutBadger.applyCount(this, 0);
        Log.i(null, "pause !!!!!!!!");
    }


    @Override
    public void onStop() {
        super.onStop();
        ShortcutBadger.applyCount(this, 0);
        Log.i(null, "stop !!!!!!!!");

        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("stateapp", 0);

        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(null, "requestcode = " + requestCode);
    }
}
