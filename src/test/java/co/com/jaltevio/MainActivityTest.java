/*
 * Robolectric tests of the main activity as the app's host. Each test starts from TestHost's reset
 * state and launches the activity. The tests check its launch page and plug-in binding, its
 * app-state preferences across the life cycle, its redirect to an active call, starting in the
 * background, and how permission answers are routed.
 */
package co.com.jaltevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import co.com.ixlanex.signplg.SignPLG;
import co.com.quasato.videocallplg.VideoCallPLG;
import co.com.quasato.videocallplg.call.CallPT;
import co.com.quasato.videocallplg.call.CallVW;

import org.apache.cordova.CordovaPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // TestHost resets the shared statics and the database, so a call flag or activity from one
        // test cannot carry into the next.
        TestHost.start();
    }

    @Test
    public void startLoadsLaunchPageRegistersPluginsAndKeepsAppState() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = TestHost.pageLoaded(controller.get());
        // The web view is found by view id 100, the same id TestHost uses.
        WebView webView = activity.findViewById(100);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The activity registers itself as the static instance that the incoming-call path hands
        // calls to.
        assertSame(activity, MainActivity.instance);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        // Both plug-ins must be bound to this activity's Cordova interface.
        assertSame(activity, SignPLG.instance.cordova.getActivity());
        assertSame(activity, VideoCallPLG.instance.cordova.getActivity());
        // At launch the badge count is 0 and stateapp is 1. Pausing and stopping set stateapp to
        // 0, and starting and resuming set it back to 1.
        assertEquals(0, prefs.getInt("badges", -1));
        assertEquals(1, prefs.getInt("stateapp", -1));

        controller.pause().stop();
        assertEquals(0, prefs.getInt("stateapp", -1));
        controller.start().resume();
        assertEquals(1, prefs.getInt("stateapp", -1));
    }

    @Test
    public void returnsToTheCallWhileOneIsActive() {
        // A call is marked as ongoing before launch, so the activity must start the call screen
        // instead of staying on the page.
        CallPT.enLlamada = true;
        MainActivity activity = TestHost.launchApp();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallVW.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startInBackgroundMovesTheTaskBack() {
        // The cdvStartInBackground extra asks the activity to move its task to the back instead of
        // coming forward.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true);
        MainActivity activity = TestHost.launchApp(intent);

        assertEquals(true, shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void permissionAnswersReachThePluginThatAsked() {
        MainActivity activity = TestHost.launchApp();
        // A one-element array lets the anonymous plug-in write the answer back; -1 shows that it
        // was never called.
        int[] answer = {-1};
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                answer[0] = grantResults[0];
            }
        };
        // The request goes through the Cordova interface with request code 7. The activity's own
        // result callback must then route the answer to the plug-in that asked.
        VideoCallPLG.instance.cordova.requestPermission(plugin, 7, Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PackageManager.PERMISSION_GRANTED, answer[0]);
    }
}
