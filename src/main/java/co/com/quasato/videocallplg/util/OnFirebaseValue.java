/*
 * Generic callback that delivers a single response value of type T.
 */
package co.com.quasato.videocallplg.util;

public interface OnFirebaseValue<T> {
    void onResponse(T response);
}
