package com.example.pdfmaker.edit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.AppRun;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.MulEditPageActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/** The sign, markup and watermark tests' document, made by the app's classes, and their taps and drags. */
final class EditRun {
    private EditRun() {
    }

    /** The only document in pdf.db: white 600x800 pages, saved as the app saves new pages. */
    static PdfFile document(int pages) {
        AppRun.fresh();
        ArrayList<ImageFile> list = new ArrayList<>();
        for (int i = 0; i < pages; i++) {
            Bitmap page = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            ImageFile file = new ImageFile();
            file.imagePath = BitmapUtils.saveBitmap(page, PathUtils.getCropImagePath() + "/p" + i + ".jpg", 100);
            list.add(file);
        }
        return PdfFile.saveNewPdfFile(list);
    }

    /** Home's list row opens the document's pages. */
    static PageListActivity pageList() {
        NewTabMainActivity home = AppRun.home();
        ((RecyclerView) home.findViewById(R.id.pdfRecyclerView)).getChildAt(0).performClick();
        return (PageListActivity) AppRun.follow(home);
    }

    /** A tap on the first page opens the page editor. */
    static MulEditPageActivity pageEditor() {
        PageListActivity list = pageList();
        AdapterView<?> grid = list.findViewById(R.id.galleryView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return (MulEditPageActivity) AppRun.follow(list);
    }

    static View popupView(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        AppRun.idle(1);
    }

    /** Hands the result that {@code from} set back to {@code to}, which started it. */
    static void back(Activity to, Activity from) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        AppRun.idle(1);
    }

    /** Opaque pixels of the image near {@code color}, in the rows from fraction {@code top} to {@code bottom}. */
    static int count(String path, int color, float top, float bottom) {
        Bitmap image = BitmapFactory.decodeFile(path);
        int n = 0;
        for (int y = (int) (top * image.getHeight()); y < bottom * image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getPixel(x, y);
                if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) < 60
                        && Math.abs(Color.green(p) - Color.green(color)) < 60 && Math.abs(Color.blue(p) - Color.blue(color)) < 60) n++;
            }
        }
        return n;
    }

    static int count(String path, int color) {
        return count(path, color, 0, 1);
    }

    /** The image of the PDF's page, written as a JPEG file in the page images' temp folder. */
    static String pdfImage(PdfReader pdf, int page) throws IOException {
        PdfDictionary images = pdf.getPageResources(page).getAsDict(PdfName.XOBJECT);
        File jpg = new File(PathUtils.getImageTempPath(), "pdf" + page + ".jpg");
        Files.write(jpg.toPath(), PdfReader.getStreamBytesRaw((PRStream) images.getAsStream(images.getKeys().iterator().next())));
        return jpg.getPath();
    }
}
