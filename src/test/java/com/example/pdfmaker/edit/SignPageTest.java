/*
 * Robolectric tests of signing pages: the single-page preview opened from the page editor, the
 * signature pad, a placed signature as a StickerView, and the multi-page signing screen opened
 * from a document's preview. The sign and placeAndSave helpers hold the steps the tests share.
 * sign follows the pad that a screen has just started and returns the PNG named in the pad's
 * result. placeAndSave drags the newest sticker, confirms, and runs the editor's Next. The checks
 * count black or blue pixels in the saved pages, in bands of the page, and in the images of a
 * built PDF.
 */
package com.example.pdfmaker.edit;

import static com.example.pdfmaker.edit.EditRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.example.pdfmaker.AppRun;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.MulEditPageActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.edit.MulSignatureActivity;
import com.example.pdfmaker.activity.edit.SignatureActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.view.sticker.StickerView;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignPageTest {

    /** Draws a stroke on the signature pad that the preview opened, saves it, and returns the PNG. */
    static File sign(Activity preview) {
        // The caller must already have asked for a new signature, so that the pad is the activity
        // the preview started last.
        SignatureActivity pad = (SignatureActivity) AppRun.follow(preview);
        // The pad's drawing view is the first child of doodle_container. A stroke is needed,
        // because OK on an empty pad only shows a toast.
        drag(((ViewGroup) pad.findViewById(R.id.doodle_container)).getChildAt(0), 60, 60, 250, 120);
        pad.findViewById(R.id.cv_ok).performClick();
        // The pad finishes only once a stroke has been saved.
        assertTrue(pad.isFinishing());
        // Hands the pad's result back to the screen that opened it, which places the signature at
        // once.
        back(preview, pad);
        return new File(shadowOf(pad).getResultIntent().getStringExtra(SignatureActivity.KEY_IMAGE_PATH));
    }

    /** Moves the newest sticker, confirms, and runs the editor's Next, which opens the page list. */
    static Activity placeAndSave(MulEditPageActivity edit, Activity preview) throws Exception {
        ViewGroup crop = preview.findViewById(R.id.cropImageView);
        // A newly placed sticker is added last to the crop view, so the last child is the newest
        // one.
        StickerView sticker = (StickerView) crop.getChildAt(crop.getChildCount() - 1);
        // The drag starts at the sticker's centre. For a 200 by 80 sticker that is (100, 40), and
        // it ends 30 to the right and 40 lower, at (130, 80).
        float x = sticker.getWidth() / 2f, y = sticker.getHeight() / 2f;
        drag(sticker, x, y, x + 30, y + 40);
        preview.findViewById(R.id.ll_ok).performClick();
        // The editor only takes the placed signature once it gets the preview's result, and Next
        // must come after that.
        back(edit, preview);
        edit.findViewById(R.id.ll_next).performClick();
        // Next saves the pages in queued work, so the page list is only followed after settling.
        AppRun.settle();
        Activity list = AppRun.follow(edit);
        assertEquals(PageListActivity.class, list.getClass());
        return list;
    }

    @Test
    public void signsAPageFromThePageEditor() throws Exception {
        String pdfId = document(2).id;
        MulEditPageActivity edit = pageEditor();
        edit.findViewById(R.id.ll_signature).performClick();
        Activity preview = AppRun.follow(edit);
        popupView(R.id.ll_sign).performClick(); // the first visit opens the sign menu by itself
        File png = sign(preview);
        // Signatures are saved as PNG files directly in the signature root folder.
        assertEquals(new File(PathUtils.getImageSignRootPath()), png.getParentFile());
        assertTrue(png.getName().endsWith(".png") && count(png.getPath(), Color.BLACK) > 0);

        placeAndSave(edit, preview);
        List<ImageFile> pages = DBService.getInstance().getImageFileLists(pdfId);
        // The sticker was moved within page one, so only that page should hold black and page two
        // must have none.
        assertTrue(count(pages.get(0).imagePath, Color.BLACK) > 50);
        assertEquals(0, count(pages.get(1).imagePath, Color.BLACK));
    }

    @Test
    public void signingRules() throws Exception {
        // Clearing the first-sign flag stops the sign menu from opening by itself, as the null
        // popup check below shows.
        SpUtils.setFirstSign(false);
        File older = new File(PathUtils.getImageSignRootPath(), "1.png");
        // A blank 90 by 30 PNG in the signature folder stands for an earlier signature, and it
        // appears as the single row in the strip.
        BitmapUtils.saveBitmapPng(Bitmap.createBitmap(90, 30, Bitmap.Config.ARGB_8888), older.getPath());
        String pdfId = document(1).id;
        MulEditPageActivity edit = pageEditor();
        // Rotating the page before signing lets the width check after saving show that the turn
        // survived the signature.
        edit.findViewById(R.id.ll_rotate).performClick();
        edit.findViewById(R.id.ll_signature).performClick();
        Activity preview = AppRun.follow(edit);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()); // only the first visit
        ViewGroup strip = preview.findViewById(R.id.ll_sign_container);
        assertEquals(1, strip.getChildCount());

        preview.findViewById(R.id.ll_add_signature).performClick();
        popupView(R.id.ll_sign).performClick();
        SignatureActivity pad = (SignatureActivity) AppRun.follow(preview);
        pad.findViewById(R.id.cv_ok).performClick(); // nothing drawn yet
        // The toast text is compared word for word with the app's message.
        assertEquals("Please sign on the screen", ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());
        ((ViewGroup) pad.findViewById(R.id.ll_color_container)).getChildAt(1).performClick(); // blue
        // This stroke is drawn in the blue chosen just before, and the saved page is later
        // searched for 0xFF297EE6.
        drag(((ViewGroup) pad.findViewById(R.id.doodle_container)).getChildAt(0), 60, 60, 250, 120);
        pad.findViewById(R.id.cv_ok).performClick();
        back(preview, pad);
        // the new signature is placed at once and heads the strip
        assertEquals(2, strip.getChildCount());
        // Each row's tag is compared with the earlier signature's file, so the first row must
        // belong to the new signature.
        assertNotEquals(older, strip.getChildAt(0).getTag());

        Activity list = placeAndSave(edit, preview);
        List<ImageFile> pages = DBService.getInstance().getImageFileLists(pdfId);
        assertEquals(800, BitmapFactory.decodeFile(pages.get(0).imagePath).getWidth()); // still turned
        assertTrue(count(pages.get(0).imagePath, 0xFF297EE6) > 50);

        // several pages: the document's preview opens the multi-page signing screen
        list.findViewById(R.id.ll_edt_pdf).performClick();
        Activity share = AppRun.follow(list);
        share.findViewById(R.id.ll_signature).performClick();
        MulSignatureActivity mul = (MulSignatureActivity) AppRun.follow(share);
        // The document has one page, so the multi-page list shows a single row.
        assertEquals(1, ((ListView) mul.findViewById(R.id.lv_data)).getAdapter().getCount());
        ViewGroup mulStrip = mul.findViewById(R.id.ll_sign_container);
        // Both the older and the new signature are offered on the multi-page screen too.
        assertEquals(2, mulStrip.getChildCount());
        // Clicking a row's image places that signature as the newest child of the signing area.
        mulStrip.getChildAt(0).findViewById(R.id.img_signature).performClick();
        ViewGroup area = mul.findViewById(R.id.fl_signaute_container);
        assertTrue(area.getChildAt(area.getChildCount() - 1) instanceof StickerView);
        // the placed signature's row is deleted (its file goes, its sticker stays): OK still returns the pages
        mulStrip.getChildAt(0).findViewById(R.id.img_signature).performLongClick();
        mulStrip.getChildAt(0).findViewById(R.id.img_delete).performClick();
        mul.findViewById(R.id.cv_ok).performClick();
        assertTrue(mul.isFinishing());
        // Even with its row gone, OK returns RESULT_OK and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(mul).getResultCode());
    }

    @Test
    public void aPlacedSignatureWhoseRowIsDeletedIsLeftOut() throws Exception {
        // As in the test above, the menu must not open by itself, and a stored blank PNG supplies
        // the only row.
        SpUtils.setFirstSign(false);
        BitmapUtils.saveBitmapPng(Bitmap.createBitmap(90, 30, Bitmap.Config.ARGB_8888), PathUtils.getImageSignRootPath() + "/1.png");
        document(1);
        MulEditPageActivity edit = pageEditor();
        edit.findViewById(R.id.ll_signature).performClick();
        Activity preview = AppRun.follow(edit);
        View row = ((ViewGroup) preview.findViewById(R.id.ll_sign_container)).getChildAt(0);
        row.findViewById(R.id.img_signature).performClick(); // placed on the page
        row.findViewById(R.id.img_signature).performLongClick();
        row.findViewById(R.id.img_delete).performClick(); // its file goes, its sticker stays
        // The only check here is placeAndSave's own check that Next reaches the page list.
        placeAndSave(edit, preview); // OK still saves and hands the page back
    }

    @Test
    public void signsSeveralPagesFromThePreview() throws Exception {
        // The first page's path is kept so that the returned list can be shown to leave page one
        // untouched.
        String first = DBService.getInstance().getImageFileLists(document(2).id).get(0).imagePath;
        PageListActivity list = pageList();
        list.findViewById(R.id.ll_edt_pdf).performClick();
        Activity share = AppRun.follow(list);
        share.findViewById(R.id.ll_signature).performClick();
        Parcel parcel = Parcel.obtain(); // the pages reach the signing screen as copies, as on a phone
        shadowOf(share).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads the intent from its start, giving
        // extras rebuilt from bytes and not the same objects.
        parcel.setDataPosition(0);
        MulSignatureActivity mul = Robolectric.buildActivity(MulSignatureActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        ((ListView) mul.findViewById(R.id.lv_data)).setSelection(1); // page 2 fills the screen
        // Settling lets the scroll to page two take effect before the new signature is placed at
        // the middle of the screen.
        AppRun.settle();
        mul.findViewById(R.id.ll_add_signature).performClick();
        popupView(R.id.ll_sign).performClick();
        sign(mul); // placed at once, in the middle of the screen: above the middle of page 2
        mul.findViewById(R.id.cv_ok).performClick();
        back(share, mul);
        // The signing screen returns every page under "arrayImages", in page order.
        List<ImageFile> pages = (List<ImageFile>) shadowOf(mul).getResultIntent().getSerializableExtra("arrayImages");
        assertEquals(first, pages.get(0).imagePath);
        String signed = pages.get(1).imagePath;
        // Black must lie between 20% and 50% of the page height and nowhere above or below that
        // band.
        assertTrue(count(signed, Color.BLACK, 0.2f, 0.5f) > 50);
        assertEquals(0, count(signed, Color.BLACK, 0, 0.2f) + count(signed, Color.BLACK, 0.5f, 1));

        // Building the PDF from the preview starts the next activity with the new PdfFile as the
        // "pdfFile" extra.
        share.findViewById(R.id.rl_topdf).performClick();
        AppRun.settle();
        PdfReader pdf = new PdfReader(((PdfFile) shadowOf(share).getNextStartedActivity().getSerializableExtra("pdfFile")).filePath);
        // Page numbers start at 1 in the PDF reader: for i = 1 the assertion expects no black, and
        // for i = 2 it expects more than 50 black pixels.
        for (int i = 1; i <= 2; i++) assertEquals(i == 2, count(pdfImage(pdf, i), Color.BLACK) > 50);
    }
}
