/*
 * Drives the scan flows through their screens with a shadowed camera whose every shot is the same
 * synthetic card photo, then checks the database rows and image files left behind. Most helpers
 * share one pattern: tap a shown view, settle, then follow the activity that the tap started.
 * newDocument compares the document count with one taken before the flow. photo and jpeg both
 * build on noise, a seeded grey field, so pictures repeat from run to run, and white and blue
 * classify pixels of saved pages. Two tests call NewCameraActivity's page builders and Luban
 * directly, without the UI.
 */
package com.example.pdfmaker;

import static com.example.pdfmaker.AppRun.follow;
import static com.example.pdfmaker.AppRun.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.pdfmaker.activity.CreateSuccessActivity;
import com.example.pdfmaker.activity.Cut2Activity;
import com.example.pdfmaker.activity.CutActivity;
import com.example.pdfmaker.activity.MulEditPageActivity;
import com.example.pdfmaker.activity.NewCameraActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.telnono.zibin.luban.Luban;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Scanning documents and ID cards with the camera, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraScanTest.PictureCamera.class)
public class CameraScanTest {
    /**
     * Blue exceeds red by 230 - 60 = 170 here, which is the gap that blue() tests for.
     */
    static final int CARD = Color.rgb(60, 120, 230);

    /** Robolectric's camera, whose picture (the four-callback takePicture) is the JPEG the test supplies. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * The shadow receives the Camera it stands in for, so the callback gets the same camera
         * object that a real takePicture would pass.
         */
        @RealObject Camera camera;

