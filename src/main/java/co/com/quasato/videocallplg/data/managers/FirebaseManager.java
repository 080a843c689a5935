/*
 * Builds two Realtime Database paths for one video call from a Bundle: one under the local user's
 * role and id, one under the remote party's opposite role and id. A convenio id is added as an
 * extra segment when one is given. getVideoCall and testConnection keep live listeners that finish
 * detaches; the other methods are one-shot reads or writes. Every result goes back through an
 * OnFirebaseValue callback, and failures arrive as an Error state, false or an empty string
 * depending on the method. The constructor fills all path fields before any method can use them.
 */
package co.com.quasato.videocallplg.data.managers;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import co.com.quasato.videocallplg.data.models.pojo.BasePojo;
import co.com.quasato.videocallplg.data.models.pojo.Especialista;
import co.com.quasato.videocallplg.data.models.pojo.VideoCall;
import co.com.quasato.videocallplg.util.OnFirebaseValue;
import co.com.quasato.videocallplg.util.Roles;
import co.com.jaltevio.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseManager {

    /**
     * Path of the same call under the remote party's node; the local path is videoCallURL.
     */
    private String videoCallRemoteURL;
    private String videoCallURL;
    private DatabaseReference videoCallRef;
    private ValueEventListener videoCallEventListener;
    private String convenioID;
    private Context mContext;

    private FirebaseDatabase database;


    private String userID;
    private String remoteUserID;
    /**
     * Becomes true only when CONVENIO_ID is present and is neither empty nor the literal text
     * "null", so both of those mean "no convenio".
     */
    private Boolean isConvenio = false;
    private DatabaseReference connectedRef;
    private ValueEventListener connectedListener;
    private String videoCallID;
    private Roles userRol;
    private static String TAG = FirebaseManager.class.getSimpleName();

    /**
     * USER_ROLE is used as an index into Roles.values(), so it must be a valid ordinal; a missing
     * key gives 0, the first constant. constructStrings needs mContext, userRol, isConvenio and
     * the ids, so it runs after they are all read.
     */
    public FirebaseManager(Bundle params, Context context){
        mContext = context;
        convenioID = params.getString("CONVENIO_ID", "");
        if (!convenioID.equals("null") && !convenioID.equals("")) isConvenio = true;
        userID = params.getString("FIREBASE_USERID");
        remoteUserID = params.getString("USER_REMOTE_ID");
        userRol = Roles.values()[params.getInt("USER_ROLE", 0)];
        videoCallID = params.getString("VIDEOLLAMADA_ID");

        constructStrings();

        database =   FirebaseDatabase.getInstance();
    }

    /**
     * Any role other than Usuario is treated as Especialista, and the remote side always gets the
     * opposite role name. For example, a Usuario without convenio gets
     * <firebaseVideoCall>/<nameRolUsuario>/<userID>/<videoCallID> locally and
     * <firebaseVideoCall>/<nameRolEspecialista>/<remoteUserID>/<videoCallID> remotely.
     */
    private void constructStrings() {
        String rol;
        String rolAntonimo;
        String videoCallEndPoint;

        if (userRol == Roles.Usuario) rol = mContext.getString(R.string.nameRolUsuario);
        else rol = mContext.getString(R.string.nameRolEspecialista);

        if (userRol == Roles.Usuario) rolAntonimo = mContext.getString(R.string.nameRolEspecialista);
        else rolAntonimo = mContext.getString(R.string.nameRolUsuario);

        if (isConvenio) videoCallEndPoint = mContext.getString(R.string.firebaseVideoCallBusiness);
        else videoCallEndPoint = mContext.getString(R.string.firebaseVideoCall);

        if (isConvenio) {

            // With a convenio the id goes between the user id and the call id, and the endpoint
            // switches to firebaseVideoCallBusiness.
            videoCallURL = String.format("%s/%s/%s/%s/%s", videoCallEndPoint, rol, userID, convenioID, videoCallID);

            videoCallRemoteURL = String.format("%s/%s/%s/%s/%s", videoCallEndPoint, rolAntonimo, remoteUserID, convenioID, videoCallID);

        } else {

            videoCallURL = String.format("%s/%s/%s/%s", videoCallEndPoint, rol, userID, videoCallID);

            videoCallRemoteURL = String.format("%s/%s/%s/%s", videoCallEndPoint, rolAntonimo, remoteUserID, videoCallID);
        }
    }



    /**
     * Adds a persistent listener on the local path, so the callback fires on every change, not
     * once. A missing node or a null mapping produces no callback at all, and cancellation sends a
     * new VideoCall marked Error. Each call replaces the stored reference and listener, so finish
     * detaches only the latest one.
     */
    public void getVideoCall(final OnFirebaseValue<VideoCall> callBack){

        videoCallRef = database.getReference(videoCallURL);
        videoCallEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (snapshot.exists()){
                    VideoCall mVideoCall = snapshot.getValue(VideoCall.class);

                    if (mVideoCall != null){
                        mVideoCall.estado = BasePojo.States.Succesful;
                        callBack.onResponse(mVideoCall);
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                VideoCall videoCallError = new VideoCall();
                videoCallError.estado = BasePojo.States.Error;
                callBack.onResponse(videoCallError);
            }
        };

        videoCallRef.addValueEventListener(videoCallEventListener);

    }

    public void checkBilling(final OnFirebaseValue<Boolean> onFirebaseValue) {

        // Picks whichever path sits under the Usuario role: the local path for a Usuario,
        // otherwise the remote path, which is built with the opposite role.
        String fPath = userRol == Roles.Usuario ? videoCallURL : videoCallRemoteURL;

        // Writes 1 to the checkBilling child; the callback reports true when the write completes
        // without a DatabaseError and false otherwise.
        database
                .getReference(String.format("%s/%s", fPath, mContext.getString(R.string.firebaseVideoCallCheckBilling)))
                .setValue(1, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError firebaseError, @NonNull DatabaseReference firebase) {
                        if (firebaseError != null) onFirebaseValue.onResponse(false);
                        else onFirebaseValue.onResponse(true);
                    }
                });
    }

    /**
     * Reads <firebaseConvenioData>/<convenio>/logo once. A missing node produces no callback, and
     * cancellation returns an empty string.
     */
    public void getConvenioFoto(final OnFirebaseValue<String> callback, String convenio) {

        String url = String.format("%s/%s/logo", mContext.getString(R.string.firebaseConvenioData), convenio);

        database.getReference(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String foto = snapshot.getValue(String.class);

                    callback.onResponse(foto);

                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onResponse("");
            }
        });

    }

    /**
     * The flag is stored as an integer: 1 gives true and any other number gives false. A null
     * value makes the unboxing throw NullPointerException, which is caught and reported as false.
     * A missing node produces no callback.
     */
    public void getConvenioShowBalance(final OnFirebaseValue<Boolean> callback, String idConvenio, String catConvenio) {

        String url = String.format("%s/%s/categories/%s/showPatientBalance"
                , mContext.getString(R.string.firebaseConvenioData), idConvenio, catConvenio);

        database.getReference(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    try {
                        int booleanEntero = snapshot.getValue(Integer.class);
                        callback.onResponse(booleanEntero == 1);
                    } catch (NullPointerException exc) {
                        callback.onResponse(false);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onResponse(false);
            }
        });
    }

    /**
     * One-shot read of the specialist node, with the same success and Error marking as
     * getVideoCall but without keeping a listener.
     */
    public void getEspecialista(final OnFirebaseValue<Especialista> callback, String idEspecialista){
        String url = String.format("%s/%s", mContext.getString(R.string.firebaseEspecialistaData), idEspecialista);

        database.getReference(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Especialista asignado = snapshot.getValue(Especialista.class);

                    if (asignado != null) {
                        asignado.estado = BasePojo.States.Succesful;
                        callback.onResponse(asignado);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Especialista especialista = new Especialista();
                especialista.estado = BasePojo.States.Error;
                callback.onResponse(especialista);
            }
        });
    }


    /**
     * The child name comes from the local role, and the same value goes under both the local and
     * the remote path, so both copies of the call carry this user's status. For example, an
     * Especialista sending 1 writes 1 to <local>/<firebaseNetworkStatusEspecialista> and to
     * <remote>/<firebaseNetworkStatusEspecialista>.
     */
    public void setNetworkStatus(int status) {

        String rol;

        if (userRol == Roles.Especialista) rol = mContext.getString(R.string.firebaseNetworkStatusEspecialista);
        else rol = mContext.getString(R.string.firebaseNetworkStatusUsuario);

        database
                .getReference()
                .child(String.format("%s/%s", videoCallURL,  rol))
                .setValue(status);

        database
                .getReference()
                .child(String.format("%s/%s", videoCallRemoteURL,  rol))
                .setValue(status);
    }


    /**
     * Each reference is set only once getVideoCall or testConnection has run, hence the null
     * checks; finish can be called even if neither was used.
     */
    public void finish(){
        if (videoCallRef != null)
            videoCallRef.removeEventListener(videoCallEventListener);
        if (connectedRef != null)
            connectedRef.removeEventListener(connectedListener);
    }

    /**
     * .info/connected is the Firebase location that reports this client's connection to the
     * backend. The listener fires on every change, so the callback can receive true and false many
     * times until finish removes it.
     */
    public void testConnection(final OnFirebaseValue<Boolean> callback){


        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedListener =  new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                callback.onResponse(connected);

                if (connected) {
                    System.out.println("connection connected");
                } else {
                    System.out.println("connection not connected");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("connection Listener was cancelled");
            }
        };

        connectedRef.addValueEventListener(connectedListener);
    }
}
