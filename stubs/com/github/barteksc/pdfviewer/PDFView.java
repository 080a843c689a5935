// Stand-in for the PDF view library (a renderer; its artifact is not served): a plain stand-in.
// It draws nothing; load() reads the file and sends one that is not a PDF to the error listener.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PDFView extends RelativeLayout {
    private File loadedFile;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** The file that the last load() opened, or null. */
    public File getLoadedFile() {
        return loadedFile;
    }

    public class Configurator {
        private final File file;
        private OnErrorListener onErrorListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onErrorListener = listener;
            return this;
        }

        public void load() {
            byte[] header = new byte[5];
            try (InputStream in = new FileInputStream(file)) {
                if (in.read(header) != header.length || !"%PDF-".equals(new String(header, StandardCharsets.US_ASCII))) {
                    throw new IOException("File is not a PDF: " + file);
                }
                loadedFile = file;
            } catch (IOException e) {
                loadedFile = null;
                if (onErrorListener != null) onErrorListener.onError(e);
            }
        }
    }
}
