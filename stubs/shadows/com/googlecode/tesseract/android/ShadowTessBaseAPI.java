// Stand-in for tess-two's tesseract native library, which can't be had here: recognition is handed on to
// Debian's tesseract (packages tesseract-ocr, -eng, -por, -spa), run on the same tessdata folder and language.
package com.googlecode.tesseract.android;

import com.googlecode.leptonica.android.ShadowReadFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@Implements(TessBaseAPI.class)
public class ShadowTessBaseAPI {
    private String dataPath;
    private String language;
    private byte[] png;

    @Implementation
    protected long nativeConstruct() {
        return 1;
    }

    /**
     * Ignores ocrEngineMode and always reports success without loading any trained data, unlike
     * tess-two's native init. A missing language file only surfaces when tesseract exits nonzero
     * in nativeGetUTF8Text.
     */
    @Implementation
    protected boolean nativeInitOem(long data, String dataPath, String language, int ocrEngineMode) {
        this.dataPath = dataPath;
        this.language = language;
        return true;
    }

    @Implementation
    protected void nativeSetImagePix(long data, long pix) {
        png = ShadowReadFile.PNGS.remove(pix);
    }

    @Implementation
    protected String nativeGetUTF8Text(long data) throws IOException, InterruptedException {
        File image = File.createTempFile("tess", ".png");
        try {
            Files.write(image.toPath(), png);
            Process tesseract = new ProcessBuilder("tesseract", image.getPath(), "stdout",
                    "--tessdata-dir", dataPath + "tessdata", "-l", language)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) throw new IOException("tesseract failed on " + language);
            return text;
        } finally {
            image.delete();
        }
    }
}
