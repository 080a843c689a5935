/*
 * Drives the chat screen. start reads the chat and call IDs from the argument Bundle, configures
 * the shared VolleyManager, binds a ChatAdapter over dataSet to the RecyclerView and subscribes to
 * FirebaseManager, so each incoming message is appended and scrolled into view. Typed text goes
 * out through firebaseManager, while a picked image is shrunk, compressed to JPEG, Base64-encoded
 * and posted through volleyManager. PDFs are fetched with Download into the public Downloads
 * folder and shown in a PdfFragment. start must run before setToken, sending or onActivityResult,
 * since the managers are only assigned there.
 */
package co.com.quasato.chatplg.chat;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

import co.com.quasato.chatplg.adapter.ChatAdapter;
import co.com.quasato.chatplg.data.managers.FirebaseManager;
import co.com.quasato.chatplg.data.managers.VolleyManager;
import co.com.quasato.chatplg.data.models.ChatInfo;
import co.com.quasato.chatplg.fragments.PdfFragment;
import co.com.quasato.chatplg.util.Download;
import co.com.quasato.chatplg.util.OnFirebaseChild;
import co.com.quasato.chatplg.util.OnVolleyResponse;
import co.com.jaltevio.R;

import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.LOG;
import org.json.JSONObject;

public class ChatPT implements ChatCT.Presenter {

    public static String TAG =  ChatPT.class.getSimpleName();
    /**
     * Absolute path of the shared Downloads directory on external storage, computed once at class
     * load; downloadFile looks here to choose between opening an existing file and fetching it.
     */
    public static String DOWNLOAD_FOLDER = String.format("%s/%s", Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);

    private ChatCT.View mView;

    /**
     * Backing list shared with chatAdapter; this class only appends to it, one entry per
     * onChildAdded, so index size-1 is the newest message.
     */
    private List<ChatInfo> dataSet = new ArrayList<>();
    private Context mContext;
    private ChatAdapter chatAdapter;
    private Activity mActivity;
    private LinearLayoutManager layoutManager;
    private VolleyManager volleyManager;
    /**
     * Request code sent with the picker intent; onActivityResult ignores any result that does not
     * carry this value.
     */
    private final int PICK_FILE_REQUEST = 95;
    private Bundle mArgs;
    private String userRemoteID;
    private String videoCallID;
    private String mToken;
    private FirebaseManager firebaseManager;
    private RecyclerView chatRecycler;

    private String convenioID;
    private String convenioCAT;
    private Boolean isConvenio;
    /**
     * Created by the first downloadFile call that needs a fetch and reused after that; null until
     * then.
     */
    private Download download;

    /**
     * Keeps the application context for resources, the content resolver and the managers, and the
     * Activity itself for fragment transactions, window metrics and the adapter; nothing is set up
     * until start.
     */
    public ChatPT(ChatCT.View mView, Bundle mArgs, Activity mActivity, RecyclerView recycler) {
        this.mView = mView;
        this.mArgs = mArgs;
        this.mContext = mActivity.getApplicationContext();
        this.mActivity = mActivity;
        this.chatRecycler = recycler;
    }

    /**
     * Reached from ChatVW.finishView.
     */
    @Override
    public void finish() {
        // download is only created once a file has been requested
        if (download != null) {
            download.onDestroy();
        }
    }

