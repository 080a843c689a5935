/*
 * Contract between the ringing outgoing-call screen and its presenter. The view shows photos, name
 * and state text and enables or disables hang-up, while the presenter adds colgar to the base
 * lifecycle.
 */
package co.com.quasato.videocallplg.calling;

import co.com.quasato.videocallplg.base.BaseIPresenter;
import co.com.quasato.videocallplg.base.BaseIView;

public interface CallingCT {

    interface Presenter extends BaseIPresenter {

        void colgar();
    }

    interface View extends BaseIView<CallingCT.Presenter> {


        void showMensaje(String mensaje, String titulo);

        void setFotoUser(String fotoUrl);

        void setFotoConvenio(String fotoUrl);

        void habilitarBtnColgar();

        void deshabilitarBtnColgar();

        void setUserName(String userName);

        void setMensajeEstado(String message);
    }

}
