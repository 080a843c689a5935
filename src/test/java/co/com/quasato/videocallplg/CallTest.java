/*
 * Plays out video calls under Robolectric from the patient's side, with the doctor acted by a
 * second OpenTok session in the test and the call-end result read through a JsBridge over the
 * plug-in. setUp launches the app and registers a callEnd callback before anything else, so the
 * report sent when a call closes can be read from that callback's result. startCall seeds the
 * call, connects the doctor's session, opens the call activity and marks the doctor's network as
 * good; the tests then run the clock forward into the charging, balance, refusal and
 * out-of-minutes cases and check toasts, dialogs, media toggles and stored status values.
 */
package co.com.quasato.videocallplg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import backend.BackendServer;
import co.com.jaltevio.MainActivity;
import co.com.jaltevio.R;
import co.com.jaltevio.TestHost;
import co.com.quasato.videocallplg.call.CallPT;
import co.com.quasato.videocallplg.call.CallVW;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.apache.cordova.JsBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Job 10: the patient's side of a video call, with the doctor's side played by the test. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private JsBridge bridge;
    private String callEnd;
    /**
     * The stream the doctor's session receives from the patient, kept so the mic and camera
     * toggles can be checked on it.
     */
    private Stream patientStream;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        MainActivity main = TestHost.launchApp();
        bridge = new JsBridge(main);
        // exec returns the callback id; bridge.result(callEnd) later yields the report sent when
        // the call ends.
        callEnd = bridge.exec("VideoCallPLG", "callEnd", "[]");
    }

    /** The other side of the call, publishing into its session. */
    private void otherSide(String sessionId) {
        Context app = RuntimeEnvironment.getApplication();
        // The "session-" + call id form matches the sessionId written into the agreement call's
        // node, so both sides join one session.
        Session doctor = new Session.Builder(app, "key", sessionId).build();
        doctor.setSessionListener(new Session.SessionListener() {
            public void onConnected(Session session) {
                // Publishes as soon as it connects, giving the patient's screen a stream to
                // subscribe to.
                session.publish(new Publisher.Builder(app).build());
            }

            public void onDisconnected(Session session) {
            }

            public void onStreamReceived(Session session, Stream stream) {
                patientStream = stream;
            }

            public void onStreamDropped(Session session, Stream stream) {
            }

            public void onError(Session session, OpentokError error) {
            }
        });
        doctor.connect("token");
    }

    /** Opens the call screen as the answered outgoing call does, with the doctor publishing. */
    private CallVW startCall(String id, String patient) {
        TestHost.signIn(patient);
        TestHost.seedCall(id, patient, "doc-call");
        otherSide("session-" + id);
        Context app = RuntimeEnvironment.getApplication();
        // The static in-call flag is raised before the screen opens; the paid test expects it
        // cleared after hang-up.
        CallPT.enLlamada = true;
        // Role 0 is the patient; REMOTE_USERNAME is only passed here.
        Intent intent = new Intent(app, CallVW.class).putExtra("VIDEOLLAMADA_ID", id)
                .putExtra("USER_REMOTE_ID", "doc-call").putExtra("USER_ROLE", 0)
                .putExtra("FIREBASE_USERID", patient).putExtra("REMOTE_USERNAME", "Gomez");
        CallVW call = Robolectric.buildActivity(CallVW.class, intent).setup().get();
        TestHost.idle();
        // The doctor's app reports its own network status as good.
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // Status 1 is written into both the patient's and the doctor's copy of the call node.
        root.child("videoCall/patient/" + patient + "/" + id + "/networkStatusDoctor").setValue(1);
        root.child("videoCall/doctor/doc-call/" + id + "/networkStatusDoctor").setValue(1);
        return call;
    }

    private Object stored(String path) {
        return FirebaseDatabase.getInstance().snapshot(path).getValue();
    }

    @Test
    public void paidCallShowsBothSidesChargesAndReportsItsEnd() throws Exception {
        // Three paid minutes for this patient.
        BackendServer.giveMinutes("pat-paid", 3);
        CallVW call = startCall("vc-paid", "pat-paid");
        ViewGroup remote = call.findViewById(R.id.call_subscriber_container);
        // One child: the view subscribed to the doctor's published stream.
        assertEquals(1, remote.getChildCount());
        assertNotNull(patientStream);

        // After 9 s of clock the patient's own network status must show as 1 in the doctor's copy.
        TestHost.runFor(9000);
        assertEquals(1L, stored("videoCall/doctor/doc-call/vc-paid/networkStatusPatient"));
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // 3 minutes given, one charged when the call began, leaves 2 in the toast.
        assertEquals(call.getString(R.string.minutosRestantes, 2), ShadowToast.getTextOfLatestToast());

        ImageView mic = call.findViewById(R.id.call_btn_mic);
        mic.performClick();
        // The drawable is checked by the resource it was created from, and the doctor's copy of
        // the stream must lose audio.
        assertEquals(R.drawable.microphoneoff, shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertFalse(patientStream.hasAudio());
        ImageView camera = call.findViewById(R.id.call_btn_cam);
        camera.performClick();
        assertEquals(R.drawable.videocamoff, shadowOf(camera.getDrawable()).getCreatedFromResId());
        assertFalse(patientStream.hasVideo());
        // A second tap toggles the camera back on.
        camera.performClick();
        assertTrue(patientStream.hasVideo());

        call.findViewById(R.id.call_btn_colgar).performClick();
        TestHost.waitFor(call::isFinishing);
        // Hang-up writes status 2 into the doctor's copy and sends a report with answer true and
        // both ids.
        assertEquals(2L, stored("videoCall/doctor/doc-call/vc-paid/statusCall"));
        JSONObject report = new JSONObject(bridge.result(callEnd).message);
        assertTrue(report.getBoolean("answer"));
        assertEquals("doc-call", report.getString("idDoctor"));
        assertEquals("pat-paid", report.getString("idPatient"));
        assertFalse(CallPT.enLlamada);
    }

    @Test
    public void agreementCallShowsThePatientsBalanceToTheDoctor() throws Exception {
        // Seven minutes of balance; the doctor's toast must show all 7.
        BackendServer.giveMinutes("pat-agree", 7);
        TestHost.signIn("doc-agree");
        // Call node in the agreement shape, stored under the agreement id conv-1 in both the
        // patient's and the doctor's copy.
        Map<String, Object> node = new HashMap<>();
        node.put("statusCall", 1);
        node.put("sessionId", "session-vc-agree");
        node.put("token", "token");
        node.put("networkStatusDoctor", 0);
        node.put("networkStatusPatient", 0);
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.child("videoCallBusiness/patient/pat-agree/conv-1/vc-agree").setValue(node);
        root.child("videoCallBusiness/doctor/doc-agree/conv-1/vc-agree").setValue(node);
        otherSide("session-vc-agree");

        CallPT.enLlamada = true;
        // Role 1 is the doctor; CONVENIO_ID matches the conv-1 segment of the paths written above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallVW.class).putExtra("VIDEOLLAMADA_ID", "vc-agree")
                .putExtra("USER_REMOTE_ID", "pat-agree").putExtra("USER_ROLE", 1).putExtra("FIREBASE_USERID", "doc-agree")
                .putExtra("IS_CONVENIO", true).putExtra("CONVENIO_ID", "conv-1").putExtra("CONVENIO_CAT", "cat-1");
        CallVW call = Robolectric.buildActivity(CallVW.class, intent).setup().get();
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(call.getString(R.string.showBalanceConvenio, 7), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedChargeEndsTheCallWithErrorCobrar() throws Exception {
        // No minutes are given, so the charge is refused.
        CallVW call = startCall("vc-unpaid", "pat-unpaid");
        TestHost.runFor(9000);
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(call.getString(R.string.errorCobrar), shadowOf(dialog).getMessage());
        // The refusal writes status 2 into the patient's copy and reports answer false.
        assertEquals(2L, stored("videoCall/patient/pat-unpaid/vc-unpaid/statusCall"));
        assertFalse(new JSONObject(bridge.result(callEnd).message).getBoolean("answer"));
        // Pressing the dialog's positive button must finish the call screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(call.isFinishing());
    }

    @Test
    public void lastPaidMinuteEndsTheCallWithSinMinutos() throws Exception {
        BackendServer.giveMinutes("pat-last", 1);
        CallVW call = startCall("vc-last", "pat-last");
        // Advances the clock one second at a time, up to 75 s, and stops as soon as a dialog
        // shows; this covers the single paid minute running out.
        for (int s = 0; s < 75 && ShadowAlertDialog.getLatestAlertDialog() == null; s++) TestHost.runFor(1000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(call.getString(R.string.sinMinutos), shadowOf(dialog).getMessage());
        // The status is polled because it changes after the dialog; Long.valueOf(2).equals also
        // tolerates a null value.
        TestHost.waitFor(() -> Long.valueOf(2).equals(stored("videoCall/patient/pat-last/vc-last/statusCall")));
        assertTrue(new JSONObject(bridge.result(callEnd).message).getBoolean("answer"));
    }

    @Test
    public void hangUpBeforeTheDoctorJoinsChargesNothing() throws Exception {
        // No doctor session is started here, so nobody joins before the hang-up.
        TestHost.signIn("pat-early");
        TestHost.seedCall("vc-early", "pat-early", "doc-call");
        CallPT.enLlamada = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallVW.class).putExtra("VIDEOLLAMADA_ID", "vc-early")
                .putExtra("USER_REMOTE_ID", "doc-call").putExtra("USER_ROLE", 0).putExtra("FIREBASE_USERID", "pat-early");
        CallVW call = Robolectric.buildActivity(CallVW.class, intent).setup().get();
        TestHost.idle();

        call.findViewById(R.id.call_btn_colgar).performClick();
        TestHost.waitFor(call::isFinishing);
        TestHost.runFor(1000);
        // A further second passes with no dialog shown, and the report says answer false.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new JSONObject(bridge.result(callEnd).message).getBoolean("answer"));
    }
}
