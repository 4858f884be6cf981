/*
 * Robolectric tests for how the app receives files that other apps offer. image() and pdf() write
 * a fixture into the cache folder and hand it out as a FileProvider content Uri. targets() lists
 * the app's activities that the package manager resolves for an intent. open() checks that the
 * target is among them, starts it as the chooser would, and waits while ExportProgressDialog
 * shows. The tests then read pdf.db through DBService and decode the saved page images to check
 * page counts and sizes. They also check that the manifest offers exactly the expected targets for
 * each MIME type.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.example.pdfmaker.activity.MulEditPageActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.fragment.FragmentTools;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.view.ExportProgressDialog;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SharedFilesTest {

    /** A 40x60 PNG that another app offers through a content Uri. */
    static Uri image() throws Exception {
        // The name is fixed, so each call overwrites the same cache file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // The 40x60 size is what the first saved page must decode back to in the document tests.
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFCC3333);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument and the pixels survive
            // unchanged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri(file);
    }

    /** A two-page A4 PDF offered the same way. */
    static Uri pdf() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "letter.pdf");
        // iText's default Document page size is A4, 595x842 points, which is the size the tests
        // expect for each PDF page's image.
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(file));
        doc.open();
        doc.add(new Paragraph("one"));
        // A new page after the first paragraph gives the file exactly two pages.
        doc.newPage();
        doc.add(new Paragraph("two"));
        doc.close();
        return uri(file);
    }

    static Uri uri(File file) {
        // FileProvider keeps each authority's roots in a static cache, which outlives a test's data dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Application app = RuntimeEnvironment.getApplication();
        // The authority is the package name plus ".provider", and the file must lie under one of
        // that provider's roots for a Uri to be returned.
        return FileProvider.getUriForFile(app, app.getPackageName() + ".provider", file);
    }

    /** The app's activities that the system offers for the intent, by simple name. */
    static TreeSet<String> targets(Intent intent) {
        // A TreeSet sorts and drops duplicates, so comparisons with it ignore order and repeats.
        TreeSet<String> names = new TreeSet<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
            // Keeps only the text after the last dot, e.g.
            // "com.example.pdfmaker.activity.PageListActivity" becomes "PageListActivity".
            names.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
        }
        return names;
    }

    /** Starts the target the user picked, as the system does. */
    static <T extends android.app.Activity> T open(Class<T> target, Intent intent) throws Exception {
        // Fails at once if the manifest would not offer this target for the intent, so a test
        // cannot open an activity the system would never offer.
        assertTrue(targets(intent).contains(target.getSimpleName()));
        intent.setClassName(RuntimeEnvironment.getApplication(), target.getName());
        // setup() drives the activity through create, start and resume before the wait below.
        T activity = Robolectric.buildActivity(target, intent).setup().get();
        // The files are read on a worker thread while ExportProgressDialog shows.
        for (int i = 0; i < 600 && ShadowDialog.getLatestDialog() instanceof ExportProgressDialog
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(100);
            AppRun.idle(1);
        }
        // This extra idle runs even when no progress dialog appeared and the loop never ran.
        AppRun.idle(1);
        return activity;
    }

    @Test
    public void sharedImageAndPdfBecomeOneDocument() throws Exception {
        // The image comes first in the stream list and the PDF second, and the page order checked
        // below follows that order.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(image(), pdf())));
        // Counting first lets the check demand exactly one new document, whatever rows pdf.db
        // already holds.
        int before = DBService.getInstance().searchPdfFile("").size();
        open(PageListActivity.class, send);

        List<PdfFile> docs = DBService.getInstance().searchPdfFile("");
        assertEquals(before + 1, docs.size());
        // Expects the new document first in the search result, with 1 image page plus 2 PDF pages,
        // which makes 3.
        assertEquals(3, docs.get(0).pageNum);
        List<ImageFile> pages = DBService.getInstance().getImageFileLists(docs.get(0).id);
        assertEquals(3, pages.size());
        // Expected sizes in page order: the image keeps 40x60, and each A4 PDF page becomes
        // 595x842.
        int[][] sizes = {{40, 60}, {595, 842}, {595, 842}};
        for (int i = 0; i < 3; i++) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile reads only the header and fills outWidth and
            // outHeight without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pages.get(i).imagePath, o);
            // The message carries the index and path, so a failure names the page.
            assertEquals(i + ": " + pages.get(i).imagePath, sizes[i][0] + "x" + sizes[i][1], o.outWidth + "x" + o.outHeight);
        }
    }

    @Test
    public void sharedImagesWithATitleKeepTheirOwnPages() throws Exception {
        // A landscape 50x30 image next to the portrait 40x60 one, so a swapped order or a resized
        // page shows up as a size mismatch.
        File wide = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(wide)) {
            Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // EXTRA_TITLE names a single file while two streams are sent, and the test still expects
        // two pages, each with its own size.
        open(PageListActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putExtra(Intent.EXTRA_TITLE, "scan.png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(image(), uri(wide)))));
        // Takes the first search result as the document just made.
        List<ImageFile> pages = DBService.getInstance().getImageFileLists(DBService.getInstance().searchPdfFile("").get(0).id);
        assertEquals(2, pages.size());
        int[][] sizes = {{40, 60}, {50, 30}};
        for (int i = 0; i < 2; i++) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pages.get(i).imagePath, o);
            assertEquals(i + ": " + pages.get(i).imagePath, sizes[i][0] + "x" + sizes[i][1], o.outWidth + "x" + o.outHeight);
        }
    }

    @Test
    public void sharedPdfOpensHomeOnTheToolsTab() throws Exception {
        // A single PDF sent with ACTION_SEND goes to the home activity, not the page list.
        NewTabMainActivity main = open(NewTabMainActivity.class, new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, pdf()));
        assertTrue(StartTest.fragment(main, FragmentTools.class).isVisible());
        // Expects the stream extra to be removed from the activity's intent after it is handled.
        assertFalse(main.getIntent().hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharedImageOpensInShadowRemoval() throws Exception {
        MulEditPageActivity edit = open(MulEditPageActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, image()));
        // Reads private fields by name, so renaming them in MulEditPageActivity breaks this test.
        List<ImageFile> pages = ReflectionHelpers.getField(edit, "mArrayDatas");
        assertEquals(1, pages.size());
        assertEquals(1, pages.get(0).filterType);
        assertEquals("noShadow", ReflectionHelpers.getField(edit, "mszFrom"));
        // A non-empty file shows that the shared image was copied to the page's own path.
        assertTrue(new File(pages.get(0).imagePath).length() > 0);
    }

    @Test
    public void manifestOffersTheTargetsTheCodeHandles() throws Exception {
        // One expected target set per MIME family, checked for both send actions in the loop.
        List<String> images = Arrays.asList("MulEditPageActivity", "PageListActivity", "PageListActivity2");
        List<String> pdfs = Arrays.asList("NewTabMainActivity", "PageListActivity", "PageListActivity1");
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            assertEquals(new TreeSet<>(images), targets(new Intent(action).setType("image/jpeg")));
            assertEquals(new TreeSet<>(pdfs), targets(new Intent(action).setType("application/pdf")));
            // Plain text must resolve to none of the app's activities.
            assertEquals(new TreeSet<>(), targets(new Intent(action).setType("text/plain")));
        }
        // VIEW with a content Uri and an explicit type must resolve to the same sets as the send
        // actions.
        assertEquals(new TreeSet<>(images), targets(new Intent(Intent.ACTION_VIEW).setDataAndType(image(), "image/png")));
        assertEquals(new TreeSet<>(pdfs), targets(new Intent(Intent.ACTION_VIEW).setDataAndType(pdf(), "application/pdf")));
    }
}