        /**
         * Only the JPEG callback runs, synchronously, with a fresh 1600 x 2000 photo; the shutter,
         * raw and postview callbacks are never called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview,
                                   Camera.PictureCallback jpegCallback) {
            jpegCallback.onPictureTaken(photo(1600, 2000), camera);
        }
    }

    /** A blue card (a quarter of the width from each side, from 1/8 to 5/8 of the height) on a grainy dark table, as JPEG bytes. */
    static byte[] photo(int w, int h) {
        // The table grey, 68 ± 10, stays far under the 230 that white() needs, and its equal red
        // and blue make blue() false.
        Bitmap bm = noise(w, h, 68, 10);
        Paint paint = new Paint();
        paint.setColor(CARD);
        // For the 1600 x 2000 shot the card spans x 400 to 1200 and y 250 to 1250, so photo pixel
        // (800, 800) lies on the card and (2, 2) on the table.
        new Canvas(bm).drawRect(w / 4, h / 8, w * 3 / 4, h * 5 / 8, paint);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static Bitmap noise(int w, int h, int grey, int spread) {
        int[] p = new int[w * h];
        // Seeding with the width gives the same noise for a given width on every run, which keeps
        // JPEG sizes and the expected Luban results repeatable.
        Random random = new Random(w);
        // nextInt(2 * spread + 1) - spread yields an offset from -spread to +spread inclusive;
        // with spread 0 the bitmap is flat grey, which compresses to a small JPEG.
        for (int i = 0; i < p.length; i++) { int g = grey + random.nextInt(2 * spread + 1) - spread; p[i] = Color.rgb(g, g, g); }
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bm.setPixels(p, 0, w, 0, 0, w, h);
        return bm;
    }

    /** Opens the camera {@code from} started, shoots {@code shots} photos and taps their thumbnail. */
    static NewCameraActivity shoot(Activity from, int shots) throws Exception {
        // The caller must already have clicked the control that starts the camera; follow is
        // expected to return that camera activity.
        NewCameraActivity camera = (NewCameraActivity) follow(from);
        AppRun.idle(1);
        for (int i = 0; i < shots; i++) {
            tap(camera, R.id.rl_take_image);
        }
        // countView must equal the number of taps, so each tap has to produce exactly one picture.
        assertEquals(String.valueOf(shots), ((TextView) camera.findViewById(R.id.countView)).getText().toString());
        tap(camera, R.id.photoAllView);
        return camera;
    }

    /** Taps the shown view {@code id} and waits. */
    static void tap(Activity activity, int id) throws Exception {
        // Asserting isShown first stops a test from clicking a view that is hidden itself or sits
        // inside a hidden parent, which performClick alone would allow.
        assertTrue(activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        settle();
    }

    /** Taps the view {@code id} and opens the screen that this started. */
    static Activity open(Activity activity, int id) throws Exception {
        tap(activity, id);
        return follow(activity);
    }

    /** The newest document, which must be the only one added since {@code before} documents; its page images. */
    static List<ImageFile> newDocument(int before, int pages) {
        // Index 0 is taken to be the newest document, so this relies on searchPdfFile listing the
        // most recent first, an order the two-scan test also checks.
        List<PdfFile> docs = DBService.getInstance().searchPdfFile("", false);
        // before + 1 requires the flow to add exactly one document; a flow that saved twice, or
        // not at all, fails here.
        assertEquals(before + 1, docs.size());
        List<ImageFile> images = DBService.getInstance().getImageFileLists(docs.get(0).id);
        assertEquals(pages, images.size());
        return images;
    }

    static boolean white(int pixel) {
        // Green is not read: red and blue both above 230 is enough to tell white margin from the
        // blue card and the grey table.
        return Color.red(pixel) > 230 && Color.blue(pixel) > 230;
    }

    static boolean blue(int pixel) {
        // For CARD the difference is 170 and passes; on grey, red equals blue, so the difference
        // is about 0.
        return Color.blue(pixel) - Color.red(pixel) > 80;
    }

    @Test
    public void smartScanOfOnePhotoIsCroppedFilteredAndSaved() throws Exception {
        AppRun.grantPermissions();
        NewTabMainActivity home = AppRun.home();
        int before = DBService.getInstance().searchPdfFile("", false).size();
        // The click only starts the camera; shoot then follows it.
        home.findViewById(R.id.img_smart_scan).performClick();
        NewCameraActivity camera = shoot(home, 1);
        // The test expects each shot as one file in the camera folder under the external temp
        // directory.
        File[] shots = new File(camera.getExternalFilesDir("temp"), "camera").listFiles();
        assertEquals(1, shots.length);

        Activity crop = follow(camera);
        assertEquals(Cut2Activity.class, crop.getClass());
        Activity filters = open(crop, R.id.nextStepTextView);
        assertEquals(CutActivity.class, filters.getClass());
        // the filter screen's Crop opens the crop screen again on this page
        Activity filters2 = open(open(filters, R.id.cutAllView), R.id.nextStepTextView);
        assertEquals(CutActivity.class, filters2.getClass());
        assertEquals(CreateSuccessActivity.class, open(filters2, R.id.ll_next).getClass());

        Bitmap page = BitmapFactory.decodeFile(newDocument(before, 1).get(0).imagePath);
        Bitmap photo = BitmapFactory.decodeFile(shots[0].getPath());
        // A page under 800 x 1000 that is blue at both corners and the centre must have been cut
        // from inside the card, not taken from the whole photo.
        assertTrue(page.getWidth() < 800 && page.getHeight() < 1000);
        for (int[] xy : new int[][]{{2, 2}, {page.getWidth() - 3, page.getHeight() - 3}, {page.getWidth() / 2, page.getHeight() / 2}}) {
            assertTrue(blue(page.getPixel(xy[0], xy[1])));
        }
        // The raw shot still has table at its corner and card at (800, 800), so cropping changed
        // only the saved page.
        assertTrue(!blue(photo.getPixel(2, 2)) && blue(photo.getPixel(800, 800)));

        // the camera's Next hands its photos to the filter screen
        Activity next = open(camera, R.id.nextStepTextView);
        assertNotNull(((CropImageView) next.findViewById(R.id.cropImageView)).getBitmap());
    }

    @Test
    public void rotatingAPageOnTheFilterScreenStillLetsNextSave() throws Exception {
        AppRun.grantPermissions();
        NewTabMainActivity home = AppRun.home();
        int before = DBService.getInstance().searchPdfFile("", false).size();
        home.findViewById(R.id.img_smart_scan).performClick();
        // Two follows: the thumbnail tap inside shoot starts the crop screen, and that screen's
        // Next opens the filter screen.
        Activity filters = open(follow(shoot(home, 1)), R.id.nextStepTextView);
        tap(filters, R.id.rightView);      // one page wraps to itself, shown again from its file
        tap(filters, R.id.rotateAllView);  // the rotation's crop save must end the edit
        assertEquals(CreateSuccessActivity.class, open(filters, R.id.ll_next).getClass());
        newDocument(before, 1);
    }

    @Test
    public void smartScanOfSeveralPhotosGoesThroughPageEditingToThePageList() throws Exception {
        AppRun.grantPermissions();
        NewTabMainActivity home = AppRun.home();
        int before = DBService.getInstance().searchPdfFile("", false).size();
        home.findViewById(R.id.img_smart_scan).performClick();
        NewCameraActivity camera = shoot(home, 2);
        // Luban compressed each photo (over 100 KB) into its cache
        List<?> images = (List<?>) shadowOf(camera).peekNextStartedActivity().getSerializableExtra("arrayImages");
        assertEquals(2, images.size());
        for (Object image : images) {
            // A path under luban_disk_cache in the cache shows that each image went through Luban
            // instead of staying the raw camera file.
            assertTrue(((ImageFile) image).imagePath.contains("/cache/luban_disk_cache/"));
        }
        Activity edit = follow(camera);
        assertEquals(MulEditPageActivity.class, edit.getClass());
        // With more than one photo the flow goes to the page editor instead of the crop screen,
        // and the document is named there before Next.
        rename(edit, "First");
        assertEquals(PageListActivity.class, open(edit, R.id.ll_next).getClass());
        List<ImageFile> first = newDocument(before, 2);
        for (ImageFile image : first) {
            assertTrue(new File(image.imagePath).isFile());
        }

        // a second scan named in the page editor is a document of its own
        home.findViewById(R.id.img_smart_scan).performClick();
        edit = follow(shoot(home, 2));
        rename(edit, "Second");
        open(edit, R.id.ll_next);
        List<ImageFile> second = newDocument(before + 1, 2);
        List<PdfFile> docs = DBService.getInstance().searchPdfFile("", false);
        // Newest first: the second scan heads the list, while the first document keeps pointing at
        // its own page files.
        assertEquals(Arrays.asList("Second", "First"), Arrays.asList(docs.get(0).fileName, docs.get(1).fileName));
        assertEquals(first.get(0).imagePath, DBService.getInstance().getImageFileLists(docs.get(1).id).get(0).imagePath);
        // Different paths for the first pages show that the second scan wrote new files instead of
        // reusing those of the first.
        assertNotEquals(first.get(0).imagePath, second.get(0).imagePath);
    }

    /** Names the document with the page editor's title. */
    static void rename(Activity edit, String name) throws Exception {
        // Tapping the title opens the naming dialog, which getLatestDialog then finds as the most
        // recently shown dialog.
        tap(edit, R.id.txv_common_title);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.fileNameEditText)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmView).performClick();
        // The title showing the new name confirms that the dialog applied it before Next saves the
        // document.
        assertEquals(name, ((TextView) edit.findViewById(R.id.txv_common_title)).getText().toString());
    }

