/*
 * Builds the incoming-call screen's arguments from a push. It copies the listed string keys
 * unchanged, parses the two flags into booleans and starts the ringer. It then hands the call to
 * the running main activity if there is one, and otherwise starts the incoming-call activity
 * directly. DataReceiverJob calls it with the scheduled job's extras.
 */
package co.com.quasato.videocallplg.util.callreceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.com.jaltevio.MainActivity;
import co.com.quasato.videocallplg.incomingcall.IncomingCallVW;
import co.com.quasato.videocallplg.util.ArgsNames;
import co.com.quasato.videocallplg.util.Ringer;

/**
 * Turns an incoming-call push into the incoming-call screen's extras, rings, and opens the screen.
 */
public class ProcessIncomingCallExtras {

    /**
     * These keys are copied as they are; a key absent from the push is stored as null.
     */
    private static final String[] TEXT_KEYS = {
            ArgsNames.VIDEOLLAMADA_ID, ArgsNames.USER_NAME, ArgsNames.FOTO, ArgsNames.USER_REMOTE_ID,
            ArgsNames.FAMILIAR_ID, ArgsNames.FAMILIAR_NOMBRE, ArgsNames.FAMILIAR_FOTO,
            ArgsNames.CONVENIO_ID, ArgsNames.CONVENIO_FOTO, ArgsNames.CONVENIO_CAT};

    public static void process(Bundle data, Context context) {
        Bundle bundle = new Bundle();
        for (String key : TEXT_KEYS) {
            bundle.putString(key, data.getString(key));
        }
        // A push carries only strings, so the two flags arrive as "true" or "false".
        bundle.putBoolean(ArgsNames.IS_CONVENIO, Boolean.parseBoolean(data.getString(ArgsNames.IS_CONVENIO)));
        // Boolean.parseBoolean gives false for null or for any text other than "true" in any case,
        // so a missing flag reads as false.
        bundle.putBoolean(ArgsNames.IS_FAMILIAR, Boolean.parseBoolean(data.getString(ArgsNames.IS_FAMILIAR)));

        // Ringing starts before the screen opens, on both paths.
        Ringer.getInstance(context).ring();

        if (MainActivity.instance != null) {
            MainActivity.instance.launchCall(bundle);
        } else {
            Intent intent = new Intent(context, IncomingCallVW.class);
            intent.putExtras(bundle);
            // A context that is not an activity, such as the job's application context, can start
            // an activity only in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
