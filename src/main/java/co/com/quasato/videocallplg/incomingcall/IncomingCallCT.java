/*
 * Pairs the incoming-call presenter with its screen. The presenter receives the answer and hang-up
 * actions, and the view exposes the caller details, status text and button states that the
 * presenter drives.
 */
package co.com.quasato.videocallplg.incomingcall;

import android.content.Context;

import co.com.quasato.videocallplg.base.BaseIPresenter;
import co.com.quasato.videocallplg.base.BaseIView;

public interface IncomingCallCT {


    interface Presenter extends BaseIPresenter {
        void contestar();
        void colgar();


        void setContext(Context context);
    }

    interface View extends BaseIView<Presenter>  {
        void showMensaje(String msg, String titulo);
        void setMensajeEstado(String s);
        /**
         * The enum tells which of the two buttons to disable; habilitarBotones re-enables both at
         * once.
         */
        void deshabilitarBoton(IncomingCallVW.Botones boton);
        void habilitarBotones();
        void setFotoUser(String fotoURL);
        void setFotoConvenio(String fotoURL);
        void setUserName(String userName);
    }
}
