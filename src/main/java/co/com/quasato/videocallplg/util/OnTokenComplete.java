/*
 * Callback receiving the Firebase ID token and user id from FirebaseAuthHelper.
 */
package co.com.quasato.videocallplg.util;

public interface OnTokenComplete {
    void onComplete(String token, String userID);
}
