/*
 * Wraps the Android DownloadManager to fetch one file at a time into the public Downloads folder
 * and, when it finishes, passes it to the chat presenter to show. The constructor registers a
 * completion receiver, so onDestroy must be called to unregister it. lastDownload holds the id of
 * the tracked request, with -1 meaning none. startDownload sets it, checkDowload queries its
 * status, and the completion receiver clears it.
 */
package co.com.quasato.chatplg.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import co.com.quasato.chatplg.chat.ChatCT;

public class Download {
    private ChatCT.Presenter mPresenter;
    private DownloadManager mgr=null;
    private Context mActivity;
    /**
     * Public, so callers can read or reset the tracked id.
     */
    public long lastDownload = -1L;
    /**
     * Kept from startDownload so the completion receiver can pass it to showPdf.
     */
    private String filename;

    public Download(Activity activity, ChatCT.Presenter presenter){
        this.mPresenter = presenter;
        this.mActivity = activity;
        mgr = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver does not read the download id from the broadcast; it checks the status of
        // lastDownload instead.
        activity.registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public void onDestroy(){
        mActivity.unregisterReceiver(onComplete);
    }

    public void startDownload(String url, String filename) {
        // While a download is tracked, no new request is made and this call's url and filename are
        // dropped. If the tracked download has already succeeded, the id is cleared so the next
        // call starts fresh. For example, a first call stores id 42; a second call while it runs
        // only logs; once it succeeds, one more call clears the id and the call after that
        // enqueues.
        if(lastDownload != -1){
            if(checkDowload()){
                lastDownload = -1;
                //No hacer nada, la descarga se ha iniciado previamente y ya se ha completado
            }
            Log.e("", "startDownload: LA DESCARGA NO HA TERMINADO" );
        }else{
            Log.e("", "startDownload: INICIANDO DESCARGA" );
            this.filename = filename;
            Uri uri = Uri.parse(url);
            File dwFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Makes sure the public Downloads directory exists before the request targets it; the
            // result of mkdirs is not checked.
            dwFolder.mkdirs();

            // Allowed over Wi-Fi or mobile data but not while roaming, with a visible
            // notification. The file is saved as Downloads/filename, and enqueue's returned id
            // becomes the tracked download.
            lastDownload = mgr.enqueue(new DownloadManager.Request(uri)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                            | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false).setTitle("Demo")
                    .setDescription("Something useful. No, really.")
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE));
        }
    }

    public void queryStatus(View view) {

    }

    public void viewLog(View view) {
        // Opens the system list of downloads.
        mActivity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
    }

    BroadcastReceiver onNotificationClick = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            Toast.makeText(ctxt, "Ummmm...hi!",Toast.LENGTH_LONG).show();
        }
    };

    BroadcastReceiver onComplete = new BroadcastReceiver() {
        // On each completion broadcast, shows the PDF through the presenter only if the tracked
        // download succeeded, and toasts otherwise. The id is cleared in both cases, so a new
        // download can start.
        public void onReceive(Context ctxt, Intent intent) {
            Log.e("", "onReceive: RECIBIDO" );
            if(checkDowload()){
                Toast.makeText(ctxt, "Ready", Toast.LENGTH_LONG).show();
                mPresenter.showPdf(filename);
            }else{
                Toast.makeText(ctxt, "La descarga aun no ha finalizado o fallo, por favor vuelva a intentarlo", Toast.LENGTH_SHORT).show();
            }
            lastDownload = -1;
        }
    };

    /**
     * Maps the status column of the current cursor row to a message; any unlisted status gives the
     * "nowhere in sight" text. The cursor must already be on a row.
     */
    private String statusMessage(Cursor c) {
        String msg="???";

        switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            case DownloadManager.STATUS_FAILED:
                msg="Download failed!";
                break;

            case DownloadManager.STATUS_PAUSED:
                msg="Download paused!";
                break;

            case DownloadManager.STATUS_PENDING:
                msg="Download pending!";
                break;

            case DownloadManager.STATUS_RUNNING:
                msg="Download in progress!";
                break;

            case DownloadManager.STATUS_SUCCESSFUL:
                msg="Download complete!";
                break;

            default:
                msg="Download is nowhere in sight";
                break;
        }

        return(msg);
    }

    /**
     * Queries the manager for lastDownload and returns true only for STATUS_SUCCESSFUL. A null
     * cursor shows a toast and returns false. An empty cursor, as for id -1 or a removed download,
     * also returns false. A non-null cursor is always closed.
     */
    private Boolean checkDowload(){
        Boolean downloaded = false;
        Cursor c = mgr.query(new DownloadManager.Query().setFilterById(lastDownload));

        if (c == null) {
            Toast.makeText(mActivity, "Descarga no encontrada!", Toast.LENGTH_LONG).show();
        }
        else {
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                switch (status) {
                    case DownloadManager.STATUS_FAILED:
                        Log.e("", "checkDownload: STATUS_FAILED" );
                        downloaded = false;
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        Log.e("", "checkDownload: STATUS_PAUSED" );
                        downloaded = false;
                        break;
                    case DownloadManager.STATUS_PENDING:
                        Log.e("", "checkDownload: STATUS_PENDING" );
                        downloaded = false;
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Log.e("", "checkDownload: STATUS_RUNNING" );
                        downloaded = false;
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.e("", "checkDownload: STATUS_SUCCESSFUL" );
                        downloaded = true;
                        break;
                    default:
                        break;
                }
            }
            c.close();
        }
        return downloaded;
    }

}
