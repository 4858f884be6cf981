/*
 * Callbacks around a PDF compression run: one at the start, then the result path and status.
 */
package com.example.pdfmaker.service.createpdf.interfaces;

public interface OnPDFCompressedInterface {
    public void pdfCompressionStarted();
    public void pdfCompressionEnded(String pdfPath, Boolean status);
}
