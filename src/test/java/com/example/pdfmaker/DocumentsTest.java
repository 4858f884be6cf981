/*
 * Exercises saved documents from Home and the Tools tab: opening, renaming, deleting, searching,
 * and locking or unlocking them with passwords, plus PDFEncryptionUtility on its own. Each test
 * starts from AppRun.fresh and builds rows with pages, for image documents saved through
 * PdfFile.saveNewPdfFile, or pdf, for rows backed by an iText file, then drives the UI. Dialogs
 * are reached through window(), the last window view, so a step must run after the dialog it
 * targets has been shown. row and docRow find list items by name, and click idles one second after
 * each tap.
 */
package com.example.pdfmaker;

import static com.example.pdfmaker.AppRun.idle;
import static com.example.pdfmaker.AppRun.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PDFViewActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.adapter.PdfListAdapter;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.createpdf.util.PDFEncryptionUtility;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /**
     * Runs before every test, because the tests count rows and look them up by name and expect to
     * see only the documents they add themselves.
     */
    @Before
    public void fresh() {
        AppRun.fresh();
    }

    static File dir() {
        // Test files go into a folder t under the app's files directory; the rename test expects
        // the renamed PDF in this same folder.
        File d = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t");
        d.mkdirs();
        return d;
    }

    /** A document as the app saves one: page images, then PdfFile.saveNewPdfFile. */
    static PdfFile pages(String name, int n) throws Exception {
        ArrayList<ImageFile> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            // Each page gets red 40 * i, so the pages of one document differ; for pages("Scan", 2)
            // the files are Scan0.jpg and Scan1.jpg.
            b.eraseColor(Color.rgb(40 * i, 90, 200));
            ImageFile f = new ImageFile();
            f.imagePath = new File(dir(), name + i + ".jpg").getPath();
            try (FileOutputStream out = new FileOutputStream(f.imagePath)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            list.add(f);
        }
        return PdfFile.saveNewPdfFile(list, name);
    }

    /** A PDF on the device, made with iText. */
    static File file(String name, int n, String password, String owner) throws Exception {
        File file = new File(dir(), name + ".pdf");
        Document doc = new Document();
        PdfWriter w = PdfWriter.getInstance(doc, new FileOutputStream(file));
        // The owner password is read only when a user password is given, so plain files are made
        // with null for both; locked files use AES-128 and allow printing only.
        if (password != null) w.setEncryption(password.getBytes(), owner.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        doc.open();
        for (int i = 0; i < n; i++) {
            // On a still empty document iText ignores newPage, so n iterations give n pages, not n
            // + 1, as the page counts asserted below expect.
            doc.newPage();
            doc.add(new Paragraph("page " + i));
        }
        doc.close();
        return file;
    }

    /** A row for a PDF file, as the app keeps its saved PDFs. */
    static PdfFile pdf(String name, int n, String password) throws Exception {
        PdfFile row = PdfFile.newInstance();
        row.fileName = name;
        // Every row made here has the same owner password; only the user password differs from row
        // to row.
        row.filePath = file(name, n, password, "PDF Maker").getPath();
        row.pageNum = n;
        row.password = password;
        DBService.getInstance().saveOrUpdate(row);
        return row;
    }

    static View window() {
        // The last root view is taken to be the dialog or popup on top, which holds only while
        // nothing else opens after it.
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        return views.get(views.size() - 1);
    }

    static View row(Activity home, String name) {
        RecyclerView rv = home.findViewById(R.id.pdfRecyclerView);
        List<PdfFile> list = ((PdfListAdapter) rv.getAdapter()).pdfFileList;
        for (int i = 0; i < list.size(); i++) {
            if (!name.equals(list.get(i).fileName)) continue;
            // RecyclerView binds only rows near the viewport, so the list is scrolled and idled
            // first; otherwise findViewHolderForAdapterPosition could return null for an
            // off-screen row.
            rv.scrollToPosition(i);
            idle(1);
            return rv.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Types into whichever window is on top, so the dialog holding id must be the one shown last.
     */
    static void type(int id, String text) {
        ((EditText) window().findViewById(id)).setText(text);
    }

    static void click(View v) {
        v.performClick();
        // One second of idling after each tap lets posted work, such as showing a dialog or
        // starting a screen, run before the next step.
        idle(1);
    }

    @Test
    public void homeOpensPagesPdfFilesAndLockedOnesAfterThePassword() throws Exception {
        pages("Scan", 2);
        pdf("Report", 3, null);
        pdf("Secret", 2, "abc1");
        PdfFile locked = pages("Locked", 2);
        // Locked keeps its page images but also points at a password-protected file, so it opens
        // in the viewer after the password, and the viewer's Edit asks for it again.
        locked.filePath = file("Locked", 2, "abc1", "PDF Maker").getPath();
        locked.password = "abc1";
        DBService.getInstance().saveOrUpdate(locked);
        NewTabMainActivity home = AppRun.home();
        settle();

        click(row(home, "Scan"));
        PageListActivity pages = (PageListActivity) AppRun.follow(home);
        assertEquals("Scan", ((TextView) pages.findViewById(R.id.folderView)).getText().toString());
        assertEquals(3, ((android.widget.GridView) pages.findViewById(R.id.galleryView)).getAdapter().getCount()); // 2 pages and "add"

        click(row(home, "Report"));
        PDFViewActivity viewer = (PDFViewActivity) AppRun.follow(home);
        settle();
        assertEquals("1/3", ((TextView) viewer.findViewById(R.id.pageNumView)).getText().toString());

        click(row(home, "Secret"));
        // A wrong password must leave the dialog open with ll_wrong_pwd shown and start nothing,
        // so follow returns null; the right one then opens the two-page file.
        type(R.id.passwordEditText, "abc");
        click(window().findViewById(R.id.confirmView));
        assertEquals(View.VISIBLE, window().findViewById(R.id.ll_wrong_pwd).getVisibility());
        assertEquals(null, AppRun.follow(home));
        type(R.id.passwordEditText, "abc1");
        click(window().findViewById(R.id.confirmView));
        viewer = (PDFViewActivity) AppRun.follow(home);
        settle();
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.pageNumView)).getText().toString());

        // Edit in the viewer of a locked document asks again, then opens its pages
        click(row(home, "Locked"));
        type(R.id.passwordEditText, "abc1");
        click(window().findViewById(R.id.confirmView));
        viewer = (PDFViewActivity) AppRun.follow(home);
        click(viewer.findViewById(R.id.editView));
        type(R.id.passwordEditText, "abc1");
        click(window().findViewById(R.id.confirmView));
        pages = (PageListActivity) AppRun.follow(viewer);
        assertEquals("Locked", ((TextView) pages.findViewById(R.id.folderView)).getText().toString());
    }

    static void menu(Activity home, String name, String item) {
        // A row's more button opens its menu, and items are found by tag, such as renamePdf,
        // deletePdf or passwordPdf.
        click(row(home, name).findViewById(R.id.moreView));
        click(window().findViewWithTag(item));
    }

    static List<String> names(Activity home) {
        List<String> names = new ArrayList<>();
        // Names come from the adapter's list, not from bound views, so rows scrolled off screen
        // still count.
        for (PdfFile f : ((PdfListAdapter) ((RecyclerView) home.findViewById(R.id.pdfRecyclerView)).getAdapter()).pdfFileList) names.add(f.fileName);
        return names;
    }

    @Test
    public void homeMenuRenamesTheRowAndTheFileOnDisk() throws Exception {
        pages("Scan", 1);
        PdfFile report = pdf("Report", 1, null);
        NewTabMainActivity home = AppRun.home();
        settle();

        menu(home, "Report", "renamePdf");
        // Renaming Report to the existing name Scan must be refused, so the row stays Report and
        // the dialog stays open for the next name.
        type(R.id.fileNameEditText, "Scan");
        click(window().findViewById(R.id.confirmView));
        assertEquals("Report", DBService.getInstance().queryPdfById(report.id).fileName);
        type(R.id.fileNameEditText, "Budget");
        click(window().findViewById(R.id.confirmView));
        PdfFile renamed = DBService.getInstance().queryPdfById(report.id);
        assertEquals("Budget", renamed.fileName);
        // The rename also moves the file on disk to Budget.pdf in the same folder, and nothing is
        // left at the old path.
        assertEquals(new File(dir(), "Budget.pdf").getPath(), renamed.filePath);
        assertTrue(new File(renamed.filePath).exists() && !new File(report.filePath).exists());
        assertTrue(names(home).contains("Budget"));
        assertEquals("Budget", ((TextView) row(home, "Budget").findViewById(R.id.fileNameView)).getText().toString());
    }

    @Test
    public void homeMenuDeletesRowsAndFiles() throws Exception {
        PdfFile scan = pages("Scan", 2);
        PdfFile report = pdf("Report", 1, null);
        List<ImageFile> images = DBService.getInstance().getImageFileLists(scan.id);
        NewTabMainActivity home = AppRun.home();
        settle();

        menu(home, "Scan", "deletePdf");
        // Each menu delete takes effect only after the tv_delete button in the dialog it opens.
        click(window().findViewById(R.id.tv_delete));
        menu(home, "Report", "deletePdf");
        click(window().findViewById(R.id.tv_delete));
        // Once both documents are deleted the adapter is empty and Home shows its empty-state
        // view.
        assertTrue(names(home).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_home_no_files).getVisibility());
        assertEquals(null, DBService.getInstance().queryPdfById(scan.id));
        assertEquals(null, DBService.getInstance().queryPdfById(report.id));
        // Deleting an image document removes its ImageFile rows as well as both page files on
        // disk.
        assertTrue(DBService.getInstance().getImageFileLists(scan.id).isEmpty());
        assertTrue(!new File(images.get(0).imagePath).exists() && !new File(images.get(1).imagePath).exists());
        assertTrue(!new File(report.filePath).exists());

        // the PDF viewer's "more" menu deletes a document's page images too
        PdfFile doc = pages("Doc", 2);
        // Doc has both page images and a PDF file, so it opens in the viewer, and deleting it
        // there must still remove the images.
        doc.filePath = file("Doc", 2, null, null).getPath();
        DBService.getInstance().saveOrUpdate(doc);
        images = DBService.getInstance().getImageFileLists(doc.id);
        // Doc was saved after Home loaded, so the first tab is selected and settled before the
        // list is searched for it.
        tab(home, 0);
        settle();
        click(row(home, "Doc"));
        Activity viewer = AppRun.follow(home);
        click(viewer.findViewById(R.id.moreView));
        click(window().findViewById(R.id.delView));
        click(window().findViewById(R.id.confirmView));
        assertEquals(null, DBService.getInstance().queryPdfById(doc.id));
        assertTrue(!new File(images.get(0).imagePath).exists() && !new File(images.get(1).imagePath).exists());
    }

    @Test
    public void homeSearchFindsDocumentsByName() throws Exception {
        pages("Scan", 1);
        pdf("Report", 1, null);
        pdf("report 2", 1, null);
        NewTabMainActivity home = AppRun.home();
        settle();

        EditText search = home.findViewById(R.id.searchEditText);
        // Uppercase REP matches both Report and report 2, so the search ignores case and drops
        // Scan; report 2, saved later, comes first.
        search.setText("REP");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(Arrays.asList("report 2", "Report"), names(home));
        // An empty search brings back all three documents.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(3, names(home).size());
    }

    static void tab(NewTabMainActivity home, int i) {
        // Each tab is the first child of its item in the bottom bar: index 0 is the Home list and
        // 1 is the Tools tab.
        click(((ViewGroup) ((ViewGroup) home.findViewById(R.id.ll_bottom_container)).getChildAt(i)).getChildAt(0));
    }

    /** Taps a Tools tile and opens the screen it starts. */
    static Activity tool(NewTabMainActivity home, String tile) throws Exception {
        // Permissions are granted before any tile is tapped, since the tools reach the device's
        // files.
        AppRun.grantPermissions();
        tab(home, 1);
        click(home.getWindow().getDecorView().findViewWithTag(tile));
        Activity next = AppRun.follow(home);
        settle();
        return next;
    }

    static View docRow(Activity select, String name) {
        RecyclerView rv = select.findViewById(R.id.pdfRecyclerView);
        // Unlike row, this searches only children already laid out, so the document must be on
        // screen; children without fileNameView are skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.fileNameView);
            if (t != null && name.contentEquals(t.getText())) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** Home's share button builds the document's PDF. */
    static File sharedPdf(NewTabMainActivity home, String name) throws Exception {
        tab(home, 0);
        settle();
        click(row(home, name).findViewById(R.id.img_share));
        settle();
        // The share is expected to write name.pdf under PathUtils.getPdfSharedPath, and the test
        // only checks that the file exists after settling.
        File f = new File(PathUtils.getPdfSharedPath(), name + ".pdf");
        assertTrue(f.exists());
        return f;
    }

    static boolean needsPassword(File pdf) throws Exception {
        try {
            // A file with a user password makes PdfReader throw BadPasswordException; any other
            // failure propagates and fails the test.
            new PdfReader(pdf.getPath()).close();
            return false;
        } catch (BadPasswordException e) {
            return true;
        }
    }

    static void setPassword(String password) {
        // New passwords are entered twice, once and then as a repeat, each step confirmed with
        // tv_confirm.
        type(R.id.et_content, password);
        click(window().findViewById(R.id.tv_confirm));
        type(R.id.et_content, password);
        click(window().findViewById(R.id.tv_confirm));
    }

    @Test
    public void toolsPasswordTakesADevicePdfAndLocksItsDocument() throws Exception {
        File device = file("Device", 2, null, null);
        NewTabMainActivity home = AppRun.home();
        settle();
        Activity select = tool(home, "PdfPasswordActivity");
        click(select.findViewById(R.id.ll_file_manager));
        // The file manager's result is handed back explicitly with the device file's Uri, as a
        // picker would return it.
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(device)));
        // Three rounds of settling before follow give the import time to finish and start the page
        // list.
        for (int i = 0; i < 3; i++) settle();
        PageListActivity pages = (PageListActivity) AppRun.follow(select);
        // The imported document's name is read from the page list title, then used to look up its
        // row and check the page count of 2.
        String name = ((TextView) pages.findViewById(R.id.folderView)).getText().toString();
        assertEquals(2, DBService.getInstance().searchPdfFile(name, false).get(0).pageNum);

        select = tool(home, "PdfPasswordActivity");
        click(docRow(select, name));
        setPassword("abc1");
        assertEquals(View.VISIBLE, docRow(select, name).findViewById(R.id.img_locked).getVisibility());
        File pdf = sharedPdf(home, name);
        // The shared PDF must refuse to open without a password and must open with abc1, showing
        // both pages.
        assertTrue(needsPassword(pdf));
        assertEquals(2, new PdfReader(pdf.getPath(), "abc1".getBytes()).getNumberOfPages());
    }

    @Test
    public void toolsUnlockRemovesTheDocumentsPassword() throws Exception {
        PdfFile scan = pages("Scan", 1);
        // Scan is locked only in the database and Secret has an encrypted file, while Open has no
        // password, so the unlock screen must list just these two.
        DBService.getInstance().updatePwd("abc1", scan.id);
        pages("Open", 1);
        PdfFile secret = pdf("Secret", 2, "abc1");
        NewTabMainActivity home = AppRun.home();
        settle();
        Activity select = tool(home, "PdfUnlockActivity");
        assertEquals(2, ((RecyclerView) select.findViewById(R.id.pdfRecyclerView)).getAdapter().getItemCount());

        click(docRow(select, "Scan"));
        type(R.id.passwordEditText, "abc1");
        click(window().findViewById(R.id.confirmView));
        // Unlocking stores an empty string, not null, and after that the shared PDF opens with no
        // password.
        assertEquals("", DBService.getInstance().queryPdfById(scan.id).password);
        assertTrue(!needsPassword(sharedPdf(home, "Scan")));

        // a PDF document's file loses its password too, and opens from Home
        select = tool(home, "PdfUnlockActivity");
        click(docRow(select, "Secret"));
        type(R.id.passwordEditText, "abc1");
        click(window().findViewById(R.id.confirmView));
        // For a PDF-backed document the file itself is decrypted, so Home opens it straight into
        // the viewer at page 1 of 2.
        assertTrue(!needsPassword(new File(secret.filePath)));
        tab(home, 0);
        settle();
        click(row(home, "Secret"));
        Activity viewer = AppRun.follow(home);
        settle();
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.pageNumView)).getText().toString());
    }

    static String password(PdfFile doc) {
        return DBService.getInstance().queryPdfById(doc.id).password;
    }

    @Test
    public void passwordDialogsRejectEmptyMismatchedAndWrongPasswords() throws Exception {
        PdfFile scan = pages("Scan", 1);
        NewTabMainActivity home = AppRun.home();
        settle();

        menu(home, "Scan", "passwordPdf");
        // Confirming with nothing typed is rejected; then abc1 followed by the mismatched abc2
        // leaves the password null.
        click(window().findViewById(R.id.tv_confirm));
        type(R.id.et_content, "abc1");
        click(window().findViewById(R.id.tv_confirm));
        type(R.id.et_content, "abc2");
        click(window().findViewById(R.id.tv_confirm));
        assertEquals(null, password(scan));
        // The next abc1 completes a matching pair, so it is saved and the lock icon appears.
        type(R.id.et_content, "abc1");
        click(window().findViewById(R.id.tv_confirm));
        assertEquals("abc1", password(scan));
        assertEquals(View.VISIBLE, row(home, "Scan").findViewById(R.id.img_locked).getVisibility());

        menu(home, "Scan", "passwordPdf");
        // On a locked document the same menu item asks for the current password instead: a wrong
        // one changes nothing, while the right one clears it to an empty string and hides the
        // icon.
        type(R.id.passwordEditText, "abc2");
        click(window().findViewById(R.id.confirmView));
        assertEquals("abc1", password(scan));
        type(R.id.passwordEditText, "abc1");
        click(window().findViewById(R.id.confirmView));
        assertEquals("", password(scan));
        assertEquals(View.INVISIBLE, row(home, "Scan").findViewById(R.id.img_locked).getVisibility());

        // The document is relocked directly in the database, so that Reset on the Tools password
        // screen replaces abc1 through the two-step dialog.
        DBService.getInstance().updatePwd("abc1", scan.id);
        Activity select = tool(home, "PdfPasswordActivity");
        click(docRow(select, "Scan"));
        click(window().findViewById(R.id.tv_reset));
        setPassword("xyz9");
        assertEquals("xyz9", password(scan));
    }

    @Test
    public void pdfEncryptionPutsOnAndTakesOffTheUsersPassword() throws Exception {
        String plain = file("Plain", 2, null, null).getPath();
        assertTrue(!PDFEncryptionUtility.isPDFEncrypted(plain));
        // doEncryption returns a path, which the following asserts check for encryption and for
        // opening with abc1.
        String locked = PDFEncryptionUtility.doEncryption(plain, "abc1");
        assertTrue(PDFEncryptionUtility.isPDFEncrypted(locked) && needsPassword(new File(locked)));
        assertTrue(PDFEncryptionUtility.isPasswordOk(locked, "abc1") && !PDFEncryptionUtility.isPasswordOk(locked, "abc2"));
        // The owner string used by this test class is not accepted as a user password here.
        assertTrue(!PDFEncryptionUtility.isPasswordOk(locked, "PDF Maker"));
        try {
            PDFEncryptionUtility.clearPdfPassword(locked, "abc2");
            fail();
        } catch (IOException e) {
            // the wrong password unlocks nothing
        }
        // clearPdfPassword returns the path of a file that opens without a password and keeps both
        // pages.
        String open = PDFEncryptionUtility.clearPdfPassword(locked, "abc1");
        assertTrue(!needsPassword(new File(open)));
        assertEquals(2, new PdfReader(open).getNumberOfPages());

        // Other has user password usr and a different owner password own, and clearing with the
        // owner password also yields an open file.
        String other = file("Other", 1, "usr", "own").getPath();
        assertTrue(PDFEncryptionUtility.isPasswordOk(other, "usr"));
        assertTrue(!needsPassword(new File(PDFEncryptionUtility.clearPdfPassword(other, "own"))));
    }
}
