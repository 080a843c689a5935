/*
 * Runs one video call between a caller and a specialist. It watches the call record in Firebase
 * for the OpenTok session id and token, then asks for camera and microphone permission, connects,
 * publishes the local camera and subscribes to the first remote stream. Once that stream arrives,
 * it measures received bandwidth and packet loss and writes this side's network status to
 * Firebase. When both sides report good, billing starts: a once-a-second timer charges the caller
 * per minute through Volley requests. Delayed checks, charge errors and dropped streams end the
 * call through colgar, and finish tears down the session and timers and hands a call report to
 * VideoCallPLG; start must run first, since it creates the managers the other methods use.
 */
package co.com.quasato.videocallplg.call;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Chronometer;

import co.com.quasato.videocallplg.VideoCallPLG;
import co.com.quasato.videocallplg.data.managers.FirebaseManager;
import co.com.quasato.videocallplg.data.managers.VolleyManager;
import co.com.quasato.videocallplg.data.models.pojo.BasePojo;
import co.com.quasato.videocallplg.data.models.pojo.VideoCall;
import co.com.quasato.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.videocallplg.util.OnFirebaseValue;
import co.com.quasato.videocallplg.util.OnTokenComplete;
import co.com.quasato.videocallplg.util.OnVolleyResponse;
import co.com.quasato.videocallplg.util.Roles;
import co.com.jaltevio.MainActivity;
import co.com.jaltevio.R;

