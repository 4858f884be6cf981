/*
 * Robolectric tests that drive the markup (doodle) editor through its screens and judge the saved
 * page images by counting pixels of a given colour. One path starts from the page editor's markup
 * popup: it fills a black box, undoes a second one, saves and goes on to the page list. The other
 * starts from the success screen after a PDF is made: it draws red on page one and green on page
 * two, then checks that the PDF is written again. Both tests depend on EditRun's static helpers
 * and on AppRun following started activities and letting queued work finish.
 */
package com.example.pdfmaker.edit;

import static com.example.pdfmaker.edit.EditRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.example.pdfmaker.AppRun;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.CreateSuccessActivity;
import com.example.pdfmaker.activity.MulEditPageActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.edit.DoodleActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import cn.hzw.doodle.DoodleView;

@RunWith(RobolectricTestRunner.class)
public class MarkupTest {

    /**
     * Returns the first DoodleView among the children of doodle_container, counting from index 0.
     * The loop only ends by returning, so the container must already hold a DoodleView when this
     * is called.
     */
    static View canvas(Activity doodle) {
        ViewGroup box = doodle.findViewById(R.id.doodle_container);
        for (int i = 0; ; i++) {
            if (box.getChildAt(i) instanceof DoodleView) return box.getChildAt(i);
        }
    }

    @Test
    public void smudgesAPageFromThePageEditor() throws Exception {
        // The id selects which pages the database returns at the end of the test.
        String pdfId = document(2).id;
        MulEditPageActivity edit = pageEditor();
        edit.findViewById(R.id.ll_markup).performClick();
        // Smudge is reached through the popup that the markup button opens, and it starts the
        // DoodleActivity that follow picks up.
        popupView(R.id.ll_smudge).performClick();
        DoodleActivity doodle = (DoodleActivity) AppRun.follow(edit);
        ((ViewGroup) doodle.findViewById(R.id.ll_color_container)).findViewWithTag("#000000").performClick();
        // The fill-rectangle tool makes each drag leave a solid box, which is what lets the count
        // below pass 10000 pixels.
        doodle.findViewById(R.id.btn_fill_rect).performClick();
        View canvas = canvas(doodle);
        drag(canvas, 100, 20, 220, 80);   // upper box
        drag(canvas, 100, 150, 220, 220); // lower box, then undone
        // Undo drops the most recent stroke, the lower box, so the lower half of the page must end
        // up with no black pixels.
        doodle.findViewById(R.id.btn_undo).performClick();
        doodle.findViewById(R.id.cv_ok).performClick();
        // Saving finishes on queued work, so the result intent is only read after settling.
        AppRun.settle();
        String saved = shadowOf(doodle).getResultIntent().getStringExtra(DoodleActivity.KEY_IMAGE_PATH);
        // The doodle is written as a file directly under the doodle root folder, and its path
        // comes back in the result.
        assertEquals(new File(PathUtils.getImageDoodleRootPath()), new File(saved).getParentFile());
        // Delivers the doodle's result to the page editor, which has to take the new image before
        // Next saves the pages.
        back(edit, doodle);
        edit.findViewById(R.id.ll_next).performClick();
        AppRun.settle();
        assertEquals(PageListActivity.class, AppRun.follow(edit).getClass());

        List<ImageFile> pages = DBService.getInstance().getImageFileLists(pdfId);
        // The last two arguments bound a band of the page as fractions of its height: the top 40%
        // holds the upper box.
        assertTrue(count(pages.get(0).imagePath, Color.BLACK, 0, 0.4f) > 10000);
        assertEquals(0, count(pages.get(0).imagePath, Color.BLACK, 0.5f, 1));
        // Page two was never opened in the doodle editor, so it must stay free of black.
        assertEquals(0, count(pages.get(1).imagePath, Color.BLACK));
    }

    @Test
    public void annotatingFromCreateSuccessReloadsThePagesAndRebuildsThePdf() throws Exception {
        String pdfId = document(2).id;
        PageListActivity list = pageList();
        list.findViewById(R.id.rl_convert_pdf).performClick();
        popupView(R.id.tv_convert_pdf).performClick();
        AppRun.settle();
        CreateSuccessActivity done = (CreateSuccessActivity) AppRun.follow(list);
        File pdf = new File(DBService.getInstance().queryPdfById(pdfId).filePath);
        // Deleting the PDF here means that a readable two-page file at the end can only exist
        // because it was built again.
        assertTrue(pdf.delete());

        done.findViewById(R.id.img_annotation).performClick();
        DoodleActivity doodle = (DoodleActivity) AppRun.follow(done);
        drag(canvas(doodle), 100, 40, 220, 160); // the first colour, red
        doodle.findViewById(R.id.img_page_right).performClick();
        // Switching pages reloads the canvas, so the next lookup of canvas() must come after this
        // idle.
        AppRun.idle(1);
        ((ViewGroup) doodle.findViewById(R.id.ll_color_container)).findViewWithTag("#3DC77A").performClick();
        // Green is picked by its colour tag, and the stroke uses the same coordinates as on page
        // one.
        drag(canvas(doodle), 100, 40, 220, 160);
        doodle.findViewById(R.id.cv_ok).performClick();
        AppRun.settle();
        back(done, doodle);
        // The success screen reloads the pages and rebuilds its PDF in queued work, which this
        // settle lets run to the end.
        AppRun.settle();

        List<ImageFile> pages = DBService.getInstance().getImageFileLists(pdfId);
        assertTrue(count(pages.get(0).imagePath, 0xFFFA4A4A) > 50);
        assertTrue(count(pages.get(1).imagePath, 0xFF3DC77A) > 50);
        // Red must not carry over to the second page after the page switch.
        assertEquals(0, count(pages.get(1).imagePath, 0xFFFA4A4A));
        assertEquals(2, new PdfReader(pdf.getPath()).getNumberOfPages());
    }
}
