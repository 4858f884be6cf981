/*
 * An iText page event that, once setWatermark has been called, writes the watermark's text onto
 * each page's direct content at the end of the page, so the text lies above what the page drew.
 * The watermark must be set before the first page ends, since onEndPage reads its fields without a
 * null check.
 */
package com.example.pdfmaker.service.createpdf.util;

import com.example.pdfmaker.service.createpdf.model.Watermark;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Draws the watermark text over each page as the page ends, centred on the page.
 */
public class WatermarkPageEvent extends PdfPageEventHelper {

    private Watermark mWatermark;

    public void setWatermark(Watermark watermark) {
        mWatermark = watermark;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        Rectangle rect = document.getPageSize();
        // A new Helvetica regular font is built for every page from the watermark's size and
        // colour.
        Font font = new Font(Font.FontFamily.HELVETICA, mWatermark.textSize, Font.NORMAL, mWatermark.textColor);
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
                new Phrase(mWatermark.watermarkText, font),
                (rect.getLeft() + rect.getRight()) / 2, (rect.getBottom() + rect.getTop()) / 2,
                mWatermark.rotationAngle);
    }
}
