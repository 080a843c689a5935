package co.com.jaltevio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import co.com.quasato.videocallplg.VideoCallPLG;
import co.com.quasato.videocallplg.call.CallPT;
import co.com.quasato.videocallplg.incomingcall.IncomingCallPT;

import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.time.Duration;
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
        MainActivity.instance = null;
        VideoCallPLG.callEndedData = null;
        CallPT.enLlamada = false;
        IncomingCallPT.callActive = false;
        idle();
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
