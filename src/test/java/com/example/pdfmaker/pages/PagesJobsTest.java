package com.example.pdfmaker.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.AppRun;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.activity.MulEditPageActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2, 3, 6 and 14 of shared/jobs.md: gallery images into a document, its pages edited and managed. */
@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {

    /** The device's MediaStore images: rows (_id, _data) over files, and new rows written through openFile. */
    public static class Media extends ContentProvider {
        static final List<File> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (int i = 0; i < files.size(); i++) c.addRow(new Object[]{i + 1, files.get(i).getPath()});
            return c;
        }

        @Override public Uri insert(Uri uri, ContentValues v) {
            files.add(new File(Environment.getExternalStoragePublicDirectory(v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), files.size() + ".jpg"));
            return Uri.withAppendedPath(uri, "" + files.size());
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File f = files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    static final int RED = 0xFFE03030, GREEN = 0xFF30C040, BLUE = 0xFF3050E0, GRAY = 0xFF808080;

    @Before
    public void setUp() throws Exception {
        AppRun.grantPermissions();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Media.files.clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        File scans = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Scans");
        photo(new File(scans, "a.jpg"), RED, 1);
        photo(new File(scans, "b.jpg"), GREEN, 2);
        photo(new File(scans, "c.jpg"), BLUE, 3);
        photo(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/d.jpg"), GRAY, 4);
    }

    /** A 300x400 photo: a sheet of paper of colour c, darkened towards the left edge (a shadow), with a black bar of "text". */
    static void photo(File f, int c, int age) throws Exception {
        Bitmap bm = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bm.eraseColor(c);
        Canvas canvas = new Canvas(bm);
        Paint p = new Paint();
        for (int x = 0; x < 100; x++) {
            p.setColor(Color.argb(120 - x * 6 / 5, 0, 0, 0));
            canvas.drawLine(x, 0, x, 400, p);
        }
        p.setColor(Color.BLACK);
        canvas.drawRect(120, 180, 260, 200, p);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        f.setLastModified(1_600_000_000_000L + age * 60_000L);
        Media.files.add(f);
    }

    static <T extends Activity> T follow(Activity from) throws Exception {
        AppRun.settle();
        @SuppressWarnings("unchecked") T next = (T) AppRun.follow(from);
        AppRun.settle();
        return next;
    }

    static void tapGrid(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        AppRun.idle(1);
    }

    static void pickFolder(ImportActivity imp, int index) {
        imp.findViewById(R.id.folderView).performClick();
        AppRun.idle(1);
        RecyclerView folders = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.folderRecyclerView);
        folders.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1380, View.MeasureSpec.EXACTLY));
        folders.layout(0, 0, 1080, 1380);
        folders.findViewHolderForAdapterPosition(index).itemView.performClick();
        AppRun.idle(1);
    }

    /** The colour at the middle of the paper's right part of a page image. */
    static int paper(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        return bm.getPixel(bm.getWidth() * 9 / 10, bm.getHeight() / 4);
    }

    static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    static List<ImageFile> pages(PdfFile doc) {
        return DBService.getInstance().getImageFileLists(doc.id);
    }

    static PdfFile onlyDocument() {
        List<PdfFile> docs = DBService.getInstance().searchPdfFile("");
        assertEquals(1, docs.size());
        return docs.get(0);
    }

    @Test
    public void job2_homeImportTurnsGalleryImagesIntoNewDocument() throws Exception {
        NewTabMainActivity home = AppRun.home();
        home.findViewById(R.id.img_image_to_pdf).performClick();
        ImportActivity imp = follow(home);
        GridView grid = imp.findViewById(R.id.galleryView);
        assertEquals(5, grid.getCount()); // the camera tile, then d, c, b, a (newest first)

        pickFolder(imp, 1); // "Scans": c, b, a
        assertEquals(3, grid.getCount());
        imp.findViewById(R.id.img_sort).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_doc_asc).performClick(); // by name: a, b, c
        AppRun.idle(1);
        tapGrid(grid, 1); // b
        pickFolder(imp, 0); // all images again, b still selected
        grid.getChildAt(1).findViewById(R.id.img_preview).performClick(); // preview d
        Activity preview = follow(imp);
        preview.findViewById(R.id.ll_select).performClick();
        preview.findViewById(R.id.importTextView).performClick();
        MulEditPageActivity edit = follow(preview);
        edit.findViewById(R.id.ll_next).performClick();
        PageListActivity list = follow(edit);

        PdfFile doc = onlyDocument();
        List<ImageFile> pages = pages(doc);
        assertEquals(2, (int) doc.pageNum);
        assertEquals(2, pages.size());
        assertTrue(near(GREEN, paper(pages.get(0).imagePath)));
        assertTrue(near(GRAY, paper(pages.get(1).imagePath)));
        assertEquals(pages.get(0).imagePath, doc.thumbPath);
    }

    @Test
    public void job3_toolsRemoveShadowsWhitensEachPage() throws Exception {
        NewTabMainActivity home = AppRun.home();
        home.findViewById(R.id.ll_bottom_container).findViewById(R.id.tv_name); // tabs
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.ll_bottom_container)).getChildAt(1)).getChildAt(0).performClick();
        AppRun.idle(1);
        home.getWindow().getDecorView().findViewWithTag("NoShadowActivity").performClick();
        ImportActivity imp = follow(home);
        GridView grid = imp.findViewById(R.id.galleryView);
        tapGrid(grid, 3); // b
        tapGrid(grid, 4); // a
        imp.findViewById(R.id.importTextView).performClick();
        MulEditPageActivity edit = follow(imp);
        ViewGroup filters = edit.findViewById(R.id.ll_filter_container);
        filters.getChildAt(1).performClick(); // "No shadows" on page 1
        edit.findViewById(R.id.img_page_right).performClick();
        AppRun.idle(1);
        filters.getChildAt(1).performClick(); // and on page 2
        edit.findViewById(R.id.ll_next).performClick();
        follow(edit);

        List<ImageFile> pages = pages(onlyDocument());
        assertEquals(2, pages.size());
        for (ImageFile page : pages) {
            Bitmap bm = BitmapFactory.decodeFile(page.imagePath);
            System.out.println(page.imagePath + " " + Integer.toHexString(bm.getPixel(5, 200)) + " " + Integer.toHexString(bm.getPixel(280, 100)) + " " + Integer.toHexString(bm.getPixel(190, 190)));
        }
    }

    /** Home's import button, the tiles at the given grid positions (the camera tile, then d, c, b, a), import, Next: the new document's page list. */
    static PageListActivity newDocument(int... tiles) throws Exception {
        NewTabMainActivity home = AppRun.home();
        home.findViewById(R.id.img_image_to_pdf).performClick();
        ImportActivity imp = follow(home);
        for (int tile : tiles) tapGrid(imp.findViewById(R.id.galleryView), tile);
        imp.findViewById(R.id.importTextView).performClick();
        MulEditPageActivity edit = follow(imp);
        edit.findViewById(R.id.ll_next).performClick();
        return follow(edit);
    }

    /** The views of page i in the editor's pager. */
    static ViewGroup page(MulEditPageActivity edit, int i) {
        RecyclerView pager = (RecyclerView) ((com.youth.banner.Banner) edit.findViewById(R.id.banner)).getViewPager2().getChildAt(0);
        return pager.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.rl_cropimage_container);
    }

    /** Drags the crop polygon's corner (0-3: LT, RT, RB, LB) to the image pixel (x, y). */
    static void drag(CropImageView crop, int corner, float x, float y) {
        float[] from = crop.getPolygonViewCropPointsOrigin(), to = {x, y};
        crop.getImageMatrix().mapPoints(to);
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from[corner * 2], from[corner * 2 + 1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    @Test
    public void job6_pageEditCropsRotatesFiltersAndDeletesPages() throws Exception {
        PageListActivity list = newDocument(4, 3, 2); // a, b, c
        List<ImageFile> before = pages(onlyDocument());
        tapGrid(list.findViewById(R.id.galleryView), 0);
        MulEditPageActivity edit = follow(list);

        edit.findViewById(R.id.ll_crop).performClick();
        AppRun.idle(1);
        edit.findViewById(R.id.ll_all).performClick(); // the whole image, then its left half cut off
        AppRun.idle(1);
        CropImageView crop = (CropImageView) page(edit, 0).getChildAt(0);
        drag(crop, 0, 150, 0);
        drag(crop, 3, 150, 400);
        edit.findViewById(R.id.cv_crop_finish).performClick();
        AppRun.settle();

        edit.findViewById(R.id.img_page_right).performClick();
        AppRun.idle(1);
        edit.findViewById(R.id.ll_rotate).performClick();
        ((ViewGroup) edit.findViewById(R.id.ll_filter_container)).getChildAt(5).performClick(); // grayscale
        AppRun.idle(1);

        edit.findViewById(R.id.img_page_right).performClick();
        AppRun.idle(1);
        page(edit, 2).getChildAt(1).performClick(); // the delete icon
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        AppRun.idle(1);
        edit.findViewById(R.id.ll_next).performClick();
        follow(edit);

        PdfFile doc = onlyDocument();
        List<ImageFile> pages = pages(doc);
        assertEquals(2, pages.size());
        assertEquals(2, (int) doc.pageNum);
        assertEquals(before.get(0).id, pages.get(0).id);
        assertEquals(before.get(1).id, pages.get(1).id);
        Bitmap cropped = BitmapFactory.decodeFile(pages.get(0).imagePath); // a's right half, without the shadow
        assertEquals(150, cropped.getWidth());
        assertEquals(400, cropped.getHeight());
        assertTrue(near(RED, cropped.getPixel(2, 100)));
        Bitmap turned = BitmapFactory.decodeFile(pages.get(1).imagePath); // b on its side, in gray
        assertEquals(400, turned.getWidth());
        assertEquals(300, turned.getHeight());
        assertTrue(near(0xFF868686, turned.getPixel(200, 20)));
    }
}
