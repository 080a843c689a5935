/*
 * Receives push broadcasts and, unless a call is already active, routes those whose
 * notificationType extra is the string "1" to background processing. On versions newer than O_MR1
 * the extras are converted to a PersistableBundle and scheduled on DataReceiverJob. On earlier
 * versions the whole intent goes to CallReceiverService. Any other type, or an intent without
 * extras, is ignored.
 */
package co.com.quasato.videocallplg.util;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import co.com.quasato.videocallplg.incomingcall.IncomingCallPT;
import co.com.quasato.videocallplg.util.callreceiver.DataReceiverJob;

public class FirebaseDataReceiver extends BroadcastReceiver {

    @Override
    @SuppressLint("WrongConstant")
    public void onReceive(Context context, Intent intent) {


        Log.e("FirebaseDataReceiver", "onReceive: ");
        if(IncomingCallPT.callActive) {
            Log.e("FirebaseDataReceiver", "Returnig for callActive ");
            return;
        }

        Bundle data = intent.getExtras();
        if (data != null) {
            Log.e("FirebaseDataReceiver", String.valueOf(data.getString("notificationType")));

            try {
                String notificationType = data.getString("notificationType");
                if (notificationType != null && notificationType.equals("1")) {

                    // Newer Android versions schedule a job; older ones hand the intent to the JobIntentService
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                        JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        // The fixed job id 1 means scheduling again replaces any job already
                        // registered under that id, stopping it if it is running.
                        JobInfo.Builder builder = new JobInfo.Builder(1,
                                new ComponentName(context.getPackageName(),
                                        DataReceiverJob.class.getName()));
                        PersistableBundle bundle = BundleUtil.toPersistableBundle(data);

                        // The job may run at once and must start within 1000 ms; schedule returns
                        // a value of zero or less when the scheduler rejects it.
                        if (mJobScheduler.schedule(builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(0).setOverrideDeadline(1000).setExtras(bundle).build()) <= 0)
                            Log.e("FirebaseDataReceiver", "Something goes wrong scheduling the job");
                    } else {
                        CallReceiverService.enqueueWork(context, intent);

                    }

                }
            } catch (Exception e) {

                Log.e("FirebaseDataReceiver", "NullPointerException: Scheduling job");
            }
        }
    }


}
