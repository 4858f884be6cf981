/*
 * Builds a PDF in the background from a list of image files, one image per page. The constructor
 * copies the options from ImageToPDFOptions. reConfig then overrides page size, JPEG quality,
 * page-number style, margins and password state, using the PdfConfigModel tied to the PdfFile or
 * else the global settings. doInBackground builds the full output path and page rectangles, and
 * sets up optional AES-128 encryption and a watermark page event. It then re-encodes, scales and
 * centers each image and draws a page number for it. The listener hears onPDFCreationStarted
 * before the work and onPDFCreated with mSuccess and the final path afterwards.
 */
package com.example.pdfmaker.service.createpdf.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.model.Watermark;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.PdfConfigModel;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.RectangleReadOnly;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * None of the three String type parameters carries data: the params are ignored and the result is
 * null.
 */
public class CreatePdf extends AsyncTask<String, String, String> {

    private final ArrayList<String> mImagesUri;
    private final String mFileName;
    /**
     * This holds the output folder until setFilePath appends the file name and ".pdf". The folder
     * string needs a trailing separator, or the name is glued onto the last folder name.
     */
    private String mPath;
    private String mPassword;
    PdfConfigModel mPdfConfigModel;
    private String mQualityString;
    private final OnPDFCreatedInterface mOnPDFCreatedInterface;
    private String mPageSize;
    private boolean mPasswordProtected;
    /**
     * Set true in onPreExecute, cleared only when doInBackground catches an exception, and
     * reported in onPostExecute.
     */
    private boolean mSuccess;
    private final int mBorderWidth;
    private final Boolean mWatermarkAdded;
    private final Watermark mWatermark;
    private int mMarginTop;
    private int mMarginBottom;
    private int mMarginRight;
    private int mMarginLeft;
    private final String mImageScaleType;
    /**
     * Null turns page numbers off in addPageNumber. An empty string selects the plain number
     * format in getPhrase.
     */
    private String mPageNumStyle;
    private String mMasterPwd;

    private final int mPageColor;
    /**
     * JPEG quality from 0 to 100, used to re-encode each image. Only reConfig sets it.
     */
    private int mQuality;

    /**
     * Custom page size in points. Both mWidth and mHeight must be positive for it to replace the
     * portrait rectangle.
     */
    private final int mWidth;
    private final int mHeight;

    PdfFile mPdfFile;

    private boolean mIsAutoAddWatermark = true;

    /**
     * Same as the five-argument constructor, with automatic watermarking switched on.
     */
    public CreatePdf(ImageToPDFOptions imageToPDFOptions, String path, PdfFile pdfFile, OnPDFCreatedInterface onPDFCreatedInterface) {
        this(imageToPDFOptions, path, pdfFile, onPDFCreatedInterface, true);
    }

    /**
     * All option values are copied first. reConfig then overwrites some of them, so the config
     * model wins over imageToPDFOptions for page size, page-number style, password state and, when
     * its margin setting is 1, margins.
     */
    public CreatePdf(ImageToPDFOptions imageToPDFOptions, String path, PdfFile pdfFile, OnPDFCreatedInterface onPDFCreatedInterface, boolean autoAddWatermark) {
        mPdfFile = pdfFile;
        mImagesUri = imageToPDFOptions.getImagesUri();
        mFileName = imageToPDFOptions.getOutFileName();
        mPassword = imageToPDFOptions.getPassword();
        mQualityString = imageToPDFOptions.getQualityString();
        mOnPDFCreatedInterface = onPDFCreatedInterface;
        mPageSize = imageToPDFOptions.getPageSize();
        mPasswordProtected = imageToPDFOptions.isPasswordProtected();
        mBorderWidth = imageToPDFOptions.getBorderWidth();
        mWatermarkAdded = imageToPDFOptions.isWatermarkAdded();
        mWatermark = imageToPDFOptions.getWatermark();
        mMarginTop = imageToPDFOptions.getMarginTop();
        mMarginBottom = imageToPDFOptions.getMarginBottom();
        mMarginRight = imageToPDFOptions.getMarginRight();
        mMarginLeft = imageToPDFOptions.getMarginLeft();
        mImageScaleType = imageToPDFOptions.getImageScaleType();
        mPageNumStyle = imageToPDFOptions.getPageNumStyle();
        mMasterPwd = imageToPDFOptions.getMasterPwd();
        mPageColor = imageToPDFOptions.getPageColor();
        mWidth = imageToPDFOptions.getWidth();
        mHeight = imageToPDFOptions.getHeight();
        mPath = path;
        mIsAutoAddWatermark = autoAddWatermark;
        reConfig();
    }

