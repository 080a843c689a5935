/*
 * Runs an outgoing call while it rings and the other side has not yet answered. start reads the
 * call details from the bundle, asks for a Firebase token, starts the ringer with a 45-second
 * timeout and subscribes to the remote specialist, the convenio photo and the call record. Each
 * change in the record's statusCall either opens CallVW when the call is answered or closes the
 * view when it is hung up, unanswered or rejected. A local hang-up goes through colgar, which may
 * first wait for the token before posting the no-answer request. haColgado is shared by all these
 * paths and stops them from acting twice.
 */
package co.com.quasato.videocallplg.calling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import co.com.quasato.videocallplg.VideoCallPLG;
import co.com.quasato.videocallplg.call.CallPT;
import co.com.quasato.videocallplg.call.CallVW;
import co.com.quasato.videocallplg.data.managers.FirebaseManager;
import co.com.quasato.videocallplg.data.managers.VolleyManager;
import co.com.quasato.videocallplg.data.models.pojo.BasePojo;
import co.com.quasato.videocallplg.data.models.pojo.Especialista;
import co.com.quasato.videocallplg.data.models.pojo.VideoCall;
import co.com.quasato.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.videocallplg.util.OnFirebaseValue;
import co.com.quasato.videocallplg.util.OnTokenComplete;
import co.com.quasato.videocallplg.util.OnVolleyResponse;
import co.com.quasato.videocallplg.util.Ringer;
import co.com.quasato.videocallplg.util.Roles;
import co.com.jaltevio.MainActivity;
import co.com.jaltevio.R;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class CallingPT implements CallingCT.Presenter {

    private static final String TAG = CallingPT.class.getName();
    private Bundle mArgs;
    private VolleyManager volleyManager;
    private Context mContext;
    private CallingCT.View mView;
    private FirebaseAuthHelper firebaseAuthHelper;
    private String mToken;
    private String mUserID;
    private Handler vibrateSoundHandler;
    private Runnable vibrateSoundRunn;
    private Ringer ringer;
    /**
     * Set by a local or remote hang-up. It blocks further status handling and makes finish report
     * the call as unanswered.
     */
    private Boolean haColgado = false;
    private Boolean isFamiliar = false;
    /**
     * True only when colgar ran before any token existed, so tokenComplete must finish the
     * hang-up.
     */
    private Boolean isWaitingToken = false;
    private String convenioID;
    /**
     * Last call record seen. It stays null until the first successful Firebase value, which is
     * stored as a baseline without any status handling.
     */
    private VideoCall videoCall;
    private String videoLlamadaID;
    private String familiarID;
    private String urlImagen;
    private String mUserRemoteID;
    private Boolean isConvenio = false;
    private FirebaseManager firebaseManager;
    private Especialista especialista;
    private String convenioCAT;
    /**
     * Receives each token from FirebaseAuthHelper and may fire more than once. The first call has
     * mToken null and skips the re-fetch, while a later, different token re-subscribes to
     * Firebase.
     */
    private OnTokenComplete tokenComplete = new OnTokenComplete() {
        @Override
        public void onComplete(String token, String userID) {
            if (mToken != null) {
                if (!mToken.equals(token)) {
                    getFirebaseVideoCall();
                }
            }

            mToken = token;
            mUserID = userID;
            // VolleyManager is given the call id, plus the convenio id and category on convenio
            // calls, before the token is set.
            if (isConvenio)
                volleyManager.setData(videoLlamadaID, convenioID, convenioCAT);
            else
                volleyManager.setData(videoLlamadaID);

            volleyManager.setToken(mToken);

            // A hang-up pressed before the token existed is completed here, once the token
            // exists.
            if (isWaitingToken && haColgado) {
                conectarColgar();
            }
        }
    };

    /**
     * Only stores the collaborators. The helpers, managers and ringer are built in start, which
     * the view calls from setPresenter.
     */
    public CallingPT(@NonNull CallingCT.View view, @NonNull Bundle bundle, @NonNull Context context) {
        mView = view;
        mArgs = bundle;
        mContext = context;
    }

    @Override
    public void colgar() {
        haColgado = true;
        mView.deshabilitarBtnColgar();
        mView.setMensajeEstado(mContext.getString(R.string.colgando));
        stopRingging();
        // With no token yet, the hang-up is marked as waiting and a token is requested unless one
        // is already in flight. tokenComplete then calls conectarColgar.
        if (mToken == null) {
            isWaitingToken = true;
            if (!firebaseAuthHelper.isGettingToken())
                firebaseAuthHelper.getToken();
        } else conectarColgar();

    }

    @Override
    public void finish() {
        firebaseManager.finish();

        if (haColgado)
            enviarJSON(false);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void setArgs(Bundle args) {

    }

    @Override
    public void start() {
        videoLlamadaID = mArgs.getString("VIDEOLLAMADA_ID");
        // The role and the Firebase user id are written into mArgs before FirebaseManager is built
        // from the same bundle.
        mArgs.putInt("USER_ROLE", Roles.Usuario.ordinal());
        volleyManager = VolleyManager.getInstance(mContext);
        firebaseAuthHelper = new FirebaseAuthHelper(mContext, tokenComplete);
        mUserID = firebaseAuthHelper.getUserID();
        mArgs.putString("FIREBASE_USERID", mUserID);
        // The token is not returned here; it arrives later through tokenComplete.
        firebaseAuthHelper.refreshToken();
        firebaseManager = new FirebaseManager(mArgs, mContext);
        isConvenio = mArgs.getBoolean("IS_CONVENIO", false);
        if (isConvenio) {
            convenioID = mArgs.getString("CONVENIO_ID");
            convenioCAT = mArgs.getString("CONVENIO_CAT");
            mView.setFotoConvenio(mArgs.getString("CONVENIO_FOTO"));
        }
        mUserRemoteID = mArgs.getString("USER_REMOTE_ID");
        isFamiliar = mArgs.getBoolean("IS_FAMILIAR", false);
        if (isFamiliar) {
            familiarID = mArgs.getString("FAMILIAR_ID");
        }
        // A NullPointerException while setting up the ringer is logged and the call goes on, but
        // without the timeout.
        try {
            ringer = Ringer.getInstance(mContext);
            ringer.calling();
            vibrateSoundHandler = new Handler();
            // Stop ringing and close the view if the call is not answered in time
            vibrateSoundRunn = new Runnable() {
                @Override
                public void run() {
                    ringer.stop();
                    mView.finishView();
                }
            };
            // 45000 ms is 45 seconds. stopRingging removes this runnable, so an answer or hang-up
            // cancels the timeout.
            vibrateSoundHandler.postDelayed(vibrateSoundRunn, 45000);
        } catch (NullPointerException ex) {
            Log.e(TAG, "onReceive: ERROR ON VIBRATE", ex.getCause());
        }

        getFirebaseVideoCall();
    }

    /**
     * Posts to host/videoCall endpoint/no-answer endpoint. The view is closed on success and on
     * error alike, and its finish then reports answer=false because haColgado is already true.
     */
    private void conectarColgar() {
        String urlRequest = String.format("%s/%s/%s", mContext.getString(R.string.servicesHost), mContext.getString(R.string.videoCallEndPoint), mContext.getString(R.string.noAnswerEndPoint));
        volleyManager.basicRequest(new OnVolleyResponse() {
            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "conectarColgar: ", error);
                mView.finishView();
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i(TAG, "onResponse: COLGADO!!!");
                mView.finishView();
            }
        }, urlRequest);
    }

    /**
     * Starts three Firebase reads whose callbacks update the view. It runs again from
     * tokenComplete when the token changes.
     */
    private void getFirebaseVideoCall() {

        firebaseManager.getEspecialista(new OnFirebaseValue<Especialista>() {
            @Override
            public void onResponse(Especialista espec) {
                // Only a successful specialist is used. REMOTE_USERNAME gets just the last name
                // and travels to CallVW inside mArgs.
                if (espec != null)
                    if (espec.estado == BasePojo.States.Succesful) {
                        especialista = espec;
                        mView.setFotoUser(espec.photo);
                        mView.setUserName(String.format("%s %s", espec.firstName, espec.lastName));
                        mArgs.putString("REMOTE_USERNAME", espec.lastName);
                    }
            }
        }, mUserRemoteID);


        if (isConvenio)
            firebaseManager.getConvenioFoto(new OnFirebaseValue<String>() {
                @Override
                public void onResponse(String fotoUrl) {
                    // Null or empty URLs are ignored. urlImagen is kept so llamadaContestada can
                    // pass the photo on.
                    if (fotoUrl != null)
                        if (!fotoUrl.equals("")) {
                            urlImagen = fotoUrl;
                            mView.setFotoConvenio(fotoUrl);
                        }
                }
            }, convenioID);

        firebaseManager.getVideoCall(new OnFirebaseValue<VideoCall>() {
            @Override
            public void onResponse(VideoCall video) {
                // After the baseline, a new record calls statusCallChanged only when its
                // statusCall differs. A repeat with the same status just replaces the stored
                // record.
                if (video != null && video.estado == BasePojo.States.Succesful) {
                    if (videoCall == null) {
                        videoCall = video;
                    } else {
                        if (!videoCall.statusCall.equals(video.statusCall)) {
                            statusCallChanged(video.statusCall);
                        }
                        videoCall = video;
                    }
                } else Log.e(TAG, "onResponse: ERROR ON FIREBASE");
            }
        });
    }

    private void statusCallChanged(Integer statusCall) {
        // statusCall is used as an ordinal index into StatusCall, so it must be between 0 and the
        // number of states minus one.
        VideoCall.StatusCall mStatusCall = VideoCall.StatusCall.values()[statusCall];
        switch (mStatusCall) {
            case Contestada:
                // An answer that comes after a local hang-up opens no call.
                if (!haColgado)
                    llamadaContestada();
                break;
            // Remote hang-up, no answer and rejection are handled the same way. Setting haColgado
            // first keeps them from running twice and makes finish report answer=false.
            case Colgada:
                if (!haColgado) {
                    haColgado = true;
                    stopRingging();
                    mView.finishView();
                }
                break;
            case Sin_Respuesta:
                if (!haColgado) {
                    haColgado = true;
                    stopRingging();
                    mView.finishView();
                }
                break;
            case Rechazada:
                if (!haColgado) {
                    haColgado = true;
                    stopRingging();
                    mView.finishView();
                }
                break;
        }
    }

    /**
     * Opens CallVW with mArgs plus the convenio photo, token and user id. mView is cast to
     * Activity to start it. haColgado is still false here, so finish sends no result when this
     * screen closes.
     */
    private void llamadaContestada() {
        stopRingging();
        CallPT.enLlamada = true;
        Intent intent = new Intent(mContext, CallVW.class);
        mArgs.putString("CONVENIO_FOTO", urlImagen);
        intent.putExtras(mArgs);
        intent.putExtra("FIREBASE_TOKEN", mToken);
        intent.putExtra("FIREBASE_USERID", mUserID);
        ((Activity) mView).startActivity(intent);
        mView.finishView();
    }

    /**
     * Stops the ringer and cancels the 45-second timeout. The handler is null if ringer setup
     * threw before it was created.
     */
    private void stopRingging() {
        ringer.stop();
        if (vibrateSoundHandler != null) {
            vibrateSoundHandler.removeCallbacks(vibrateSoundRunn);
        }
    }

    /**
     * Builds {"answer": contesto} for the plug-in; answer is false from finish.
     */
    private void enviarJSON(boolean contesto) {
        try {
            JSONObject json = new JSONObject();
            json.put("answer", contesto);
            // Without a live MainActivity or plug-in the result is parked in callEndedData.
            // Otherwise it is delivered at once. Any exception is swallowed.
            if (MainActivity.instance == null || VideoCallPLG.instance == null)
                VideoCallPLG.callEndedData = json;
            else VideoCallPLG.instance.callEnded(json);
            Log.e(TAG, "finish: PLUGIN CALL END SENDED");
        } catch (Exception ex) {
        }
    }
}
