// Stand-in for the PDF view library (a renderer; its artifact is not served): a plain stand-in.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
