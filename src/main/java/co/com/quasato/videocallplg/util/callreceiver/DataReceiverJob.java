package co.com.quasato.videocallplg.util.callreceiver;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

/**
 * The job FirebaseDataReceiver schedules for an incoming-call push: its extras go back into a
 * Bundle for ProcessIncomingCallExtras.
 */
public class DataReceiverJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        ProcessIncomingCallExtras.process(new Bundle(params.getExtras()), getApplicationContext());
        // The work is done here, so the job is finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
