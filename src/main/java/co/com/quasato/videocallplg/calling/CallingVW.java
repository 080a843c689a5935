/*
 * Full-screen activity shown while an outgoing call rings, even over the lock screen. onCreate
 * builds the layout, wires the hang-up button to the presenter, starts the ripple animation and
 * creates CallingPT from the intent extras. setPresenter starts the presenter at once. The
 * presenter then fills in the photos, name and state text through the view methods, and finishView
 * lets it report before the activity closes.
 */
package co.com.quasato.videocallplg.calling;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.com.quasato.videocallplg.util.CircleTransform;
import co.com.quasato.videocallplg.util.RoundCornerTransform;
import co.com.jaltevio.R;

import com.skyfishjy.library.RippleBackground;
import com.squareup.picasso.Picasso;

public class CallingVW extends Activity implements CallingCT.View {

    public static String TAG = CallingVW.class.getName();
    private TextView txtEstado;
    private TextView txtUserName;
    private ImageView imgFoto;
    private ImageView btnColgar;
    private CallingCT.Presenter mPresenter;

    private ImageView imgConvenio;
    private Context mContext;


    @Override
    public void deshabilitarBtnColgar() {
        btnColgar.setEnabled(false);
        btnColgar.setImageTintMode(PorterDuff.Mode.SRC_OUT);
    }

    @Override
    public void finishView() {
        mPresenter.finish();
        this.finish();
    }

    @Override
    public void habilitarBtnColgar() {
        btnColgar.setEnabled(true);
        btnColgar.setImageTintMode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept for the Toast in showMensaje.
        mContext = getApplicationContext();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires requestFeature before setContentView, so it comes ahead of the layout.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // Every setup step below sits inside this try. An exception is logged and the steps after
        // it are skipped.
        try {
            // A theme without an action bar has none to hide.
            if (getActionBar() != null)
                getActionBar().hide();
            // Lets the screen appear over the lock screen, turn the display on and keep it on
            // while ringing.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.videocall_calling_view);
            btnColgar = findViewById(R.id.calling_btn_colgar);
            imgFoto = findViewById(R.id.calling_img_user);
            txtEstado = findViewById(R.id.calling_txt_state);
            txtUserName = findViewById(R.id.calling_txt_username);
            imgConvenio = findViewById(R.id.calling_img_convenio);
            btnColgar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPresenter.colgar();
                }
            });
            RippleBackground rippleBackground = findViewById(R.id.calling_ripple);
            rippleBackground.startRippleAnimation();
            // This comes after all views are bound, because start may call setFotoConvenio right
            // away.
            setPresenter(new CallingPT(this, getIntent().getExtras(), getApplicationContext()));
        } catch (Exception ex) {
            Log.e(TAG, "onCreate: ERROR ON HIDE ACTION BAR", ex);
        }
    }

    @Override
    public void setFotoConvenio(String fotoUrl) {
        // Null or empty URLs leave the image hidden. The float resource sizeFotoConvenio becomes
        // the layout weight of the image's parent, which must be a LinearLayout inside another
        // LinearLayout. The photo is then loaded with corners rounded by 20.
        if (fotoUrl != null)
            if (fotoUrl.length() > 0) {
                imgConvenio.setVisibility(View.VISIBLE);
                TypedValue out = new TypedValue();
                getResources().getValue(R.integer.sizeFotoConvenio, out, true);
                float size = out.getFloat();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((LinearLayout) imgConvenio.getParent()).getLayoutParams();
                layoutParams.weight = size;
                Picasso.get().load(fotoUrl).fit().centerInside().transform(new RoundCornerTransform(20, 0)).into(imgConvenio);
            }
    }

    @Override
    public void setFotoUser(String fotoUrl) {
        if (fotoUrl != null)
            if (fotoUrl.length() > 0) {
                // user_icon shows while the photo loads, and the result is cropped to a circle.
                Picasso.get().load(fotoUrl).placeholder(R.drawable.user_icon).transform(new CircleTransform()).into(imgFoto);
            }
    }

    @Override
    public void setMensajeEstado(String estado) {
        txtEstado.setText(estado);
    }

    @Override
    public void setPresenter(@NonNull CallingCT.Presenter presenter) {
        // Setting the presenter also starts it, so it must be called only once the views exist.
        mPresenter = presenter;
        mPresenter.start();
    }

    @Override
    public void setUserName(String userName) {
        txtUserName.setText(userName);
    }

    @Override
    public void showMensaje(String mensaje, String titulo) {
        // Only the message is shown, as a long Toast.
        Toast.makeText(mContext, mensaje, Toast.LENGTH_LONG).show();
    }
}
