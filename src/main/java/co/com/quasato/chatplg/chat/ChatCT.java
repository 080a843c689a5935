/*
 * Contract between the chat screen and its presenter. View exposes what the presenter may do to
 * the UI: clear the input, launch an activity for a result, show or hide the chat panel, hide the
 * keyboard and show a toast. Presenter receives the user's clicks, editor actions, activity
 * results and a token.
 */
package co.com.quasato.chatplg.chat;

import android.content.Intent;
import android.view.KeyEvent;

import co.com.quasato.chatplg.base.BaseIPresenter;
import co.com.quasato.chatplg.base.BaseIView;

public interface ChatCT {
    interface View extends BaseIView<Presenter> {
        void clearTxtChat();
        void launchActivityForResult(Intent intent, Integer request);
        void animateViews();
        void animateViewsIn();
        void animateViewsOut();
        void setToken(String token);

        void hideKeyboard();
        void mostrarToast(String message);
    }
    interface Presenter extends BaseIPresenter{
        void btnSendChatClicked(String msg);
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void btnSendFileClicked();

        void onBtnControlChat();
        void setToken(String token);
        void showPdf(String filename);

        /**
         * Returns whether the editor action was handled, so the view can pass it straight back to
         * the editor listener.
         */
        Boolean onKeyboardAction(String chatText, int actionId, KeyEvent keyEvent);
    }
}
