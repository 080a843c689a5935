// Stand-in for Firebase Auth (a sign-in service that can't be had here): a plain stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String idToken;
    private final long expirationTimestamp;

    FirebaseUser(String uid, String idToken) {
        this.uid = uid;
        this.idToken = idToken;
        // An ID token lasts an hour from sign-in.
        this.expirationTimestamp = System.currentTimeMillis() / 1000 + 3600;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return false;
    }

    /** The user's ID token, which the back end maps back to the user. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (FirebaseAuth.getInstance().failTokenRequests) {
            return Tasks.forException(new Exception("A network error has occurred."));
        }
        return Tasks.forResult(new GetTokenResult(idToken, expirationTimestamp));
    }
}
