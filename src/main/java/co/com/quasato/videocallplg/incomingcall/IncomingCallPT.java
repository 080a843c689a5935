/*
 * Drives the incoming video call screen. On start it reads caller data from the launch bundle and
 * shows it, starts a token refresh, arms a 45-second auto-close and requests the call record.
 * Answer and hang-up first disable both buttons and stop the ringer, then call the answer or
 * reject endpoint once an auth token is present; if there is none yet, isWaitingToken defers the
 * action until tokenComplete delivers one. Changes to the call status made elsewhere can close the
 * screen, and Sin_Respuesta also posts a missed-call notification. Every exit goes through
 * finishView, which drops the pending timeout and clears the static callActive flag.
 */
package co.com.quasato.videocallplg.incomingcall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import co.com.quasato.videocallplg.call.CallPT;
import co.com.quasato.videocallplg.call.CallVW;
import co.com.quasato.videocallplg.data.managers.FirebaseManager;
import co.com.quasato.videocallplg.data.managers.VolleyManager;
import co.com.quasato.videocallplg.data.models.pojo.BasePojo;
import co.com.quasato.videocallplg.data.models.pojo.VideoCall;
import co.com.quasato.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.videocallplg.util.OnFirebaseValue;
import co.com.quasato.videocallplg.util.OnTokenComplete;
import co.com.quasato.videocallplg.util.OnVolleyResponse;
import co.com.quasato.videocallplg.util.Ringer;
import co.com.quasato.videocallplg.util.Roles;
import co.com.jaltevio.R;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallPT implements IncomingCallCT.Presenter {

    private IncomingCallCT.View mView;
    private Bundle mArgs;
    private Context mContext;
    private String TAG = IncomingCallPT.class.getCanonicalName();
    private VolleyManager volleyManager;
    /**
     * These hold the status and code strings of the last server response. The answer handler
     * resets them to these initial strings before parsing, so a missing key keeps the placeholder
     * and the VCL02 check does not match.
     */
    private String status = "status";
    private String code = "code";
    private String convenioID, convenioCAT, familiarID,videoLlamadaID;
    private String mToken;
    private String mUserID;
    private String mUserRemoteID;
    /**
     * Only isFamiliar and isConvenio come from the bundle, and both default to false when the key
     * is absent.
     */
    private Boolean isFamiliar = false;
    private Boolean isConvenio = false;
    /**
     * Set when a button is pressed before any token exists; tokenComplete checks it to replay the
     * pending action.
     */
    private Boolean isWaitingToken = false;

    /**
     * Last successful call record. Each new snapshot is compared against it so that
     * statusCallChanged runs only when statusCall changes.
     */
    private VideoCall videoCall;
    private FirebaseManager firebaseManager;
    private FirebaseAuthHelper firebaseAuthHelper;
    /**
     * These record this device's own choice, so a matching Contestada or Rechazada status is not
     * handled as an action taken elsewhere. haContestado is cleared again if the answer request
     * fails.
     */
    private Boolean haContestado = false;
    private Boolean haColgado = false;
    /**
     * Public and static, so it can be read without an instance. It is set in start and cleared in
     * finishView.
     */
    public static Boolean callActive = false;
    /**
     * The same id registers the channel and builds the notification, so both must match.
     */
    private String channelID = "ChannelMiDoctor";
    private Ringer ringer;

    /**
     * new Handler() binds to the looper of the thread running start; the runnable is removed again
     * in cancelCallbacks.
     */
    private Handler vibrateSoundHandler;
    private Runnable vibrateSoundRunn;

    /**
     * Only stores references; nothing is read from args until start, so setArgs may still replace
     * the bundle before then.
     */
    public IncomingCallPT(IncomingCallCT.View view, Bundle args, Context context) {
        this.mView = view;
        this.mArgs = args;
        this.mContext = context;
    }
    @Override
    public void setContext(Context context) {
        this.mContext = context;
    }
    @Override
    public void start() {
        callActive = true;
        ringer = Ringer.getInstance(mContext);
        videoLlamadaID = mArgs.getString("VIDEOLLAMADA_ID");
        // Written into the shared bundle because conectarLlamada copies all of its extras into the
        // call screen's intent.
        mArgs.putInt("USER_ROLE",Roles.Especialista.ordinal());
        volleyManager = VolleyManager.getInstance(mContext);
        // tokenComplete is a field initialised during construction, so it is ready before this
        // callback registration.
        firebaseAuthHelper = new FirebaseAuthHelper(mContext,tokenComplete);
        mUserID = firebaseAuthHelper.getUserID();
        // The user id is put into mArgs before FirebaseManager is built from that bundle.
        mArgs.putString("FIREBASE_USERID",mUserID);
        firebaseAuthHelper.refreshToken();
        firebaseManager = new FirebaseManager(mArgs,mContext);

        isConvenio = mArgs.getBoolean("IS_CONVENIO",false);
        if(isConvenio)
        {
            convenioID = mArgs.getString("CONVENIO_ID");
            convenioCAT = mArgs.getString("CONVENIO_CAT");
            mView.setFotoConvenio(mArgs.getString("CONVENIO_FOTO"));
        }
        mUserRemoteID = mArgs.getString("USER_REMOTE_ID");
        isFamiliar = mArgs.getBoolean("IS_FAMILIAR",false);
        String nombre;
        if(isFamiliar){
            familiarID = mArgs.getString("FAMILIAR_ID");
            mView.setFotoUser(mArgs.getString("FAMILIAR_FOTO"));
            nombre = mArgs.getString("FAMILIAR_NOMBRE");
            mView.setUserName(nombre);
        }
        else {
            mView.setFotoUser(mArgs.getString("FOTO"));
            nombre = mArgs.getString("USER_NAME");
            mView.setUserName(nombre);
        }

        // Keeps only the first word of the name: split(" ", 2) on "A B C" yields ["A", "B C"], and
        // "A" is stored. If the name is null, the exception is logged and REMOTE_USERNAME stays
        // unset.
        try{
            String partes[] = nombre.split(" ",2);
            mArgs.putString("REMOTE_USERNAME",partes[0]);
        }
        catch (Exception e){
            Log.e(TAG, "start: NO NAME");
        }

        // Auto-close if nothing ends the call first: after 45000 ms the ringer stops and the
        // screen closes without posting a notification.
        vibrateSoundHandler = new Handler();
        vibrateSoundRunn =  new Runnable() {
            @Override
            public void run() {
                ringer.stop();
                finishView();
            }
        };
//        45 seg
        vibrateSoundHandler.postDelayed(vibrateSoundRunn,45000);

        // Requested last, once firebaseManager exists; the results are handled in
        // getFirebaseVideoCall's callback.
        getFirebaseVideoCall();
    }

    /**
     * Receives each token: a changed token triggers a fresh read of the call record, then the
     * token and user id are stored and passed to volleyManager along with the call id (plus the
     * convenio ids when isConvenio is set).
     */
    private OnTokenComplete tokenComplete = new OnTokenComplete() {
        @Override
        public void onComplete(String token, String userID) {
            Log.i(TAG, "onComplete: " + videoLlamadaID + " token " + token + " userID " + userID);
            // The first token arrives while mToken is still null, so it does not trigger a second
            // read.
            if(mToken != null && !mToken.equals(token))
                getFirebaseVideoCall();

            mToken = token;
            mUserID = userID;

            if(isConvenio)
                volleyManager.setData(videoLlamadaID,convenioID,convenioCAT);
            else
                volleyManager.setData(videoLlamadaID);
            volleyManager.setToken(mToken);
            // This resumes a button press that arrived before the token.
            // Answering wins if both flags are set.
            if(isWaitingToken) {
                if (haContestado)
                    conectarLlamada();
                else if (haColgado)
                    conectarColgar();
            }
        }
    };

   /**
    * Only non-null snapshots with estado Succesful are kept. The first one always runs
    * statusCallChanged; later ones run it only when statusCall differs, so a repeated Timbrando
    * does nothing.
    */
   private void getFirebaseVideoCall(){
        firebaseManager.getVideoCall(new OnFirebaseValue<VideoCall>() {
            @Override
            public void onResponse(VideoCall obj) {
                if(obj != null && obj.estado == BasePojo.States.Succesful){
                    if(videoCall == null ) {
                        videoCall = obj;
                        statusCallChanged(obj.statusCall);
                    }
                    else{
                        if(!videoCall.statusCall.equals(obj.statusCall))
                            statusCallChanged(obj.statusCall);
                        videoCall = obj;
                    }

                }
                else
                    Log.e(TAG, "onResponse: ERROR ON FIREBASE" );
            }
        });
   }

    private void statusCallChanged(Integer statusCall) {
        // The stored integer indexes the enum order, for example 1 gives Contestada and 3 gives
        // Rechazada.
        VideoCall.StatusCall mStatusCall = VideoCall.StatusCall.values()[statusCall];
        switch (mStatusCall) {
            // Contestada and Rechazada close the screen only when this device did not answer or
            // hang up itself, because in that case the local request's handler closes it.
            // Timbrando and Colgada fall to default and change nothing.
            case Contestada:
                if (!haContestado) {
                    stopRingging();
                    finishView();
                }
                break;
            case Rechazada:
                if (!haColgado) {
                    stopRingging();
                    finishView();
                }
                break;
            // Sin_Respuesta always closes the screen and posts the missed-call notification,
            // whatever was pressed locally.
            case Sin_Respuesta:
                stopRingging();
                finishView();
                createNotification();
                break;
            default:
                break;
        }
    }

    /**
     * The lifecycle hooks are empty; setup happens in start, and teardown in finishView and
     * finish.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void contestar() {

        // Set first, so a Contestada status that arrives while the request is pending is taken as
        // this device's own answer.
        haContestado = true;
        // Disabling both buttons keeps answer and hang-up from both being sent; the answer's
        // onError re-enables them.
        mView.deshabilitarBoton(IncomingCallVW.Botones.CONTESTAR);
        mView.deshabilitarBoton(IncomingCallVW.Botones.COLGAR);
        mView.setMensajeEstado(mContext.getString(R.string.conectando));
        stopRingging();

        // Without a token, isWaitingToken lets tokenComplete finish the answer once the token
        // arrives; a token fetch is started unless one is already running.
        if(mToken == null)
        {
            isWaitingToken = true;
            if(!firebaseAuthHelper.isGettingToken())
                firebaseAuthHelper.getToken();
        }
        else
            conectarLlamada();
    }

    //region Answer
    private void conectarLlamada(){
        String servicesHost = mContext.getString(R.string.servicesHost);
        String videoCallEndPoint = mContext.getString(R.string.videoCallEndPoint);
        String answer = mContext.getString(R.string.answerEndPoint);
        String requestURL = String.format("%s/%s/%s", servicesHost, videoCallEndPoint, answer);
        Log.i(TAG, "conectarLlamada: " + requestURL);
        Log.i(TAG, "conectarLlamada: " + videoLlamadaID);
        //Realizar petición de llamada
        volleyManager.basicRequest(new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject object) {

                status = "status";
                code = "code";
                try {
                    status = object.getString("status");
                    code = object.getString("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("RespuestaANSW","Hubo error");
                }

                Log.i(TAG, "onResponse: CONTESTADO!!!");
                Intent intent = new Intent(mContext, CallVW.class);
                // The bundle is checked only here; without it, an error toast is shown and the
                // screen stays open.
                if (mArgs == null){
                    mView.showMensaje(mContext.getString(R.string.error_answer), "Error");
                }
                else
                {
                    // The call screen receives every launch extra plus the token, user id and
                    // remote id that are current when the answer succeeds.
                    intent.putExtras(mArgs);
                    intent.putExtra("FIREBASE_TOKEN", mToken);
                    intent.putExtra("FIREBASE_USERID", mUserID);
                    intent.putExtra("USER_REMOTE_ID", mUserRemoteID);

                    // Only the pair code "VCL02" with status "false" shows the dialog and keeps
                    // this screen open; any other pair, including the unparsed placeholders, opens
                    // the call screen.
                    if (code.equals("VCL02") && status.equals("false")){
                        Log.i("ENTROLLAMADA","LLAMADA1");
                        mostrarMensaje(mContext.getString(R.string.respondida));
                    } else {
                        Log.i("ENTRO ACTIVITY","Abrio INTEN");
                        CallPT.enLlamada = true;
                        ((Activity)mView).startActivity(intent);

                        // finishView removes the 45 s timeout, so it cannot fire after the call
                        // screen has opened.
                        finishView();
                    }
                }

            }

            // A non-cancellable dialog whose OK button is the only way it closes the screen. If
            // show throws, the exception is only logged, and the still-pending 45 s timeout is
            // what closes the screen.
            private void mostrarMensaje(String msg) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Alert");
                builder.setMessage(msg);
                builder.setCancelable(false);
                builder.setIcon(R.drawable.ic_logo_white);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finishView();

                            }
                        });

                try {
                    builder.show();
                    Log.i("ENTROLLAMADA","LLAMADA2");
                }
                catch (Exception exception){
                    Log.i("ERRORCACH",exception.getMessage());
                }

            }

            // Reverts the answer so the user can retry or hang up: haContestado is cleared and
            // both buttons are re-enabled. The ringer stays stopped and the timeout stays armed.
            @Override
            public void onError(VolleyError error) {
                haContestado = false;
                mView.habilitarBotones();
                mView.showMensaje(mContext.getString(R.string.error_answer), "Error");
                Log.e(TAG, "onError: ",error.fillInStackTrace() );
            }
        }, requestURL);

    }

    //endregion

    @Override
    public void colgar() {
        haColgado = true;
        mView.deshabilitarBoton(IncomingCallVW.Botones.CONTESTAR);
        mView.deshabilitarBoton(IncomingCallVW.Botones.COLGAR);
        mView.setMensajeEstado(mContext.getString(R.string.colgando));
        stopRingging();

        if(mToken == null)
        {
            isWaitingToken = true;
            if(!firebaseAuthHelper.isGettingToken())
                firebaseAuthHelper.getToken();
        }
        else
            conectarColgar();
    }

    //region Colgar
    private void conectarColgar(){
        String servicesHost = mContext.getString(R.string.servicesHost);
        String videoCallEndPoint = mContext.getString(R.string.videoCallEndPoint);
        String reject = mContext.getString(R.string.rejectEndPoint);
        String requestURL = String.format("%s/%s/%s", servicesHost, videoCallEndPoint, reject);



        volleyManager.basicRequest(new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject object) {

                // status and code are not reset here, so if parsing fails they keep whatever was
                // last assigned to them.
                try {
                    status = object.getString("status");
                    code = object.getString("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("RespuestaREJ","Hubo error");
                }

                Log.i("RespuestaREJ","JSON:" + object.toString());
                // The missed-call notification is posted unless the server returns code "VCL02"
                // together with status "false".
                if (!code.equals("VCL02") || !status.equals("false")){
                    createNotification();
                }

                finishView();
            }

            @Override
            public void onError(VolleyError error) {
                finishView();
            }
        }, requestURL);
    }

    //endregion
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "MiDoctorChannel";
            String description = "MiDoctor Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the missed-call notice under channelID. Because the id is fixed at 3245, a new notice
     * replaces one still showing instead of stacking.
     */
    private void createNotification() {

        createNotificationChannel();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, channelID)
                .setSmallIcon(R.mipmap.noti_icon)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(mContext.getString(R.string.call_lost))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
       // Add as notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(3245, mBuilder.build());


    }

    private void checkError(){
    }
    private void stopRingging() {
        ringer.stop();
    }

    /**
     * Removing a runnable that is no longer pending does nothing, so finishView can run more than
     * once.
     */
    private void cancelCallbacks() {
        vibrateSoundHandler.removeCallbacks(vibrateSoundRunn);
    }

    /**
     * Closes the screen, removes the pending 45 s timeout and clears callActive.
     */
    private void finishView() {
        cancelCallbacks();
        mView.finishView();
        callActive = false;

    }

    /**
     * Delegates to firebaseManager.finish; finishView does not call it.
     */
    @Override
    public void finish() {
        firebaseManager.finish();
    }


    /**
     * Replaces the bundle; start both reads and writes mArgs, so this must come before start to
     * affect it.
     */
    @Override
    public void setArgs(Bundle mArgs) {
        this.mArgs = mArgs;
    }
}
