/*
 * Process-wide singleton that plays looping sounds from the app's assets and drives the vibrator
 * during calls. ring plays the incoming-call tone on the ring stream with repeating vibration.
 * calling plays the outgoing tone on the voice-call stream without vibration. noti plays an alert
 * with one vibration, and a delayed reset ends it after 2500 ms. All three share one MediaPlayer,
 * so stop, which clears pending resets, the vibration and the player, must run before the next
 * sound starts.
 */
package co.com.quasato.videocallplg.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

public class Ringer {

    private static final String TAG = Ringer.class.getSimpleName();
    private static Ringer instance;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private Handler handler;
    private Context mContext;


    /**
     * The first context passed to getInstance is kept; later calls reuse it unless setContext
     * replaces it.
     */
    private Ringer(Context context) {
        mediaPlayer = new MediaPlayer();
        mContext = context;
    }

    public static Ringer getInstance(Context context) {
        if(instance == null)
            instance = new Ringer(context);

        return instance;
    }

    public void ring() {
        try {
            AssetFileDescriptor descriptor = mContext.getAssets().openFd("sounds/incomingCall.mp3");
            // setDataSource needs the player idle, as it is when new or after reset, so a sound
            // still loaded from an earlier call must be stopped first.
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();

            mediaPlayer.setLooping(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            // prepare is synchronous and blocks until the asset is ready to play.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException ex) {
            Log.e(TAG, "ring: Can't ring", ex.fillInStackTrace());
        }

        vibrate(true);
    }

    public void calling() {
        try {
            AssetFileDescriptor descriptor = mContext.getAssets().openFd("sounds/calling.mp3");
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();

            mediaPlayer.setLooping(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException ex) {
            Log.e(TAG, "ring: Can't ring", ex.fillInStackTrace());
        }

    }

    public void noti() {
        try {
            AssetFileDescriptor descriptor = mContext.getAssets().openFd("sounds/notifyAlert.mp3");
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();

            mediaPlayer.setLooping(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.prepare();
            mediaPlayer.start();


            // The alert loops, so this reset after 2500 ms is what stops it, unless stop comes
            // first. The Handler uses the calling thread's Looper.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.reset();
                }
            }, 2500);


        } catch (IOException ex) {
            Log.e(TAG, "ring: Can't notify", ex.fillInStackTrace());
        }

        vibrate(false);
    }

    public void vibrate(Boolean repeat) {
        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            Integer ringerMode = audioManager.getRingerMode();
            // Silent mode skips vibration; normal and vibrate modes both allow it.
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {

                long[] pattern = {
                        0,  // Start immediately
                        1000,
                        500,
                };
                // Any running pattern is cancelled before the new one starts, and the Vibrator
                // service is fetched once and then reused.
                if (vibrator != null)
                    vibrator.cancel();
                else
                    vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

                // Repeat index 1 loops from the 1000 ms buzz, giving 1 s on and 0.5 s off until
                // cancelled; -1 plays the pattern once.
                if (repeat)
                    vibrator.vibrate(pattern, 1);
                else
                    vibrator.vibrate(pattern, -1);
            }
        } catch (NullPointerException ex) {
            Log.i(TAG, "onReceive: ERROR ON VIBRATE");
        }
    }

    public void stop() {
        // A pending alert reset would otherwise stop the next sound.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        if (vibrator != null)
            vibrator.cancel();

        if (mediaPlayer != null)
            mediaPlayer.reset();
    }

    public void setContext(Context context) {
        mContext = context;
    }
}
