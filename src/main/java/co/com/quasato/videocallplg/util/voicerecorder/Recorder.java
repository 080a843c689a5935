/*
 * Records the microphone into a FLAC file. start opens the microphone and a FLAC stream on the
 * given path, then starts a background thread. The thread reads 4096-sample blocks, feeds them to
 * the encoder and writes each full block as it fills. stop clears the flag, waits for the thread,
 * encodes what is left and closes the file. The volatile recording flag is the only signal between
 * caller and thread, and pending counts samples added but not yet written, so stop knows how much
 * remains. start throws while recording is set.
 */
package co.com.quasato.videocallplg.util.voicerecorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACFileOutputStream;
import net.sourceforge.javaflacencoder.StreamConfiguration;

import java.io.IOException;

/**
 * Records the microphone as 16 kHz mono 16-bit PCM and encodes it to a FLAC file. Its states reach
 * the given Handler as Message.what codes: STARTED, STOPPED and ENCODED do not stop a recording;
 * ERROR_READ and ERROR_WRITE do.
 */
public class Recorder {
    private static final String TAG = Recorder.class.getSimpleName();

    public static final int STARTED = 0;
    public static final int ERROR_READ = 1;
    public static final int ERROR_WRITE = 2;
    public static final int STOPPED = 6;
    public static final int ENCODED = 7;

    /**
     * At 16000 samples a second, one 4096-sample block is 4096/16000, or about 0.256 s.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int BLOCK_SIZE = 4096;

    private final Handler mHandler;
    private AudioRecord audioRecord;
    private FLACEncoder encoder;
    private FLACFileOutputStream output;
    private Thread thread;
    private volatile boolean recording = false;
    /** Samples given to the encoder and not yet written. */
    private int pending;

    public Recorder(Context context, Handler handler) {
        mHandler = handler;
    }

    /**
     * Throws when the microphone or the file can't be opened.
     */
    public synchronized void start(String path) throws IOException {
        if (recording) {
            throw new IllegalStateException("Already recording");
        }
        // The buffer is two blocks of 16-bit samples (8192 bytes), or the platform minimum if that
        // is larger, so one whole block fits in a read.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), BLOCK_SIZE * 2);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A failed AudioRecord reports an uninitialised state instead of throwing. It is released
        // here and the failure is raised as IOException before any file is created.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("Microphone not available");
        }
        output = new FLACFileOutputStream(path);
        encoder = new FLACEncoder();
        // The stream is mono, with a fixed 4096-sample block (minimum equal to maximum), 16000 Hz
        // and 16 bits per sample, matching the AudioRecord format above.
        encoder.setStreamConfiguration(new StreamConfiguration(1, BLOCK_SIZE, BLOCK_SIZE, SAMPLE_RATE, 16));
        encoder.setOutputStream(output);
        encoder.openFLACStream();

        pending = 0;
        audioRecord = record;
        audioRecord.startRecording();
        // The flag is set before the thread starts, because record's loop ends at once when the
        // flag is false.
        recording = true;
        thread = new Thread(this::record, "voice-recorder");
        thread.start();
        mHandler.sendEmptyMessage(STARTED);
    }

    private void record() {
        short[] buffer = new short[BLOCK_SIZE];
        int[] samples = new int[BLOCK_SIZE];
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            // A negative count is an AudioRecord error code. The thread ends and the Handler gets
            // ERROR_READ; the file stays open until stop closes it.
            if (read < 0) {
                Log.e(TAG, "record: read error " + read);
                mHandler.sendEmptyMessage(ERROR_READ);
                return;
            }
            for (int i = 0; i < read; i++) {
                // The encoder takes int samples, so each 16-bit value is widened.
                samples[i] = buffer[i];
            }
            try {
                encoder.addSamples(samples, read);
                pending += read;
                if (encoder.fullBlockSamplesAvailableToEncode() > 0) {
                    // encodeSamples returns how many samples it wrote, and these are taken off
                    // pending. For example, after two reads of 3000 samples pending is 6000; one
                    // 4096 block is encoded, leaving 1904.
                    pending -= encoder.encodeSamples(encoder.fullBlockSamplesAvailableToEncode(), false);
                    mHandler.sendEmptyMessage(ENCODED);
                }
            } catch (IOException e) {
                Log.e(TAG, "record: write error", e);
                mHandler.sendEmptyMessage(ERROR_WRITE);
                return;
            }
        }
    }

    /**
     * Stops the microphone and writes what is left into the file, which is then complete.
     */
    public void stop() throws IOException {
        // Calling stop before start, or twice, does nothing, because audioRecord is cleared below.
        if (audioRecord == null) {
            return;
        }
        recording = false;
        audioRecord.stop();
        try {
            // The join waits for the thread to leave its loop, so the thread no longer uses the
            // encoder or the AudioRecord once release and the final encoding run.
            thread.join();
        } catch (InterruptedException e) {
            // The interrupt status is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        audioRecord.release();
        audioRecord = null;
        try {
            // Whole blocks first: the encoder ends the stream only on a part-filled block.
            pending -= encoder.encodeSamples(encoder.fullBlockSamplesAvailableToEncode(), false);
            if (pending > 0) {
                // The last part-filled block is encoded with the end flag, which finishes the
                // stream; in the example above that is the remaining 1904 samples.
                encoder.encodeSamples(pending, true);
            }
        } finally {
            // The file is closed even when the final encoding throws.
            output.close();
        }
        mHandler.sendEmptyMessage(STOPPED);
    }
}
