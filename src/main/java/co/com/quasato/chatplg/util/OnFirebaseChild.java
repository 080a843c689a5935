package co.com.quasato.chatplg.util;

/**
 * One callback per child event kind; onError also receives a T.
 */
public interface OnFirebaseChild<T> {

    void onChildAdded(T data);

    void onChildRemoved(T data);

    void onChildChanged(T data);

    void onChildMoved(T data);

    void onError(T data);
}
