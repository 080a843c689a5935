/*
 * Covers the doctor's device receiving an incoming-call push and using the incoming-call screen,
 * under Robolectric. A push broadcast is expected to schedule job id 1, which runJob hands to
 * DataReceiverJob with JobParameters built by reflection, after which the running app starts the
 * incoming-call screen. openScreen seeds a call and opens that screen directly; the tests then
 * press answer or reject, or change the call's status from outside, and check the next started
 * activity, the stored status, the notification and the static callActive flag. One test makes
 * token requests fail while screens open, then checks that the buttons still work.
 */
package co.com.quasato.videocallplg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.widget.TextView;

import co.com.jaltevio.MainActivity;
import co.com.jaltevio.R;
import co.com.jaltevio.TestHost;
import co.com.quasato.videocallplg.call.CallVW;
import co.com.quasato.videocallplg.data.models.pojo.VideoCall;
import co.com.quasato.videocallplg.incomingcall.IncomingCallPT;
import co.com.quasato.videocallplg.incomingcall.IncomingCallVW;
import co.com.quasato.videocallplg.util.callreceiver.DataReceiverJob;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;

/** Job 8 (incoming-call push) and job 9 (incoming-call screen), as the doctor's device sees them. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        TestHost.signIn("doc-in");
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Mimics a push delivery: data arrives as string extras, so IS_CONVENIO and IS_FAMILIAR are
     * the text "false".
     */
    private Intent push(String type, String id) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("notificationType", type).putExtra("VIDEOLLAMADA_ID", id)
                .putExtra("USER_NAME", "Pedro Perez").putExtra("USER_REMOTE_ID", "pat-in")
                .putExtra("IS_CONVENIO", "false").putExtra("IS_FAMILIAR", "false");
    }

    /** Runs the scheduled job as the system's job scheduler does. */
    private void runJob(JobInfo job) throws Exception {
        // The job service is created the way the system would before a job is started.
        DataReceiverJob service = Robolectric.buildService(DataReceiverJob.class).create().get();
        Constructor<?> widest = null;
        // JobParameters has no public constructor, and its constructors differ between platform
        // levels, so the one with the most parameters is taken.
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Bundle slots get the job's extras, int slots its id and boolean slots false; any
            // other type stays null.
            if (types[i] == PersistableBundle.class) values[i] = job.getExtras();
            else if (types[i] == int.class) values[i] = job.getId();
            else if (types[i] == boolean.class) values[i] = false;
        }
        // The constructor is hidden, so access has to be forced before newInstance.
        widest.setAccessible(true);
        service.onStartJob((JobParameters) widest.newInstance(values));
    }

    private JobInfo pendingJob() {
        // Job id 1 is the one the push receiver is expected to schedule; null means nothing was
        // scheduled.
        return shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
    }

    private IncomingCallVW openScreen(String id) {
        TestHost.seedCall(id, "pat-in", "doc-in");
        Intent intent = new Intent(app, IncomingCallVW.class).putExtra("VIDEOLLAMADA_ID", id)
                .putExtra("USER_NAME", "Pedro Perez").putExtra("USER_REMOTE_ID", "pat-in");
        IncomingCallVW screen = Robolectric.buildActivity(IncomingCallVW.class, intent).setup().get();
        TestHost.idle();
        return screen;
    }

    @Test
    public void pushOpensTheIncomingCallScreenThroughTheRunningApp() throws Exception {
        MainActivity main = TestHost.launchApp();
        TestHost.seedCall("vc-push", "pat-in", "doc-in");
        // Type "1" is the incoming-call push; the type "2" push later in the file schedules
        // nothing.
        app.sendBroadcast(push("1", "vc-push"));
        TestHost.idle();
        runJob(pendingJob());

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IncomingCallVW.class.getName(), intent.getComponent().getClassName());
        // The default of true makes this pass only if the string "false" arrived as the boolean
        // false.
        assertEquals(false, intent.getBooleanExtra("IS_CONVENIO", true));
        IncomingCallVW screen = Robolectric.buildActivity(IncomingCallVW.class, intent).setup().get();
        assertEquals("Pedro Perez", ((TextView) screen.findViewById(R.id.incoming_txt_username)).getText().toString());
        // Opening the screen marks a call as active.
        assertTrue(IncomingCallPT.callActive);
    }

    @Test
    public void otherPushesAndPushesDuringACallOpenNothing() {
        app.sendBroadcast(push("2", "vc-other"));
        TestHost.idle();
        assertNull(pendingJob());

        // An active call makes a second incoming push schedule nothing.
        IncomingCallPT.callActive = true;
        app.sendBroadcast(push("1", "vc-busy"));
        TestHost.idle();
        assertNull(pendingJob());
    }

    @Test
    public void answerOpensTheCall() throws Exception {
        IncomingCallVW screen = openScreen("vc-answer");
        screen.findViewById(R.id.incoming_btn_contestar).performClick();
        TestHost.waitFor(screen::isFinishing);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CallVW.class.getName(), next.getComponent().getClassName());
        // The answered call opens with role 1, and Contestada is stored in the patient's copy as
        // the enum's ordinal.
        assertEquals(1, next.getIntExtra("USER_ROLE", -1));
        assertEquals(VideoCall.StatusCall.Contestada.ordinal(), ((Number) com.google.firebase.database.FirebaseDatabase
                .getInstance().snapshot("videoCall/patient/pat-in/vc-answer/statusCall").getValue()).intValue());
    }

    @Test
    public void answerOfACallAnsweredElsewhereShowsRespondida() throws Exception {
        IncomingCallVW screen = openScreen("vc-twice");
        // The call is marked answered before the press, as though another device had taken it.
        TestHost.setStatus("vc-twice", "pat-in", "doc-in", VideoCall.StatusCall.Contestada);
        screen.findViewById(R.id.incoming_btn_contestar).performClick();
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.respondida), shadowOf(dialog).getMessage());
        // No call screen may start; only the dialog is shown.
        assertNull(shadowOf(screen).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rejectLeavesAMissedCallAndCloses() throws Exception {
        IncomingCallVW screen = openScreen("vc-reject");
        screen.findViewById(R.id.incoming_btn_colgar).performClick();
        TestHost.waitFor(screen::isFinishing);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the fixed id the reject path posts it under.
        assertNotNull(shadowOf(notifications).getNotification(3245));
        assertEquals(VideoCall.StatusCall.Rechazada.ordinal(), ((Number) com.google.firebase.database.FirebaseDatabase
                .getInstance().snapshot("videoCall/patient/pat-in/vc-reject/statusCall").getValue()).intValue());
    }

    @Test
    public void buttonsPressedAfterAFailedTokenRequestWaitForANewToken() throws Exception {
        // What an earlier screen stored: an ID token that ran out an hour ago.
        app.getSharedPreferences("PREFERENCES", 0).edit().putString("FIREBASE_TOKEN", "token-of-yesterday")
                .putString("FIREBASE_USERID", "doc-in")
                .putLong("FIREBASE_TOKEN_EXPIRATION", System.currentTimeMillis() / 1000 - 3600).apply();
        // The stored token's expiry is in seconds, an hour in the past; token requests fail while
        // both screens open and work again before either button is pressed.
        FirebaseAuth.getInstance().failTokenRequests(true);
        IncomingCallVW answered = openScreen("vc-answer-late");
        IncomingCallVW rejected = openScreen("vc-reject-late");
        FirebaseAuth.getInstance().failTokenRequests(false);

        answered.findViewById(R.id.incoming_btn_contestar).performClick();
        TestHost.waitFor(answered::isFinishing);
        // The answer still goes through once a fresh token can be fetched.
        assertEquals(CallVW.class.getName(), shadowOf(answered).getNextStartedActivity().getComponent().getClassName());
        rejected.findViewById(R.id.incoming_btn_colgar).performClick();
        TestHost.waitFor(rejected::isFinishing);
        assertEquals(VideoCall.StatusCall.Rechazada.ordinal(), ((Number) com.google.firebase.database.FirebaseDatabase
                .getInstance().snapshot("videoCall/patient/pat-in/vc-reject-late/statusCall").getValue()).intValue());
    }

    @Test
    public void hangUpByTheCallerOrTheTimeoutClosesTheScreen() {
        IncomingCallVW screen = openScreen("vc-gone");
        // A status written from outside must close the screen and clear callActive.
        TestHost.setStatus("vc-gone", "pat-in", "doc-in", VideoCall.StatusCall.Sin_Respuesta);
        TestHost.idle();
        assertTrue(screen.isFinishing());
        assertFalse(IncomingCallPT.callActive);

        IncomingCallVW ringing = openScreen("vc-timeout");
        // 45 s of clock is enough for the unanswered ring to close the screen.
        TestHost.advance(45000);
        assertTrue(ringing.isFinishing());
        assertFalse(IncomingCallPT.callActive);
    }
}
