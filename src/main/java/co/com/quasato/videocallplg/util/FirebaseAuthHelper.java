/*
 * Hands a Firebase ID token and user id to the OnTokenComplete listener given at construction.
 * getToken tries three sources in order: the in-memory pair, the stored pair if its expiration is
 * still ahead, then refreshToken. refreshToken asks the signed-in Firebase user for a token and,
 * on success, notifies the listener and then writes the token, user id and expiration back to
 * preferences. isGettingToken is true only while that request is outstanding, and setToken seeds
 * the in-memory pair that getToken returns first.
 */
package co.com.quasato.videocallplg.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

/**
 * Supplies the Firebase ID token and user id to one listener. Both are cached in memory and in the
 * PREFERENCES file, so a stored token that has not expired is reused before Firebase is asked.
 */
public class FirebaseAuthHelper {
    private static final String TAG = FirebaseAuthHelper.class.getSimpleName();
    private Context mContext;
    private SharedPreferences sharedPreferences;

    private OnTokenComplete onTokenComplete;

    private String mToken;
    private String mUserID;
    private Boolean isGettingToken = false;


    public FirebaseAuthHelper(Context context, OnTokenComplete listener) {
        this.mContext = context;
        this.onTokenComplete = listener;
    }

    private void verificarToken(){
    }


    public void getToken() {
        if(onTokenComplete == null) {
            Log.e(TAG, "getToken: onTokenListener IS NULL!!!!!");
            return;
        }

        // An in-memory token is returned as is; its expiration is not rechecked on this path.
        if (mToken != null && mToken.length() > 0){
            onTokenComplete.onComplete(mToken, mUserID);
            return;
        }


        if(sharedPreferences == null)
        sharedPreferences = mContext.getSharedPreferences(ArgsNames.PREFERENCES, Context.MODE_PRIVATE);

        // Missing keys read as empty strings, never null. An empty or expired token triggers a
        // fresh request below.
        mToken = sharedPreferences.getString(ArgsNames.FIREBASE_TOKEN, "");
        mUserID = sharedPreferences.getString(ArgsNames.FIREBASE_USERID, "");


        // The stored expiration is in seconds, so it is scaled to milliseconds: a stored 100
        // becomes 100000 and counts as valid only while the clock reads below that. A missing
        // expiration reads as 0 and always counts as expired.
        if(!mToken.equals("") && sharedPreferences.getLong(ArgsNames.FIREBASE_TOKEN_EXPIRATION, 0) * 1000 > System.currentTimeMillis()) {
            onTokenComplete.onComplete(mToken, mUserID);
        } else
            refreshToken();


    }


    public void refreshToken() {

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();


        if (user != null) {
            // Anonymous users get an empty token and id at once, with no request made.
            if(user.isAnonymous()){
                Log.e(TAG, "Usuario Anonimo" );
                onTokenComplete.onComplete("", "");
            }else {

                mUserID = user.getUid();

                isGettingToken = true;
                // With false, Firebase may return its cached token instead of forcing a refresh.
                // The listener runs later, so getToken and refreshToken return before the token
                // arrives.
                user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        isGettingToken = false;
                        // A failed request or a null result ends here; the listener is not
                        // notified and nothing is stored.
                        try {
                            mToken = task.getResult().getToken();
                        }catch (RuntimeException e) {
                            Log.e(TAG, "Null task.getResult().getToken()");
                            return;
                        }

                        // The listener is notified before the values are persisted, and apply
                        // writes them asynchronously.
                        onTokenComplete.onComplete(mToken, mUserID);

                        SharedPreferences sp = mContext.getSharedPreferences(ArgsNames.PREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString(ArgsNames.FIREBASE_TOKEN, mToken);
                        editor.putString(ArgsNames.FIREBASE_USERID, mUserID);
                        editor.putLong(ArgsNames.FIREBASE_TOKEN_EXPIRATION, task.getResult().getExpirationTimestamp());
                        editor.apply();

                    }
                });
            }
        } else {
            // With no signed-in user the listener is never called; only a toast is shown.
            Toast.makeText(mContext, "Usuario No logueado", Toast.LENGTH_SHORT).show();
            Log.e("", "refreshToken: USUARIO NO LOGUEADO");
        }
    }

    public void setToken(String token, String userID) {
        mToken = token;
        mUserID = userID;
    }

    public String getUserID() {
        // Returns the cached id when one is set, which after getToken may be an empty string.
        // Otherwise it asks FirebaseAuth, giving null for an anonymous user and an empty string
        // when nobody is signed in.
        if(mUserID != null)
            return mUserID;
        else {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            FirebaseUser user = mAuth.getCurrentUser();

            if (user != null) {
                if(user.isAnonymous()){
                    return null;
                }else {
                    this.mUserID = user.getUid();
                    return mUserID;
                }
            } else {
                return "";
            }
        }
    }

    public Boolean isGettingToken() {
        return isGettingToken;
    }
}
