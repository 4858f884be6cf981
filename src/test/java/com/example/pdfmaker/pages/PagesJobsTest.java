/*
 * Runs the app's image-to-document screens end to end under Robolectric and checks the database
 * rows and page image files they leave behind. The nested provider is registered under the
 * MediaStore authority and serves the photos that setUp draws into JPEG files: a, b and c under
 * Pictures/Scans and d under DCIM/Camera. Tests move from screen to screen with follow, which
 * parcels each started intent and builds the next activity. The static Media.files list is shared
 * by the provider and the tests, and its order a, b, c, d gives the indices that photos() and the
 * gallery checks rely on.
 */
package com.example.pdfmaker.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.AppRun;
import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.GalleryAdapter;
import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.activity.MulEditPageActivity;
import com.example.pdfmaker.activity.NewCameraActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Gallery images into a document, its pages edited and managed. */
@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {

    /** The device's MediaStore images: rows (_id, _data) over files, and new rows written through openFile. */
    public static class Media extends ContentProvider {
        /**
         * Index i of this list is served as row _id i + 1, and openFile maps ids back the same
         * way. The list is static and outlives each test, so setUp clears it before drawing the
         * photos again.
         */
        static final List<File> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Projection, selection, arguments and sort order are all ignored. Every query gets
            // every file, in list order, as (_id, _data) rows.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (int i = 0; i < files.size(); i++) c.addRow(new Object[]{i + 1, files.get(i).getPath()});
            return c;
        }

        @Override public Uri insert(Uri uri, ContentValues v) {
            // Only records the path, under the public directory named by RELATIVE_PATH, with the
            // current size as the file name. With the four photos present, the new file is "4.jpg"
            // and the returned uri ends in "5", its 1-based position.
            files.add(new File(Environment.getExternalStoragePublicDirectory(v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), files.size() + ".jpg"));
            return Uri.withAppendedPath(uri, "" + files.size());
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Undoes insert's numbering: a uri ending in "5" opens files.get(4). The parent
            // directories are made here because insert writes nothing to disk, and the mode
            // string, such as "w", is parsed into open flags.
            File f = files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Update claims one changed row and delete claims none, and neither changes the list, so
         * saving to the gallery is seen only through insert and openFile.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    /**
     * The paper colours of the photos: red for a, green for b, blue for c and gray for d.
     */
    static final int RED = 0xFFE03030, GREEN = 0xFF30C040, BLUE = 0xFF3050E0, GRAY = 0xFF808080;

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
        // Storage is marked mounted before any public directory is used, and the list is cleared
        // before the provider is registered and before the photos are added back to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Media.files.clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Ages 1 to 3 minutes for a, b and c and 4 for d make d the newest. The gallery therefore
        // shows the camera tile, then d, c, b, a.
        File scans = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Scans");
        photo(new File(scans, "a.jpg"), RED, 1);
        photo(new File(scans, "b.jpg"), GREEN, 2);
        photo(new File(scans, "c.jpg"), BLUE, 3);
        File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/d.jpg");
        photo(d, GRAY, 4);
        ExifInterface exif = new ExifInterface(d.getPath()); // taken with the phone turned: shown a quarter turn right
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // Saving the EXIF data rewrites d's file and moves its modification time, so the time is
        // set back to minute 4 to keep d newest.
        d.setLastModified(1_600_000_000_000L + 4 * 60_000L);
    }

    /** A 300x400 photo: a sheet of paper of colour c, darkened towards the left edge (a shadow), with a black bar of "text". */
    static void photo(File f, int c, int age) throws Exception {
        // Portrait, 300 wide and 400 tall. A quarter turn gives 400 by 300, which the rotation
        // checks look for.
        Bitmap bm = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bm.eraseColor(c);
        Canvas canvas = new Canvas(bm);
        Paint p = new Paint();
        // Each column x below 100 gets black at alpha 120 - x*6/5: 120 at x = 0, 60 at x = 50 and
        // 2 at x = 99. The shadow fades out before x = 100, and the paper beyond it is untouched.
        for (int x = 0; x < 100; x++) {
            p.setColor(Color.argb(120 - x * 6 / 5, 0, 0, 0));
            canvas.drawLine(x, 0, x, 400, p);
        }
        p.setColor(Color.BLACK);
        // The bar spans x 120 to 260 and y 180 to 200, so pixel (190, 190) lies inside it and
        // pixel (270, 360) lies well clear of it.
        canvas.drawRect(120, 180, 260, 200, p);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG at quality 95 brings colours back only approximately, which is why colour
            // checks use near() instead of equality.
            bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The base time plus age minutes sets the order the gallery sorts on, for example age 2
        // gives 1_600_000_120_000 ms.
        f.setLastModified(1_600_000_000_000L + age * 60_000L);
        // Appending here fixes the indices a = 0, b = 1, c = 2, d = 3 used by photos() and by the
        // gallery checks.
        Media.files.add(f);
    }

    /** Starts the screen that from asked for, with its intent parcelled as between a device's screens, so they share no objects. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) throws Exception {
        // Settling first lets the click's pending work reach startActivity before the shadow is
        // asked for it. The unchecked cast means the caller's T must match the class named in the
        // intent.
        AppRun.settle();
        Intent intent = parcelled(shadowOf(from).getNextStartedActivity());
        // The class is looked up from the intent's component, and setup() runs create, start and
        // resume before the second settle.
        T next = (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        AppRun.settle();
        return next;
    }

    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 after writing, or createFromParcel would read
        // from the end of the data.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    static void tapGrid(GridView grid, int position) {
        // performItemClick needs the child view, whose index is the adapter position minus the
        // first visible position: position 3 with nothing scrolled is child 3. The position is
        // also passed as the id.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        AppRun.idle(1);
    }

    static void pickFolder(ImportActivity imp, int index) {
        imp.findViewById(R.id.folderView).performClick();
        AppRun.idle(1);
        // The popup's list is measured at 1080 by 1380 and laid out by hand so its view holders
        // exist. Index 0 is all images and index 1 is Scans, as the tests use it.
        RecyclerView folders = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.folderRecyclerView);
        folders.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1380, View.MeasureSpec.EXACTLY));
        folders.layout(0, 0, 1080, 1380);
        folders.findViewHolderForAdapterPosition(index).itemView.performClick();
        AppRun.idle(1);
    }

    /** The colour of a page image's paper, away from the shadow and the text, however the page is turned. */
    static int paper(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        // The pixel at 90% of width and height is (270, 360) on an upright 300x400 page and (360,
        // 270) on a 400x300 turned one. Both lie clear of the shadow columns and the text bar.
        return bm.getPixel(bm.getWidth() * 9 / 10, bm.getHeight() * 9 / 10);
    }

    static boolean near(int a, int b) {
        // The sum of the absolute channel differences must be under 40, which allows for JPEG
        // drift. A difference of 10 in each of R, G and B sums to 30 and still passes.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    static int light(int c) {
        // The mean of the red, green and blue channels, from 0 for black to 255 for white.
        return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
    }

    static List<ImageFile> pages(PdfFile doc) {
        // Page rows come back in the order DBService returns them, and the tests compare that
        // order index by index against saved ids.
        return DBService.getInstance().getImageFileLists(doc.id);
    }

    static PdfFile onlyDocument() {
        List<PdfFile> docs = DBService.getInstance().searchPdfFile("");
        // Fails unless exactly one document exists, so each test must create just one.
        assertEquals(1, docs.size());
        return docs.get(0);
    }

    @Test
    public void homeImportTurnsGalleryImagesIntoNewDocument() throws Exception {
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
        // Under name order within Scans there is no camera tile, so position 1 is b.
        tapGrid(grid, 1); // b
        pickFolder(imp, 0); // all images again, b still selected
        grid.getChildAt(1).findViewById(R.id.img_preview).performClick(); // preview d
        Activity preview = follow(imp);
        // Selects the previewed image, then imports it together with b, which is already checked.
        preview.findViewById(R.id.ll_select).performClick();
        preview.findViewById(R.id.importTextView).performClick();
        MulEditPageActivity edit = follow(preview);
        edit.findViewById(R.id.ll_next).performClick();
        PageListActivity list = follow(edit);
        assertEquals(3, ((GridView) list.findViewById(R.id.galleryView)).getCount()); // the pages and the add tile

        PdfFile doc = onlyDocument();
        List<ImageFile> pages = pages(doc);
        assertEquals(2, doc.pageNum);
        assertEquals(2, pages.size());
        assertTrue(near(GREEN, paper(pages.get(0).imagePath)));
        assertTrue(near(GRAY, paper(pages.get(1).imagePath)));
        // d's EXIF quarter turn has been applied to the stored page, so 300x400 became 400 wide.
        assertEquals(400, BitmapFactory.decodeFile(pages.get(1).imagePath).getWidth()); // d upright
        assertEquals(pages.get(0).imagePath, doc.thumbPath);
    }

    static long galleryReceivers() {
        // Matches by class-name prefix, so nested and anonymous classes declared inside
        // GalleryAdapter are counted too.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getName().startsWith(GalleryAdapter.class.getName())).count();
    }

    @Test
    public void theImportScreenLeavesNoGalleryReceiverBehind() throws Exception {
        NewTabMainActivity home = AppRun.home();
        home.findViewById(R.id.img_image_to_pdf).performClick();
        // The controller is kept, not just the activity, so the test can drive the screen through
        // pause, stop and destroy.
        ActivityController<ImportActivity> imp = Robolectric.buildActivity(ImportActivity.class, parcelled(shadowOf(home).getNextStartedActivity())).setup();
        AppRun.settle();
        pickFolder(imp.get(), 1);
        pickFolder(imp.get(), 0);
        assertEquals(1, galleryReceivers()); // only the grid's own adapter
        imp.pause().stop().destroy();
        assertEquals(0, galleryReceivers());
    }

    @Test
    public void toolsRemoveShadowsWhitensEachPage() throws Exception {
        NewTabMainActivity home = AppRun.home();
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.ll_bottom_container)).getChildAt(1)).getChildAt(0).performClick();
        AppRun.idle(1);
        home.getWindow().getDecorView().findViewWithTag("NoShadowActivity").performClick();
        ImportActivity imp = follow(home);
        GridView grid = imp.findViewById(R.id.galleryView);
        // With the camera tile first, positions 3 and 4 are b and a, so b becomes page 1.
        tapGrid(grid, 3); // b
        tapGrid(grid, 4); // a
        imp.findViewById(R.id.importTextView).performClick();
        MulEditPageActivity edit = follow(imp);
        ViewGroup filters = edit.findViewById(R.id.ll_filter_container);
        filters.getChildAt(1).performClick(); // "No shadows" on page 1
        // Moves the editor to page 2, and the filter is applied again there because each filter
        // acts on the current page.
        edit.findViewById(R.id.img_page_right).performClick();
        AppRun.idle(1);
        filters.getChildAt(1).performClick(); // and on page 2
        edit.findViewById(R.id.ll_next).performClick();
        follow(edit);

        List<ImageFile> pages = pages(onlyDocument());
        assertEquals(2, pages.size());
        for (ImageFile page : pages) { // the shadow and the paper's colour gone, the text kept
            Bitmap bm = BitmapFactory.decodeFile(page.imagePath);
            // Pixel (5, 200) was under shadow alpha 114, which is near the darkest. It must now be
            // brighter than 210, the paper at (270, 360) near white, and the bar at (190, 190)
            // still darker than 30.
            assertTrue(light(bm.getPixel(5, 200)) > 210);
            assertTrue(light(bm.getPixel(270, 360)) > 240);
            assertTrue(light(bm.getPixel(190, 190)) < 30);
        }
    }

    /** Home's import button, the tiles at the given grid positions (the camera tile, then d, c, b, a), import, Next: the new document's page list. */
    static PageListActivity newDocument(int... tiles) throws Exception {
        NewTabMainActivity home = AppRun.home();
        home.findViewById(R.id.img_image_to_pdf).performClick();
        ImportActivity imp = follow(home);
        // Tiles are tapped in the order given, which becomes the page order: 4, 3, 2 gives a, b,
        // c.
        for (int tile : tiles) tapGrid(imp.findViewById(R.id.galleryView), tile);
        imp.findViewById(R.id.importTextView).performClick();
        MulEditPageActivity edit = follow(imp);
        edit.findViewById(R.id.ll_next).performClick();
        return follow(edit);
    }

    /** The view id of page i in the editor's pager; R.id.rl_cropimage_container holds its image, then its delete icon. */
    static ViewGroup page(MulEditPageActivity edit, int i, int id) {
        // The banner's ViewPager2 holds its RecyclerView as first child, and pages are found by
        // adapter position in it.
        RecyclerView pager = (RecyclerView) ((com.youth.banner.Banner) edit.findViewById(R.id.banner)).getViewPager2().getChildAt(0);
        return pager.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    /** Drags the crop polygon's corner (0-3: LT, RT, RB, LB) to the image pixel (x, y). */
    static void drag(CropImageView crop, int corner, float x, float y) {
        // The corner points come as x, y pairs in view coordinates, so corner 3 reads from[6] and
        // from[7]. The target is mapped from image pixels to view coordinates with the image
        // matrix.
        float[] from = crop.getPolygonViewCropPointsOrigin(), to = {x, y};
        crop.getImageMatrix().mapPoints(to);
        // Down on the corner, a move to the target, then up, at 0, 10 and 20 ms.
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from[corner * 2], from[corner * 2 + 1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    @Test
    public void pageEditCropsRotatesFiltersAndDeletesPages() throws Exception {
        PageListActivity list = newDocument(4, 3, 2); // a, b, c
        List<ImageFile> before = pages(onlyDocument());
        // Position 0 opens the editor on the first page, a.
        tapGrid(list.findViewById(R.id.galleryView), 0);
        MulEditPageActivity edit = follow(list);

        edit.findViewById(R.id.ll_crop).performClick();
        AppRun.idle(1);
        edit.findViewById(R.id.ll_all).performClick(); // the whole image, then its left half cut off
        AppRun.idle(1);
        CropImageView crop = (CropImageView) page(edit, 0, R.id.rl_cropimage_container).getChildAt(0);
        // Moving the left-top corner to (150, 0) and the left-bottom corner to (150, 400) cuts
        // away the left half, and with it the shadow below x = 100.
        drag(crop, 0, 150, 0);
        drag(crop, 3, 150, 400);
        edit.findViewById(R.id.cv_crop_finish).performClick();
        AppRun.settle();

        edit.findViewById(R.id.img_page_right).performClick();
        AppRun.idle(1);
        // Rotates page 2, b, and then applies the grayscale filter at index 5 of the filter row.
        edit.findViewById(R.id.ll_rotate).performClick();
        ((ViewGroup) edit.findViewById(R.id.ll_filter_container)).getChildAt(5).performClick(); // grayscale
        AppRun.idle(1);

        edit.findViewById(R.id.img_page_right).performClick();
        AppRun.idle(1);
        // Page 3, c, is marked for deletion and removed on Next.
        delete(edit, 2);
        edit.findViewById(R.id.ll_next).performClick();
        follow(edit);

        PdfFile doc = onlyDocument();
        List<ImageFile> pages = pages(doc);
        assertEquals(2, pages.size());
        assertEquals(2, doc.pageNum);
        // Edited pages keep their database ids, and only their images change.
        assertEquals(before.get(0).id, pages.get(0).id);
        assertEquals(before.get(1).id, pages.get(1).id);
        Bitmap cropped = BitmapFactory.decodeFile(pages.get(0).imagePath); // a's right half, without the shadow
        assertEquals(150, cropped.getWidth());
        assertEquals(400, cropped.getHeight());
        // Cropped x = 2 was original x = 152, past the shadow, so the red paper shows.
        assertTrue(near(RED, cropped.getPixel(2, 100)));
        Bitmap turned = BitmapFactory.decodeFile(pages.get(1).imagePath); // b on its side, in gray
        assertEquals(400, turned.getWidth());
        assertEquals(300, turned.getHeight());
        assertTrue(near(0xFF868686, turned.getPixel(200, 20)));
    }

    @Test
    public void pageListAddsDeletesSavesToGalleryAndSortsPages() throws Exception {
        PageListActivity list = newDocument(4, 3); // a, b
        // Adds d to the existing document through the import screen, after a and b.
        list.findViewById(R.id.ll_add).performClick();
        ImportActivity imp = follow(list);
        tapGrid(imp.findViewById(R.id.galleryView), 1); // d
        imp.findViewById(R.id.importTextView).performClick();
        MulEditPageActivity edit = follow(imp);
        edit.findViewById(R.id.ll_next).performClick();
        list = follow(edit);
        List<ImageFile> added = pages(onlyDocument());
        assertEquals(3, added.size());

        GridView grid = list.findViewById(R.id.galleryView);
        // The long-click listener is called directly for child 0, which enters select mode with a
        // checked.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0); // select mode, a checked
        list.findViewById(R.id.ll_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        AppRun.idle(1);
        // After a is deleted, b is at position 0, and tapping it checks it.
        tapGrid(grid, 0); // b
        int before = Media.files.size();
        list.findViewById(R.id.ll_save_gallery).performClick();
        // The copy arrives through the provider's insert and openFile, so it is the last entry of
        // the list and must match b's page file byte for byte.
        assertEquals(before + 1, Media.files.size()); // b, copied into the gallery's DCIM
        assertArrayEquals(Files.readAllBytes(new File(added.get(1).imagePath).toPath()), Files.readAllBytes(Media.files.get(before).toPath()));

        list.findViewById(R.id.backView).performClick(); // leaves select mode
        assertTrue(list.findViewById(R.id.ll_bottom_normal_container).isShown()); // Add/Edit/Export/Save is back
        list.findViewById(R.id.img_share).performClick(); // sort
        Activity order = follow(list);
        // Dragging tile 1, d, onto tile 0, b, puts d first.
        drag((GridView) order.findViewById(R.id.galleryView), 1, 0); // d before b
        order.findViewById(R.id.backView).performClick();
        // The sort screen's result goes back to the list as if returned, matched to the intent
        // that started it and parcelled like a real result.
        shadowOf(list).receiveResult(order.getIntent(), Activity.RESULT_OK, parcelled(shadowOf(order).getResultIntent()));
        list.findViewById(R.id.backView).performClick(); // leaving saves the rows
        AppRun.idle(1);

        PdfFile doc = onlyDocument();
        List<ImageFile> kept = pages(doc);
        assertEquals(2, doc.pageNum);
        assertEquals(2, kept.size());
        // After the sort, d's row comes first and b's second, and a's row is gone.
        assertEquals(added.get(2).id, kept.get(0).id);
        assertEquals(added.get(1).id, kept.get(1).id);
    }

    /** The page list as a screen opens it for new pages (the intent of PageListActivity.navThis), over a, b and c. */
    static PageListActivity openPageList() throws Exception {
        // The extras give a, b and c as images and an origin for the list to read. Building the
        // list makes the single document that the test reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageListActivity.class).putExtra("arrayImages", photos(0, 3)).putExtra("from", "");
        PageListActivity activity = Robolectric.buildActivity(PageListActivity.class, intent).setup().get();
        AppRun.settle();
        return activity;
    }

    /** Taps the delete icon of the editor's page i and confirms. */
    static void delete(MulEditPageActivity edit, int i) {
        // Child 1 of the page container is the delete icon, and the dialog's delete button
        // confirms it.
        page(edit, i, R.id.rl_cropimage_container).getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        AppRun.idle(1);
    }

    /** Long-presses the grid item from, then drags it onto the item to. */
    static void drag(GridView grid, int from, int to) {
        View a = grid.getChildAt(from), b = grid.getChildAt(to);
        // Touches 10 px inside each child's top-left corner. The move comes a second after the
        // down, with the main looper run in between, so the press is held as a long press before
        // the drag.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, a.getLeft() + 10, a.getTop() + 10, 0));
        AppRun.idle(1);
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, b.getLeft() + 10, b.getTop() + 10, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 1010, MotionEvent.ACTION_UP, b.getLeft() + 10, b.getTop() + 10, 0));
    }

    static ArrayList<ImageFile> photos(int from, int to) {
        ArrayList<ImageFile> list = new ArrayList<>();
        // Only imagePath is set, from Media.files[from, to), written at index i - from: photos(1,
        // 3) gives b and c at indices 0 and 1.
        for (int i = from; i < to; i++) {
            list.add(new ImageFile());
            list.get(i - from).imagePath = Media.files.get(i).getPath();
        }
        return list;
    }

    static String numbers(Activity edit) {
        // The editor's counter, as current page "/" page count, for example "2/3".
        return ((TextView) edit.findViewById(R.id.tv_numbers)).getText().toString();
    }

    @Test
    public void editorDeletesOnlyOnNextAndKeepsTheLastPage() throws Exception {
        PageListActivity list = openPageList(); // a, b, c
        List<ImageFile> saved = pages(onlyDocument());
        // Position 2 is c, so the editor opens on the last of three pages.
        tapGrid(list.findViewById(R.id.galleryView), 2);
        MulEditPageActivity edit = follow(list);
        assertEquals("3/3", numbers(edit));
        delete(edit, 2);
        assertEquals("2/2", numbers(edit));
        // Leaving without Next drops the pending deletion, so the database still has three pages.
        AppRun.clickText(edit, "Back"); // without Next nothing is deleted
        assertEquals(3, pages(onlyDocument()).size());

        tapGrid(list.findViewById(R.id.galleryView), 0);
        edit = follow(list);
        // Deleting index 0 twice removes a and then b, leaving c alone.
        delete(edit, 0);
        delete(edit, 0);
        assertEquals("1/1", numbers(edit));
        assertEquals(View.INVISIBLE, page(edit, 0, R.id.rl_cropimage_container).getChildAt(1).getVisibility()); // the last page stays
        edit.findViewById(R.id.ll_next).performClick();
        follow(edit);
        PdfFile doc = onlyDocument();
        assertEquals(1, doc.pageNum);
        assertEquals(1, pages(doc).size());
        // The page left is c's original row, not a copy.
        assertEquals(saved.get(2).id, pages(doc).get(0).id);
    }

    @Test
    public void editorPutsAddedPagesBeforeTheAddTileInOrder() throws Exception {
        // the editor as the camera opens it (NewCameraActivity.navMultiplyPage): the shot a, then the add tile
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MulEditPageActivity.class).putExtra("arrayImages", photos(0, 1)).putExtra("from", "smartScan");
        MulEditPageActivity edit = Robolectric.buildActivity(MulEditPageActivity.class, intent).setup().get();
        AppRun.idle(1);
        // Moves to page 1, which is the add tile that follows the shot.
        edit.findViewById(R.id.img_page_right).performClick();
        AppRun.idle(1);
        page(edit, 1, R.id.rl_camera).performClick();
        Intent camera = shadowOf(edit).getNextStartedActivity();
        assertEquals(NewCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("addEdit", camera.getStringExtra("from"));
        // The camera's answer carries b and c, which are inserted after a and before the add tile.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("arrayImages", photos(1, 3))); // b, c
        AppRun.idle(1);
        assertEquals("2/3", numbers(edit)); // the first added page
        // Two moves right from page 2 reach position 3, where the add tile must still be.
        for (int i = 0; i < 2; i++) edit.findViewById(R.id.img_page_right).performClick();
        AppRun.idle(1);
        assertEquals(View.VISIBLE, page(edit, 3, R.id.rl_camera).getVisibility()); // the add tile still last
        edit.findViewById(R.id.ll_next).performClick();
        follow(edit);
        List<ImageFile> pages = pages(onlyDocument());
        assertEquals(3, pages.size());
        int[] paper = {RED, GREEN, BLUE};
        // Page order a, b, c shows in the paper colours red, green, blue.
        for (int i = 0; i < 3; i++) assertTrue(near(paper[i], paper(pages.get(i).imagePath)));
    }

    @Test
    public void pageListSelectionNeedsCheckedPagesAndDragsReorder() throws Exception {
        PageListActivity list = openPageList(); // a, b, c
        List<ImageFile> saved = pages(onlyDocument());
        GridView grid = list.findViewById(R.id.galleryView);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1); // select mode, b checked
        // Tapping b again unchecks it, so nothing is checked.
        tapGrid(grid, 1); // b unchecked
        int gallery = Media.files.size();
        list.findViewById(R.id.ll_delete).performClick();
        assertEquals("No files selected", ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.ll_save_gallery).performClick();
        assertEquals("Please select a file", ShadowToast.getTextOfLatestToast());
        // Neither action did anything without a checked page: the gallery and the rows are
        // unchanged.
        assertEquals(gallery, Media.files.size());
        assertEquals(3, pages(onlyDocument()).size());

        // Dragging a onto c's tile moves a to the end, giving b, c, a.
        drag(grid, 0, 2); // a behind c
        list.findViewById(R.id.backView).performClick(); // leaves select mode
        list.findViewById(R.id.backView).performClick(); // leaves the list, saving the rows
        AppRun.idle(1);
        List<ImageFile> pages = pages(onlyDocument());
        assertEquals(saved.get(1).id, pages.get(0).id);
        assertEquals(saved.get(2).id, pages.get(1).id);
        assertEquals(saved.get(0).id, pages.get(2).id);
    }
}
