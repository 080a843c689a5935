/*
 * Shows a signature pad and hands its result back to the plugin through the static
 * SignPLG.instance. Clear and Save start disabled. The pad's signed listener turns them on once a
 * stroke exists and off after clearing. Save asks for confirmation, then encodes the pad's SVG as
 * Base64 and passes it to guardarSign before closing; Cancel passes the literal "cancel" instead.
 * On large screens the activity is locked to portrait.
 */
package co.com.ixlanex.signplg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import co.com.jaltevio.R;

import com.github.gcacace.signaturepad.views.SignaturePad;

public class SignActivity extends Activity {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private Activity contextActivity;
    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;
    private Button mCancelButton;
    /**
     * Holds the last encoded signature; it is written only when the save dialog is confirmed.
     */
    private String signBase64;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_layout);
        // Runs after setContentView and forces portrait only when the screen size class is large
        // or bigger.
        if (esTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        contextActivity = this;
        mSignaturePad = findViewById(R.id.fl_sign);
        // The listener reads mSaveButton and mClearButton when it fires; both are assigned just
        // below in this same onCreate, before any touch can reach the pad.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton = findViewById(R.id.btnborrarSign);
        mSaveButton = findViewById(R.id.btnGuardarSign);
        // Both stay disabled until onSigned fires, so an empty pad can be neither saved nor
        // cleared.
        mSaveButton.setEnabled(false);
        mClearButton.setEnabled(false);
        mCancelButton = findViewById(R.id.btnCancelarSign);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "cancel" travels through the same success callback as a real signature, so the
                // JavaScript side must tell the two apart by value.
                SignPLG.instance.guardarSign("cancel");
                finish();
            }
        });

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear() fires the listener's onClear, which disables both buttons again.
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostrarDialogo();
            }
        });

    }

    /**
     * Metodo para llamar al dialogo para guardar firma
     */
    private void mostrarDialogo() {
        // The dialog is not cancelable, so only its two buttons dismiss it. "No" sits in the
        // positive slot and does nothing, leaving the pad untouched; "Si" sits in the negative
        // slot and saves.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Importante");
        builder.setMessage(getString(R.string.guardarFirma));
        builder.setCancelable(false);
        builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setNegativeButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The bytes use the platform default charset, and Base64.DEFAULT wraps its output
                // into lines, so the string sent on can contain newlines.
                String svg = mSignaturePad.getSignatureSvg();
                byte[] toEncodeArray = svg.getBytes();
                signBase64 = Base64.encodeToString(toEncodeArray, Base64.DEFAULT);
                Log.i("BASE 64", signBase64);
                SignPLG.instance.guardarSign(signBase64);
                finish();
            }
        });
        builder.show();
    }

    //Verifica permisos de escribir y leer
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // An empty grantResults array counts as a denial, and only the first result is
                // checked; a denial just shows a toast.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(contextActivity, "Cannot write images to external storage", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Metodo para obtener tipo de dispositivo
     *
     * @param context contexto de la aplicacion
     * @return true si es una tablet
     */
    public static boolean esTablet(Context context) {
        // Masks screenLayout down to its size bits. For example SIZE_LARGE (3) or SIZE_XLARGE (4)
        // compared with 3 gives true, while SIZE_NORMAL (2) gives false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
