/*
 * Listener for the start of PDF creation and for its end, with a success flag and the output path.
 */
package com.example.pdfmaker.service.createpdf.interfaces;

public interface OnPDFCreatedInterface {
    public void onPDFCreationStarted();
    public void onPDFCreated(boolean success, String pdfPath);
}
