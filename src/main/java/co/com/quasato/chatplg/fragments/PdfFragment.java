/*
 * Dialog that shows a PDF already stored in the chat download folder. onCreateView inflates the
 * layout, takes the context from the view, wires the close button and loads the file named by the
 * "filename" argument. onStart then sizes the dialog window from the "width" and "height"
 * arguments. The arguments are read once in onCreateView and reused in onStart, so onCreateView
 * must run first.
 */
package co.com.quasato.chatplg.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import co.com.quasato.chatplg.chat.ChatPT;
import co.com.jaltevio.R;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;

import java.io.File;

public class PdfFragment extends DialogFragment {

    /**
     * Manejar loading error para el pdfview
     */
    OnErrorListener errorListener = new OnErrorListener() {
        // Called asynchronously by the viewer when loading fails. Password-protected files are
        // detected by comparing the exception's simple class name, not by type, and get their own
        // message; all other failures get a generic one. It relies on mContext, which is set only
        // in onCreateView.
        @Override
        public void onError(Throwable t) {
            if(t.getClass().getSimpleName().equals("PdfPasswordException")){
                Toast.makeText(mContext,"El archivo no se ha podido abrir debido a que esta protegido por contraseña",Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(mContext,"Ha ocurrido un error al abrir el archivo",Toast.LENGTH_LONG).show();
            }
            Log.e("", "onError: ON LOAD PDF " + t.getClass().getSimpleName() ,t);

        }
    };
    /**
     * Taken from the inflated view and used only for toasts.
     */
    Context mContext;
    ImageButton btnClose;
    PDFView pdfView;
    String url;
    Bundle args;
    public PdfFragment() {}

    /**
     * Resolves the name against ChatPT.DOWNLOAD_FOLDER, so "a.pdf" becomes DOWNLOAD_FOLDER/a.pdf.
     * A missing or unreadable file is skipped with no message. Exceptions thrown while setting up
     * the load are shown as a toast; errors during loading arrive later through errorListener.
     */
    public void loadPDF(String filename){
        Log.d("", "loadPDF: " + filename);
        try {
            File file = new File(new File(ChatPT.DOWNLOAD_FOLDER),filename);
            if (file.exists() && file.canRead()) {
                Log.e("", "loadPDF: READING FILE" );
                // Vertical scrolling, double-tap zoom, opening on the first page.
                pdfView.fromFile(file).enableSwipe(true)
                        .swipeHorizontal(false)
                        .enableDoubletap(true)
                        .defaultPage(0)
                        .onError(errorListener)
                        .load();
            }
        } catch (Exception ex) {
            Toast.makeText(mContext, "Ha ocurrido un error al abrir el archivo, por favor vuelva a intentarlo", Toast.LENGTH_SHORT).show();
            Log.e("", "loadPDF: ", ex);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pdf,container,false);
        mContext = v.getContext();
        this.pdfView = v.findViewById(R.id.pdfView);
        this.btnClose = v.findViewById(R.id.btnClosePdf);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // pdfView and mContext are assigned above, so they exist before loadPDF uses them.
        this.args = getArguments();
        loadPDF(args.getString("filename",""));
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Defaults to 50 by 50 when no size was passed. The values go straight to
        // Window.setLayout, which takes pixels or layout constants.
        int width = args.getInt("width", 50);
        int height = args.getInt("height", 50);
        getDialog().getWindow().setLayout(width, height);
    }
}
