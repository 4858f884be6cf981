/*
 * Robolectric tests for the Tools tab, checking page content and order by colour. Each page is a
 * solid colour whose red, green and blue bits form a code from 0 to 7. `rgb` makes the colour, and
 * `code` reads it back from one pixel, so the order of pages can be compared as lists of codes
 * after each tool runs. `doc` saves documents the way the app does, and `devicePdf` writes outside
 * PDFs with iText. `tool`, `select`, `pick`, `tapRow` and `follow` drive the screens, and results
 * between activities are handed back by hand. `start` resets the app and opens Home before every
 * test.
 */
package com.example.pdfmaker;

import static com.example.pdfmaker.AppRun.follow;
import static com.example.pdfmaker.AppRun.idle;
import static com.example.pdfmaker.AppRun.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.createpdf.util.PDFEncryptionUtility;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Merge, extract, reorder, long image, PDF to images, import, from the Tools tab. */
@RunWith(RobolectricTestRunner.class)
public class PdfToolsTest {
    /**
     * The Home activity opened in `start`; `tool` clicks through it.
     */
    NewTabMainActivity main;

    @Before
    public void start() {
        AppRun.fresh();
        main = AppRun.home();
    }

    static int rgb(int code) {
        // Each bit sets one channel near full value. For example, code 6 gives (252, 254, 0), and
        // code 1 gives (0, 0, 255).
        return Color.rgb((code & 4) * 63, (code & 2) * 127, (code & 1) * 255);
    }

    static int code(Bitmap b, int y) {
        int p = b.getPixel(b.getWidth() / 2, y);
        // Thresholds each channel at 127 at the centre column of row y, reversing `rgb`. For
        // example, a pixel of (252, 254, 0) gives 4 | 2 = 6, even after small JPEG shifts.
        return (Color.red(p) > 127 ? 4 : 0) | (Color.green(p) > 127 ? 2 : 0) | (Color.blue(p) > 127 ? 1 : 0);
    }

    /** A document the app made: one solid 60x80 page image per colour code (bits r, g, b). */
    static PdfFile doc(String name, int... codes) throws InterruptedException {
        ArrayList<ImageFile> pages = new ArrayList<>();
        for (int c : codes) {
            Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            b.eraseColor(rgb(c));
            ImageFile f = new ImageFile();
            f.imagePath = BitmapUtils.saveBitmap(b, "", 90);
            pages.add(f);
        }
        Thread.sleep(5);
        return PdfFile.saveNewPdfFile(pages, name);
    }