    @Test
    public void idCardShotIsPlacedOnAnA4PageReEditedAndSaved() throws Exception {
        AppRun.grantPermissions();
        NewTabMainActivity home = AppRun.home();
        int before = DBService.getInstance().searchPdfFile("", false).size();
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.ll_bottom_container)).getChildAt(1)).getChildAt(0).performClick();
        // Clicking the first child of the bottom bar's second item switches tabs, and one second
        // of idling lets the tiles appear before the tag lookup.
        AppRun.idle(1);
        home.getWindow().getDecorView().findViewWithTag("ScanIdCardActivity").performClick();
        NewCameraActivity camera = shoot(home, 1);
        // ID card mode must show its card container and A4 frame on the camera screen.
        assertTrue(camera.findViewById(R.id.ll_id_card_container).isShown());
        assertTrue(camera.findViewById(R.id.ll_rect_a4).isShown());
        MulEditPageActivity edit = (MulEditPageActivity) follow(camera);
        // The from extra marks which flow the page editor serves; the re-edit screen opened below
        // must receive scanIdCardEdit.
        assertEquals("scanIdCard", edit.getIntent().getStringExtra("from"));

        Activity reEdit = open(edit, R.id.ll_edit);
        assertEquals("scanIdCardEdit", reEdit.getIntent().getStringExtra("from"));
        tap(reEdit, R.id.cv_crop_finish);
        tap(reEdit, R.id.ll_next);
        // The re-edit screen's result code and intent are handed to edit explicitly, as
        // onActivityResult would receive them, before edit's Next saves.
        shadowOf(edit).receiveResult(reEdit.getIntent(), shadowOf(reEdit).getResultCode(), shadowOf(reEdit).getResultIntent());
        assertEquals(PageListActivity.class, open(edit, R.id.ll_next).getClass());

        Bitmap page = BitmapFactory.decodeFile(newDocument(before, 1).get(0).imagePath);
        // The saved page keeps the 2479 x 3508 size that createA4Page produces.
        assertEquals(Arrays.asList(2479, 3508), Arrays.asList(page.getWidth(), page.getHeight()));
        // The page centre (1240, 1754) falls on the placed card, while (1240, 600) above it and
        // the corner (5, 5) are white margin.
        assertTrue(blue(page.getPixel(1240, 1754)));
        assertTrue(white(page.getPixel(1240, 600)) && white(page.getPixel(5, 5)));
    }

    @Test
    public void idShotsAreCentredOnA4PagesOneOrTwoToAPage() {
        // get() without setup only creates the activity and runs none of its lifecycle, which is
        // enough to call the page builders.
        NewCameraActivity activity = Robolectric.buildActivity(NewCameraActivity.class).get();
        Bitmap front = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        front.eraseColor(Color.RED);
        Bitmap back = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        back.eraseColor(Color.BLUE);

        Bitmap one = activity.createA4Page(front);
        assertEquals(Arrays.asList(2479, 3508), Arrays.asList(one.getWidth(), one.getHeight()));
        // (2479 - 800) / 2 = 839.5, (3508 - 500) / 2 = 1504
        assertEquals(Color.WHITE, one.getPixel(838, 1754));
        // The x offset 839.5 puts column 838 in the margin and 841 on the card; the card's last
        // pixel is 839 + 799 = 1638 by 1504 + 499 = 2003, and y 2004 is white again.
        assertEquals(Color.RED, one.getPixel(841, 1504));
        assertEquals(Color.RED, one.getPixel(1638, 2003));
        assertEquals(Color.WHITE, one.getPixel(1240, 2004));

        // two sides stacked with 220 px between: 500 + 220 + 400 = 1120 high, from y = 1194
        Bitmap two = activity.createDoubleA4page(Arrays.asList(front, back));
        // (3508 - 1120) / 2 = 1194, so the front covers y 1194 to 1693, the gap runs 1694 to 1913
        // and the back runs 1914 to 2313. The narrower back starts at x (2479 - 600) / 2 = 939.5,
        // so 938 is white and 940 blue.
        assertEquals(Color.WHITE, two.getPixel(1240, 1193));
        assertEquals(Color.RED, two.getPixel(1240, 1194));
        assertEquals(Color.WHITE, two.getPixel(1240, 1694));
        assertEquals(Color.WHITE, two.getPixel(1240, 1913));
        assertEquals(Color.BLUE, two.getPixel(1240, 1914));
        assertEquals(Color.BLUE, two.getPixel(940, 2313));
        assertEquals(Color.WHITE, two.getPixel(938, 2000));

        // a shot larger than the page is clipped to it, centred
        Bitmap big = Bitmap.createBitmap(3000, 4000, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        Bitmap clipped = activity.createA4Page(big);
        // A 3000 x 4000 shot centred on 2479 x 3508 overflows every edge, so the page keeps its
        // size and even pixel (0, 0) is red.
        assertEquals(Arrays.asList(2479, 3508, Color.RED), Arrays.asList(clipped.getWidth(), clipped.getHeight(), clipped.getPixel(0, 0)));
    }

    @Test
    public void lubanKeepsSmallFilesAndSamplesLargeOnesBySideLengths() throws Exception {
        File small = jpeg(200, 200, 0);
        // 100 << 10 is 102400 bytes; a flat 200 x 200 JPEG stays under that, and Luban must return
        // the very same file.
        assertTrue(small.length() <= 100 << 10);
        assertEquals(small, Luban.with(RuntimeEnvironment.getApplication()).get(small.getPath()));
        // width, height -> expected width, height
        int[][] cases = {
                {1600, 1200, 1600, 1200},  // square to 9:16 under 1664: kept
                {2000, 1700, 1000, 850},   // under 4990: halved
                {2700, 1440, 1350, 720},   // 9:16 to 1:2: long side / 1280
                {1500, 4000, 750, 2000},   // longer: short side to about 1280 or less (ceil(4000 / (1280 / 0.375)) = 2)
        };
        for (int[] c : cases) {
            File source = jpeg(c[0], c[1], 60);
            // Noise with spread 60 pushes each JPEG over 100 KB, so Luban has to write a new,
            // resampled file.
            assertTrue(source.length() > 100 << 10);
            File out = Luban.with(RuntimeEnvironment.getApplication()).get(source.getPath());
            assertNotEquals(source, out);
            assertEquals("luban_disk_cache", out.getParentFile().getName());
            BitmapFactory.Options o = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the header, so outWidth and outHeight give the stored
            // size without decoding the pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(out.getPath(), o);
            assertEquals(Arrays.asList(c[2], c[3]), Arrays.asList(o.outWidth, o.outHeight));
        }
    }

    static File jpeg(int w, int h, int spread) throws Exception {
        File file = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Grey 128 ± spread is used here, not the darker table grey that photo uses.
            noise(w, h, 128, spread).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