    @Override
    public void start() {
        // Arguments are read here rather than in the constructor, so a Bundle passed to setArgs
        // before start is the one used.
        userRemoteID = mArgs.getString("USER_REMOTE_ID");
        videoCallID = mArgs.getString("VIDEOLLAMADA_ID");
        volleyManager = VolleyManager.getInstance(mContext);

        // IS_CONVENIO defaults to false when absent, which selects the one-argument setData
        // carrying only the call ID.
        isConvenio = mArgs.getBoolean("IS_CONVENIO",false);
        if (isConvenio){
            convenioID = mArgs.getString("CONVENIO_ID");
            convenioCAT = mArgs.getString("CONVENIO_CAT");
            volleyManager.setData(videoCallID, convenioID, convenioCAT);
        }else {
            volleyManager.setData(videoCallID);
        }

        layoutManager = new LinearLayoutManager(mContext);
        // Stacking from the end keeps a short conversation pinned to the bottom of the list, next
        // to the input field.
        layoutManager.setStackFromEnd(true);
        chatRecycler.setLayoutManager(layoutManager);
        chatAdapter = new ChatAdapter(dataSet, mActivity, this);
        chatRecycler.setAdapter(chatAdapter);
        firebaseManager = new FirebaseManager(mArgs, mContext);
        // Only additions reach dataSet; the changed, removed, moved and error callbacks just log,
        // so the shown list never shrinks or reorders.
        firebaseManager.getChat(new OnFirebaseChild<ChatInfo>() {
            @Override
            public void onChildAdded(ChatInfo obj) {
                // A new message reopens the chat panel if it was collapsed; animateViewsIn does
                // nothing when the panel is already shown.
                mView.animateViewsIn();
                dataSet.add(obj);
                // Notifying only the inserted index, e.g. 4 after the fifth message, adds one row
                // instead of rebinding the whole list.
                chatAdapter.notifyItemInserted(dataSet.size() - 1);
                //hacer scrollTo ultimo
                layoutManager.scrollToPosition(dataSet.size() - 1);
                Log.d(null, "Value messages is: " + obj.key);
            }

            @Override
            public void onChildChanged(ChatInfo obj) {
                Log.i(TAG, "onChildChanged: ");
            }

            @Override
            public void onChildRemoved(ChatInfo obj) {
                Log.i(TAG, "onChildRemoved: ");
            }

            @Override
            public void onChildMoved(ChatInfo obj) {
                Log.i(TAG, "onChildMoved: ");
            }

            @Override
            public void onError(ChatInfo obj) {
                Log.i(TAG, "onError: ");
            }
        });
    }

    @Override
    public void setArgs(Bundle args) {
        mArgs = args;
    }

    /**
     * Three outcomes: a file missing from DOWNLOAD_FOLDER starts a fetch; a file that exists while
     * a Download has lastDownload other than -1 only logs and shows nothing; an existing file in
     * any other case opens at once.
     */
    public void downloadFile(String url, String filename){
        File file = new File(DOWNLOAD_FOLDER, filename);
        if (file.exists()){
            if (download != null && download.lastDownload != -1){
                Log.e("", "downloadFile: AL PARECER SE ESTA DESCARGANDO AUN");
            }
            else { showPdf(filename); }
        }
        else {
            if (download == null){
                download = new Download(mActivity, this);
            }
            download.startDownload(url, filename);
        }
    }