    /** A PDF on the device, made with iText: one 60x80 pt page filled with each colour code. */
    static File devicePdf(String name, int... codes) throws Exception {
        File file = new File(PathUtils.getSharedTempPath(), name + ".pdf");
        // Every page is 60 by 80 pt, the same size as the page images made by `doc`.
        Document d = new Document(new Rectangle(60, 80));
        PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(file));
        d.open();
        for (int c : codes) {
            // iText ignores `newPage` while the current page is still empty, so each code gets
            // exactly one page with no blank page first.
            d.newPage();
            PdfContentByte cb = w.getDirectContent();
            cb.setColorFill(new BaseColor(rgb(c)));
            cb.rectangle(0, 0, 60, 80);
            cb.fill();
        }
        // Closing the document finishes writing the file; it is not complete before this.
        d.close();
        return file;
    }

    static List<Integer> codes(List<ImageFile> pages) {
        List<Integer> codes = new ArrayList<>();
        // Row 40 is the vertical middle of an 80-pixel page.
        for (ImageFile f : pages) codes.add(code(BitmapFactory.decodeFile(f.imagePath), 40));
        return codes;
    }

    /** The colour codes of a document's pages, in the order the app keeps them. */
    static List<Integer> codes(String pdfId) {
        return codes(DBService.getInstance().getImageFileLists(pdfId));
    }

    /** Taps the Tools tile named name. */
    void tool(int name) {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.ll_bottom_container)).getChildAt(1)).getChildAt(0).performClick();
        idle(1);
        ((View) AppRun.findText(main.getWindow().getDecorView(), main.getString(name)).getParent()).performClick();
        idle(1);
    }

    /** Answers the system picker that a opened (request 0x106) with the PDF at uri. */
    static void pick(Activity a, Uri uri) throws InterruptedException {
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // No real picker runs, so the picked Uri is delivered as the picker's result directly, and
        // the app's handling is run with two `settle` calls.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        settle();
    }

    /** The select screen of a tool (its file list loaded). */
    Activity select(int name) throws InterruptedException {
        tool(name);
        Activity select = follow(main);
        settle();
        return select;
    }

    static void tapRow(Activity a, int position) {
        ((RecyclerView) a.findViewById(R.id.pdfRecyclerView)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(1);
    }

    /** The document that from opens in PageListActivity, once that screen has resumed. */
    static PdfFile opened(Activity from) {
        assertEquals(PageListActivity.class, follow(from).getClass());
        // The first result of an unfiltered search is taken as the document that the page list
        // opened.
        return DBService.getInstance().searchPdfFile("").get(0);
    }

    /** Merge's "add", then on the select screen an optional device PDF and the rows chosen. */
    static void addToMerge(Activity merge, File pdf, int... rows) throws InterruptedException {
        merge.findViewById(R.id.ll_add_file).performClick();
        Activity select = follow(merge);
        settle();
        if (pdf != null) {
            select.findViewById(R.id.ll_file_manager).performClick();
            pick(select, Uri.fromFile(pdf));
        }
        for (int row : rows) tapRow(select, row);
        select.findViewById(R.id.tv_merge).performClick();
        // The select screen's result is delivered to the merge screen by hand, because Robolectric
        // does not do so itself.
        shadowOf(merge).receiveResult(select.getIntent(), Activity.RESULT_OK, shadowOf(select).getResultIntent());
        idle(1);
    }

    @Test
    public void mergesADocumentAndADevicePdfByCopy() throws Exception {
        PdfFile a = doc("A", 4, 2, 1);
        tool(R.string.tools_pdf_merge);
        Activity merge = follow(main);
        // The device PDF is added first and document row 2 after it, so the merged pages are
        // expected in that order: 6, 3, then 4, 2, 1.
        addToMerge(merge, devicePdf("dev", 6, 3), 2);
        merge.findViewById(R.id.ll_merge).performClick();
        settle();
        List<ImageFile> pages = DBService.getInstance().getImageFileLists(opened(merge).id);
        assertEquals(List.of(6, 3, 4, 2, 1), codes(pages));
        assertEquals(List.of(4, 2, 1), codes(a.id));
        // A merge by copy leaves A unchanged, and no merged page shares an image file with A.
        for (ImageFile p : DBService.getInstance().getImageFileLists(a.id)) {
            for (ImageFile m : pages) assertFalse(p.imagePath.equals(m.imagePath));
        }
    }

    @Test
    public void extractsChosenPagesIntoANewDocument() throws Exception {
        PdfFile a = doc("A", 4, 2, 1, 6);
        Activity select = select(R.string.tools_pdf_extracting);
        // the "My device" row (position 0) tapped and long-pressed outside its button: nothing happens
        tapRow(select, 0);
        ((RecyclerView) select.findViewById(R.id.pdfRecyclerView)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Neither gesture starts any screen.
        assertNull(shadowOf(select).getNextStartedActivity());
        tapRow(select, 1);
        Activity extract = follow(select);
        GridView grid = extract.findViewById(R.id.galleryView);
        // Positions 3 and then 1 are tapped, yet the result keeps page order. Position 1 is code 2
        // and position 3 is code 6, so the result is 2, 6.
        grid.performItemClick(null, 3, 3);
        grid.performItemClick(null, 1, 1);
        extract.findViewById(R.id.tv_extract).performClick();
        settle();
        assertEquals(List.of(2, 6), codes(opened(extract).id));
        assertEquals(List.of(4, 2, 1, 6), codes(a.id));
    }

    static void touch(View v, int action, float x, float y) {
        // Builds a single event at the current time with no modifier state.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Long-presses v at the middle of its child from, moves the finger by dx, dy in steps, lets go. */
    static void drag(View v, View from, float dx, float dy) {
        // The centre of `from` in the coordinates of its parent `v`.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        idle(1);
        // Moves half way, then to the end twice, idling after each so the drag logic sees every
        // step.
        for (float f : new float[]{.5f, 1, 1}) {
            touch(v, MotionEvent.ACTION_MOVE, x + dx * f, y + dy * f);
            idle(1);
        }
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle(1);
    }

    @Test
    public void reordersPagesByDragging() throws Exception {
        PdfFile a = doc("A", 4, 2, 1);
        Activity select = select(R.string.tools_page_adjustment);
        tapRow(select, 1);
        Activity adjust = follow(select);
        GridView grid = adjust.findViewById(R.id.galleryView);
        View first = grid.getChildAt(0), third = grid.getChildAt(2);
        // The first cell is dragged onto the third, so page 4 moves to the end and the order
        // becomes 2, 1, 4.
        drag(grid, first, third.getLeft() - first.getLeft(), third.getTop() - first.getTop());
        // Going back saves the new order and opens the same document's page list.
        adjust.onBackPressed();
        assertEquals(a.id, opened(adjust).id);
        assertEquals(List.of(2, 1, 4), codes(a.id));
    }

    @Test
    public void sharesADocumentAsOneLongImageWithTheBanner() throws Exception {
        PdfFile a = doc("A", 4, 2, 1);
        Activity select = select(R.string.tools_pdf_to_long_picture);
        tapRow(select, 1);
        Activity viewer = follow(select);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ll_bottom_container).getVisibility());
        assertEquals(3, ((ViewGroup) viewer.findViewById(R.id.ll_image_container)).getChildCount());
        viewer.findViewById(R.id.tv_share).performClick();
        settle();
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Bitmap image = BitmapFactory.decodeStream(viewer.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        int gap = Utility.dip2px(viewer, 6);
        // The three 80-pixel pages plus two 6 dp gaps plus a 50 dp banner. At a density of 1 that
        // is 240 + 12 + 50 = 302.
        assertEquals(3 * 80 + 2 * gap + Utility.dip2px(viewer, 50), image.getHeight());
        // Page k starts at 80k + k gaps, so its middle row is 40 + 80k + k·gap.
        assertEquals(List.of(4, 2, 1), List.of(code(image, 40), code(image, 120 + gap), code(image, 200 + 2 * gap)));
        assertTrue(new File(PathUtils.getImageWatermarkTempPath(), a.fileName + ".jpg").exists());
    }

    @Test
    public void turnsADevicePdfIntoPageImages() throws Exception {
        tool(R.string.tools_pdf_export_to_image);
        pick(main, Uri.fromFile(devicePdf("dev", 1, 6, 2)));
        List<ImageFile> pages = DBService.getInstance().getImageFileLists(opened(main).id);
        assertEquals(List.of(1, 6, 2), codes(pages));
        // Images of a converted outside PDF are stored under the extra-image path.
        assertTrue(pages.get(0).imagePath.startsWith(PathUtils.getPdfExtraImagePath()));
    }

    @Test
    public void aLockedDevicePdfThatCannotBeOpenedShowsTheError() throws Exception {
        // `doEncryption` returns the path of an encrypted copy; that copy fails to open, and the
        // error toast is shown instead.
        String locked = PDFEncryptionUtility.doEncryption(devicePdf("dev", 1).getPath(), "abc1");
        tool(R.string.tools_pdf_export_to_image);
        pick(main, Uri.fromFile(new File(locked)));
        settle();
        assertEquals(main.getString(R.string.oper_err), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void importsAPdfFileFromTheDevice() throws Exception {
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // Registers the PDF's bytes under a content Uri on the shadow resolver, so the import
        // reads them as if a provider served them.
        shadowOf(main.getContentResolver()).registerInputStream(uri, new FileInputStream(devicePdf("dev", 3, 5, 4, 2)));
        tool(R.string.tools_pdf_import_file);
        pick(main, uri);
        assertEquals(List.of(3, 5, 4, 2), codes(opened(main).id));
    }

    @Test
    public void mergeByMoveFollowsTheDraggedListAndDeletesTheOriginals() throws Exception {
        PdfFile a = doc("A", 4, 2), b = doc("B", 1);
        List<String> files = new ArrayList<>();
        for (ImageFile f : DBService.getInstance().getImageFileLists(a.id)) files.add(f.imagePath);
        files.add(DBService.getInstance().getImageFileLists(b.id).get(0).imagePath);
        tool(R.string.tools_pdf_merge);
        Activity merge = follow(main);
        // Merge stays disabled until at least one document is added.
        assertFalse(merge.findViewById(R.id.ll_merge).isEnabled());
        // Rows 1 and 2 are chosen; after the drag the merged order is A's pages, then B's.
        addToMerge(merge, null, 1, 2);
        RecyclerView list = merge.findViewById(R.id.pdfRecyclerView);
        View top = list.getChildAt(0);
        // the first row's bottom past the second's, short of the list's edge (where it would scroll)
        drag(list, top, 0, list.getChildAt(1).getBottom() - top.getBottom() + top.getHeight() / 8f);
        merge.findViewById(R.id.ll_delete_origin_file).performClick();
        merge.findViewById(R.id.ll_merge).performClick();
        settle();
        List<ImageFile> pages = DBService.getInstance().getImageFileLists(opened(merge).id);
        assertEquals(List.of(4, 2, 1), codes(pages));
        // A merge by move reuses the original image files instead of copying them, and both source
        // documents are deleted.
        for (int i = 0; i < 3; i++) assertEquals(files.get(i), pages.get(i).imagePath);
        assertNull(DBService.getInstance().queryPdfById(a.id));
        assertNull(DBService.getInstance().queryPdfById(b.id));
    }

    /** A tool's select screen, its "my device" row, the picker answered with pdf: the screen that opens. */
    Activity fromDevice(int tool, File pdf) throws InterruptedException {
        Activity select = select(tool);
        select.findViewById(R.id.ll_file_manager).performClick();
        pick(select, Uri.fromFile(pdf));
        return follow(select);
    }

    @Test
    public void devicePdfsReachExtractReorderAndLongImage() throws Exception {
        File pdf = devicePdf("dev", 4, 2, 1);
        Activity extract = fromDevice(R.string.tools_pdf_extracting, pdf);
        ((GridView) extract.findViewById(R.id.galleryView)).performItemClick(null, 2, 2);
        extract.findViewById(R.id.tv_extract).performClick();
        settle();
        assertEquals(List.of(1), codes(opened(extract).id));
        Activity adjust = fromDevice(R.string.tools_page_adjustment, pdf);
        // Going back without any drag keeps the device PDF's page order.
        adjust.onBackPressed();
        assertEquals(List.of(4, 2, 1), codes(opened(adjust).id));
        Activity viewer = fromDevice(R.string.tools_pdf_to_long_picture, pdf);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ll_bottom_container).getVisibility());
        // For a device PDF the viewer receives the long image ready-made in the "arrayImages"
        // extra.
        List<ImageFile> images = (List<ImageFile>) viewer.getIntent().getSerializableExtra("arrayImages");
        Bitmap image = BitmapFactory.decodeFile(images.get(0).imagePath);
        // One image of 3 × 80 = 240 rows, with no gaps or banner, unlike the document case. Its
        // middle rows 40, 120 and 200 therefore fall on pages 1 to 3.
        assertEquals(List.of(1, 240), List.of(images.size(), image.getHeight()));
        assertEquals(List.of(4, 2, 1), List.of(code(image, 40), code(image, 120), code(image, 200)));
    }
}
