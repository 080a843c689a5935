/*
 * Defines the contract between the video call screen and the logic that drives it, split into a
 * View side and a Presenter side. The presenter calls View methods to change what is on screen:
 * buttons, video containers, animations, messages, chat and the partner's name and image. The view
 * passes user actions, permission results and OpenTok session, publisher and subscriber callbacks
 * to Presenter methods. CallVW is the View implementation and relays each SDK callback to the
 * matching Presenter method.
 */
package co.com.quasato.videocallplg.call;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Chronometer;

import co.com.quasato.videocallplg.base.BaseIPresenter;
import co.com.quasato.videocallplg.base.BaseIView;

import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

import java.util.List;

public interface CallCT {

  /**
   * The button change methods take no argument. CallVW keeps each button's on/off flag itself and
   * swaps between two icons on every call.
   */
  interface View extends BaseIView<Presenter> {
    void changeBtnCamRolState();
    void changeBtnCameraState();

    void changeBtnMicState();

    Chronometer getCronometro();

    void hideBtnDatosSalud();

    void inicializarVistasVideo();

    void mostrarMensajeError(String msj, String titulo);

    void mostrarMensajeToast(String msj);

    /**
     * Receives the publisher's rendering view, which CallVW adds to its publisher container. The
     * Presenter overloads below instead take the SDK session or subscriber.
     */
    void onConnected(android.view.View view);

    /**
     * Receives the remote video view, which CallVW places in the subscriber container.
     */
    void onStreamReceived(android.view.View view);

    void requestPermissions();

    void setFlagSession(Boolean flag);

    void animateViews();

    void animateViewsIn();

    void animateViewsOut();
    void animateChatOut();
    void initChat(Bundle bundle);

    void setFotoConvenio(String url);

    void setNombre(String nombre);

    void startActivityIonic(Intent intent);
    void setChatToken(String chatToken);
  }

  interface Presenter extends BaseIPresenter {
    void microfono();

    void rolCam();

    void camara();
    void colgar();
    void colgarFirst();
    void abrirActivity();
    void onBackPressed();

    void onConnected(Session session);

    void onConnected(SubscriberKit subscriber);

    void onPermissionsDenied(int requestCode, List<String> list);

    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults);

    void onStreamCreated(PublisherKit publisherKit, Stream stream);

    void onStreamDestroyed(PublisherKit publisherKit, Stream stream);

    void onStreamDropped(Session session, Stream stream);

     void onStreamReceived(Session session, Stream stream);

    void requestPermissions();
  }
}
