package co.com.jaltevio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import co.com.quasato.videocallplg.VideoCallPLG;
import co.com.quasato.videocallplg.data.models.pojo.VideoCall;
import co.com.quasato.videocallplg.call.CallPT;
import co.com.quasato.videocallplg.incomingcall.IncomingCallPT;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does for the app: the content provider, the back end on this
 * machine, and a clean start for each test.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void start() throws Exception {
        if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        Robolectric.setupContentProvider(PicassoProvider.class);
        BackendServer.start(RuntimeEnvironment.getApplication());
        FirebaseDatabase.getInstance().getReference().child("videoCall").setValue(null);
        FirebaseDatabase.getInstance().getReference().child("chatVideoCall").setValue(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        co.com.quasato.videocallplg.data.managers.VolleyManager.mInstance = null;
        co.com.quasato.chatplg.data.managers.VolleyManager.mInstance = null;
        MainActivity.instance = null;
        FirebaseAuth.getInstance().failTokenRequests(false);
        VideoCallPLG.callEndedData = null;
        CallPT.enLlamada = false;
        IncomingCallPT.callActive = false;
        idle();
    }

    /** Starts the app as Android does, and finishes loading its page as the web view does. */
    public static MainActivity launchApp() {
        return launchApp(new Intent(Intent.ACTION_MAIN));
    }

    public static MainActivity launchApp(Intent intent) {
        return pageLoaded(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    /** What the web view tells Cordova once the launch page is in. */
    public static MainActivity pageLoaded(MainActivity activity) {
        WebView webView = activity.findViewById(100);
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        return activity;
    }

    /** Signs this device in as uid. */
    public static void signIn(String uid) {
        FirebaseAuth.getInstance().addCustomToken("custom-" + uid, uid);
        FirebaseAuth.getInstance().signInWithCustomToken("custom-" + uid);
    }

    /** A ringing call between a patient and a doctor, as the back end creates it. */
    public static void seedCall(String id, String patient, String doctor) {
        Map<String, Object> call = new HashMap<>();
        call.put("statusCall", 0);
        call.put("sessionId", "session-" + id);
        call.put("token", "token-" + id);
        call.put("createDate", 1700000000000L);
        call.put("status", 1);
        call.put("networkStatusDoctor", 0);
        call.put("networkStatusPatient", 0);
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.child("videoCall/patient/" + patient + "/" + id).setValue(call);
        root.child("videoCall/doctor/" + doctor + "/" + id).setValue(call);
        Map<String, Object> doctorData = new HashMap<>();
        doctorData.put("firstName", "Laura");
        doctorData.put("lastName", "Gomez");
        doctorData.put("photo", "");
        root.child("doctor/" + doctor).setValue(doctorData);
    }

    public static void setStatus(String id, String patient, String doctor, VideoCall.StatusCall status) {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.child("videoCall/patient/" + patient + "/" + id + "/statusCall").setValue(status.ordinal());
        root.child("videoCall/doctor/" + doctor + "/" + id + "/statusCall").setValue(status.ordinal());
    }

    /** Lets time pass on the main thread's clock as it passes on the wall clock. */
    public static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            advance(50);
        }
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main thread's clock on. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, while other threads (HTTP) do their part. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }
}
