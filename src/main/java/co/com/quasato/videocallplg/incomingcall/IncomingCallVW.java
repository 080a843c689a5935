/*
 * Full-screen incoming-call activity that can show over the lock screen and turn the display on.
 * onCreate inflates the layout, wires the answer and hang-up buttons to the presenter and starts
 * the ripple animation. It then builds an IncomingCallPT from the launch extras, and the
 * presenter's start fills in the caller's name and photos through this view's setters. The
 * presenter decides when the screen closes through finishView, and back presses are ignored.
 */
package co.com.quasato.videocallplg.incomingcall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.videocallplg.util.CircleTransform;
import co.com.quasato.videocallplg.util.RoundCornerTransform;
import co.com.jaltevio.R;

import com.skyfishjy.library.RippleBackground;
import com.squareup.picasso.Picasso;

public class IncomingCallVW extends Activity implements IncomingCallCT.View {



    private IncomingCallCT.Presenter mPresenter;
    private Context mContext;
    private String TAG = IncomingCallVW.class.getCanonicalName();
    private TextView txtNombreUser;
    private TextView txtMsjEstado;
    private ImageView imgFotoUser, imgFotoConvenio;
    private ImageView btnContestar;
    private ImageButton btnColgar;

    /**
     * deshabilitarBoton treats CONTESTAR as the answer button and any other value as the hang-up
     * button.
     */
    public enum Botones{
        CONTESTAR,
        COLGAR
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // getActionBar returns null when the theme has no action bar; the resulting exception is
        // caught and only logged.
        try {
            getActionBar().hide();
        }catch (Exception ex){
            Log.e(TAG, "onCreate: Error on get/hide action bar",ex.fillInStackTrace());
        }

        // From API 27 the activity methods replace the deprecated lock-screen window flags; older
        // releases need all five flags.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // The layout must be set before the findViewById lookups, which would otherwise return
        // null.
        setContentView(R.layout.videocall_incomingcall_view);

        txtNombreUser = findViewById(R.id.incoming_txt_username);
        txtMsjEstado = findViewById(R.id.incoming_txt_state);
        imgFotoUser = findViewById(R.id.incoming_img_user);
        imgFotoConvenio = findViewById(R.id.incoming_img_convenio);
        btnContestar = findViewById(R.id.incoming_btn_contestar);
        btnColgar = findViewById(R.id.incoming_btn_colgar);

        btnContestar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.contestar();
            }
        });
        btnColgar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.colgar();
            }
        });

        RippleBackground rippleBackground = findViewById(R.id.incoming_ripple);
        rippleBackground.startRippleAnimation();

        Intent intent = getIntent();
        // The presenter is created last, after every view is bound, because setPresenter calls
        // start immediately and start writes into those views.
        IncomingCallPT presenter = new IncomingCallPT(this,intent.getExtras(), mContext);
        setPresenter(presenter);

    }
    @Override
    public void setPresenter(IncomingCallCT.Presenter presenter) {
        mPresenter = presenter;
        mPresenter.start();
    }

    @Override
    public void setFotoUser(String fotoURL) {
        // A null or empty URL leaves the image unchanged; otherwise Picasso shows user_icon while
        // loading and applies CircleTransform.
        if(fotoURL != null && fotoURL.length()>0){
            Picasso.get()
                    .load(fotoURL)
                    .placeholder(R.drawable.user_icon)
                    .transform(new CircleTransform())
                    .into(imgFotoUser);
        }
    }

    @Override
    public void setFotoConvenio(String fotoURL) {
        // Only a non-empty URL makes the convenio image visible and resizes its area.
        if(fotoURL != null && fotoURL.length()>0){
            imgFotoConvenio.setVisibility(View.VISIBLE);
            TypedValue outValue = new TypedValue();
            // Reads the sizeFotoConvenio resource as a float and uses it as the layout weight of
            // the image's parent.
            getResources().getValue(R.integer.sizeFotoConvenio,outValue,true);
            float sizeFoto = outValue.getFloat();
            ((LinearLayout.LayoutParams) ((LinearLayout)imgFotoConvenio.getParent()).getLayoutParams()).weight=sizeFoto;
            Picasso.get()
                    .load(fotoURL)
                    .transform(new RoundCornerTransform(10,0))
                    .into(imgFotoConvenio);
        }
    }

    @Override
    public void setUserName(String userName) {
        txtNombreUser.setText(userName);
        // The content description fills the lollama format string with the name, so screen readers
        // announce the caller.
        String contentDescrip = getString(R.string.lollama,userName);
        txtNombreUser.setContentDescription(contentDescrip);
    }

    @Override
    public void showMensaje(String msg, String titulo) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setMensajeEstado(String msg) {
        txtMsjEstado.setText(msg);
    }

    @Override
    public void deshabilitarBoton(Botones boton) {
        // SRC_OUT marks a disabled button visually; habilitarBotones restores SRC_IN.
        if(boton == Botones.CONTESTAR){
            btnContestar.setEnabled(false);
            btnContestar.setImageTintMode(PorterDuff.Mode.SRC_OUT);
        }
        else {
            btnColgar.setEnabled(false);
            btnColgar.setImageTintMode(PorterDuff.Mode.SRC_OUT);
        }
    }

    @Override
    public void habilitarBotones() {
        // Enable buttons in case of error
        btnContestar.setEnabled(true);
        btnContestar.setImageTintMode(PorterDuff.Mode.SRC_IN);
        btnColgar.setEnabled(true);
        btnColgar.setImageTintMode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void finishView() {
        finish();
    }

    @Override
    public void onBackPressed() {
    }
}