    @Override
    public void showPdf(String filename) {
        // Any earlier fragment tagged pdf is removed in the same transaction, so a second call
        // replaces the viewer instead of stacking another.
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
        Fragment prev = mActivity.getFragmentManager().findFragmentByTag("pdf");
        if (prev != null) {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack lets the Back key undo it.
        ft.addToBackStack(null);
        PdfFragment pdfFragment = new PdfFragment();
        Bundle args = new Bundle();
        args.putString("filename", filename);
        // Passes the display size in pixels next to the filename, read from the Activity's default
        // display at call time; a 1080x1920 screen gives width 1080 and height 1920.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        args.putInt("width", displayMetrics.widthPixels);
        args.putInt("height", displayMetrics.heightPixels);
        Log.d("", "showPdf: " + displayMetrics.widthPixels);
        pdfFragment.setArguments(args);
        pdfFragment.show(ft, "pdf");
    }

    @Override
    public void btnSendChatClicked(String msj) {
        // Whitespace-only input, such as three spaces, trims to length 0 and is dropped without
        // clearing the field; otherwise the field is cleared before the text goes to
        // firebaseManager.
        if (msj.trim().length() > 0){
            mView.clearTxtChat();
            firebaseManager.enviarMensaje(msj);
        }
    }

    @Override
    public void btnSendFileClicked() {
        Intent intent;

        intent = new Intent(Intent.ACTION_GET_CONTENT);

        intent.setType("image/*");

        // If no installed app can handle the intent, nothing is launched and the click has no
        // effect.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mView.launchActivityForResult(intent, PICK_FILE_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, cancelled picks and a missing Uri fall through with no action and
        // no message.
        if (requestCode == PICK_FILE_REQUEST &&
                resultCode == Activity.RESULT_OK){
            if (data != null && data.getData() != null){
                // Se ejecuta cada vez que se escoge un recurso
                // mediante la ventana de selecction (para imagenes)

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                Uri uri = data.getData();
                Bitmap bmp = null;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass: with inJustDecodeBounds set, decodeStream only fills outWidth and
                // outHeight, so unreadable content is rejected without allocating pixels.
                options.inJustDecodeBounds = true;
                InputStream fileStream = null;
                try {
                    fileStream = mContext.getContentResolver().openInputStream(uri);
                    // only the image bounds are read here
                    BitmapFactory.decodeStream(fileStream, null, options);
                } catch (FileNotFoundException e) {
                    // If the Uri cannot be opened, outWidth and outHeight stay 0, and the check
                    // below turns that into an error toast.
                    LOG.d(TAG, "Exception while closing file input stream.");
                } finally {
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (IOException e) {
                            LOG.d(TAG, "Exception while closing file input stream.");
                        }
                    }
                }
                // Zero dimensions mean the first pass could not open or decode the content as an
                // image.
                if (options.outWidth != 0 && options.outHeight != 0) {
                    int width = options.outWidth;
                    int height = options.outHeight;
                    // The same options object is reused for the real decode, so the bounds flag
                    // must be cleared, or the second pass would again return no bitmap.
                    options.inJustDecodeBounds = false;
                    try {
                        // The stream is reopened because the first pass consumed the previous one.
                        fileStream = mContext.getContentResolver().openInputStream(uri);
                        bmp = BitmapFactory.decodeStream(fileStream, null, options);
                    } catch (FileNotFoundException e) {
                        LOG.d(TAG, "Exception while closing file input stream.");
                        mView.mostrarToast(mContext.getString(R.string.errorUploadFile));
                    } finally {
                        if (fileStream != null) {
                            try {
                                fileStream.close();
                            } catch (IOException e) {
                                mView.mostrarToast(mContext.getString(R.string.errorUploadFile));
                                LOG.d(TAG, "Exception while closing file input stream.");
                            }
                        }
                    }
                    // A null bitmap, from a failed reopen or a failed decode, ends here with the
                    // upload-error toast.
                    if (bmp == null) {
                        mView.mostrarToast(mContext.getString(R.string.errorUploadFile));
                    }
                    else {
                        Log.e(TAG, "onActivityResult: width " + width);
                        Log.e(TAG, "onActivityResult: height " + height);

                        // Only images wider than 2000 px are halved on both axes, keeping the
                        // aspect ratio: 3000x2250 becomes 1500x1125, while 2000x5000 passes
                        // unchanged because the test is strict and height is not checked.
                        if (width > 2000){
                            width = width / 2;
                            height = height / 2;
                        }

                        Log.e(TAG, "onActivityResult: width " + width);
                        Log.e(TAG, "onActivityResult: height " + height);
                        // filter false means no bilinear filtering is applied while resizing.
                        bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
                        // JPEG quality 50 writes the compressed bytes into baos; Base64.DEFAULT
                        // then encodes them with line breaks inserted.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                        byte[] b = baos.toByteArray();
                        // The encoded text is sent with MIME type image/jpeg and userRemoteID;
                        // success only logs, while a VolleyError shows the upload-error toast.
                        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                        // envir archivo a traves de volley regsitrado...

                        volleyManager.enviarArchivo(encodedImage, "image/jpeg", userRemoteID, new OnVolleyResponse() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.e(TAG, "onResponse: IMAGEN ENVIADA");
                            }

                            @Override
                            public void onError(VolleyError error) {
                                Log.e(TAG, "onError: IMAGEN NO ENVIADA", error.fillInStackTrace());
                                mView.mostrarToast(mContext.getString(R.string.errorUploadFile));

                            }
                        });

                        Log.e("", "onActivityResult: " + encodedImage);
                    }
                }else{
                    // Reached when the bounds pass found no usable image.
                    mView.mostrarToast(mContext.getString(R.string.errorUploadFile));
                }
            }
        }
    }

    @Override
    public Boolean onKeyboardAction(String chatText, int actionId, KeyEvent keyEvent) {
        Boolean isReturn = false;
        // Only a real Enter key event sends; IME actions delivered with a null KeyEvent return
        // false and nothing is sent.
        if(keyEvent!=null&& (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
            btnSendChatClicked(chatText);
            isReturn = true;
        }
        // true tells the editor listener the action was consumed.
        return isReturn;
    }

    @Override
    public void onBtnControlChat() {
        // The toggle is left entirely to the view, which tracks whether the panel is shown.
        mView.animateViews();
    }

    @Override
    public void setToken(String token) {
        // start must have run first, since volleyManager is only assigned there.
        mToken = token;
        volleyManager.setToken(token);
    }
}
