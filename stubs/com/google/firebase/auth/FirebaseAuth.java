// Stand-in for Firebase Auth (a sign-in service that can't be had here): a plain stand-in.
// It accepts only the accounts and custom tokens that a run or a test adds; each signed-in user
// gets an ID token that uidForIdToken maps back to the user. Tasks are play-services-tasks' own.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> customTokens = new ConcurrentHashMap<>();
    private final Map<String, String> idTokens = new ConcurrentHashMap<>();
    private volatile FirebaseUser currentUser;
    volatile boolean failTokenRequests;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Adds an account that signs in with this email and password. */
    public void addAccount(String email, String password, String uid) {
        accounts.put(email, new String[]{password, uid});
    }

    /** Adds a custom token that signs in as uid. */
    public void addCustomToken(String token, String uid) {
        customTokens.put(token, uid);
    }

    /** While set, ID token requests fail as they do when the network drops. */
    public void failTokenRequests(boolean fail) {
        failTokenRequests = fail;
    }

    /** The user an ID token was given to, or null. */
    public String uidForIdToken(String idToken) {
        return idToken == null ? null : idTokens.get(idToken);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String[] account = accounts.get(email);
        if (account == null || !account[0].equals(password)) {
            return Tasks.forException(new Exception("The password is invalid or the user does not exist."));
        }
        return signIn(account[1]);
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        String uid = customTokens.get(token);
        if (uid == null) {
            return Tasks.forException(new Exception("The custom token format is incorrect."));
        }
        return signIn(uid);
    }

    private Task<AuthResult> signIn(String uid) {
        String idToken = UUID.randomUUID().toString();
        idTokens.put(idToken, uid);
        final FirebaseUser user = new FirebaseUser(uid, idToken);
        currentUser = user;
        return Tasks.forResult(() -> user);
    }
}
