/*
 * Background worker for incoming-call pushes on older Android versions. FirebaseDataReceiver
 * enqueues the broadcast intent here, and onHandleWork forwards its extras, with the application
 * context, to ProcessIncomingCallExtras; an intent without extras is dropped.
 */
package co.com.quasato.videocallplg.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;

import co.com.quasato.videocallplg.util.callreceiver.ProcessIncomingCallExtras;

public class CallReceiverService extends JobIntentService {

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, CallReceiverService.class, 10000, work);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        Bundle data = intent.getExtras();
        if(data != null) {
            ProcessIncomingCallExtras.process(data, context);
        }
    }
}
