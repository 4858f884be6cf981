/*
 * Robolectric tests of reading text from images (OCR), for subscribers, with the language data
 * downloaded from the app's server. setUp copies three tesseract data files into a temporary
 * folder that AppServer serves, starts TranslateServer, points the app at both through system
 * properties, and wires FileDownloader's service into the test process. One test photographs a
 * page, checks the recognised text, then exports it as a .doc, copies it, translates it and
 * exports the translation as .txt. Another shows that a user without a subscription is sent to the
 * VIP screen each time and that nothing is downloaded. The last checks MD5 checks and progress
 * reports during download. tearDown clears the purchases, subscription info, binding, properties
 * and servers, so that tests do not share them.
 */
package com.example.pdfmaker.ocr;

import static com.example.pdfmaker.AppRun.follow;
import static com.example.pdfmaker.AppRun.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.example.pdfmaker.AppRun;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.edit.OCRActivity;
import com.example.pdfmaker.activity.tools.TranslateActivity;
import com.example.pdfmaker.pay.BillingSubscribe;
import com.example.pdfmaker.pay.SubscribeJsonUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import stub.AppServer;
import stub.TranslateServer;

/** Text from images, translated and exported, for VIP users; the OCR data comes from the app's server. */
@RunWith(RobolectricTestRunner.class)
public class OcrJobTest {
    /**
     * The served data files. The same names are used on the server, in the app's tessdata folder
     * and as keys of the "data ready" flags.
     */
    static final String[] DATA = {"eng.traineddata", "por.traineddata", "spa.traineddata"};
    final Application app = RuntimeEnvironment.getApplication();
    File dir;
    HttpServer server;
    ServerSocket translator;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("ocr-server").toFile();
        // The data comes from a tesseract 5 install on the machine running the tests, so these
        // files must exist there.
        for (String name : DATA) Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata", name).toPath(), new File(dir, name).toPath());
        server = AppServer.start(0, dir);
        // The translation stub also takes port 0, and its chosen port goes into the translate URL.
        translator = TranslateServer.start(0);
        System.setProperty("pdfmaker.server", "http://localhost:" + server.getAddress().getPort() + "/");
        System.setProperty("pdfmaker.translate", "http://localhost:" + translator.getLocalPort() + "/language/translate/v2");
        // FileDownloader binds its download service, in a process of its own on a device. Here the test hands it
        // the service's binder, with the library's components made anew for this test's application, the free
        // space it checks, and the service's reports going straight to the app's side, which shares the process.
        FileDownloader.setupOnApplicationOnCreate(app);
        // Robolectric's StatFs reports 10000 blocks, all free and available, for the OCR folder,
        // so the downloader's free-space check passes.
        ShadowStatFs.registerStats(PathUtils.getOrcRootPath(), 10000, 10000, 10000);
        ReflectionHelpers.callStaticMethod(Class.forName("com.liulishuo.filedownloader.FileDownloadTaskLauncher"), "getImpl");
        // The app side's receiver is saved before the service is built and restored afterwards, so
        // that the service's reports still reach it.
        MessageSnapshotFlow.MessageReceiver appSide = ReflectionHelpers.getField(MessageSnapshotFlow.getImpl(), "receiver");
        // Binding to the separate-process service now returns the binder from a service built in
        // this process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get().onBind(new Intent()));
        MessageSnapshotFlow.getImpl().setReceiver(appSide);
        // Left for last, once the downloader is wired up.
        AppRun.fresh();
    }

    @After
    public void tearDown() throws Exception {
        // Purchases and stored subscription info are cleared so that the next test starts as a
        // user without a subscription.
        BillingClient.setPurchasesForTesting(BillingClient.SkuType.SUBS, null);
        SubscribeJsonUtils.updateSubscribeSuccessInfo(app, "");
        // Unbinding comes before the servers stop, so the downloader is no longer tied to this
        // test's service.
        FileDownloader.getImpl().unBindService();
        System.clearProperty("pdfmaker.server");
        System.clearProperty("pdfmaker.translate");
        server.stop(0);
        translator.close();
    }

    /** The store owns a 1-month subscription; the app's billing check (run again, as its billing object outlives a test) sees it. */
    void paid() throws Exception {
        // purchaseState 1 marks the purchase as bought, and the product id is the 1-month
        // subscription.
        BillingClient.setPurchasesForTesting(BillingClient.SkuType.SUBS, Collections.singletonList(new Purchase(
                "{\"productIds\":[\"1month\"],\"purchaseState\":1,\"purchaseToken\":\"t\",\"acknowledged\":true}", "")));
        BillingSubscribe.sharedInstance(app).checkSubscribeState();
    }

    /** A photo of a white page with two lines of print on a dark desk, as the camera's JPEG callback gets it. */
    static void shoot(Activity camera) {
        // The camera screen's device is read through reflection so that its stored JPEG callback
        // can be called by hand.
        Camera device = ReflectionHelpers.getField(camera, "mCamera");
        // Pressing the shutter stores the JPEG callback that is called below.
        camera.findViewById(R.id.rl_take_image).performClick();
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff333333);
        Paint white = new Paint();
        white.setColor(0xffffffff);
        Canvas canvas = new Canvas(photo);
        // A white sheet from (100, 100) to (500, 700) on a 600 by 800 dark frame. Both lines of
        // text, at baselines 300 and 360, lie inside it.
        canvas.drawRect(100, 100, 500, 700, white);
        Paint print = new Paint(Paint.ANTI_ALIAS_FLAG);
        print.setTextSize(48);
        canvas.drawText("HELLO WORLD", 130, 300, print);
        canvas.drawText("FISH CHIPS", 130, 360, print);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ((Camera.PictureCallback) ReflectionHelpers.getField(device, "mJpegCallback")).onPictureTaken(jpeg.toByteArray(), device);
    }

    /**
     * The newest window is the last view the window manager holds, such as the export menu just
     * opened.
     */
    static View popup(Activity activity) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return views.get(views.size() - 1);
    }

    @Test
    public void photoToTextExportedAsDocTranslatedAndExportedAsTxt() throws Exception {
        // The subscription must be in place before Home opens so that the VIP flag is already
        // true.
        paid();
        NewTabMainActivity home = AppRun.home();
        assertTrue(GlobalSetting.isVip);
        home.findViewById(R.id.img_image_to_text).performClick();
        Activity camera = follow(home);
        shoot(camera);
        settle();
        camera.findViewById(R.id.photoAllView).performClick();
        settle();
        Activity pages = follow(camera);
        pages.findViewById(R.id.ll_next).performClick();
        settle();
        OCRActivity ocr = (OCRActivity) follow(pages);
        settle();
        // A second settle lets work queued by the first one finish, so that both download and
        // recognition are done.
        settle();
        // The language data came from the server, checked and marked; recognition ran and shows the page.
        for (String name : DATA) {
            assertTrue(SpUtils.getOcrData(name));
            // Each file is checked to be fully copied by comparing its length with the served one.
            assertEquals(new File(dir, name).length(), new File(PathUtils.getOrcRootPath() + "/tesserart/tessdata", name).length());
        }
        ViewGroup images = ocr.findViewById(R.id.ll_mul_image_container);
        assertEquals(1, images.getChildCount());
        assertNotNull(((ImageView) images.getChildAt(0).findViewById(R.id.img_preview)).getDrawable());
        EditText text = ocr.findViewById(R.id.et_content);
        // Runs of whitespace, including the line break between the two printed lines, are reduced
        // to single spaces before comparing.
        assertEquals("HELLO WORLD FISH CHIPS", text.getText().toString().replaceAll("\\s+", " "));
        // "Show image" opens the panel with the page's photo in sight, without scrolling.
        ocr.findViewById(R.id.ll_show_image).performClick();
        AppRun.idle(1);
        ViewGroup scroll = ocr.findViewById(R.id.sv_scroll);
        Rect photo = new Rect();
        scroll.offsetDescendantRectToMyCoords(images.getChildAt(0), photo);
        // The photo's top, in the scroll view's coordinates minus the current scroll, must fall
        // within the visible height.
        assertTrue(photo.top - scroll.getScrollY() < scroll.getHeight());

        // Accents, braces, a backslash and a line break are characters that RTF has to escape, so
        // they test the .doc writer.
        text.setText("Ação {1} \\ 2\nFIM");
        ocr.findViewById(R.id.ll_export).performClick();
        popup(ocr).findViewById(R.id.ll_export_as_word).performClick();
        // The temporary folder is expected to hold only this export, so the first file is the
        // .doc.
        File doc = new File(PathUtils.getFileTmpPath()).listFiles()[0];
        assertTrue(doc.getName().endsWith(".doc"));
        RTFEditorKit word = new RTFEditorKit(); // a document that Word reads
        Document read = word.createDefaultDocument();
        try (FileInputStream in = new FileInputStream(doc)) {
            word.read(in, read, 0);
        }
        // Read back as RTF, the text matches what was typed, plus the final newline the reader
        // adds.
        assertEquals("Ação {1} \\ 2\nFIM\n", read.getText(0, read.getLength()));
        Intent send = shadowOf(ocr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared URI ends in the file's encoded name.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(Uri.encode(doc.getName())));
        // Deleting the .doc leaves the temporary folder holding only the upcoming .txt, which the
        // count of 1 below relies on.
        doc.delete();

        text.setText("Fish & Chips");
        ocr.findViewById(R.id.ll_copy_1).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the text on the clipboard unchanged, with its ampersand.
        assertEquals("Fish & Chips", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ocr.findViewById(R.id.ll_translate).performClick();
        TranslateActivity translate = (TranslateActivity) follow(ocr);
        settle();
        // The text shown is the translation stub's reply for the copied text.
        assertEquals("[en] Fish & Chips", ((EditText) translate.findViewById(R.id.et_trans)).getText().toString());
        translate.findViewById(R.id.ll_copy).performClick();
        assertEquals("[en] Fish & Chips", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        translate.findViewById(R.id.ll_export).performClick();
        popup(translate).findViewById(R.id.ll_export_as_txt).performClick();
        File[] txt = new File(PathUtils.getFileTmpPath()).listFiles();
        assertEquals(1, txt.length);
        // Export names a file "PDF Maker" followed by 17 digits and .txt.
        assertTrue(txt[0].getName().matches("PDF Maker\\d{17}\\.txt"));
        assertEquals("[en] Fish & Chips", new String(Files.readAllBytes(txt[0].toPath()), "UTF-8"));
        send = shadowOf(translate).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is shared through the app's content provider, whose authority is the package
        // name plus ".provider", under the external_files/filetmp path.
        assertEquals(Uri.parse("content://" + app.getPackageName() + ".provider/external_files/filetmp/" + Uri.encode(txt[0].getName())),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void notVipEachEntryOpensVipScreenAndNoDataIsFetched() throws Exception {
        NewTabMainActivity home = AppRun.home();
        assertFalse(GlobalSetting.isVip);
        home.findViewById(R.id.img_image_to_text).performClick();
        Intent vip = shadowOf(home).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        // The Home button and the Tools entry send different source names to the VIP screen.
        assertEquals("imageToText", vip.getStringExtra("source"));
        ViewGroup bar = home.findViewById(R.id.ll_bottom_container);
        ((ViewGroup) bar.getChildAt(1)).getChildAt(0).performClick();
        AppRun.idle(1);
        // The Tools tab's image-to-text entry is found by its tag once the tab has laid out.
        home.findViewById(R.id.fl_container).findViewWithTag("ImageToTextActivity").performClick();
        vip = shadowOf(home).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("image_to_text", vip.getStringExtra("source"));

        app.sendBroadcast(new Intent("ACTION_DOWNLOAD_OCR"));
        settle();
        // Without a subscription, a download request creates no tessdata folder and leaves the
        // downloading flag false.
        assertFalse(new File(PathUtils.getOrcRootPath() + "/tesserart/tessdata").exists());
        assertFalse(GlobalSetting.isStartDownloading);
    }

    @Test
    public void downloadMarksOnlyFilesMatchingTheirMd5AndReportsSummedProgress() throws Exception {
        paid();
        AppRun.home();
        app.sendBroadcast(new Intent("ACTION_DOWNLOAD_OCR"));
        // Lets the request start, so the server's file list is fetched before the served file is
        // changed.
        AppRun.idle(0);
        // The server has listed the files with their MD5s; spa changes before it is fetched.
        Thread.sleep(1500);
        byte[] changed = Files.readAllBytes(new File(dir, DATA[2]).toPath());
        // Changing one byte keeps the length but changes the MD5, so the fetched spa no longer
        // matches its listed value.
        changed[0]++;
        Files.write(new File(dir, DATA[2]).toPath(), changed);
        settle();
        assertTrue(SpUtils.getOcrData(DATA[0]));
        assertTrue(SpUtils.getOcrData(DATA[1]));
        assertFalse(SpUtils.getOcrData(DATA[2]));
        // spa is still written to disk, but its flag stays false because the check failed.
        assertTrue(new File(PathUtils.getOrcRootPath() + "/tesserart/tessdata", DATA[2]).exists());
        assertFalse(GlobalSetting.isStartDownloading);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // A single finished broadcast is sent for the whole batch.
        assertEquals(1, sent.stream().filter(i -> "ACTION_DOWNLOAD_FINISHED".equals(i.getAction())).count());
        List<Intent> progress = sent.stream().filter(i -> "ACTION_UPDATE_PROGRESS".equals(i.getAction())).collect(Collectors.toList());
        long total = 0;
        // The expected total is the sum of the three served lengths. Changing one byte left spa's
        // length the same.
        for (String name : DATA) total += new File(dir, name).length();
        Intent last = progress.get(progress.size() - 1);
        assertEquals(total, last.getLongExtra("totalBytes", 0));
        // No progress report claims more bytes than its total.
        for (Intent i : progress) assertTrue(i.getLongExtra("soFarBytes", -1) <= i.getLongExtra("totalBytes", 0));

        // Asked again (as OCRActivity does while spa is missing): eng and por are already marked and
        // skipped, spa is fetched, and the download finishes once more.
        app.sendBroadcast(new Intent("ACTION_DOWNLOAD_OCR"));
        settle();
        assertTrue(SpUtils.getOcrData(DATA[2]));
        assertFalse(GlobalSetting.isStartDownloading);
        // The second run sends its own finished broadcast, making two in all.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "ACTION_DOWNLOAD_FINISHED".equals(i.getAction())).count());
    }
}
