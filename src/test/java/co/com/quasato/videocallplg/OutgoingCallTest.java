/*
 * Drives the plug-in's call action from the page side through JsBridge and checks the calling
 * screen it opens and the call-end report. call() seeds a call, runs the call action with the call
 * id and the doctor's uid, asserts that the main activity started the calling screen and builds
 * it. The tests then hang up or set the stored status to answered, rejected or timed out, and
 * check the next activity, the stored status, the static in-call flag and what the callEnd
 * callback receives. One test covers a report made while no main activity exists.
 */
package co.com.quasato.videocallplg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import co.com.jaltevio.MainActivity;
import co.com.jaltevio.R;
import co.com.jaltevio.TestHost;
import co.com.quasato.videocallplg.call.CallPT;
import co.com.quasato.videocallplg.call.CallVW;
import co.com.quasato.videocallplg.calling.CallingVW;
import co.com.quasato.videocallplg.data.models.pojo.VideoCall;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.apache.cordova.JsBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 6 (outgoing call) and job 7 (call-end report), from the plug-in's call action. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        TestHost.signIn("pat-out");
        activity = TestHost.launchApp();
        bridge = new JsBridge(activity);
    }

    private CallingVW call(String id) {
        TestHost.seedCall(id, "pat-out", "doc-out");
        // The arguments are a JSON array whose one object carries the call id and callData.uid for
        // the remote user.
        JsBridge.Result started = bridge.result(bridge.exec("VideoCallPLG", "call",
                "[{\"idVideoCall\":\"" + id + "\",\"callData\":{\"uid\":\"doc-out\"}}]"));
        assertTrue(started.success);
        // The plug-in starts the calling screen from the main activity; it is then built by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallingVW.class.getName(), intent.getComponent().getClassName());
        CallingVW calling = Robolectric.buildActivity(CallingVW.class, intent).setup().get();
        TestHost.idle();
        return calling;
    }

    @Test
    public void hangUpTellsTheBackEndAndReportsNoAnswer() throws Exception {
        // Registered before the call so the end report reaches this callback.
        String callEnd = bridge.exec("VideoCallPLG", "callEnd", "[]");
        CallingVW calling = call("vc-hang");
        assertEquals("Laura Gomez", ((TextView) calling.findViewById(R.id.calling_txt_username)).getText().toString());

        calling.findViewById(R.id.calling_btn_colgar).performClick();
        TestHost.waitFor(calling::isFinishing);
        // Hanging up writes Sin_Respuesta, as the enum's ordinal, into the doctor's copy.
        assertEquals(VideoCall.StatusCall.Sin_Respuesta.ordinal(),
                ((Number) FirebaseDatabase.getInstance().snapshot("videoCall/doctor/doc-out/vc-hang/statusCall").getValue()).intValue());
        JsBridge.Result report = bridge.result(callEnd);
        // The callback is kept, so later call ends can report through the same registration.
        assertTrue(report.keepCallback);
        assertFalse(new JSONObject(report.message).getBoolean("answer"));
    }

    @Test
    public void hangUpAfterAFailedTokenRequestWaitsForANewToken() throws Exception {
        // Token requests fail only while the screen opens; the hang-up must still get its status
        // stored once they work again.
        FirebaseAuth.getInstance().failTokenRequests(true);
        CallingVW calling = call("vc-no-token");
        FirebaseAuth.getInstance().failTokenRequests(false);

        calling.findViewById(R.id.calling_btn_colgar).performClick();
        TestHost.waitFor(calling::isFinishing);
        assertEquals(VideoCall.StatusCall.Sin_Respuesta.ordinal(),
                ((Number) FirebaseDatabase.getInstance().snapshot("videoCall/doctor/doc-out/vc-no-token/statusCall").getValue()).intValue());
    }

    @Test
    public void answerThatComesAfterTheHangUpOpensNoCall() throws Exception {
        CallingVW calling = call("vc-late");
        calling.findViewById(R.id.calling_btn_colgar).performClick();
        // The answer is stored only after the hang-up click, and it must not open a call or set
        // the in-call flag.
        TestHost.setStatus("vc-late", "pat-out", "doc-out", VideoCall.StatusCall.Contestada);
        TestHost.waitFor(calling::isFinishing);

        assertNull(shadowOf(calling).getNextStartedActivity());
        assertFalse(CallPT.enLlamada);
    }

    @Test
    public void answeredCallOpensTheCallScreen() {
        CallingVW calling = call("vc-answered");
        TestHost.setStatus("vc-answered", "pat-out", "doc-out", VideoCall.StatusCall.Contestada);
        TestHost.idle();

        Intent next = shadowOf(calling).getNextStartedActivity();
        assertEquals(CallVW.class.getName(), next.getComponent().getClassName());
        assertEquals("vc-answered", next.getStringExtra("VIDEOLLAMADA_ID"));
        // An answered call raises the static in-call flag and closes the calling screen.
        assertTrue(CallPT.enLlamada);
        assertTrue(calling.isFinishing());
    }

    @Test
    public void rejectedOrUnansweredCallCloses() {
        CallingVW calling = call("vc-rejected");
        TestHost.setStatus("vc-rejected", "pat-out", "doc-out", VideoCall.StatusCall.Rechazada);
        TestHost.idle();
        assertTrue(calling.isFinishing());

        // A second call in the same test, left ringing until 45 s of clock pass.
        CallingVW ringing = call("vc-timeout");
        TestHost.advance(45000);
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void callWithoutCallDataIsAnError() {
        // Without callData the action fails with the message "json" and starts nothing.
        JsBridge.Result result = bridge.result(bridge.exec("VideoCallPLG", "call", "[{\"idVideoCall\":\"vc-x\"}]"));
        assertFalse(result.success);
        assertEquals("json", result.message);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void endReportMadeWithoutAPageIsDeliveredOnceOnRegistration() throws Exception {
        // With no main activity instance, the end report cannot go to a page and is kept in the
        // static callEndedData.
        MainActivity.instance = null;
        TestHost.seedCall("vc-later", "pat-out", "doc-out");
        Intent intent = new Intent(activity, CallingVW.class)
                .putExtra("VIDEOLLAMADA_ID", "vc-later").putExtra("USER_REMOTE_ID", "doc-out");
        CallingVW calling = Robolectric.buildActivity(CallingVW.class, intent).setup().get();
        TestHost.idle();
        calling.findViewById(R.id.calling_btn_colgar).performClick();
        TestHost.waitFor(calling::isFinishing);
        assertNotNull(VideoCallPLG.callEndedData);

        // The first registration receives the stored report and clears it.
        String callEnd = bridge.exec("VideoCallPLG", "callEnd", "[]");
        assertFalse(new JSONObject(bridge.result(callEnd).message).getBoolean("answer"));
        assertNull(VideoCallPLG.callEndedData);
        String again = bridge.exec("VideoCallPLG", "callEnd", "[]");
        // A second registration gets no result, so the report is delivered only once.
        assertNull(bridge.result(again));
    }
}
