/*
 * Reads chat-session values from a Bundle and builds two Realtime Database paths: one for the
 * local user's copy of a video-call chat and a mirrored one for the remote user's copy. getChat
 * turns child events on the local path into ChatInfo callbacks. enviarMensaje writes each outgoing
 * message to both paths. Both chat references are created in getChat, so it must run before
 * enviarMensaje or finish.
 */
package co.com.quasato.chatplg.data.managers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.com.quasato.chatplg.data.models.BasePojo;
import co.com.quasato.chatplg.data.models.ChatInfo;
import co.com.quasato.chatplg.util.OnFirebaseChild;
import co.com.quasato.chatplg.util.Roles;
import co.com.jaltevio.R;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class FirebaseManager {
    private static String TAG = FirebaseManager.class.getSimpleName();
    private String videoCallID, userID, remoteUserID, convenioID, firebaseChatURL, firebaseChatRemoteURL;
    private FirebaseDatabase database;
    private DatabaseReference chatRef, chatTargetRef;
    private ChildEventListener chatEventListener;
    private Context mContext;
    private Roles userRol;
    private Boolean isConvenio = false;

    public FirebaseManager(Bundle args, Context mContext) {
        this.mContext = mContext;
        convenioID = args.getString("CONVENIO_ID", "");
        // A missing key gives the empty string through the default, so only a real id turns
        // convenio mode on. The literal text "null" is treated as no convenio.
        if (! convenioID.equals("null") && ! convenioID.equals(""))
            isConvenio = true;

        userID = args.getString("FIREBASE_USERID");
        remoteUserID = args.getString("USER_REMOTE_ID");
        // USER_ROLE is an ordinal into Roles. A missing key gives 0, the first constant, and a
        // value outside the enum throws ArrayIndexOutOfBoundsException.
        userRol = Roles.values()[args.getInt("USER_ROLE")];
        videoCallID = args.getString("VIDEOLLAMADA_ID");

        // This must come after every field above is set, because it reads the ids, the role and
        // isConvenio.
        constructStrings();

        database = FirebaseDatabase.getInstance();
    }

    // Builds the local and the remote message paths; convenio chats add the convenio id to the path
    private void constructStrings(){
        String rol, rolAntonimo, chatVideoCallEndPoint;

        if (userRol == Roles.Usuario)
            rol = mContext.getString(R.string.nameRolUsuario);
        else
            rol = mContext.getString(R.string.nameRolEspecialista);

        if (userRol == Roles.Usuario)
            rolAntonimo = mContext.getString(R.string.nameRolEspecialista);
        else
            rolAntonimo = mContext.getString(R.string.nameRolUsuario);
        if (isConvenio)
            chatVideoCallEndPoint = mContext.getString(R.string.firebaseChatVideoCallBusiness);
        else
            chatVideoCallEndPoint = mContext.getString(R.string.firebaseChatVideoCall);
        if (isConvenio) {
            // Example with userID u1, remoteUserID r2, convenioID c3 and videoCallID v4: the local
            // path ends in u1/c3/r2/messages/v4 and the remote path ends in r2/c3/u1/messages/v4.
            // The remote path also swaps the role name, so each side reads its own copy under its
            // own role.
            firebaseChatURL = String.format("%s/%s/%s/%s/%s/messages/%s", chatVideoCallEndPoint,
                    rol, userID, convenioID, remoteUserID, videoCallID);
            firebaseChatRemoteURL = String.format("%s/%s/%s/%s/%s/messages/%s", chatVideoCallEndPoint,
                    rolAntonimo, remoteUserID, convenioID, userID, videoCallID);
        } else {
            firebaseChatURL = String.format("%s/%s/%s/%s/messages/%s", chatVideoCallEndPoint,
                    rol, userID, remoteUserID, videoCallID);
            firebaseChatRemoteURL = String.format("%s/%s/%s/%s/messages/%s", chatVideoCallEndPoint,
                    rolAntonimo, remoteUserID, userID, videoCallID);
        }
        Log.i(TAG, "constructStrings: " + firebaseChatURL);
    }

    public void getChat(final OnFirebaseChild<ChatInfo> callBack) {

        // The references are created here rather than in the constructor, so calling enviarMensaje
        // or finish before getChat meets a null chatRef.
        chatRef = database.getReference(firebaseChatURL);
        chatTargetRef = database.getReference(firebaseChatRemoteURL);

        chatEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Snapshots that are missing or do not deserialize are dropped with no callback.
                if (dataSnapshot.exists()) {
                    ChatInfo chatInfo = dataSnapshot.getValue(ChatInfo.class);
                    if (chatInfo != null) {
                        // Only added children get the snapshot key copied in. The other handlers
                        // pass on whatever key deserialization left.
                        chatInfo.key = dataSnapshot.getKey();
                        chatInfo.estado = BasePojo.States.Succesful;
                        callBack.onChildAdded(chatInfo);
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    ChatInfo chatInfo = dataSnapshot.getValue(ChatInfo.class);
                    if (chatInfo != null) {
                        chatInfo.estado = BasePojo.States.Succesful;
                        callBack.onChildChanged(chatInfo);
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    ChatInfo chatInfo = dataSnapshot.getValue(ChatInfo.class);
                    if (chatInfo != null) {
                        chatInfo.estado = BasePojo.States.Succesful;
                        callBack.onChildRemoved(chatInfo);
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    ChatInfo chatInfo = dataSnapshot.getValue(ChatInfo.class);
                    if (chatInfo != null) {
                        chatInfo.estado = BasePojo.States.Succesful;
                        callBack.onChildMoved(chatInfo);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A blank ChatInfo marked Error is all the caller receives. The DatabaseError
                // itself is not passed on.
                ChatInfo chatInfo = new ChatInfo();
                chatInfo.estado = BasePojo.States.Error;
                callBack.onError(chatInfo);
            }
        };
        // Only the local path is listened to. The remote path is only ever written.
        chatRef.addChildEventListener(chatEventListener);
    }

    // Writes the message to the local copy of the chat and to the remote user's copy
    public void enviarMensaje(String msj){
        // push().getKey() makes a new time-ordered key on the client without writing anything. The
        // second push below makes a different key, so the two copies of a message do not share an
        // id.
        String key = chatRef.push().getKey();

        // The two copies differ only in the first constructor argument: 0 here for the sender's
        // copy and 1 below for the receiver's.
        ChatInfo mensaje = new ChatInfo(0, msj, 1);
        Map<String, Object> map = mensaje.toMap();

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put(key, map);

        // Each copy is written by its own call with no completion listener, so the result of
        // neither write is reported to the caller.
        chatRef.updateChildren(childUpdates);

        key = chatTargetRef.push().getKey();

        mensaje = new ChatInfo(1, msj, 1);
        map = mensaje.toMap();

        childUpdates = new HashMap<>();
        childUpdates.put(key, map);

        chatTargetRef.updateChildren(childUpdates);
    }

    public void finish() {
        // This detaches the listener that getChat attached; chatRef must already be set.
        chatRef.removeEventListener(chatEventListener);
    }
}
