// Stand-in for the open step of PdfRenderer's native pdfium, which can't be had here: the descriptor stays attached and PDFBox reads the file.
package android.graphics.pdf;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@Implements(PdfProcessor.class)
public class ShadowPdfProcessor {
    @RealObject
    private PdfProcessor realObject;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        try {
            ReflectionHelpers.setField(realObject, "mPdfDocument",
                    ShadowPdfDocumentProxy.proxy(ShadowPdfDocumentProxy.open(ShadowPdfDocumentProxy.read(input.getFd()), params == null ? null : params.getPassword())));
        } catch (InvalidPasswordException e) {
            throw new SecurityException("Password required to access document");
        } catch (IOException e) {
            throw new IOException("Unable to load the document!", e);
        }
    }
}
