// Stand-in for the native pdfium behind android.graphics.pdf.PdfRenderer, which can't be had here: PDFBox reads and draws the pages.
package android.graphics.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(PdfDocumentProxy.class)
public class ShadowPdfDocumentProxy {
    private PDDocument doc;

    /** The bytes of the file behind an open descriptor (its number), read through /proc. */
    public static byte[] read(int fd) throws IOException {
        return Files.readAllBytes(Paths.get("/proc/self/fd/" + fd));
    }

    /** A wrong or missing password throws InvalidPasswordException. */
    public static PDDocument open(byte[] data, String password) throws IOException {
        return Loader.loadPDF(data, password == null ? "" : password);
    }

    /** A document proxy (its pointer is unused) over doc. */
    static PdfDocumentProxy proxy(PDDocument doc) {
        PdfDocumentProxy proxy = ReflectionHelpers.callConstructor(PdfDocumentProxy.class,
                ClassParameter.from(long.class, 0), ClassParameter.from(int.class, doc.getNumberOfPages()));
        ((ShadowPdfDocumentProxy) Shadow.extract(proxy)).doc = doc;
        return proxy;
    }

    /** Page sizes in points, turned with the page. */
    public static float[] size(PDDocument doc, int page) {
        PDPage p = doc.getPage(page);
        boolean turned = p.getRotation() % 180 != 0;
        return new float[]{turned ? p.getCropBox().getHeight() : p.getCropBox().getWidth(), turned ? p.getCropBox().getWidth() : p.getCropBox().getHeight()};
    }

    @Implementation
    protected int getPageWidth(int page) {
        return (int) size(doc, page)[0];
    }

    @Implementation
    protected int getPageHeight(int page) {
        return (int) size(doc, page)[1];
    }

    /** Draws the page over the bitmap's pixels inside the clip; transform holds the 9 values of a Matrix from page points to pixels. */
    @Implementation
    protected boolean render(int page, Bitmap bitmap, int left, int top, int right, int bottom, float[] t, int renderMode, int annotations, boolean formFields) {
        return draw(doc, page, bitmap, left, top, right, bottom, new AffineTransform(t[0], t[3], t[1], t[4], t[2], t[5]), new Color(0, true));
    }

    /** Renders the page with PDFBox (on background, the page area's colour) and lays it over dest with its alpha. */
    public static boolean draw(PDDocument doc, int page, Bitmap dest, int left, int top, int right, int bottom, AffineTransform t, Color background) {
        int w = dest.getWidth(), h = dest.getHeight();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.clipRect(left, top, right - left, bottom - top);
        g.transform(t);
        g.setBackground(background);
        try {
            new PDFRenderer(doc).renderPageToGraphics(page, g);
        } catch (IOException e) {
            return false;
        } finally {
            g.dispose();
        }
        int[] s = img.getRGB(0, 0, w, h, null, 0, w), d = new int[w * h];
        dest.getPixels(d, 0, w, 0, 0, w, h);
        for (int i = 0; i < d.length; i++) {
            int a = s[i] >>> 24, da = (d[i] >>> 24) * (255 - a) / 255, v = a + da << 24;
            for (int c = 0; c < 24 && a > 0; c += 8) {
                v |= ((s[i] >> c & 255) * a + (d[i] >> c & 255) * da) / (a + da) << c;
            }
            d[i] = a > 0 ? v : d[i];
        }
        dest.setPixels(d, 0, w, 0, 0, w, h);
        return true;
    }

    @Implementation
    protected void destroy() throws IOException {
        doc.close();
    }
}