    // automatic event
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Reset here so that only a failure caught in doInBackground can turn it false.
        mSuccess = true;

        // notify the listener that creation has started
        mOnPDFCreatedInterface.onPDFCreationStarted();
    }

    /**
     * Creates the output folder if needed, then changes mPath in place to the full file path. It
     * must run only once, because a second call would append the name again.
     */
    private void setFilePath() {
        File file = new File(mPath);
        if (!file.exists()) {
            // Create the storage directory if it does not exist
            boolean mkdir = file.mkdirs();
            System.out.println("setFilePath:" + mkdir);
        }
        mPath = mPath + mFileName + ".pdf";
    }

    /**
     * Uses the PdfFile's own config when a PdfFile is given, otherwise the global PDF settings.
     */
    private void reConfig() {
        if (mPdfFile != null) {
            mPdfConfigModel = mPdfFile.readPdfConfig();
        } else {
            mPdfConfigModel = PdfConfigModel.readPdfSettingConfig();
        }

        mPageSize = mPdfConfigModel.pageSize;


        // 图像质量
        mQuality = 90;
        // Quality setting 1 gives 70 and 2 gives 50. Any other value, such as 0, keeps 90.
        if (mPdfConfigModel.quality == 1) {
            mQuality = 70;
        } else if (mPdfConfigModel.quality == 2) {
            mQuality = 50;
        }


        // Any non-zero number setting makes the style non-null, which turns page numbers on. The
        // same setting then picks the alignment in addPageNumber.
        if (mPdfConfigModel.number != 0) {
            mPageNumStyle = "";
        }

        // Margin setting 1 forces 15-point margins on all four sides. Otherwise the option values
        // stay.
        if (mPdfConfigModel.margin == 1) {
            mMarginBottom = 15;
            mMarginRight = 15;
            mMarginLeft = 15;
            mMarginTop = 15;
        }


        // Encryption is on only when a PdfFile with a non-empty password was given. doInBackground
        // reads that password straight from mPdfFile.
        mPasswordProtected = mPdfFile != null && !Utility.isNullOrEmpty(mPdfFile.password);

        if (PackageConfigUtils.isPackageScanner()) {
            mPasswordProtected = mPdfFile != null && !Utility.isNullOrEmpty(mPdfFile.password);
        }

    }

    // Inside the doInBackground()
    // we will be creating a pdf.
    @Override
    protected String doInBackground(String... strings) {
        setFilePath();
        Log.v("stage 1", "store the pdf in sd card");
        Rectangle pageRect;

        // The two foolscap names map to fixed sizes in points. Any other name is resolved by
        // iText's PageSize.getRectangle.
        if ("American Foolscap".equals(mPageSize)) {
            pageRect = new Rectangle(new RectangleReadOnly(613f, 936f));
        } else if ("Europe Foolscap".equals(mPageSize)) {
            pageRect = new Rectangle(new RectangleReadOnly(649f, 936f));
        } else {
            pageRect = new Rectangle(PageSize.getRectangle(mPageSize));
        }

        // The landscape rectangle is taken from the named size before any custom width and height
        // can replace pageRect.
        Rectangle pageRectReverse = pageRect.rotate();
        pageRectReverse.setBackgroundColor(getBaseColor(mPageColor));
        // Direction 2 starts the document in landscape. Every other value starts it in portrait.
        Rectangle documentRect = mPdfConfigModel.direction == 2 ? pageRectReverse : pageRect;

        // documentRect is already chosen at this point. So mWidth by mHeight is used only in
        // direction 0, and only for portrait images.
        if (mWidth > 0 && mHeight > 0) {
            pageRect = new Rectangle(new RectangleReadOnly(mWidth, mHeight));
        }
        pageRect.setBackgroundColor(getBaseColor(mPageColor));

        // creating the document which is of retrieved pagesize
        Document document = new Document(documentRect, mMarginLeft, mMarginRight, mMarginTop, mMarginBottom);
        Log.v("stage 2", "Document Created");
        document.setMargins(mMarginLeft, mMarginRight, mMarginTop, mMarginBottom);
        try {
            Log.v("Stage 3", "Pdf writer");
            PdfWriter pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(mPath));
            // iText needs encryption set before document.open(). The user password is the PdfFile
            // password. The owner password is mMasterPwd, or the user password again when no
            // master password is set. Readers may print and copy.
            if (mPasswordProtected) {
                pdfWriter.setEncryption(mPdfFile.password.getBytes(), Utility.isNullOrEmpty(mMasterPwd) ? mPdfFile.password.getBytes() : mMasterPwd.getBytes(), PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY, PdfWriter.ENCRYPTION_AES_128);
                Log.v("Stage 3.1", "Set Encryption");
            }
            // The watermark is drawn by a page event registered before the document opens.
            if (mWatermarkAdded) {
                WatermarkPageEvent event = new WatermarkPageEvent();
                event.setWatermark(mWatermark);
                pdfWriter.setPageEvent(event);
            }
            document.open();
            Log.v("Stage 4", "Document opened");

            for (int i = 0; i < mImagesUri.size(); i++) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // Each file is decoded and re-encoded as JPEG at mQuality, whatever its source
                // format. decodeFile returns null for an unreadable file, which throws here and
                // fails the whole run.
                BitmapFactory.decodeFile(mImagesUri.get(i)).compress(Bitmap.CompressFormat.JPEG, mQuality, jpeg);
                Image image = Image.getInstance(jpeg.toByteArray());
                image.setCompressionLevel(9);
                image.setBorder(Image.BOX);
                image.setBorderWidth(mBorderWidth);
                // In direction 0 each page follows its image: an image wider than tall gets the
                // landscape rectangle, otherwise the portrait one. Other directions keep the
                // document size.
                if (mPdfConfigModel.direction == 0) {
                    if (image.getWidth() > image.getHeight()) {
                        document.setPageSize(pageRectReverse);
                    } else {
                        document.setPageSize(pageRect);
                    }
                }
                // A new page size only takes effect at newPage, so setPageSize must come first.
                document.newPage();

                Rectangle rectangle = document.getPageSize();
                Log.v("Stage 6", "Image path adding");

                // The usable area is the page minus the margins. For example, A4 portrait at 595 x
                // 842 with 15-point margins leaves 565 x 812.
                float scalerWidth = document.getPageSize().getWidth() - (mMarginLeft + mMarginRight);
                float scalerHeight = document.getPageSize().getHeight() - (mMarginBottom + mMarginTop);
                // maintain_aspect_ratio fits the image inside the area and keeps its proportions.
                // Any other value stretches it to fill the area exactly.
                if (mImageScaleType.equals("maintain_aspect_ratio")) {
                    image.scaleToFit(scalerWidth, scalerHeight);
                } else {
                    image.scaleAbsolute(scalerWidth, scalerHeight);
                }

                // Centers the image on the whole page, so margins shrink it but do not shift it.
                // For example, a 400-wide image on a 595-wide page sits at x = 97.5.
                image.setAbsolutePosition((rectangle.getWidth() - image.getScaledWidth()) / 2,
                        (rectangle.getHeight() - image.getScaledHeight()) / 2);
                Log.v("Stage 7", "Image Alignments");
                // The page number goes on the direct content before the image is added.
                // writer.getPageNumber() gives the current page.
                addPageNumber(rectangle, pdfWriter, image.getScaledWidth(), image.getScaledHeight());
                document.add(image);

                if (mIsAutoAddWatermark && !GlobalSetting.isVip) {
                }
                // iText ignores newPage on a page with no content, so this call and the next
                // iteration's call do not leave blank pages, and the next setPageSize still
                // applies.
                document.newPage();

            }
            Log.v("Stage 8", "Image adding");

            document.close();

            Log.v("Stage 7", "Document Closed" + mPath);
            Log.v("Stage 8", "Record inserted in database");

        } catch (Exception e) {
            // Any failure marks the run as failed, but the document is still closed so the output
            // stream is released. The partial file stays at mPath, and a close error is only
            // printed.
            e.printStackTrace();
            mSuccess = false;
            try {
                document.close();
            } catch (Exception closeException) {
                closeException.printStackTrace();
            }
        }
        // The outcome travels to onPostExecute through mSuccess and mPath, not through this return
        // value.
        return null;
    }

    /**
     * Writes text in 11-point type near the bottom-right corner, with an offset from the right
     * edge that scales with the page width.
     */
    private void addWatermark(PdfWriter writer, Rectangle rectangle) {
        PdfContentByte canvas = writer.getDirectContent();
        canvas.beginText();
        try {
            BaseFont baseFont;
            String lang = Locale.getDefault().getLanguage();
            // English locales get the bundled Roboto font, embedded. Other locales fall back to
            // BaseFont.createFont(), which is iText's default Helvetica.
            if (lang.startsWith("en")) {
                baseFont = BaseFont.createFont("assets/font/Roboto-Regular.ttf", "utf-8", BaseFont.EMBEDDED);
            } else {
                baseFont = BaseFont.createFont();
            }
            canvas.setFontAndSize(baseFont, 11);
            Rectangle pageSize = writer.getPageSize();
            // The scale is relative to a 595-point width. On an 842-wide landscape page widthZoom
            // is about 1.415 and x is about 36.8, against 26 on A4 portrait.
            float widthZoom = rectangle.getWidth() * 1f / 595 * 1;
            float x = widthZoom * (20 + 6);
            canvas.showTextAligned(Element.ALIGN_RIGHT,
                    "",
                    pageSize.getRight() - x,
                    10,
                    0);
            canvas.setColorFill(BaseColor.BLACK);
            canvas.endText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the label 25 points above the page bottom. The position depends only on the page width
     * and the number setting, not on the image size.
     */
    private void addPageNumber(Rectangle page, PdfWriter writer, float width, float scaledHeight) {
        if (mPageNumStyle != null) {
            float height = page.getHeight();
            float pageWidth = page.getWidth();
            float number = page.getHeight();
            int type;
            float position;
            // Setting 1 anchors the label left at x = 10, and 2 centers it, for example at 297.5
            // on a 595-wide page. Setting 3 right-aligns it at 575 on that page. Any other value
            // uses x = 10 with ALIGN_BOTTOM.
            if (mPdfConfigModel.number == 1) {
                type = Element.ALIGN_LEFT;
                position = 10;
            } else if (mPdfConfigModel.number == 2) {
                position = (page.getRight() + page.getLeft()) / 2;
                type = Element.ALIGN_CENTER;
            } else if (mPdfConfigModel.number == 3) {
                position = pageWidth - 20;
                type = Element.ALIGN_RIGHT;
            } else {
                position = 10;
                type = Element.ALIGN_BOTTOM;

            }

            ColumnText.showTextAligned(writer.getDirectContent(),
                    type,
                    getPhrase(writer, mPageNumStyle, mImagesUri.size()),
                    position,
                    25,
                    0);
        }
    }

    /**
     * The total is the image count, which equals the page count because each image gets one page.
     * For page 3 of 10 the styles give "3 of 10", "Page 3 of 10" or, for an empty or unknown
     * style, "3".
     */
    private Phrase getPhrase(PdfWriter writer, String pgNumStyle, int size) {
        Phrase p;
        // pgNumStyle must be non-null here; addPageNumber checks this before calling.
        switch (pgNumStyle) {
            case "pg_num_style_x_of_n":
                p = new Phrase(String.format("%d of %d",
                        writer.getPageNumber(), size));
                break;
            case "pg_num_style_page_x_of_n":
                p = new Phrase(String.format("Page %d of %d", writer.getPageNumber(), size));
                break;
            default:
                p = new Phrase(String.format("%d", writer.getPageNumber()));
                break;
        }
        return p;
    }

    // Automatic Event
    @Override
    protected void onPostExecute(String s) {
        // Runs on the main thread after doInBackground. It reports the full file path even when
        // creation failed, so the listener must check the flag.
        super.onPostExecute(s);

        // on below line we are passing the status of creation
        // and the location of the pdf.
        mOnPDFCreatedInterface.onPDFCreated(mSuccess, mPath);
    }

    /**
     * Keeps only the red, green and blue channels of the Android color int, so alpha is dropped.
     * For example, 0xFFFF0000 becomes BaseColor(255, 0, 0).
     */
    private BaseColor getBaseColor(int color) {
        return new BaseColor(Color.red(color), Color.green(color), Color.blue(color));
    }

}
