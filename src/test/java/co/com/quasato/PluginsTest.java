/*
 * Drives the Cordova plug-ins through JsBridge as the page's JavaScript would: exec returns a
 * callback id, and result gives the answer for that id, or null until the plug-in has replied.
 * Each test gets a freshly launched activity. Asynchronous answers are awaited with
 * TestHost.waitFor, which keeps running main-thread work while HTTP and recorder threads do
 * theirs. tearDown removes the microphone source and signs out, so neither reaches the next test.
 */
package co.com.quasato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.Button;

import co.com.ixlanex.signplg.SignActivity;
import co.com.jaltevio.MainActivity;
import co.com.jaltevio.R;
import co.com.jaltevio.TestHost;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.firebase.auth.FirebaseAuth;

import org.apache.cordova.JsBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;

/** The plug-ins' jobs, called as the page's JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        activity = TestHost.launchApp();
        bridge = new JsBridge(activity);
    }

    @After
    public void tearDown() {
        // The ShadowAudioRecord source is shared across tests, so a failing source is cleared
        // after each one.
        ShadowAudioRecord.clearSource();
        FirebaseAuth.getInstance().signOut();
    }

    private JsBridge.Result awaitResult(String callbackId) throws InterruptedException {
        // This polls for up to ten seconds, running main-thread work between checks, and fails the
        // test if no answer comes.
        TestHost.waitFor(() -> bridge.result(callbackId) != null);
        return bridge.result(callbackId);
    }

    private SignActivity openSignature() {
        // The sign action starts SignActivity from the main activity. The test builds that
        // activity from the same intent, so it receives the same extras.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SignActivity.class, intent).setup().get();
    }

    @Test
    public void signatureSendsTheSvgAfterConfirmation() {
        String id = bridge.exec("SignPLG", "sign", "[]");
        SignActivity sign = openSignature();
        Button save = sign.findViewById(R.id.btnGuardarSign);
        Button clear = sign.findViewById(R.id.btnborrarSign);
        // Save and clear stay disabled until something has been drawn.
        assertFalse(save.isEnabled());
        assertFalse(clear.isEnabled());

        SignaturePad pad = sign.findViewById(R.id.fl_sign);
        long t = SystemClock.uptimeMillis();
        // One down event, two moves and an up event make a stroke, which enables both buttons.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 40, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 90, 90, 0));
        assertTrue(save.isEnabled());
        assertTrue(clear.isEnabled());

        // Saving first asks for confirmation, and the page gets no answer until the dialog is
        // answered.
        save.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Importante", shadowOf(dialog).getTitle());
        assertNull(bridge.result(id));
        // The negative button is the confirming one in this dialog. idle runs the pending
        // main-thread work before the result is read.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();

        JsBridge.Result result = bridge.result(id);
        assertTrue(result.success);
        // The answer is the signature as Base64-encoded SVG text, and the screen closes
        // afterwards.
        assertTrue(new String(Base64.decode(result.message, Base64.DEFAULT)).contains("<svg"));
        assertTrue(sign.isFinishing());
    }

    @Test
    public void signatureCancelAndUnknownAction() {
        String id = bridge.exec("SignPLG", "sign", "[]");
        SignActivity sign = openSignature();
        // Cancel answers the call with the message "cancel" and closes the screen.
        sign.findViewById(R.id.btnCancelarSign).performClick();
        assertEquals("cancel", bridge.result(id).message);
        assertTrue(sign.isFinishing());

        // An action the plug-in does not know fails at once; its result is read without waiting.
        JsBridge.Result unknown = bridge.result(bridge.exec("SignPLG", "draw", "[]"));
        assertFalse(unknown.success);
    }

    @Test
    public void uniqueIdIsTheAndroidId() throws Exception {
        // The device's Android id is set to a known value so the answer can be compared with it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        JsBridge.Result result = awaitResult(bridge.exec("UtilPLG", "getUniqueId", "[]"));
        assertTrue(result.success);
        assertEquals("a1b2c3d4", result.message);
    }

    @Test
    public void echoAnswersTheVersionNameOrAnError() throws Exception {
        // A non-empty message is answered with the app's version name, not echoed back; an empty
        // one is an error.
        assertEquals("1.0.0", awaitResult(bridge.exec("UtilPLG", "echo", "[\"hola\"]")).message);
        JsBridge.Result empty = awaitResult(bridge.exec("UtilPLG", "echo", "[\"\"]"));
        assertFalse(empty.success);
        assertEquals("Empty message!", empty.message);
    }

    @Test
    public void signInStoresTokenAndUidAndSignOutEndsIt() throws Exception {
        // An account is registered with the test Firebase Auth. Signing in with a different
        // password must fail with "unsuccessfull".
        FirebaseAuth.getInstance().addAccount("ana@example.com", "secreto", "uid-ana");

        JsBridge.Result wrong = awaitResult(bridge.exec("VideoCallPLG", "login", "[\"ana@example.com\",\"otra\"]"));
        assertFalse(wrong.success);
        assertEquals("unsuccessfull", wrong.message);

        assertTrue(awaitResult(bridge.exec("VideoCallPLG", "login", "[\"ana@example.com\",\"secreto\"]")).success);
        SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
        // The ID token is stored some time after sign-in answers, so the test waits for it before
        // checking.
        TestHost.waitFor(() -> prefs.contains("tokenFirebase"));
        assertEquals("uid-ana", prefs.getString("userFirebase", null));
        // The stored token must resolve to the signed-in uid.
        assertEquals("uid-ana", FirebaseAuth.getInstance().uidForIdToken(prefs.getString("tokenFirebase", null)));
        assertEquals("true", awaitResult(bridge.exec("VideoCallPLG", "checkAuthentication", "[]")).message);

        assertTrue(awaitResult(bridge.exec("VideoCallPLG", "logout", "[]")).success);
        // After logout the check answers "false", and an unregistered custom token cannot sign in.
        assertEquals("false", awaitResult(bridge.exec("VideoCallPLG", "checkAuthentication", "[]")).message);
        assertEquals("false", awaitResult(bridge.exec("VideoCallPLG", "loginWithToken", "[\"no-such-token\"]")).message);

        // Once the custom token is registered, loginWithToken succeeds.
        FirebaseAuth.getInstance().addCustomToken("token-ana", "uid-ana");
        assertEquals("true", awaitResult(bridge.exec("VideoCallPLG", "loginWithToken", "[\"token-ana\"]")).message);
    }

    @Test
    public void signInWhoseTokenRequestFailsStillAnswersAndStoresNoToken() throws Exception {
        FirebaseAuth.getInstance().addAccount("ana@example.com", "secreto", "uid-ana");
        FirebaseAuth.getInstance().addCustomToken("token-ana", "uid-ana");
        // From here every token request fails. Sign-in must still answer the page, and no token
        // may be stored.
        FirebaseAuth.getInstance().failTokenRequests(true);

        assertTrue(awaitResult(bridge.exec("VideoCallPLG", "login", "[\"ana@example.com\",\"secreto\"]")).success);
        assertEquals("true", awaitResult(bridge.exec("VideoCallPLG", "loginWithToken", "[\"token-ana\"]")).message);
        // Runs any late main-thread work, so a token written afterwards would show up in the check
        // below.
        TestHost.idle();
        assertFalse(activity.getSharedPreferences("prefs", 0).contains("tokenFirebase"));
    }

    @Test
    public void recordingMakesAFlacFileThatCanBeDeleted() throws Exception {
        assertTrue(awaitResult(bridge.exec("VideoCallPLG", "startRecording", "[]")).success);
        // Real time passes so the recorder thread can capture some samples before it is stopped.
        Thread.sleep(300);
        JsBridge.Result stopped = awaitResult(bridge.exec("VideoCallPLG", "stopRecording", "[]"));
        // stopRecording answers with a file URI, which must point into the app's files directory.
        File file = new File(URI.create(stopped.message));
        assertEquals(activity.getFilesDir().getCanonicalPath(), file.getParentFile().getCanonicalPath());
        byte[] signature = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(signature);
        }
        // A FLAC stream begins with the four bytes "fLaC".
        assertEquals("fLaC", new String(signature, "US-ASCII"));

        // A path outside the files directory is refused with "No File"; the recording is deleted
        // only through its own URI.
        JsBridge.Result outside = awaitResult(bridge.exec("VideoCallPLG", "deleteFile", "[\"file:///tmp/elsewhere.flac\"]"));
        assertEquals("No File", outside.message);
        assertTrue(awaitResult(bridge.exec("VideoCallPLG", "deleteFile", "[\"" + stopped.message + "\"]")).success);
        assertFalse(file.exists());
    }

    @Test
    public void recorderErrorDeletesThePartialFileAndFiresOnRecordError() throws Exception {
        // The onRecordError callback is registered first, so it is listening when the recorder
        // fails.
        String errorId = bridge.exec("VideoCallPLG", "onRecordError", "[]");
        // Every read from the microphone returns an error code, so the recorder thread stops on
        // its first read with ERROR_READ.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        assertTrue(awaitResult(bridge.exec("VideoCallPLG", "startRecording", "[]")).success);

        // The error reaches the page through the registered callback, and the partial
        // recording.flac must be gone.
        TestHost.waitFor(() -> bridge.result(errorId) != null);
        assertTrue(bridge.result(errorId).success);
        assertFalse(new File(activity.getFilesDir(), "recording.flac").exists());
    }
}
