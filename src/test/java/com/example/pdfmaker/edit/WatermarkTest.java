/*
 * Robolectric tests of watermarking documents. From the Tools tab, a watermark creates a second
 * document with marked pages and leaves the original alone. From the success screen, a watermark
 * replaces the pages in place and the PDF is built again. Sharing a password-locked document keeps
 * its password. Sharing pages as images sends every page. The mark helper fills and confirms
 * whatever watermark dialog is showing, and the checks count pixels of the watermark colour.
 */
package com.example.pdfmaker.edit;

import static com.example.pdfmaker.edit.EditRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;

import com.example.pdfmaker.AppRun;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.view.PopupShareMenu;
import com.example.pdfmaker.vo.PdfFile;

import com.itextpdf.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {

    /**
     * The opaque pixel value of the "#fc484e" colour tag. Opacity is set to 255 in mark, so the
     * drawn mark keeps full alpha.
     */
    static final int RED = 0xFFFC484E;
    /**
     * A colour tag in the dialog. The blue pixel searched for later is 0xFF116CEE.
     */
    static final String BLUE = "#116cee";

    /** Fills the watermark dialog that is showing and confirms it. */
    static Dialog mark(String text, String color) throws Exception {
        // Works on the most recent dialog, so the watermark dialog must already be open when this
        // is called.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText(text);
        ((Slider) dialog.findViewById(R.id.slide_transparent)).setValue(255);
        ((ViewGroup) dialog.findViewById(R.id.ll_color_container)).findViewWithTag(color).performClick();
        // The mark is drawn in queued work, so settling follows OK.
        dialog.findViewById(R.id.tv_ok).performClick();
        AppRun.settle();
        // Returned so that a caller can check whether the dialog stayed open.
        return dialog;
    }

    @Test
    public void toolsWatermarkSavesANewDocument() throws Exception {
        PdfFile old = document(2);
        NewTabMainActivity home = AppRun.home();
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.ll_bottom_container)).getChildAt(1)).getChildAt(0).performClick();
        // Lets the Tools tab lay out before its watermark entry is looked up by tag.
        AppRun.idle(1);
        home.getWindow().getDecorView().findViewWithTag("PdfWatermarkActivity").performClick();
        Activity select = AppRun.follow(home);
        RecyclerView docs = select.findViewById(R.id.pdfRecyclerView);
        docs.getChildAt(docs.getChildCount() - 1).performClick(); // below the "my device" row
        Activity watermark = AppRun.follow(select);
        mark("COPY", "#fc484e"); // the dialog opens by itself
        watermark.findViewById(R.id.cv_ok).performClick();
        assertEquals(PageListActivity.class, AppRun.follow(watermark).getClass());

        List<PdfFile> all = DBService.getInstance().searchPdfFile("", false);
        // The watermark run added exactly one document next to the original.
        assertEquals(2, all.size());
        // Searching with an empty string returns both documents in an order the test does not fix,
        // so the copy is whichever entry does not have the original's id.
        PdfFile copy = all.get(old.id.equals(all.get(0).id) ? 1 : 0);
        assertTrue(copy.fileName.startsWith(old.fileName));
        List<ImageFile> pages = DBService.getInstance().getImageFileLists(copy.id);
        assertEquals(2, pages.size());
        for (ImageFile page : pages) assertTrue(count(page.imagePath, RED) > 100);
        // The original document's pages must carry no red at all.
        for (ImageFile page : DBService.getInstance().getImageFileLists(old.id)) assertEquals(0, count(page.imagePath, RED));
    }

    @Test
    public void watermarkFromCreateSuccessReplacesThePagesInPlace() throws Exception {
        PdfFile pdf = document(2);
        // Kept so that the ids after the watermark can show the pages were replaced in place and
        // not added as new rows.
        List<ImageFile> before = DBService.getInstance().getImageFileLists(pdf.id);
        PageListActivity list = pageList();
        list.findViewById(R.id.rl_convert_pdf).performClick();
        popupView(R.id.tv_convert_pdf).performClick();
        AppRun.settle();
        Activity done = AppRun.follow(list);
        done.findViewById(R.id.ll_anti_theft).performClick();
        Activity watermark = AppRun.follow(done);
        assertTrue(mark("", BLUE).isShowing()); // no text: the dialog stays
        assertEquals(watermark.getString(R.string.input_watermark), ShadowToast.getTextOfLatestToast());
        mark("MINE", BLUE);
        // Edit opens the dialog again so that a second mark can be made.
        watermark.findViewById(R.id.ll_edit).performClick();
        mark("MINE", "#fc484e"); // drawn again on the page as it was, not over the blue mark
        PdfFile shown = ReflectionHelpers.getField(done, "pdfFile");
        // The success screen's PdfFile is read through reflection and its path cleared, so that
        // the polling loop can see when a rebuild sets a new path.
        shown.filePath = null;
        watermark.findViewById(R.id.cv_ok).performClick();
        assertTrue(watermark.isFinishing());
        back(done, watermark); // CreateSuccess reloads the pages and rebuilds its PDF
        // Settles up to 30 times, stopping as soon as the rebuilt PDF's path is set.
        for (int i = 0; i < 30 && shown.filePath == null; i++) AppRun.settle();
        assertTrue(count(pdfImage(new PdfReader(shown.filePath), 1), RED) > 100);

        List<ImageFile> after = DBService.getInstance().getImageFileLists(pdf.id);
        for (int i = 0; i < 2; i++) {
            // The same row ids in the same order show that the pages were changed in place.
            assertEquals(before.get(i).id, after.get(i).id);
            assertTrue(count(after.get(i).imagePath, RED) > 100);
            // No blue pixel is left anywhere, so the red mark was drawn on the unmarked page.
            assertEquals(0, count(after.get(i).imagePath, 0xFF116CEE));
        }
        // The document's thumbnail is the first page's image file.
        assertEquals(after.get(0).imagePath, DBService.getInstance().queryPdfById(pdf.id).thumbPath);
    }

    @Test
    public void watermarkShareOfALockedDocumentKeepsItsPassword() throws Exception {
        document(2);
        PageListActivity list = pageList();
        list.findViewById(R.id.rl_convert_pdf).performClick();
        // Turning on the password option shows the password field, which the next line fills.
        popupView(R.id.ll_password).performClick(); // the document gets a password
        ((EditText) popupView(R.id.et_pwd)).setText("abc1");
        popupView(R.id.tv_convert_pdf).performClick();
        AppRun.settle();
        Activity done = AppRun.follow(list);
        done.findViewById(R.id.ll_anti_theft).performClick();
        Activity watermark = AppRun.follow(done);
        mark("MINE", BLUE);
        watermark.findViewById(R.id.ll_share).performClick();
        Intent chooser = null; // the system share sheet, once the PDF is made
        // The PDF is made in queued work, so the started activity is checked after each settle, up
        // to 30 times.
        for (int i = 0; i < 30 && chooser == null; i++, AppRun.settle()) chooser = shadowOf(watermark).getNextStartedActivity();
        assertNotNull("nothing was shared", chooser);
        // The share sheet wraps the send intent under EXTRA_INTENT, and the PDF's URI is in that
        // intent's EXTRA_STREAM.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening with "abc1" as the password bytes only works if the shared file kept the
        // password.
        PdfReader shared = new PdfReader(watermark.getContentResolver().openInputStream(uri), "abc1".getBytes());
        assertTrue(shared.isEncrypted());
        assertTrue(shared.isOpenedWithFullPermissions()); // the password is the owner's too, so the app can take it off
        assertEquals(2, shared.getNumberOfPages());
    }

    @Test
    public void pagesSharedAsImagesKeepThoseWithAnAntiTheftMark() throws Exception {
        PdfFile pdf = document(2);
        PageListActivity list = pageList();
        ArrayList<ImageFile> pages = new ArrayList<>(DBService.getInstance().getImageFileLists(pdf.id));
        // Only the first page gets an anti-theft bitmap, a blank 600 by 800 image.
        pages.get(0).bitmapAntiTheft = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        new PopupShareMenu(list).showDialogView(list.getWindow().getDecorView(), pdf, pages, menu -> { });
        popupView(R.id.ll_share_mul_image).performClick();
        Intent chooser = null;
        // Sharing runs in queued work, so the started activity is polled across up to 30 settles.
        for (int i = 0; i < 30 && chooser == null; i++, AppRun.settle()) chooser = shadowOf(list).getNextStartedActivity();
        assertNotNull("nothing was shared", chooser);
        // Both pages go out as streams in the multiple-item send.
        assertEquals(2, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