import com.android.volley.VolleyError;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class CallPT implements CallCT.Presenter {

    //Datos para conectar con Opentok
    private static String API_KEY;

    /**
     * Request code for the app settings dialog shown after a permanent denial; RC_VIDEO_APP_PERM
     * below tags the camera and microphone request itself.
     */
    private static final int RC_SETTINGS_SCREEN_PERM = 123;
    private static final int RC_VIDEO_APP_PERM = 124;

    //Objetos que controlan Opentok
    private Session mSession;
    /**
     * Only the first remote stream is subscribed; while this is non-null later streams are
     * ignored, and onStreamDropped and onDestroy act only when it is set.
     */
    private Subscriber mSubscriber;
    private Publisher mPublisher;
    private Stream mstream;

    //Datos relacionados al usuario
    private String mToken;

    //Referencia a VolleyManager
    private VolleyManager volleyManager;
    private FirebaseManager firebaseManager;
    private FirebaseAuthHelper firebaseAuthHelper;

    //Datos de recibidos de la aplicacion
    private Bundle mArgs;

    //Datos adicionales
    private Chronometer cmt;
    private Timer timer;
    private Roles rol;
    /**
     * mView and mViewActivity hold the same CallVW; the concrete type is used where OpenTok,
     * EasyPermissions or runOnUiThread need an activity or listener.
     */
    private CallCT.View mView;
    private CallVW mViewActivity;


    public static String TAG = CallPT.class.getSimpleName();
    /**
     * Set when a charge answer reports a balance of zero; the timer then hangs up at tick 58,
     * before the next charge at tick 60.
     */
    private Boolean colgarOnNext;
    /**
     * Seconds counted by the timer since the last periodic charge; whole increments from 0 keep
     * the float comparisons with 58 and 60 exact.
     */
    private float mTicks;
    private Context mContext;
    private String videoLlamadaID;
    /**
     * Sent as answer in the end-of-call report; it becomes true after any successful charge, or as
     * soon as billing starts on the specialist side.
     */
    private boolean conectoVideoLlamada = false;
    /**
     * True while a hang-up should still charge one minute; cleared once the first video quality
     * check runs or an error hang-up begins.
     */
    private boolean colgoEnPrueba = true;
    /**
     * When true and the screen is in the background at hang-up, postColgar reopens the call screen
     * through maximizar.
     */
    private boolean errorInBackground = false;
    private boolean inBackgroud = false;
    /**
     * Keeps at most one offline timeout pending at a time during billing.
     */
    private boolean recuperandoRed = false;
    /**
     * Read by the offline timeout: any video stats event with non-zero bandwidth clears it, so the
     * timeout hangs up only if the stream stayed silent.
     */
    private boolean isDisconected = false;
    /**
     * Stays true until the first remote stream is received; the first-connection timeout ends the
     * call while it is still true.
     */
    private boolean hayError = true;
    /**
     * Set once, when both sides report a good network; it switches the stats listener and the
     * timer from testing to billing.
     */
    private boolean realizarCobro = false;
    private boolean errorBandwith = true;
    /**
     * OpenTok credentials copied from the call record; both must be non-empty before permissions
     * are requested and the session is built.
     */
    private String SESSION_ID = "";
    private String TOKEN = "";
    /**
     * Set after a failed quality check, which also removes the video stats listener, so no further
     * quality checks run.
     */
    private boolean audioOnly = false;
    private String mUserRemoteID;
    /**
     * Becomes true when the session is built; from then on new call records neither replace the
     * credentials nor start another session.
     */
    private boolean flagPermission = false;
    /**
     * True for the Usuario role; only this side is charged per minute, while the other side only
     * looks up an agreement balance once.
     */
    private Boolean isCalling = false;
    private Boolean isConvenio;
    private String imgConvenio;
    private String convenioID;
    private String convenioCAT;
    private Boolean isFamiliar;
    private String familyID;
    private Boolean isCallingDoctor = false;
    private Boolean isWaitingToken = false;
    /**
     * Shared by all instances: the constructor sends the user to MainActivity unless it is already
     * true, and every delayed check acts only while it is true and the call has not been hung up.
     */
    public static Boolean enLlamada = false;
    /**
     * Minute number sent with the next charge; it starts at 1 and grows by one after each
     * successful charge.
     */
    private int minutos;
    /**
     * Created in start but acquired only in onResume, for 10 seconds at a time, and released in
     * onPause.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Guards colgar so that a hang-up runs once, however many checks or callbacks trigger it.
     */
    private Boolean llamadaColgada = false;
    private Boolean showBalance = false;

    //Calidad audio/video opentok
    private Integer AUDIOBW;
    /**
     * Thresholds read from resources in the constructor for checkVideoQuality: video bandwidth
     * must reach VIDEOBW, video loss must not exceed VIDEOPLRATIO and audio loss must stay below
     * AUDIOPLRATIO.
     */
    private Integer VIDEOBW;
    private double AUDIOPLRATIO;
    private double VIDEOPLRATIO;
    /**
     * Audio bandwidth in bits per second and loss ratio over the latest window, with the counters
     * needed to compute the next window.
     */
    private long mAudioBw = 0;
    private double mAudioPLRatio = 0;
    private long mPrevAudioBytes = 0;
    private long mPrevAudioPacketsLost = 0;
    private long mPrevAudioPacketsRcvd = 0;
    private double mPrevAudioTimestamp = 0;
    /**
     * Video counterparts of the audio window counters; all stay 0 until the first stats event
     * seeds the timestamp and byte count.
     */
    private long mPrevVideoBytes = 0;
    private long mPrevVideoPacketsLost = 0;
    private long mPrevVideoPacketsRcvd = 0;
    private double mPrevVideoTimestamp = 0;
    /**
     * Wall-clock second of the first audio or video stats event; the quality check waits until
     * more than 6.5 seconds have passed since it.
     */
    private long mStartTestTime = 0;
    private long mVideoBw = 0;
    private double mVideoPLRatio = 0;
    /**
     * -1 until measured, then 0 for poor and 1 for good; this side's value is written to Firebase,
     * and the remote value is read from the call record.
     */
    private int networkStatus = -1;
    private int networkStatusRemote = -1;
    /**
     * Result of the Firebase connection test; when false, colgar skips the billing check and
     * closes without calling the end endpoint.
     */
    private Boolean firebaseConnected = true;

    /**
     * Minimum number of seconds between two stats samples before bandwidth and loss are
     * recomputed.
     */
    private final static int TIME_WINDOW = 2;
    private final static int TIME_VIDEO_TEST = 6;
    private final static int TEST_DURATION = 20;
    private String mUserID;

    /**
     * Handlers for the delayed checks; finish removes their pending callbacks so that none runs
     * after teardown.
     */
    private Handler firstConectionHandler;
    private Handler networkStatusHandler;
    private Handler offlineHandler;
    private Session otraSession;
    private AlertDialog dialog;
    /**
     * Last call record received, kept to detect statusCall changes between updates.
     */
    private VideoCall videoCall;

    // Recibe el token de Firebase y configura las peticiones
    private OnTokenComplete tokenComplete = new OnTokenComplete() {
        @Override
        public void onComplete(String token, String userID) {
            // A new or changed token goes to the chat, and getFirebaseReferences runs again.
            if (mToken == null || !mToken.equals(token)) {
                mView.setChatToken(token);
                getFirebaseReferences();
            }
            mToken = token;
            mUserID = userID;
            // Agreement calls give the Volley requests the agreement id and category along with
            // the call id; other calls give only the call id.
            if (isConvenio) {
                volleyManager.setData(videoLlamadaID, convenioID, convenioCAT);
                if (imgConvenio != null && !imgConvenio.equals("")) {
                    // Posted with runOnUiThread, so the view is touched on the main thread
                    // whatever thread delivers the token.
                    mViewActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mView.setFotoConvenio(imgConvenio);
                        }
                    });
                }
            } else {
                volleyManager.setData(videoLlamadaID);
            }
            // Every later charge, end and balance request goes through volleyManager, so it
            // carries the token set here.
            volleyManager.setToken(mToken);
        }
    };

    // CONSTRUCTOR //

    public CallPT(CallVW view, Bundle args, Context context) {
        // The thresholds and API key are read once here; the loss ratios are stored as strings and
        // parsed, so a malformed value throws NumberFormatException at construction.
        AUDIOBW = context.getResources().getInteger(R.integer.minAudioBW);
        VIDEOBW = context.getResources().getInteger(R.integer.minVideoBw);
        AUDIOPLRATIO = Double.parseDouble(context.getString(R.string.maxAudioPLRatio));
        VIDEOPLRATIO = Double.parseDouble(context.getString(R.string.maxVideoPLRatio));
        // API_KEY is static, so the most recently constructed presenter sets it for every
        // instance.
        API_KEY = context.getString(R.string.API_KEY);
        mContext = context;
        mView = view;
        mViewActivity = view;
        mArgs = args;
        // If no call is already flagged as active, the user is sent to MainActivity and this
        // screen closes; the presenter is still returned to the view.
        if (!enLlamada) {
            Intent intent = new Intent(mContext,MainActivity.class);
            mContext.startActivity(intent);
            mView.finishView();
        }
    }

    //// PRIVATE METHODS ////

    private void iniciarPruebaConometro() {
        Log.d(TAG, "iniciarPruebaConometro: ");
        // Resets the billing counters: minute 1 is the first to be charged, and mTicks counts from
        // zero.
        colgarOnNext = false;
        mTicks = 0;
        minutos = 1;
        cmt = mView.getCronometro();
        // The visible chronometer starts from now, while the Timer below drives charging once a
        // second after a one-second delay.
        cmt.setBase(SystemClock.elapsedRealtime());
        cmt.start();
        timer = new Timer();
        // timerTask is a single field instance, and a TimerTask can be scheduled only once, so
        // this may run only once per presenter; onStreamReceived calls it only for the first
        // subscribed stream.
        timer.schedule(timerTask, 1000, 1000);
    }

    @Override
    public void start() {
        // Marks the call as active first, so the delayed checks started later find enLlamada true.
        enLlamada = true;
        // Without arguments there is no call id, so an error is shown and the screen closes.
        if (mArgs == null) {
            mView.mostrarMensajeError(mContext.getString(R.string.videocall_error),"Error");
            mView.finishView();
        } else {
            videoLlamadaID = mArgs.getString("VIDEOLLAMADA_ID");

            volleyManager = VolleyManager.getInstance(mContext);

            // tokenComplete receives the tokens from this helper and configures the Volley
            // requests with them.
            firebaseAuthHelper = new FirebaseAuthHelper(mContext, tokenComplete);

            // The user id is read at once, so it is known before any token arrives.
            mUserID = firebaseAuthHelper.getUserID();

            firebaseAuthHelper.refreshToken();

            // Built from the same arguments; getFirebaseReferences at the end of this method
            // depends on it.
            firebaseManager = new FirebaseManager(mArgs, mContext);

            isConvenio = mArgs.getBoolean("IS_CONVENIO", false);

            if (isConvenio) {
                imgConvenio = mArgs.getString("CONVENIO_FOTO");
                convenioID = mArgs.getString("CONVENIO_ID");
                convenioCAT = mArgs.getString("CONVENIO_CAT");
            }

            mUserRemoteID = mArgs.getString("USER_REMOTE_ID");

            isFamiliar = mArgs.getBoolean("IS_FAMILIAR",false);

            if (isFamiliar) {
                familyID = mArgs.getString("FAMILIAR_ID");
            }

            // USER_ROLE is an ordinal into Roles; Bundle.getInt returns 0 for a missing key, which
            // picks the first constant, and a value past the end throws.
            rol = Roles.values()[mArgs.getInt("USER_ROLE")];

            // The Usuario role is the caller and is charged per minute; any other role is treated
            // as the doctor side.
            if (rol == Roles.Usuario) {
                mView.hideBtnDatosSalud();
                isCalling = true;
                String nombre = String.format("%s",mArgs.getString("REMOTE_USERNAME",""));
                mView.setNombre(nombre);
            } else {
                isCallingDoctor = true;
                mView.hideBtnDatosSalud();
                mView.setNombre(mArgs.getString("REMOTE_USERNAME",""));
            }

            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // The wake lock turns the screen on and keeps it lit; ON_AFTER_RELEASE keeps it lit
            // briefly after release.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "quasato:callwakelock");

            mView.initChat(mArgs);
            // Starts listening to the call record, which leads to the permission request once the
            // session id and token are present.
            getFirebaseReferences();
        }


    }

    private void checkAudioQuality() {
        if (mSession != null) {
            Log.i(TAG, "Check audio quality stats data");
            if (mAudioBw >= 20000 && mAudioPLRatio <= .05) {
                // Audio quality is good.
            } else {
                // Audio quality is bad.
            }
        }
    }

    private void checkAudioStats(SubscriberKit.SubscriberAudioStats stats) {
        // OpenTok gives the timestamp in milliseconds; dividing by 1000.0 gives seconds as a
        // double.
        double timestamp = stats.timeStamp / 1000.0;
        // The first event only seeds the window start, so the first result comes at least
        // TIME_WINDOW seconds later.
        if (mPrevAudioTimestamp == 0) {
            mPrevAudioTimestamp = timestamp;
            mPrevAudioBytes = stats.audioBytesReceived;
        }

        // Recomputes only after a window of at least 2 seconds, then starts a new window from this
        // sample.
        if (timestamp - mPrevAudioTimestamp >= TIME_WINDOW) {
            // Loss needs a previous packet count, so the first window skips it; for example, 3
            // lost and 97 received in a window give 3 / 100 = 0.03.
            if (mPrevAudioPacketsRcvd != 0) {
                long pl = stats.audioPacketsLost - mPrevAudioPacketsLost;
                long pr = stats.audioPacketsReceived - mPrevAudioPacketsRcvd;
                long pt = pl + pr;
                // With no packets in the window the previous ratio is kept, which also avoids
                // dividing by zero.
                if (pt > 0) {
                    mAudioPLRatio = (double) pl / pt;
                }
            }
            mPrevAudioPacketsLost = stats.audioPacketsLost;
            mPrevAudioPacketsRcvd = stats.audioPacketsReceived;

            // Bytes times 8 over the elapsed seconds gives bits per second: 5000 bytes in 2
            // seconds give 20000 bps.
            mAudioBw = (long) (8 * (stats.audioBytesReceived - mPrevAudioBytes) /
                    (timestamp - mPrevAudioTimestamp));

            mPrevAudioTimestamp = timestamp;
            mPrevAudioBytes = stats.audioBytesReceived;
        }
    }

    private void checkNetworksStatus() {
        // Billing starts only when both sides report good; realizarCobro is set before
        // iniciarLlamadaCobro, so later calls from Firebase updates or setNetworkStatus cannot
        // start it twice.
        if (networkStatus == 1 &&
                networkStatusRemote == 1 && !realizarCobro) {
            realizarCobro = true;
            iniciarLlamadaCobro();
        }
    }

    private void checkVideoQuality() {
        if (mSession != null) {
            // A good result reports 1, which may start billing through checkNetworksStatus when
            // the remote side is also good.
            if (mVideoBw >= VIDEOBW && !(mVideoPLRatio > VIDEOPLRATIO) &&
                    !(mAudioPLRatio >= AUDIOPLRATIO)) {
                errorBandwith = false;
                isDisconected = false;
                setNetworkStatus(1);
                Log.e(TAG, "checkVideoQuality: GOOD! INTERNET");
                Log.e(TAG, "checkVideoQuality: mVBW:" + mVideoBw +" mVPL:"+ mVideoPLRatio + " mABW:" + mAudioBw +" mAPL:"+ mAudioPLRatio);
            } else {
                Log.e(TAG, "checkVideoQuality: LOW INTERNET");
                Log.e(TAG, "checkVideoQuality: mVBW:" + mVideoBw +" mVPL:"+ mVideoPLRatio + " mABW:" + mAudioBw +" mAPL:"+ mAudioPLRatio);
                // A poor result reports 0 and removes the video stats listener, which stops both
                // this check and the billing-time silence check.
                setNetworkStatus(0);
                mSubscriber.setVideoStatsListener(null);
                audioOnly = true;
                // If some video arrived, but too little, before billing, the call ends with a
                // bandwidth error. With no video bytes at all, no error is raised here, and the
                // pending network status check can still end the call, since this side now reports
                // 0.
                if (mVideoBw > 0) {
                    if (!realizarCobro) {
                        errorBandwith = true;
                        cmt.stop();
                        errorInBackground = true;
                        colgoEnPrueba = false;
                        mView.mostrarMensajeError(mContext.getString(R.string.errorAnchoDeBanda),"Error");
                        colgar();
                    }
                } else {
                    errorBandwith = false;
                }
                if (!errorBandwith && !hayError) {
                    isDisconected = true;
                }
            }
        }
    }

    private void checkVideoStats(SubscriberKit.SubscriberVideoStats stats) {
        double timestamp = stats.timeStamp / 1000.0;
        if (mPrevVideoTimestamp == 0) {
            mPrevVideoTimestamp = timestamp;
            mPrevVideoBytes = stats.videoBytesReceived;
        }

        if (timestamp - mPrevVideoTimestamp >= TIME_WINDOW) {
            if (mPrevVideoPacketsRcvd != 0) {
                long pl = stats.videoPacketsLost - mPrevVideoPacketsLost;
                long pr = stats.videoPacketsReceived - mPrevVideoPacketsRcvd;
                long pt = pl + pr;
                if (pt > 0) {
                    mVideoPLRatio = (double) pl / pt;
                }
            }
            mPrevVideoPacketsLost = stats.videoPacketsLost;
            mPrevVideoPacketsRcvd = stats.videoPacketsReceived;

            // Same windowed computation as checkAudioStats: 250000 bytes over 2.0 seconds give
            // 1000000 bits per second.
            mVideoBw = (long) (8 * (stats.videoBytesReceived - mPrevVideoBytes) / (timestamp - mPrevVideoTimestamp));

            mPrevVideoTimestamp = timestamp;
            mPrevVideoBytes = stats.videoBytesReceived;
        }
    }

    private void getFirebaseReferences() {
        Log.i(TAG, "getFirebaseReferences: ");
        firebaseManager.getVideoCall(new OnFirebaseValue<VideoCall>() {
            @Override
            public void onResponse(VideoCall obj) {
                // Only records delivered with the Succesful state are used; any other record is
                // ignored.
                if (obj != null) {
                    if (obj.estado == BasePojo.States.Succesful) {
                        // Status changes are acted on from the second record on, since the first
                        // has nothing to compare with.
                        if (videoCall != null) {
                            if (!videoCall.statusCall.equals(obj.statusCall)) {
                                statusCallChanged(obj.statusCall);
                            }
                        }
                        // Credentials are taken only until the session is built, so a later record
                        // cannot switch sessions mid-call.
                        if (obj.sessionId != null && !obj.sessionId.equals("") && !flagPermission) {
                            SESSION_ID = obj.sessionId;
                        }
                        if (obj.token != null && !obj.token.equals("") && !flagPermission) {
                            TOKEN = obj.token;
                        }
                        videoCall = obj;
                        // Each record before permission is granted retries tryInitVideoCall, which
                        // does nothing until both credentials are present.
                        if (!flagPermission) {
                            tryInitVideoCall();
                        }
                        // The remote status field depends on this side's role: a Usuario reads the
                        // doctor's status, and any other role reads the patient's.
                        if (rol == Roles.Usuario) {
                            networkStatusRemote = obj.networkStatusDoctor;
                        } else {
                            networkStatusRemote = obj.networkStatusPatient;
                        }
                        checkNetworksStatus();
                    }
                }
            }
        });

        if (isConvenio) {
            firebaseManager.getConvenioShowBalance(new OnFirebaseValue<Boolean>() {
                @Override
                public void onResponse(Boolean obj) {
                    showBalance = obj;
                }
            }, convenioID, convenioCAT);
        }

        // The connection test result decides in colgar whether the billing check is asked at all.
        firebaseManager.testConnection(new OnFirebaseValue<Boolean>() {
            @Override
            public void onResponse(Boolean obj) {
                firebaseConnected = obj;
            }
        });
    }

    private void iniciarLlamadaCobro() {
        Log.e(TAG, "iniciarLlamadaCobro: INICIANDO COBRO ");
        // For a specialist the call counts as answered as soon as billing starts; on the caller
        // side this comes from the first successful charge.
        if (rol == Roles.Especialista) {
            conectoVideoLlamada = true;
        }
        mView.animateViewsOut();
        mView.animateChatOut();

    }

    private void postColgar(Boolean callEnd) {
        Log.i(TAG, "postColgar: ");
        llamadaColgada = true;
        enLlamada = false;
        // callEnd comes from the Firebase billing check; only when it is true is the end endpoint
        // called, and the screen closes on both the answer and an error.
        if (callEnd) {
            String url = String.format("%s/%s/%s", mContext.getString(R.string.servicesHost),mContext.getString(R.string.videoCallEndPoint),mContext.getString(R.string.endEndPoint));
            volleyManager.basicRequest(new OnVolleyResponse() {
                @Override
                public void onResponse(JSONObject obj) {
                    mView.finishView();
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(TAG, "onErrorResponse: ERROR RECHAZADA", error.getCause());
                    mView.finishView();
                }
            }, url);
        } else {
            mView.finishView();
        }
        // maximizar runs right after the request starts, not when it ends, and reopens the screen
        // only when errorInBackground is set, which the error hang-ups do.
        if (inBackgroud) {
            maximizar(errorInBackground);
        }
    }

    /**
     * Stores this side's status, writes it to Firebase for the other side, and checks whether both
     * sides are now good.
     */
    private void setNetworkStatus(int status) {
        networkStatus = status;
        firebaseManager.setNetworkStatus(status);
        checkNetworksStatus();
    }

    private void statusCallChanged(Integer estado) {
        // estado is an ordinal of VideoCall.StatusCall; a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        VideoCall.StatusCall statusCall = VideoCall.StatusCall.values()[estado];
        Log.i(TAG, "statusCallChanged: " + statusCall);
        switch (statusCall) {
            // A remote hang-up closes the screen unless this side already began its own hang-up,
            // which closes it in postColgar; a rejection always closes it, and other states are
            // ignored.
            case Colgada:
                if (!llamadaColgada) {
                    mView.finishView();
                }
                break;
            case Rechazada:
                mView.finishView();
                break;
        }
    }

    private void subscribeToStream(Stream stream) {
        if (mSubscriber == null) {
            mSubscriber = new Subscriber.Builder(mViewActivity, stream).build();
            mSubscriber.setSubscriberListener(mViewActivity);
            mSession.subscribe(mSubscriber);
        }
    }
    private void tryInitVideoCall() {
        Log.i(TAG, "tryInitVideoCall: ");
        // Permissions are requested only when both the token and the session id are non-empty.
        if (!(TOKEN.equals("") || SESSION_ID.equals(""))) {
            mView.requestPermissions();
        }
    }

    private void unsubscribeFromStream(Stream stream) {
        if (mSubscriber != null  ) {
            if (mSubscriber.getStream().equals(stream)) {
                mSubscriber = null;
            }
        }
    }

    /////// INTERFAZ METHODS ///////
    @Override
    public void camara() {
        // mPublisher exists only after onConnected, so this and the other publisher controls need
        // a connected session.
        if (mPublisher.getPublishVideo()) {
            mPublisher.setPublishVideo(false);
        }
        else {
            mPublisher.setPublishVideo(true);
        }
        mView.changeBtnCameraState();
        Log.i(TAG, "camara: lock camera");
    }

    public void maximizar(boolean errorInBackground) {
        Log.i("Entro Minimizar", "Minimizar");

        // Reopens CallVW with the original arguments only when the hang-up followed an error.
        if (errorInBackground) {
            Intent intentCall = new Intent(mContext, CallVW.class);
            intentCall.putExtras(mArgs);
            mView.startActivityIonic(intentCall);
        }
    }


    @Override
    public void colgar() {
        // Runs once; later triggers find llamadaColgada set and do nothing.
        if (!llamadaColgada) {
            llamadaColgada = true;
            enLlamada = false;
            // A caller who hangs up while the connection test is still running is charged one
            // minute. Before the other side joins, the test (and its chronometer) has not begun.
            if (colgoEnPrueba && isCalling && cmt != null) {
                networkStatus = 1;
                networkStatusRemote = 1;

                String url = String.format("%s/%s/%s", mContext.getString(R.string.servicesHost),mContext.getString(R.string.videoCallEndPoint),mContext.getString(R.string.chargeEndPoint));
                Log.i(TAG, "Cobrando desde colgar() ");
                cobrarMinuto(url, 1);
            }
            // Cancelling the task stops further timer runs; finish also cancels the Timer itself.
            timerTask.cancel();

            Log.i(TAG, "colgar: ");

            // When Firebase is reachable, its billing check decides whether the end endpoint is
            // called; a null answer counts as false.
            if (firebaseConnected) {
                firebaseManager.checkBilling(new OnFirebaseValue<Boolean>() {
                    @Override
                    public void onResponse(final Boolean callEnd) {
                        Log.i(TAG, "checkbilling: " + callEnd);
                        if (callEnd != null) {
                            postColgar(callEnd);
                        } else {
                            postColgar(false);
                        }
                    }
                });
            } else {
                postColgar(false);
            }
        }
    }

    @Override
    public void colgarFirst() {
        colgar();
    }

    @Override
    public void finish() {
        // Stops the timer and chronometer, releases Firebase, leaves the OpenTok session, then
        // drops the pending delayed checks, so none can hang up or show an error after finishing.
        timerTask.cancel();
        if (timer != null)
            timer.cancel();

        if (cmt != null)
            cmt.stop();

        Log.e(TAG, "finish: FINISHING");

        enLlamada = false;

        if (firebaseManager != null)
            firebaseManager.finish();

        enLlamada = false;

        // mSession is not checked here, because a subscriber or publisher exists only after the
        // session was built.
        if (mSubscriber != null)
            mSession.unsubscribe(mSubscriber);

        if (mPublisher!= null)
            mSession.unpublish(mPublisher);

        if (mSession != null)
            mSession.disconnect();

        if (firstConectionHandler != null)
            firstConectionHandler.removeCallbacksAndMessages(null);

        if (offlineHandler != null)
            offlineHandler.removeCallbacksAndMessages(null);

        if (networkStatusHandler != null)
            networkStatusHandler.removeCallbacksAndMessages(null);

        // The report names the caller as patient: on the calling side mUserID is the patient and
        // the remote user the doctor, and the reverse otherwise.
        try {
            JSONObject json = new JSONObject();
            json.put("answer",conectoVideoLlamada);
            json.put("idVideoCall",videoLlamadaID);
            if (isCalling) {
                json.put("idDoctor",mUserRemoteID);
                json.put("idPatient",mUserID);
            } else {
                json.put("idDoctor",mUserID);
                json.put("idPatient",mUserRemoteID);
            }
            // dateVideoCall is left out when no call record ever arrived.
            if (videoCall != null)
                json.put("dateVideoCall",videoCall.createDate);
            json.put("typeService",1);

            if (isConvenio) {
                json.put("idAgreement",convenioID);
                json.put("idCategory",convenioCAT);
            }
            if (isFamiliar) {
                json.put("idFamily",familyID);
            }
            // With no MainActivity or plug-in instance the report is kept in
            // VideoCallPLG.callEndedData instead of being sent now.
            if (MainActivity.instance == null || VideoCallPLG.instance == null) {
                VideoCallPLG.callEndedData = json;
            }
            else {
                VideoCallPLG.instance.callEnded(json);
            }
            Log.e(TAG, "finish: PLUGIN CALL END SENDED");
        }
        catch (Exception e) {
            Log.e(TAG, "finish: ERROR ON PLUGIN CALL ENDED");
        }
        Log.i("Imprimio", "Videollamada Conectada:" + conectoVideoLlamada);
    }

    @Override
    public void abrirActivity() {
        Intent intent = new Intent(mContext,MainActivity.class);
        mView.startActivityIonic(intent);
    }

    @Override
    public void microfono() {
        // Toggles the local audio the same way camara toggles video.
        if (mPublisher.getPublishAudio()) {

            mPublisher.setPublishAudio(false);
        }
        else {

            mPublisher.setPublishAudio(true);
        }
        mView.changeBtnMicState();
        Log.i(TAG, "microfono: lock mic");
    }

    @Override
    public void onBackPressed() { }

    @Override
    public void onConnected(Session session) {
        Log.i(TAG, "onConnected: CONNECTED");
        // Publishing starts as soon as the session connects; the publisher's view is placed only
        // later, when the remote stream arrives.
        mPublisher = new Publisher.Builder(mViewActivity).build();
        mPublisher.setPublisherListener(mViewActivity);
        mPublisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        mSession.publish(mPublisher);
    }

    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        Log.i(TAG, "onConnected: Connected!!!");
    }

    @Override
    public void onCreate() { }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: CALLPT DESTROYED");

        enLlamada = false;

        // The session is torn down here only once a remote stream was subscribed; otherwise that
        // is left to finish.
        if (mSubscriber != null) {
            Log.e(TAG, "onDestroy: mSubscriber != null");
            mSession.unsubscribe(mSubscriber);
            mSession.unpublish(mPublisher);
            mSession.disconnect();
        }
    }

    @Override
    public void onPause() {
        Log.e(TAG, "onPause: CALLPT");
        // Releases the screen wake lock while the screen is not in front; onResume acquires it
        // again.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                Log.e(TAG, "WAKELOCK: CALLPT");
            }
        }
    }

    @Override
    public void onStart() {
        inBackgroud = false;
        Log.e(TAG, "onStart: CALLPT");
    }

    @Override
    public void onStop() {
        // inBackgroud makes postColgar bring the screen back if an error ends the call now; the
        // OpenTok session stays paused until onResume.
        inBackgroud = true;
        Log.e(TAG, "onStop: CALLPT");
        if (mSession != null) {
            mSession.onPause();
            Log.i("SESSION2", "onStop mSession");
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial is handled, by sending the user to the app settings; no session
        // and no first-connection timeout exist yet at this point.
        if (EasyPermissions.somePermissionPermanentlyDenied(mViewActivity, perms)) {
            new AppSettingsDialog.Builder(mViewActivity)
                    .setTitle(mContext.getString(R.string.title_settings_dialog))
                    .setRationale(mContext.getString(R.string.rationale_ask_again))
                    .setPositiveButton("ACEPTAR")
                    .setNegativeButton("CANCELAR")
                    .setRequestCode(RC_SETTINGS_SCREEN_PERM)
                    .build()
                    .show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions passes the result on to the activity's permission callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mViewActivity);
    }

    @Override
    public void onResume() {
        inBackgroud = false;
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                // Acquired with a 10-second timeout, so it lapses on its own unless onResume runs
                // again.
                wakeLock.acquire(10000);
                Log.i("WAKELOCK", "OnResume Diego");
            }
        }
        if (mSession != null) {
            mSession.onResume();
            Log.i("SESSION2", "OnResume mSession");
        }
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.i(TAG, "onStreamCreated: ");
        if (mSubscriber == null) {
        }
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        if (mSubscriber == null) {
            unsubscribeFromStream(stream);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        // A dropped stream ends the call only after a subscriber exists and while the call is
        // still active.
        if (mSubscriber != null && !llamadaColgada && enLlamada) {
            cmt.stop();
            colgar();
        }
        Log.e(TAG, "onStreamDropped: DROPPED");
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.i(TAG, "Stream Received");
        mstream = stream;
        mView.setFlagSession(true);
        // Only the first remote stream is handled; later ones only reach setFlagSession.
        if (mSubscriber == null) {
            mSubscriber = new Subscriber.Builder(mViewActivity, stream).build();
            mSubscriber.setSubscriberListener(mViewActivity);
            mSession.subscribe(mSubscriber);
            // Audio stats only update the audio window; the decisions are made in the video stats
            // listener, which also reads the audio loss ratio.
            mSubscriber.setAudioStatsListener(new SubscriberKit.AudioStatsListener() {
                @Override
                public void onAudioStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberAudioStats subscriberAudioStats) {
                    if (mStartTestTime == 0) {
                        mStartTestTime = System.currentTimeMillis() / 1000;
                    }
                    checkAudioStats(subscriberAudioStats);
                }
            });
            mSubscriber.setVideoStatsListener(new SubscriberKit.VideoStatsListener() {
                @Override
                public void onVideoStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats videoStats) {
                    // The test clock starts at whichever stats event arrives first.
                    if (mStartTestTime == 0) {
                        mStartTestTime = System.currentTimeMillis() / 1000;
                    }
                    checkVideoStats(videoStats);

                    // Before billing, the quality check runs on each event once more than 6.5
                    // seconds have passed; a good result can start billing, and a poor one stops
                    // further checks.
                    if (!realizarCobro) {
                        // With the first stats at second 100, the check first runs on an event at
                        // second 107, because whole seconds are compared with 6.5.
                        if ((System.currentTimeMillis() / 1000 - mStartTestTime) > 6.5f && !audioOnly) {
                            checkVideoQuality();
                            colgoEnPrueba = false;
                        }
                    } else {
                        // During billing, a window with zero audio and zero video bandwidth starts
                        // one offline timeout, unless one is already pending.
                        if (mVideoBw == 0 && mAudioBw == 0) {
                            Log.e(TAG, "checkVideoQuality: mVBW:" + mVideoBw + " mVPL:" + mVideoPLRatio + " mABW:" + mAudioBw + " mAPL:" + mAudioPLRatio);
                            if (!hayError && !recuperandoRed) {
                                isDisconected = true;
                                recuperandoRed = true;
                                offlineHandler = new Handler();
                                offlineHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After recoveringNetworkTime milliseconds, the call ends
                                        // with a connection error if no later event showed
                                        // bandwidth; otherwise the timeout may be armed again.
                                        if (!llamadaColgada && enLlamada) {
                                            if (isDisconected) {
                                                colgoEnPrueba = false;
                                                cmt.stop();
                                                errorInBackground = true;
                                                mView.mostrarMensajeError(mContext.getString(R.string.errorConexion), "Error");
                                                colgar();
                                            } else {
                                                recuperandoRed = false;
                                            }
                                        } else {
                                            Log.e(TAG, "RETURNED FROM PRUEBA CONEXION HANDLER");
                                        }
                                    }
                                }, mContext.getResources().getInteger(R.integer.recoveringNetworkTime));
                            }
                        } else {
                            // Any non-zero bandwidth marks the stream as alive for the pending
                            // offline timeout.
                            isDisconected = false;
                        }
                    }
                }
            });
            mSubscriber.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
            mView.onStreamReceived(mSubscriber.getView());
            mView.onConnected(mPublisher.getView());
            ((GLSurfaceView) mSubscriber.getView()).setZOrderOnTop(false);
            ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
            ((GLSurfaceView) mPublisher.getView()).setZOrderMediaOverlay(true);
            // A failure in the entrance animation is only logged and does not stop the setup
            // below.
            try {
                mView.animateViewsIn();
            }
            catch (Exception e) {
                Log.e(TAG, "onStreamReceived: Error on animate views out", e.fillInStackTrace());
            }
            // After testingNetworkTime milliseconds, both sides must report a good network, or the
            // call ends with a network status error.
            networkStatusHandler = new Handler();
            networkStatusHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!llamadaColgada && enLlamada) {
                        if (networkStatus != 1 || networkStatusRemote != 1) {
                            errorInBackground = true;
                            colgoEnPrueba = false;
                            mView.mostrarMensajeError(mContext.getString(R.string.errorNetworkStatus), "Error");
                            colgar();
                            Log.e(TAG, "run: COLGANDO POR NETWORK STATUS " + networkStatus + " remote " +
                                    networkStatusRemote);
                        }
                    } else {
                        Log.e(TAG, "RETURNED FROM PRUEBA 10 SEG HANDLER");
                    }
                }
            }, mContext.getResources().getInteger(R.integer.testingNetworkTime));
            // The timer starts with the remote stream, before billing; on the calling side, ticks
            // only count until realizarCobro is set.
            iniciarPruebaConometro();
            // Clearing hayError keeps the first-connection timeout from ending the call.
            hayError = false;
        }
    }

    private void iniciarCronometro() {
        Log.d(TAG, "iniciarCronometro: ");
        boolean first = true;
        colgarOnNext = false;
        mTicks = 0;
        minutos = 1;
        String url = "";
        cmt = mView.getCronometro();
        cmt.setBase(SystemClock.elapsedRealtime());
        cmt.start();
        mTicks = 0;
        while (mTicks < 60) {
            mTicks++;
            try {
                Thread.sleep(1000);
                Log.i("Segundos", mTicks + " Seg");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCalling) {

                if (realizarCobro) {
                    if (first) {
                        url = String.format("%s/%s/%s", mContext.getString(R.string.servicesHost),mContext.getString(R.string.videoCallEndPoint),mContext.getString(R.string.chargeEndPoint));
                    }
                    if (colgarOnNext && mTicks == 58) {
                        cmt.stop();
                        errorInBackground = true;
                        colgoEnPrueba = false;
                        mView.mostrarMensajeError(mContext.getString(R.string.sinMinutos),"Llamada Finalizada");
                        colgar();
                        return;
                    }
                    if (mTicks == 60 || first) {
                        if (!first) {
                            mTicks = 0;
                        }
                        first = false;
                        if (llamadaColgada) {
                            return;
                        }
                        Log.i(TAG, "onChronometerTick: Cobrando");
                        cobrarMinuto(url, minutos);
                    }
                }
            } else {
                if (first) {
                    first = false;
                    if (isConvenio) {
                        getConvenioPatientBalance();
                    }
                }
            }
        }
    }

    /**
     * Runs once a second: the Timer thread started in iniciarPruebaConometro hands each tick to the
     * main thread, which the hang-ups, charge answers and views also run on. While this side is
     * the caller and billing has started, the first run charges at once and later runs charge
     * whenever mTicks reaches 60, then restart the count at 0. The first charge does not reset
     * mTicks, so if billing begins at tick 15 the second charge comes at tick 60, 45 seconds
     * later. On the receiving side the only work is a one-time agreement balance lookup.
     */
    private TimerTask timerTask = new TimerTask() {
        // Per-task state: first marks the charge made as soon as billing starts, or the one-time
        // balance lookup on the receiving side, and url is built on the first billing run.
        boolean first = true;
        String url = "";
        @Override
        public void run() {
            mViewActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            });
        }

        private void tick() {
            mTicks++;
            if (isCalling) {

                if (realizarCobro) {
                    if (first) {
                        url = String.format("%s/%s/%s", mContext.getString(R.string.servicesHost),mContext.getString(R.string.videoCallEndPoint),mContext.getString(R.string.chargeEndPoint));
                    }
                    // A zero balance ends the call at tick 58, before the next charge at 60; if
                    // the zero came from the first charge at tick 15, the hang-up comes 43 seconds
                    // later.
                    if (colgarOnNext && mTicks == 58) {
                        cmt.stop();
                        errorInBackground = true;
                        colgoEnPrueba = false;
                        mView.mostrarMensajeError(mContext.getString(R.string.sinMinutos),"Llamada Finalizada");
                        colgar();
                    } else if (mTicks == 60 || first) {
                        if (!first) {
                            mTicks = 0;
                        }
                        first = false;
                        // A tick posted before the hang-up can still arrive on the main thread; it
                        // is not charged once llamadaColgada is set.
                        if (!llamadaColgada) {
                            Log.i(TAG, "onChronometerTick: Cobrando");
                            cobrarMinuto(url, minutos);
                        }
                    }
                }
            } else {
                if (first) {
                    first = false;
                    if (isConvenio) {
                        getConvenioPatientBalance();
                    }
                }
            }
        }
    };

    private void cobrarMinuto(String url, final int min) {
        volleyManager.chargeRequest(new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject json) {
                // Any successful charge marks the call as answered and moves to the next minute
                // number: the first charge sends 1, the next sends 2.
                conectoVideoLlamada = true;
                minutos = minutos + 1;
                Log.i(TAG, "onResponse: Cobrado " + json);
                // -1 means the answer had no readable newBalance, so no balance handling follows.
                Integer balance = -1;
                try {
                    if (json.has("newBalance")) {
                        balance = json.getInt("newBalance");
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "onResponse: ERROR GETTING BALANCE", ex.getCause());
                }
                if (balance != -1) {
                    // A balance of 0 lets the current minute run and hangs up at the next tick 58;
                    // a balance from 1 to 5 shows the remaining minutes in a toast.
                    if (balance == 0) {
                        colgarOnNext = true;
                    } else if (balance <= 5) {
                        mView.mostrarMensajeToast(mContext.getString(R.string.minutosRestantes, balance));
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A failed charge stops the chronometer and ends the call with a billing error;
                // when the charge came from colgar itself, this second colgar does nothing.
                Log.e(null, "onErrorResponse: NO CHARGE MINUTES ");
                cmt.stop();
                errorInBackground = true;
                mView.mostrarMensajeError(mContext.getString(R.string.errorCobrar),"Error");
                colgoEnPrueba = false;
                colgar();
            }
        }, url, min);
    }

    private void getConvenioPatientBalance() {
        // The path carries the remote user, agreement id and category, so on the receiving side it
        // asks for the caller's balance.
        String url = String.format("%s/%s/%s/%s/%s", mContext.getString(R.string.servicesHost), mContext.getString(R.string.userBalance), mUserRemoteID, convenioID, convenioCAT);
        volleyManager.requestGet(new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    if (object != null) {
                        Integer minutos = 0;
                        // Without typeDisplay nothing is shown. With typeDisplay 1, minutes are
                        // (videoCall + mixed) / videoCallCost in integer division, with mixed
                        // defaulting to 0, so 30 + 15 at a cost of 10 gives 4; other values read m
                        // directly, and only a positive count is shown.
                        if (object.has("typeDisplay")) {
                            if (object.getInt("typeDisplay") == 1) {
                                Integer mixed;
                                if (object.has("mixed")) {
                                    mixed = object.getInt("mixed");
                                } else {
                                    mixed = 0;
                                }
                                Integer tiempoDisponibles = object.getInt("videoCall") + mixed;
                                minutos = tiempoDisponibles / object.getInt("videoCallCost");
                            } else {
                                minutos = object.getInt("m");
                            }
                            if (minutos > 0) {
                                mView.mostrarMensajeToast(mContext.getString(R.string.showBalanceConvenio, minutos));
                            }
                        }
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "onResponse: Error on JSON balance", ex.getCause());
                }
            }

            @Override
            public void onError(VolleyError error) { }
        }, url);
    }

    @Override
    public void requestPermissions() {
        // INTERNET is a normal permission granted at install, so the runtime request concerns the
        // camera and microphone.
        String[] perms = {Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(mViewActivity, perms)) {
            // Set before the session is built, so call record updates no longer replace the
            // credentials or rebuild the session.
            flagPermission = true;
            Log.d(null, "credentials = " + SESSION_ID);
            mView.inicializarVistasVideo();
            // Initialize and connect to a session
            mSession = new Session.Builder(mViewActivity, API_KEY, SESSION_ID).sessionOptions(new Session.SessionOptions() {
                @Override
                public boolean useTextureViews() {
                    // With texture views off, OpenTok renders into GLSurfaceView, which
                    // onStreamReceived relies on when it sets the drawing order.
                    return false;
                }
            }).build();
            mSession.setSessionListener(mViewActivity);
            mSession.connect(TOKEN);

            firstConectionHandler = new Handler();
            // Started together with the connection, so the other user has testingViedeoBW
            // milliseconds to publish a stream; onStreamReceived clears hayError.
            firstConectionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!llamadaColgada && enLlamada) {
                        // Cuelga si el otro usuario no se conectó a tiempo
                        if (hayError) {
                            errorInBackground = true;
                            colgoEnPrueba = false;
                            mView.mostrarMensajeError(mContext.getString(R.string.usuarioDesconectado),"Error");
                            colgar();
                        }
                    } else {
                        Log.e(TAG, "RETURNED FROM PRUEBA 12 SEG HANDLER");
                    }
                }
            }, mContext.getResources().getInteger(R.integer.testingViedeoBW));
        } else {
            // Ask for both permissions
            EasyPermissions.requestPermissions(mViewActivity, "Esta aplicación necesita acceso a su microfono y camara para poder realizar la llamada.", RC_VIDEO_APP_PERM, perms);
        }
    }

    @Override
    public void rolCam() {
        // Switching cameras happens only while video is being published.
        if (mPublisher.getPublishVideo()) {
            mPublisher.cycleCamera();
        }
        Log.i(TAG, "rolCam: ");
    }

    @Override
    public void setArgs(Bundle bundle) {
        // Replaces the arguments that start and maximizar read; start reads them only once.
        mArgs = bundle;
    }

}
