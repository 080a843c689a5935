package co.com.quasato.videocallplg.base;

/**
 * Presenter side of a view/presenter pair: the chat presenter's start, finish and setArgs, plus
 * the life-cycle hooks that the activity forwards.
 */
public interface BaseIPresenter extends co.com.quasato.chatplg.base.BaseIPresenter {
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
