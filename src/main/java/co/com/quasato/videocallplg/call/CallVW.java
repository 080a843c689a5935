/*
 * Runs the full-screen video call activity. onCreate sets window flags so the screen turns on and
 * shows over the lock screen, inflates the layout, loads the animations and wires each button to a
 * presenter action. As its last step it creates a CallPT, and setPresenter starts it. OpenTok
 * session, publisher and subscriber callbacks and permission results are passed straight to that
 * presenter, which updates the screen through the CallCT.View methods. Button flags, control-bar
 * visibility and a pending error message are kept in fields here. finishView closes the screen at
 * most once, either directly or after an error dialog.
 */
package co.com.quasato.videocallplg.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.chatplg.chat.ChatVW;
import co.com.quasato.videocallplg.util.RoundCornerTransform;
import co.com.jaltevio.MainActivity;
import co.com.jaltevio.R;

import com.opentok.android.OpentokError;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;
import com.squareup.picasso.Picasso;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class CallVW extends Activity
    implements CallCT.View, EasyPermissions.PermissionCallbacks,
    Session.SessionListener, PublisherKit.PublisherListener, SubscriberKit.SubscriberListener {

  private ImageView btnCam;
  private ImageView btnCamRol;
  private ImageView btnColgar;
  private ImageView btnColgarFirst;
  private ImageView btnMic;
  private LinearLayout btnContainer;
  /**
   * EasyPermissions calls the method annotated with this code again once every permission
   * requested under it has been granted.
   */
  private static final int RC_VIDEO_APP_PERM = 124;


  private Boolean btnCamRolState= true;
  /**
   * Each flag is true while its button shows the "on" icon. The change methods flip the flag
   * together with the drawable.
   */
  private Boolean btnCameraState = true;
  private Boolean btnMicState = true;

  private Context mContext;
  private FrameLayout mSubscriberViewContainer;
  private CardView mPublisherViewContainer;
  private ImageView mLogoview;
  private ImageView mLogoviewWhite;
  private ChatVW chatVW;
  private TextView txtNombre;

  private Animation animBlink;
  private Animation righttoleft;
  private Animation lefttoright;
  private Animation blinkone;

  private Animation bounce;

  private Animation fadeIn;

  private Animation fadeOut;
  public FrameLayout pub_container;
  private ImageView btnDatosMed;
  private ImageView imgConvenio;
  /**
   * Set to true only by setFotoConvenio when it gets a non-empty URL. It decides whether
   * imgConvenio fades in and out with the control bar.
   */
  private boolean isConvenio = false;

  /**
   * Set by mostrarMensajeError and read only in finishView, so an error appears as a dialog when
   * the call ends, not when it is reported.
   */
  private boolean hayError = false;
  private String mensaje;
  private String titulo;



  private CallCT.Presenter mPresenter;

  public static String TAG = CallVW.class.getSimpleName();
  /**
   * Stays false until the presenter calls setFlagSession(true). Until then, tapping the remote
   * video does not toggle the controls.
   */
  private boolean flagsession = false;


  /**
   * Starts false to match btnContainer, which onCreate sets to GONE.
   */
  private boolean viewsAreVisible = false;

  /**
   * Guards finishView: after the first call, every later call does nothing.
   */
  Boolean finished = false;
  @Override
  public void initChat(Bundle extras) {
    // chatVW is looked up in onCreate, so this needs onCreate to have run first.
    chatVW.init(extras, CallVW.this);
  }

  @Override
  public void setChatToken(String chatToken) { chatVW.setToken(chatToken); }

  @Override
  public void setNombre(String nombre) {
    // A null name leaves the text already shown.
    if(nombre != null){
      this.txtNombre.setText(nombre);
    }

  }


  @Override
  public void animateViews() {
    // Toggles the controls. For example, with the session flag set and the bar hidden, a tap runs
    // animateViewsIn; the next tap runs animateViewsOut.
    if(flagsession){
      if(viewsAreVisible){
       animateViewsOut();
      }else{
        animateViewsIn();
      }
    }

  }

  @Override
  public void animateViewsIn() {
    // The visibility guard keeps the slide-in from replaying when the bar is already shown. It
    // also keeps viewsAreVisible in step with what is on screen.
    if(!viewsAreVisible) {
        btnContainer.startAnimation(righttoleft);
        btnContainer.setVisibility(View.VISIBLE);
        if(isConvenio){
            imgConvenio.startAnimation(fadeIn);
            imgConvenio.setVisibility(View.VISIBLE);
        }
        viewsAreVisible = true;
    }
  }

  @Override
  public void animateViewsOut() {
    if(viewsAreVisible) {
      btnContainer.startAnimation(lefttoright);
      btnContainer.setVisibility(View.GONE);
        if(isConvenio) {
            imgConvenio.startAnimation(fadeOut);
            imgConvenio.setVisibility(View.GONE);
        }
      viewsAreVisible = false;
    }
  }

  @Override
  public void animateChatOut() {
    chatVW.animateViewsOut();
  }

  @Override
  public void changeBtnCamRolState() {
  }

  @Override
  public void changeBtnCameraState() {
    // True means the "on" icon is showing, so the first call switches to the off icon and clears
    // the flag; a second call switches back.
    if (btnCameraState) {
      btnCam.setImageDrawable(getResources().getDrawable(R.drawable.videocamoff));
      btnCameraState = false;
    } else {
      btnCam.setImageDrawable(getResources().getDrawable(R.drawable.videocamon));
      btnCameraState = true;
    }
  }


  @Override
  public void changeBtnMicState() {
    if (btnMicState) {
      btnMic.setImageDrawable(getResources().getDrawable(R.drawable.microphoneoff));
      btnMicState = false;
    } else {
      btnMic.setImageDrawable(getResources().getDrawable(R.drawable.microphoneon));
      btnMicState = true;
    }
  }

  public Boolean getBtnCameraState() {
    return btnCameraState;
  }

  @Override
  public Chronometer getCronometro() {
    // Looks up the chronometer on each call instead of caching it in a field.
    return findViewById(R.id.call_chronometer);
  }

  @Override
  public void hideBtnDatosSalud() {
    btnDatosMed.setVisibility(View.GONE);
  }


  @Override
  public void inicializarVistasVideo() {
    // pub_container, set in onCreate from the same id, refers to this same view.
    mPublisherViewContainer =  findViewById(R.id.call_publisher_container);
    mSubscriberViewContainer =  findViewById(R.id.call_subscriber_container);
    // Tapping the remote video area shows or hides the controls through animateViews.
    mSubscriberViewContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(android.view.View v) {
        animateViews();
      }
    });
    mLogoview =  findViewById(R.id.call_img_doctor_logo);
    mLogoviewWhite = findViewById(R.id.call_img_doctor_logo_white);
    // The logo keeps blinking while waiting for the other side. onStreamReceived makes it
    // transparent once a remote stream arrives.
    mLogoview.setVisibility(android.view.View.VISIBLE);
    mLogoview.startAnimation(animBlink);

  }


  @Override
  public void mostrarMensajeError(String msj, String title) {

    // Nothing is shown yet; the values are held for the dialog that finishView builds.
    hayError = true;
    mensaje = msj;
    titulo = title;

  }


  @Override
  public void mostrarMensajeToast(String msj) {
    Toast.makeText(mContext, msj, Toast.LENGTH_LONG).show();
  }



  @Override public void onBackPressed() {
    // Back navigation is disabled during the call.
  }

  @Override public void onConnected(android.view.View view) {
    // The publisher's own camera view goes into the CardView container.
    view.setFitsSystemWindows(true);
   mPublisherViewContainer.addView(view);
  }

  @Override public void onConnected(Session session) {
    mPresenter.onConnected(session);
  }

  @Override public void onConnected(SubscriberKit subscriberKit) {
    mPresenter.onConnected(subscriberKit);
  }


  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = this;
    // From API 27 the Activity methods handle showing over the lock screen and turning the screen
    // on. Older versions use the equivalent window flags instead. Both branches add fullscreen and
    // keep-screen-on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
      Window window = this.getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }
    else {
      Window window = getWindow();
      window.addFlags( WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                      WindowManager.LayoutParams.FLAG_FULLSCREEN |
                      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    setContentView(R.layout.videocall_call_view);

    imgConvenio = findViewById(R.id.call_img_convenio);
    animBlink = AnimationUtils.loadAnimation(mContext, R.anim.blink);
    blinkone = AnimationUtils.loadAnimation(mContext, R.anim.blinkone);

    bounce = AnimationUtils.loadAnimation(mContext, R.anim.bounce);

    righttoleft = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_to_left);

    lefttoright = AnimationUtils.loadAnimation(mContext, R.anim.slide_left_to_right);

    fadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);

    fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fadein);

    // Both branches look up the same chat fragment. The else branch only also logs that the
    // activity is being recreated from saved state.
    if (savedInstanceState == null) {
      chatVW = (ChatVW) getFragmentManager().findFragmentById(R.id.call_chatRecycler);
    }
    else{
      Log.e(TAG, "onCreate: CHAT NOT INIT SaveInstanceState != null" );
      chatVW = (ChatVW) getFragmentManager().findFragmentById(R.id.call_chatRecycler);

    }
    txtNombre = findViewById(R.id.call_txt_nombre);
    btnMic = findViewById(R.id.call_btn_mic);
    btnCamRol = findViewById(R.id.call_btn_camera_rol);
    btnCam = findViewById(R.id.call_btn_cam);
    btnColgar = findViewById(R.id.call_btn_colgar);
    btnColgarFirst = findViewById(R.id.call_btn_colgar_first);
    pub_container = findViewById(R.id.call_publisher_container);
    // The local preview container blinks once when the screen opens.
    pub_container.startAnimation(blinkone);
    btnContainer = findViewById(R.id.call_btn_container);
    // The controls start hidden, matching viewsAreVisible being false.
    btnContainer.setVisibility(android.view.View.GONE);
    btnDatosMed = findViewById(R.id.call_btn_med);

    btnMic.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(android.view.View v) {
        mPresenter.microfono();
      }
    });

    btnCamRol.setOnClickListener(new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            mPresenter.rolCam();
        }
    });

    btnCam.setOnClickListener(new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            mPresenter.camara();
        }
    });

    btnColgar.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(android.view.View v) {
        mPresenter.colgar();
      }
    });

    btnColgarFirst.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(android.view.View v) {
        mPresenter.colgarFirst();
      }
    });


    // Initiate presenter
    setPresenter(new CallPT(this, getIntent().getExtras(), mContext));
  }

  @Override public void onDisconnected(Session session) {
    // Nothing
  }

  @Override public void onDisconnected(SubscriberKit subscriberKit) {

  }

  @Override public void onError(PublisherKit publisherKit, OpentokError opentokError) {
    // Nothing
  }

  @Override public void onError(SubscriberKit subscriberKit,OpentokError opentokError) {
  // Nothing
  }

  @Override public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    mPresenter.onPermissionsDenied(requestCode, perms);
  }

  @Override public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    // Nothing
  }

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // The Activity's own handling runs first, then the raw results go to the presenter.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    mPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
    mPresenter.onStreamCreated(publisherKit, stream);
  }

  @Override public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
    mPresenter.onStreamDestroyed(publisherKit, stream);
  }

  @Override public void onStreamDropped(Session session, Stream stream) {
    mPresenter.onStreamDropped(session, stream);
  }

  @Override
  public void onError(Session session, OpentokError opentokError) {
    // Nothing
  }

  @Override
  public void onStreamReceived(android.view.View view) {
    // Once the remote video is shown, the blinking logo is made transparent through alpha and the
    // white logo appears. The first-stage hang-up button is hidden, leaving btnColgar in the
    // control bar for hanging up.
    mSubscriberViewContainer.addView(view);
    mLogoview.setAlpha(0);
    mLogoviewWhite.setVisibility(android.view.View.VISIBLE);
    btnColgarFirst.setVisibility(android.view.View.GONE);
  }

  @Override
  public void onStreamReceived(Session session, Stream stream) {
    mPresenter.onStreamReceived(session, stream);
  }

  @Override
  @AfterPermissionGranted(RC_VIDEO_APP_PERM)
  public void requestPermissions() {
    mPresenter.requestPermissions();
  }

  @Override
  public void setFlagSession(Boolean flag){
    flagsession = flag;

  }

  @Override
  public void setPresenter(CallCT.Presenter presenter) {
    // start runs at once. onCreate calls this only after every view and listener is set up, so the
    // presenter can use them immediately.
    mPresenter = presenter;
    mPresenter.start();
  }

    @Override
    public void finishView() {
        // Runs only once. For example, if two end-of-call events both reach here, the second one
        // returns without doing anything.
        if(!finished){
            finished = true;
            // Without a presenter, this clears CallPT.enLlamada itself and returns straight to
            // MainActivity.
            if(mPresenter == null){
                Log.e(TAG, "mPresenter == null");
                CallPT.enLlamada = false;
                Intent i = new Intent(mContext, MainActivity.class);
                startActivity(i);
                finish();
            }else{
                // The presenter's finish runs first in both the error and no-error cases.
                mPresenter.finish();
                // With no stored error, the next activity opens and this screen closes at once.
                if(!hayError){
                    mPresenter.abrirActivity();
                    finish();
                }else {
                    // With an error, a dialog shows the stored title and message. It cannot be
                    // cancelled, so its OK button is the only way to go on, and OK opens the next
                    // activity and closes this one.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(titulo);
                    builder.setMessage(mensaje);
                    builder.setCancelable(false);
                    builder.setIcon(R.drawable.ic_logo_white);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()

                            {
                                @Override
                                public void onClick (DialogInterface dialog,int id){
                                mPresenter.abrirActivity();
                                finish();
                            }
                            });
                    // Any exception from showing the dialog is logged and not passed on.
                    try{
                        builder.show();
                    }catch (Exception e){
                        Log.i("ERRORCACH", e.getMessage());
                    }
                }
            }
        }
    }


    @Override
  protected void onPause() {
    // The presenter is told about each lifecycle step before the Activity's own handling runs.
    // mPresenter is set at the end of onCreate.
    mPresenter.onPause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    mPresenter.onStop();
    super.onStop();

  }

  @Override
  protected void onDestroy() {
    mPresenter.onDestroy();
    super.onDestroy();
  }


  @Override
  protected void onResume() {
    mPresenter.onResume();
    super.onResume();
  }

  @Override
  public void startActivityIonic(Intent i){
    startActivity(i);
  }

  @Override
  public void setFotoConvenio(String url) {

    // A null or empty URL leaves the image and isConvenio unchanged. Otherwise Picasso loads the
    // image, scales it to fit the view and applies the rounded-corner transform.
    if(url != null && url.length() > 0) {
      isConvenio = true;
      imgConvenio.setVisibility(android.view.View.VISIBLE);
      Picasso.get().load(url).fit().transform(new RoundCornerTransform(10, 0)).into(imgConvenio);
    }

  }
}
