/*
 * Robolectric tests for turning a saved document into a PDF. The paths covered are the page list's
 * convert popup, sharing, preview and compress in `EditShareActivity`, the settings screen's
 * effect on the next PDF, and `CreatePdf` run directly. The nested `Media` provider is registered
 * under the MediaStore authority, so every PDF the app saves becomes a real file that the tests
 * open with iText. `document` writes noisy page images of distinct widths, which lets
 * `assertPages` identify each page by its image width. `until` polls while the app's background
 * threads work and pumps the main looper; `next` and `shared` are built on it. The static fields
 * `doc` and `path` carry results from the helpers to the tests, and `setUp` resets app state and
 * the file list before each test.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.activity.CreateSuccessActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.PdfPageSizeActivity;
import com.example.pdfmaker.activity.PdfSettingActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.utils.JsonToEntity;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfConfigModel;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PdfOutputTest {

    /** Stands in for the device's MediaStore: an inserted row is a file under its RELATIVE_PATH. */
    public static class Media extends ContentProvider {
        /**
         * The index of a file in this list is the id appended to the Uri that `insert` returns,
         * and `openFile` uses that id to find the file again. The list is static because
         * Robolectric creates the provider instance, and `setUp` clears it between tests.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            File dir = Environment.getExternalStoragePublicDirectory(v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            File file = new File(dir, name + ".pdf");
            // Only files already on disk count as taken. For example, if Doc.pdf exists the next
            // name is "Doc (1).pdf", then "Doc (2).pdf".
            for (int n = 1; file.exists(); n++) file = new File(dir, name + " (" + n + ").pdf");
            // The directory must exist before the app writes through `openFile`.
            dir.mkdirs();
            files.add(file);
            // The first insert gets id 0, the second id 1, and so on. That is why tests read
            // `Media.files.get(0)` and `get(1)` in save order.
            return ContentUris.withAppendedId(uri, files.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // `parseMode` turns the mode string, such as "w" or "r", into open flags. The id is
            // the list index, so an unknown id fails in `List.get`.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * The other provider operations do nothing; `query` returns no cursor.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // The app is reset first, then the file list is cleared, and the provider is registered
        // last, so inserts made during the test land in `Media`.
        AppRun.fresh();
        Media.files.clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /**
     * Set by `document`, so tests can look the document up by id after the app has changed it.
     */
    static PdfFile doc;

    /** A document as the import saves it: page images, then its pdf_file and image_file rows. */
    static PdfFile document(int pages) throws Exception {
        ArrayList<ImageFile> list = new ArrayList<>();
        // The seed is the page count, so a given page count always yields the same noise. Random
        // pixels keep the JPEG large, so the quality settings make a measurable difference in
        // image bytes.
        Random random = new Random(pages);
        for (int i = 0; i < pages; i++) {
            // Page i is 1000 + i pixels wide and 1300 high. For example, page 0 is 1000 wide and
            // page 2 is 1002 wide, which `assertPages` checks as 999 + i for 1-based page numbers.
            int[] noise = new int[(1000 + i) * 1300];
            // ORing with 0xFF000000 sets the alpha byte, so every pixel is opaque.
            for (int p = 0; p < noise.length; p++) noise[p] = random.nextInt() | 0xFF000000;
            Bitmap bmp = Bitmap.createBitmap(noise, 1000 + i, 1300, Bitmap.Config.ARGB_8888);
            File f = new File(PathUtils.getFilterRootPath(), "page" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ImageFile img = new ImageFile();
            img.imagePath = f.getPath();
            list.add(img);
        }
        return doc = PdfFile.saveNewPdfFile(list, "Doc");
    }

    /** The first row of Home's document list. */
    static View row(NewTabMainActivity home) {
        RecyclerView rv = home.findViewById(R.id.pdfRecyclerView);
        // Lays the list out at a fixed size so that its first view holder exists; an unlaid-out
        // RecyclerView has none.
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Home, then the document's row, to its page list. */
    static PageListActivity openFromHome() {
        NewTabMainActivity home = AppRun.home();
        row(home).performClick();
        return (PageListActivity) AppRun.follow(home);
    }

    /** Runs the main looper while the app's threads work, until {@code done}. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Allows at most 300 rounds of a 100 ms sleep plus one looper step, which is about 30
        // seconds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            AppRun.idle(1);
        }
        // The final check makes a timeout fail the test rather than let it continue with missing
        // results.
        assertTrue(done.getAsBoolean());
    }

    /** The screen that {@code from} starts once the app's work ends. */
    static Activity next(Activity from) throws InterruptedException {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return AppRun.follow(from);
    }

    /** The intent that {@code from} hands to the system share sheet (Share2's chooser, request 260). */
    static Intent shared(Activity from) throws InterruptedException {
        // Waits specifically for a chooser. Any other activity started for a result does not end
        // the wait.
        until(() -> shadowOf(from).peekNextStartedActivityForResult() != null
                && Intent.ACTION_CHOOSER.equals(shadowOf(from).peekNextStartedActivityForResult().intent.getAction()));
        ShadowActivity.IntentForResult chooser = shadowOf(from).getNextStartedActivityForResult();
        // The same chooser is also recorded as a plain started activity, and it is taken off that
        // queue so a later `next` or `follow` on this activity does not pick it up.
        shadowOf(from).getNextStartedActivity();
        assertEquals(260, chooser.requestCode);
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The content of the popup window shown last. */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The page list's "Convert to PDF": its popup of PDF options, which {@code options} sets. */
    static CreateSuccessActivity convert(PageListActivity list, Consumer<View> options) throws Exception {
        // The order is: open the popup, idle once so it exists, apply the options, then tap
        // convert and wait for the success screen.
        list.findViewById(R.id.rl_convert_pdf).performClick();
        AppRun.idle(1);
        View menu = popup();
        options.accept(menu);
        menu.findViewById(R.id.tv_convert_pdf).performClick();
        return (CreateSuccessActivity) next(list);
    }

    @Test
    public void savePdfToDevice() throws Exception {
        document(3);
        CreateSuccessActivity done = convert(openFromHome(), menu -> {
            menu.findViewById(R.id.ll_password).performClick();
            ((EditText) menu.findViewById(R.id.et_pwd)).setText("secret");
            menu.findViewById(R.id.ll_white_margin).performClick();
            menu.findViewById(R.id.ll_orientation).performClick();
            popup().findViewById(R.id.ll_orientation_landscape).performClick();
            menu.findViewById(R.id.ll_quality).performClick();
            popup().findViewById(R.id.ll_low).performClick();
        });
        assertNotNull(done);
        // The save is expected at Documents/PDF Maker/Doc.pdf, and it must be the only file
        // inserted.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PDF Maker/Doc.pdf");
        assertEquals(Media.files, List.of(saved));
        PdfReader pdf = new PdfReader(saved.getPath(), "secret".getBytes());
        assertPages(pdf, 3);
        assertTrue(pdf.isEncrypted());
        Rectangle page = pdf.getPageSizeWithRotation(1);
        // Landscape swaps the sides, so the page width equals the A4 height.
        assertEquals(PageSize.A4.getHeight(), page.getWidth(), 0.1);
        // With the white margin on, the image is drawn 15 pt up from the bottom edge.
        assertEquals(15, imageBox(pdf, 1)[1], 0.1);
        // Neither no password nor the string used as the master password in the `CreatePdf` test
        // opens this file.
        assertThrows(BadPasswordException.class, () -> new PdfReader(saved.getPath()));
        assertThrows(BadPasswordException.class, () -> new PdfReader(saved.getPath(), "PDF Maker".getBytes()));
        PdfFile row = DBService.getInstance().queryPdfById(doc.id);
        assertEquals("secret", row.password);
        assertTrue(new File(row.filePath).isFile());
        PdfConfigModel config = row.readPdfConfig();
        // Expected config values after choosing landscape, margin and low quality, in that order.
        assertEquals(List.of(2, 1, 2), List.of(config.direction, config.margin, config.quality));
        done.findViewById(R.id.shareView).performClick();
        Uri uri = shared(done).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared copy is encrypted the same way as the saved file.
        assertThrows(BadPasswordException.class, () -> new PdfReader(done.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void editShareWithoutADocumentClosesCleanly() {
        // Started with no extras, the screen finishes itself during setup, and the rest of its
        // lifecycle must still run without throwing.
        ActivityController<EditShareActivity> edit = Robolectric.buildActivity(EditShareActivity.class).setup();
        assertTrue(edit.get().isFinishing());
        edit.pause().stop().destroy();
    }

    @Test
    public void shareDocumentAsPdf() throws Exception {
        document(3);
        NewTabMainActivity home = AppRun.home();
        // The row's share icon shares the PDF straight from Home without opening the page list,
        // and the result is unencrypted.
        row(home).findViewById(R.id.img_share).performClick();
        Uri uri = shared(home).getParcelableExtra(Intent.EXTRA_STREAM);
        assertPages(new PdfReader(home.getContentResolver().openInputStream(uri)), 3);
    }

    @Test
    public void previewConvertAndCompressInEditShare() throws Exception {
        document(3);
        PageListActivity list = openFromHome();
        list.findViewById(R.id.rl_convert_pdf).performClick();
        AppRun.idle(1);
        View menu = popup();
        menu.findViewById(R.id.ll_password).performClick();
        ((EditText) menu.findViewById(R.id.et_pwd)).setText("secret");
        // Preview, unlike convert, opens `EditShareActivity` with one list row per page.
        menu.findViewById(R.id.tv_preview).performClick();
        EditShareActivity edit = (EditShareActivity) AppRun.follow(list);
        assertEquals(3, ((ListView) edit.findViewById(R.id.lv_data)).getAdapter().getCount());

        edit.findViewById(R.id.rl_compress).performClick();
        // Waits for the compress popup to show its size estimate, which ends in "MB)".
        AppRun.settle();
        View compress = popup();
        assertTrue(((TextView) compress.findViewById(R.id.tv_compress_size)).getText().toString().endsWith("MB)"));
        compress.findViewById(R.id.ll_compress_size).performClick();
        AppRun.idle(1);
        assertTrue(((RadioButton) compress.findViewById(R.id.rdo_compress)).isChecked());
        edit.findViewById(R.id.ll_share).performClick();
        Uri uri = shared(edit).getParcelableExtra(Intent.EXTRA_STREAM);
        // After choosing compress, the shared PDF still has every page in order and still requires
        // "secret".
        assertPages(new PdfReader(edit.getContentResolver().openInputStream(uri), "secret".getBytes()), 3);

        edit.findViewById(R.id.rl_topdf).performClick();
        assertEquals(CreateSuccessActivity.class, next(edit).getClass());
        // The first result of an unfiltered search is taken as the document that to-PDF just made.
        PdfFile made = DBService.getInstance().searchPdfFile("", false).get(0);
        assertEquals(made.fileName, DBService.getInstance().queryPdfById(made.id).fileName);
        assertEquals("secret", made.password);
        assertEquals(3, DBService.getInstance().getImageFileLists(made.id).size());
        assertPages(new PdfReader(made.filePath, "secret".getBytes()), 3);
    }

    /** Each page shows one image, the document's page images in order (told apart by their widths). */
    static void assertPages(PdfReader pdf, int n) {
        assertEquals(n, pdf.getNumberOfPages());
        for (int i = 1; i <= n; i++) {
            PdfDictionary images = pdf.getPageResources(i).getAsDict(PdfName.XOBJECT);
            // Takes the first image in the page's XObject resources. Page 1 must be 1000 wide,
            // page 2 must be 1001 wide, and so on.
            assertEquals(999 + i, images.getAsStream(images.getKeys().iterator().next()).getAsNumber(PdfName.WIDTH).intValue());
        }
    }

    @Test
    public void pdfSettingsShapeTheNextPdf() throws Exception {
        document(3);
        // Only the password field is opened and no text is typed, so this first save opens without
        // a password further down.
        CreateSuccessActivity done = convert(openFromHome(), menu -> menu.findViewById(R.id.ll_password).performClick());
        done.findViewById(R.id.img_pdf_set).performClick();
        PdfSettingActivity set = (PdfSettingActivity) AppRun.follow(done);
        set.findViewById(R.id.ll_pdf_page_number).performClick();
        // Page numbering leads to `VipActivity` instead of a setting.
        assertEquals(VipActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        set.findViewById(R.id.ll_pdf_page_size).performClick();
        PdfPageSizeActivity sizes = (PdfPageSizeActivity) AppRun.follow(set);
        ((ListView) sizes.findViewById(R.id.lv_data)).performItemClick(null, 2, 2);
        sizes.findViewById(R.id.tv_ok).performClick();
        // Robolectric does not pass results between activities, so the size screen's result is
        // delivered to the settings screen by hand; the same happens on the way back to `done`.
        shadowOf(set).receiveResult(sizes.getIntent(), Activity.RESULT_OK, shadowOf(sizes).getResultIntent());
        set.findViewById(R.id.ll_pdf_page_direction).performClick();
        // The option tagged "2" is expected to become direction 2, and the option tagged "1" below
        // becomes quality 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_container).findViewWithTag("2").performClick();
        set.findViewById(R.id.ll_pdf_page_quality).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_container).findViewWithTag("1").performClick();
        ((Switch) set.findViewById(R.id.switch_margin)).setChecked(true);
        set.onBackPressed();
        shadowOf(done).receiveResult(set.getIntent(), Activity.RESULT_OK, shadowOf(set).getResultIntent());
        PdfConfigModel config = DBService.getInstance().queryPdfById(doc.id).readPdfConfig();
        // Page size, direction, quality and margin come from the choices above. The page number
        // stays 0 because its row only leads to `VipActivity`.
        assertEquals(List.of("A5", 2, 1, 1, 0), List.of(config.pageSize, config.direction, config.quality, config.margin, config.number));

        // Back to Home, then reopen the document, go from its viewer to edit, and convert again
        // with Low quality.
        done.findViewById(R.id.backView).performClick();
        NewTabMainActivity home = (NewTabMainActivity) AppRun.follow(done);
        row(home).performClick();
        Activity viewer = AppRun.follow(home);
        viewer.findViewById(R.id.editView).performClick();
        convert((PageListActivity) AppRun.follow(viewer), menu -> {
            menu.findViewById(R.id.ll_quality).performClick();
            popup().findViewById(R.id.ll_low).performClick();
        });
        PdfReader pdf = new PdfReader(Media.files.get(1).getPath());
        assertPages(pdf, 3);
        // The Low file's first image must be under 80% of the other file's byte size.
        assertTrue(imageBytes(pdf, 1) < 0.8 * imageBytes(new PdfReader(Media.files.get(0).getPath()), 1)); // Low, then Original
        // The stored direction 2 gives a landscape A5 page, so the width equals the A5 height.
        assertEquals(PageSize.A5.getHeight(), pdf.getPageSizeWithRotation(1).getWidth(), 0.1);
        assertEquals(15, imageBox(pdf, 1)[1], 0.1);
        // The first save had no margin, so its image starts at x = 0.
        assertEquals(0, imageBox(new PdfReader(Media.files.get(0).getPath()), 1)[0], 0.1);
    }

    /** The size of the page's image data. */
    static int imageBytes(PdfReader pdf, int page) {
        PdfDictionary images = pdf.getPageResources(page).getAsDict(PdfName.XOBJECT);
        // `PRStream.getLength` is the stored, possibly compressed, length of the image stream.
        return ((PRStream) images.getAsStream(images.getKeys().iterator().next())).getLength();
    }

    /** Where the page's image is drawn: x, y, width, height. */
    static float[] imageBox(PdfReader pdf, int page) throws Exception {
        // Matches the first "a 0 0 d e f cm" operator, a pure scale plus translate. Groups 1 and 2
        // are the drawn width and height, groups 3 and 4 are x and y. A page whose matrix has
        // another form fails the `assertTrue`.
        Matcher cm = Pattern.compile("([\\d.]+) 0 0 ([\\d.]+) ([\\d.]+) ([\\d.]+) cm").matcher(new String(pdf.getPageContent(page)));
        assertTrue(cm.find());
        return new float[]{Float.parseFloat(cm.group(3)), Float.parseFloat(cm.group(4)), Float.parseFloat(cm.group(1)), Float.parseFloat(cm.group(2))};
    }

    @Test
    public void createPdfFollowsTheDocumentConfigAndEncryptsOnlyWithItsPassword() throws Exception {
        document(2);
        Bitmap wide = Bitmap.createBitmap(1300, 1000, Bitmap.Config.ARGB_8888);
        File widePath = new File(PathUtils.getFilterRootPath(), "wide.jpg");
        try (FileOutputStream out = new FileOutputStream(widePath)) {
            wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageToPDFOptions options = new ImageToPDFOptions();
        // The wide image is placed between two copies of the document's thumbnail, so only page 2
        // is wider than it is tall.
        options.setImagesUri(new ArrayList<>(List.of(doc.thumbPath, widePath.getPath(), doc.thumbPath)));
        options.setPageSize("A4");
        options.setImageScaleType("maintain_aspect_ratio");
        options.setMasterPwd("PDF Maker");
        options.setOutFileName("rules");
        options.setPassword("pw");
        options.setPasswordProtected(true);

        // With no `PdfFile` passed, the output is expected to be unencrypted even though the
        // options ask for password protection.
        PdfReader pdf = create(options, null);
        assertFalse(pdf.isEncrypted());
        // Maintaining the aspect ratio on A4 makes each page follow its image, so only page 2
        // comes out landscape.
        for (int i = 1; i <= 3; i++) assertEquals(i == 2, pdf.getPageSizeWithRotation(i).getWidth() > pdf.getPageSizeWithRotation(i).getHeight());

        PdfConfigModel config = new PdfConfigModel();
        config.pageSize = "Letter";
        config.direction = 1;
        config.number = 3;
        // Letter, direction 1 and number 3 are stored on the document's row for `CreatePdf` to
        // read.
        DBService.getInstance().updatePdfConfig(JsonToEntity.entityToJson(config), doc.id);
        doc.password = "pw";
        // Encrypted with the document's password, the file can no longer be opened without one.
        // `path` was already set by the callback, so the file is reopened with "pw".
        assertThrows(BadPasswordException.class, () -> create(options, doc));
        pdf = new PdfReader(path, "pw".getBytes());
        // The user password allows printing and copying but not modifying content.
        assertEquals(PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY, pdf.getPermissions() & (PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY | PdfWriter.ALLOW_MODIFY_CONTENTS));
        assertTrue(new PdfReader(path, "PDF Maker".getBytes()).isOpenedWithFullPermissions());
        for (int i = 1; i <= 3; i++) {
            // Every page, including the wide one, has the Letter width. The number setting 3 is
            // expected to put each page's own number as its only text.
            assertEquals(PageSize.LETTER.getWidth(), pdf.getPageSizeWithRotation(i).getWidth(), 0.1);
            assertEquals(String.valueOf(i), PdfTextExtractor.getTextFromPage(pdf, i).trim());
        }
    }

    /**
     * Written by the `CreatePdf` callback; `create` clears it first so that `until` waits for this
     * run's result.
     */
    static String path;

    /** CreatePdf run as the app runs it (an AsyncTask), opened without a password. */
    static PdfReader create(ImageToPDFOptions options, PdfFile file) throws Exception {
        path = null;
        // The output directory is passed with a trailing separator.
        new CreatePdf(options, PathUtils.getPdfPath() + File.separator, file, new OnPDFCreatedInterface() {
            @Override
            public void onPDFCreationStarted() {
            }

            @Override
            public void onPDFCreated(boolean success, String pdfPath) {
                assertTrue(success);
                path = pdfPath;
            }
        }).execute();
        until(() -> path != null);
        return new PdfReader(path);
    }
}
