/*
 * Bridges JavaScript actions from a Cordova app to Firebase Auth sign-in and sign-out, to
 * launching the CallingVW activity for a video call, and to recording audio into the app's files
 * directory. execute() dispatches each action by name to a private method, and most of them answer
 * once through the given callback. Two callbacks are kept open instead: callEnd stores one that
 * callEnded() later fires with call-ended data, and onRecordError stores one that onError() fires
 * whenever the Recorder handler sees an error state. lastFileRecorded is shared by startRecording,
 * stopRecording and that handler. pluginInitialize must run first, because it sets the context
 * every other path uses and publishes the static instance.
 */
package co.com.quasato.videocallplg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import co.com.quasato.videocallplg.calling.CallingVW;
import co.com.quasato.videocallplg.util.voicerecorder.Recorder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCallPLG extends CordovaPlugin {
    private final String TAG = "MiDoctorPlugin";
    //-----CORDOVA  VARS-----
    private Context context;

    //Callbacks
    private CallbackContext callEndCallback;

    /**
     * Set by the onRecordError action and reused for every later recording error; while it is
     * null, errors are only logged.
     */
    private CallbackContext onRecordErrorCallback;

    /**
     * Variable que indica si la aplicacion esta en background o no
     */
    private static boolean inBackground = true;

    //------Variables-----
    private Recorder mRecorder;

    //Instancia actual del plugin
    public static VideoCallPLG instance;

    /**
     * Datos del fin de llamada pendientes de enviar cuando se registre el callback de callEnd
     */
    public static JSONObject callEndedData;


    //URI del ultimo archivo grabado
    private String lastFileRecorded = "";


    /**
     * Detiene la grabacion y borra el archivo cuando el grabador reporta un estado de error
     */
    private Handler mRecordingHandler=new Handler(new Handler.Callback() {
        // Any state other than STARTED, STOPPED or ENCODED stops the recorder, deletes the partial
        // file, clears lastFileRecorded and notifies the onRecordError callback.
        @Override
        public boolean handleMessage(Message m) {
            // m.what carries a Recorder state code; the Handler built without a Looper is bound to
            // the Looper of the thread that constructs the plugin.
            switch (m.what) {
                //Estados que no detienen la grabacion
                case Recorder.STARTED:
                case Recorder.STOPPED:
                case Recorder.ENCODED:
                    break;
                default:
                    // lastFileRecorded is stored as a file: URI, so it is parsed with URI.create
                    // rather than used as a path; any failure in stopping or deleting is only
                    // logged, and the state is still cleared and the listener notified.
                    try {
                        mRecorder.stop();
                        File file=new File(URI.create(lastFileRecorded));
                        if(file.exists()){
                            file.delete();
                        }
                    }catch (Exception e){
                        Log.e(TAG, "Error colgando/borrando archivo");
                    }
                    // Cleared so that a later stopRecording reports no file instead of the one
                    // just deleted.
                    lastFileRecorded="";
                    onError();
                    Log.e(TAG, "handleMessage: ERROR " + m.what);
                    break;
            }
            return true;
        }
    });

    @Override
    protected void pluginInitialize() {

        // The application context is kept for SharedPreferences, getFilesDir and the Recorder, so
        // these uses do not depend on the activity.
        context = this.cordova.getActivity().getApplicationContext();

        super.pluginInitialize();

        // Publishes the live plugin so that code outside it can call callEnded.
        instance = this;


    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Returning false for an unknown action lets Cordova report it to JavaScript as an invalid
        // action.
        boolean retorno = true;

        if (action.equals("login")) {

            login(callbackContext, data);

        } else if(action.equals("loginWithToken")){

            loginWithToken(callbackContext, data);
        }else if (action.equals("checkAuthentication")) {
            check(callbackContext);
        } else if (action.equals("logout")) {
            logout(callbackContext);
        }
        else if (action.equals("call")) {

            call(callbackContext, data);

        } else if (action.equals("callEnd")) {

            callEnd(callbackContext);

        } else if (action.equals("startRecording")) {
            startRecording(callbackContext);
        }else if(action.equals("stopRecording")){
            stopRecording(callbackContext);
        }else if(action.equals("onRecordError")){
            onRecordError(callbackContext);
        }else if(action.equals("deleteFile")){
            deleteFile(callbackContext,data);
        }else {
            retorno = false;
        }


        return retorno;
    }


    /**
     * Metodo que inicia la llamada
     *
     * @param callbackContext CallbackContext de cordova
     * @param args            JSONArray de la forma [{
     *                        idVideoCall: id generado,
     *                        business: convenio (opcional),
     *                        callData{
     *                        uid: uid del usuario remoto,
     *                        category: categoria del convenio
     *                        }
     *                        }]
     */
    private void call(CallbackContext callbackContext, JSONArray args) {


        // Empty values mean the call has no business agreement; the check further down relies on
        // this.
        String convenioID = "";
        String convenioCategory = "";

        String idVideoCall, remoteUID;
        try {
            // Only the first element of the array is read.
            JSONObject message = (JSONObject) args.get(0);

            Log.i(TAG, "call: " + message);

            idVideoCall = message.getString("idVideoCall");

            JSONObject callData = message.getJSONObject("callData");

            remoteUID = callData.getString("uid");

            // category is required only when business is present; if it is missing then, the whole
            // call fails with "json" and no activity starts.
            if (message.has("business")) {

                convenioID = message.getString("business");

                convenioCategory = callData.getString("category");
            }

        } catch (JSONException jsonException) {
            Log.e(TAG, "call: Error casting json args", jsonException.fillInStackTrace());
            callbackContext.error("json");
            return;
        }

        // Example: {idVideoCall:"a", callData:{uid:"u"}} gives an intent with only VIDEOLLAMADA_ID
        // and USER_REMOTE_ID; adding business "b" and category "c" also adds CONVENIO_ID "b",
        // CONVENIO_CAT "c" and IS_CONVENIO true.
        Activity acti = this.cordova.getActivity();

        Intent intent = new Intent(acti.getApplicationContext(), CallingVW.class);

        intent.putExtra("VIDEOLLAMADA_ID", idVideoCall);

        intent.putExtra("USER_REMOTE_ID", remoteUID);

        if (!convenioID.equals("")) {
            intent.putExtra("CONVENIO_ID", convenioID);

            intent.putExtra("CONVENIO_CAT", convenioCategory);

            intent.putExtra("IS_CONVENIO", true);
        }

        // Success means only that the activity is being launched; the end of the call is reported
        // later through the callEnd channel.
        callbackContext.success();

        acti.startActivity(intent);
    }

    private void check(CallbackContext callbackContext) {
        try {

            FirebaseAuth authFB = FirebaseAuth.getInstance();
            FirebaseUser currentUser = authFB.getCurrentUser();

            // Anonymous users count as not signed in, and the answer is the string "true" or
            // "false", not a boolean.
            if (currentUser != null && !currentUser.isAnonymous()) {
                callbackContext.success("true");
            } else {
                callbackContext.success("false");
            }

            callbackContext.success();

        } catch (Exception ex) {
            callbackContext.error(ex.getMessage());
        }
    }

    /**
     * Metodo que se encarga de cerrar la session del usuario
     *
     * @param callbackContext CallbackContext de cordova
     */
    private void logout(CallbackContext callbackContext) {
        try {

            FirebaseAuth authFB = FirebaseAuth.getInstance();
            // Signing out leaves tokenFirebase and userFirebase in the "prefs" preferences
            // untouched.
            authFB.signOut();

            callbackContext.success();

        } catch (Exception ex) {
            callbackContext.error(ex.getMessage());
        }
    }

    /**
     * Metodo que inicia sesion el usuario con correo y contrasena en FirebaseAuth
     * y guarda el token y el uid en las preferencias
     *
     * @param callbackContext CallbackContext de cordova
     * @param args            JSONArray de la forma [correo, contrasena]
     */
    private void login(CallbackContext callbackContext, JSONArray args) {

        // Work runs on Cordova's thread pool, and the callback is answered later from the Firebase
        // completion listeners, not when run() returns.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // Expects the email at index 0 and the password at index 1; a missing element
                    // throws a JSONException, which the catch below turns into an error carrying
                    // its message.
                    String user = args.getString(0);
                    String pass = args.getString(1);


                    FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    FirebaseUser fuser = mAuth.getCurrentUser();
                    if (fuser != null && !fuser.isAnonymous()) {
                        Log.i(null, "USER ALREADY LOGIN!!!!!!!");
                    }
                    mAuth.signInWithEmailAndPassword(user, pass)
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // JavaScript is told of success before the ID token is
                                        // fetched, so the preferences may still hold older values
                                        // for a short time.
                                        callbackContext.success();

                                        FirebaseUser fuser = FirebaseAuth.getInstance().getCurrentUser();
                                        final String idUser = fuser.getUid();

                                        // getIdToken(true) forces a fresh token, which is stored
                                        // with the uid under "prefs"; apply() writes in the
                                        // background.
                                        fuser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<GetTokenResult> task) {
                                                // A failed token request stores nothing.
                                                if (!task.isSuccessful()) return;
                                                String idToken = task.getResult().getToken();

                                                Log.i(null, "idtoken obtenido");

                                                SharedPreferences prefer = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editar = prefer.edit();
                                                editar.putString("tokenFirebase", idToken);
                                                editar.putString("userFirebase", idUser);
                                                editar.apply();

                                            }
                                        });

                                    } else {
                                        // A rejected sign-in is reported as an error here, while
                                        // loginWithToken reports it as success("false").
                                        callbackContext.error("unsuccessfull");
                                    }
                                }
                            });


                } catch (Exception ex) {
                    callbackContext.error(ex.getMessage());
                }
            }
        });
    }

    /**
     * Same flow as login, but signs in with a custom token at index 0; a rejected sign-in answers
     * success("false"), so only exceptions reach the error callback.
     */
    private void loginWithToken(final CallbackContext callbackContext, final JSONArray args) {
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {


                    String token = args.getString(0);

                    Log.i(TAG, "run: token recibido");

                    FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    FirebaseUser fuser = mAuth.getCurrentUser();

                    if (fuser != null && !fuser.isAnonymous()) {
                        Log.i(null, "USER ALREADY LOGIN!!!!!!!");
                    }

                    mAuth.signInWithCustomToken(token).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                callbackContext.success("true");

                                FirebaseUser fuser = FirebaseAuth.getInstance().getCurrentUser();
                                final String idUser = fuser.getUid();

                                fuser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                                        // If the token request fails, the preferences keep
                                        // whatever they held before.
                                        if (!task.isSuccessful()) return;
                                        String idToken = task.getResult().getToken();

                                        Log.i(null, "idtoken obtenido");

                                        SharedPreferences prefer = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editar = prefer.edit();
                                        editar.putString("tokenFirebase", idToken);
                                        editar.putString("userFirebase", idUser);
                                        editar.apply();

                                    }
                                });

                            } else {
                                callbackContext.success("false");
                            }
                        }
                    });

                } catch (Exception ex) {
                    callbackContext.error(ex.getMessage());
                }

            }
        });
    }

    /**
     * Registers the persistent channel for call-ended events; calling it again replaces the
     * earlier callback.
     */
    private void callEnd(CallbackContext callbackContext) {
        callEndCallback = callbackContext;

        // NO_RESULT with keepCallback leaves the JavaScript callback pending without firing it, so
        // callEnded can send several results over it.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);

        callEndCallback.sendPluginResult(pluginResult);

        // Data stored in callEndedData before this registration is delivered once and then
        // cleared, so it is not sent a second time.
        if (callEndedData != null) {
            callEnded(callEndedData);
            callEndedData = null;
        }
    }


    /**
     * With no registered callback the data is dropped after logging; this method does not store it
     * in callEndedData.
     */
    public void callEnded(JSONObject data) {
        if (this.callEndCallback != null) {


            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data );
            pluginResult.setKeepCallback(true);

            this.callEndCallback.sendPluginResult(pluginResult);

            Log.i(TAG, "callEnded: SEND");

        } else {
            Log.e(TAG, "callEnded: NO CALLBACK CONTEXT");
        }
    }

    private void startRecording(CallbackContext callbackContext) {
        // The Recorder is created on first use and reused; its state messages go to
        // mRecordingHandler.
        if(mRecorder==null){
            mRecorder=new Recorder(context,mRecordingHandler);
        }

        // Picks the first free name: recording.flac, then recording0.flac, recording1.flac and so
        // on. Example: if recording.flac and recording0.flac exist, the loop moves to
        // recording0.flac with counter 1, then to recording1.flac with counter 2, and uses that
        // file.
        String name="/recording.flac";
        Boolean exists=false;
        int counter=0;
        File file=null;
        File parent=context.getFilesDir();
        //Busca un nombre de archivo que no exista
        while(!exists){
            file=new File(parent,name);
            if(file.exists()){
                name=String.format(Locale.US,"recording%d.flac",counter);
                counter++;
            }else{
                exists=true;
            }
        }
        try {
            mRecorder.start(file.getAbsolutePath());
            // Set only after start succeeds; the file: URI form is what stopRecording returns to
            // JavaScript and what deleteFile and the handler parse back.
            lastFileRecorded=file.toURI().toString();
            Log.i(TAG, "startRecording: filename"+lastFileRecorded);
            callbackContext.success();
        } catch (Exception e) {
            Log.e(TAG, "startRecording: FAILED",e.fillInStackTrace() );
            callbackContext.error("failed");
        }

    }

    /**
     * Returns the URI of the current recording and clears it; if stop throws, JavaScript receives
     * "failed" and lastFileRecorded keeps its value.
     */
    private void stopRecording(CallbackContext callbackContext) {
        try {
            mRecorder.stop();
            callbackContext.success(lastFileRecorded);
            lastFileRecorded="";
        }catch (Exception e){
            Log.e(TAG, "stopRecording: ERROR ON STOP", e.fillInStackTrace());
            callbackContext.error("failed");
        }

    }

    private void onRecordError(CallbackContext callbackContext) {
        // Only stores the callback; nothing is sent until onError runs.
        onRecordErrorCallback=callbackContext;
    }

    /**
     * The OK result carries no payload, so JavaScript learns only that a recording error happened;
     * the file has already been deleted by the handler.
     */
    private void onError(){
        if(this.onRecordErrorCallback!=null){
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            this.onRecordErrorCallback.sendPluginResult(pluginResult);
            Log.e(TAG, "onRecordError: SEND");
        }else{
            Log.e(TAG,"onRecord error: NO CALLBACK CONTEXT");
        }
    }

    /**
     * Expects a file: URI such as the one returned by stopRecording; a target that does not exist
     * or lies outside the files directory gives "No File".
     */
    private void deleteFile(CallbackContext callbackContext, JSONArray args) {
        try {
            String filename=args.getString(0);
            Log.i(TAG, "deleteFile: FILENAME "+filename);
            File file=new File(URI.create(filename));
            if(isInsideFilesDir(file) && file.exists()){
                if(file.delete()){
                    Log.i(TAG, "FILE DELETE!!!! ");
                }else {
                    Log.e(TAG, "FILE NOT DELETE");
                    callbackContext.error("Error on delete");
                }

            }else{
                callbackContext.error("No File");
            }
        }catch (Exception e){
            Log.e(TAG, "deleteFile: ", e.fillInStackTrace());
            callbackContext.error("Error on delete");
        }
        callbackContext.success();
    }

    private boolean isInsideFilesDir(File file) throws IOException {
        // The trailing separator keeps a sibling such as ".../filesX/a" from matching the prefix
        // ".../files", and canonical paths resolve ".." and symlinks before the comparison.
        String base = context.getFilesDir().getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

}
