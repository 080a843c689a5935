/*
 * Presenter lifecycle contract: takes a Bundle of arguments and is started and finished by its
 * view.
 */
package co.com.quasato.chatplg.base;

import android.os.Bundle;

public interface BaseIPresenter {
    void setArgs(Bundle args);
    void start();
    void finish();
}
