/*
 * View contract that is handed its presenter of type T and can be told to finish.
 */
package co.com.quasato.chatplg.base;

public interface BaseIView<T> {
    void setPresenter(T presenter);
    void finishView();
}
