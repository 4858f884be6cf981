// Stand-in for pdfium-android's native libraries, which can't be had here: PDFBox reads and draws the pages.
package com.shockwave.pdfium;

import android.graphics.Bitmap;
import android.graphics.pdf.ShadowPdfDocumentProxy;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** A document handle is a key into docs; a page handle is the document handle shifted left 32 bits plus the page index. */
@Implements(PdfiumCore.class)
public class ShadowPdfiumCore {
    private final Map<Long, PDDocument> docs = new HashMap<>();
    private long lastHandle;

    /** The descriptor's number: the JVM's FileDescriptor has no Android "descriptor" field to read it from. */
    @Implementation
    protected static int getNumFd(ParcelFileDescriptor pfd) {
        return pfd.getFd();
    }

    @Implementation
    protected long nativeOpenDocument(int fd, String password) throws IOException {
        return nativeOpenMemDocument(ShadowPdfDocumentProxy.read(fd), password);
    }

    /** A wrong or missing password throws PdfPasswordException, as the viewer expects. */
    @Implementation
    protected long nativeOpenMemDocument(byte[] data, String password) throws IOException {
        try {
            docs.put(++lastHandle, ShadowPdfDocumentProxy.open(data, password));
            return lastHandle;
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException(e.getMessage());
        }
    }

    @Implementation
    protected void nativeCloseDocument(long doc) throws IOException {
        docs.remove(doc).close();
    }

    @Implementation
    protected int nativeGetPageCount(long doc) {
        return docs.get(doc).getNumberOfPages();
    }

    @Implementation
    protected long nativeLoadPage(long doc, int page) {
        return doc << 32 | page;
    }

    /** The page size in pixels at dpi (72 points an inch). */
    @Implementation
    protected Size nativeGetPageSizeByIndex(long doc, int page, int dpi) {
        float[] size = ShadowPdfDocumentProxy.size(docs.get(doc), page);
        return new Size((int) (size[0] * dpi / 72), (int) (size[1] * dpi / 72));
    }

    /** Draws the page, on white, stretched over width x height at (x, y) of the bitmap. */
    @Implementation
    protected void nativeRenderPageBitmap(long page, Bitmap bitmap, int dpi, int x, int y, int width, int height, boolean annotations) {
        PDDocument doc = docs.get(page >>> 32);
        float[] size = ShadowPdfDocumentProxy.size(doc, (int) page);
        AffineTransform t = new AffineTransform(width / size[0], 0, 0, height / size[1], x, y);
        ShadowPdfDocumentProxy.draw(doc, (int) page, bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), t, Color.WHITE);
    }

    @Implementation
    protected String nativeGetDocumentMetaText(long doc, String tag) {
        return "";
    }

    @Implementation
    protected long[] nativeGetPageLinks(long page) {
        return new long[0];
    }
}
