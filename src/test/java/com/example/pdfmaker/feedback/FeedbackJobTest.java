/*
 * Robolectric tests of sending feedback to the app's server. Before each test, AppServer starts on
 * a free port over a new temporary folder, and the "pdfmaker.server" property points the app at
 * it. After each test, the property is cleared and the server stopped. Feedback is sent from
 * Home's settings menu, from the dialog that opens from the VIP icon, and by direct calls to
 * DataViewModel.feedback. The checks read the JSON and files that the stub wrote under feedback/,
 * named by request number.
 */
package com.example.pdfmaker.feedback;

import static com.example.pdfmaker.AppRun.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.example.pdfmaker.AppRun;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.viewmodel.DataViewModel;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stub.AppServer;

/** Feedback from Home's menu and from the rate-us dialog, posted to the app's server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {
    File dir;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("feedback-server").toFile();
        // Port 0 lets the system choose a free port, which is read back when the property is set.
        server = AppServer.start(0, dir);
        // The trailing slash is part of the base address the app is given.
        System.setProperty("pdfmaker.server", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        System.clearProperty("pdfmaker.server");
        server.stop(0);
    }

    String received(String name) throws Exception {
        // Reads what the stub stored for one request, as UTF-8. Within a test, the first request
        // is 1.json and the second is 2.json.
        return new String(Files.readAllBytes(new File(dir, "feedback/" + name).toPath()), "UTF-8");
    }

    @Test
    public void feedbackFromHomeMenuAndFromRateUsReachesTheServer() throws Exception {
        NewTabMainActivity home = AppRun.home();
        home.findViewById(R.id.img_setting).performClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(home.getWindowManager())).getViews();
        // The settings menu opens as a separate window, the last one the window manager holds.
        windows.get(windows.size() - 1).findViewById(R.id.ll_feedback).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText("Pages come out blurry");
        dialog.findViewById(R.id.btn_submit).performClick();
        // The request is sent in queued work, so the file only exists after settling.
        settle();
        JSONObject sent = new JSONObject(received("1.json"));
        assertEquals("Pages come out blurry", sent.getString("content"));
        // Feedback from the menu is sent with feedSource 1.
        assertEquals(1, sent.getInt("feedSource"));
        assertEquals("android", sent.getString("osPlatform"));
        assertEquals(Build.MODEL, sent.getString("phoneModel"));
        assertEquals(Build.VERSION.RELEASE, sent.getString("systemVersion"));
        assertEquals(home.getPackageName(), sent.getString("packageName"));

        home.findViewById(R.id.img_vip).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ViewGroup reasons = dialog.findViewById(R.id.ll_item_container);
        ((ViewGroup) reasons.getChildAt(0)).getChildAt(0).performClick();
        ((ViewGroup) reasons.getChildAt(1)).getChildAt(1).performClick();
        // Two reasons are picked by position before submitting, and no text is typed.
        dialog.findViewById(R.id.tv_submit).performClick();
        settle();
        sent = new JSONObject(received("2.json"));
        assertEquals(2, sent.getInt("feedSource"));
        // The picked reasons reach the server as indices joined by a comma.
        assertEquals("0,3", sent.getString("feedIndexs"));
        // With no text typed, the content sent is a single space.
        assertEquals(" ", sent.getString("content"));
    }

    @Test
    public void feedbackRequestKeepsLinesAttachesTheFileAndFailsWithoutServer() throws Exception {
        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rect.jpg");
        // The bytes include zero, 0xFF and a CR LF pair, so a match shows the file was sent byte
        // for byte.
        byte[] bytes = {1, 2, 3, 0, (byte) 0xFF, 13, 10};
        Files.write(shot.toPath(), bytes);
        assertTrue(DataViewModel.sharedInstance().feedback("Line 1\nLine 2", "", DataViewModel.FEEDBACK_UPLOAD_IMAGE, shot.getPath()));
        String params = received("1.json");
        // Line breaks in the text reach the server as the {{#}} marker.
        assertTrue(params, params.contains("\"content\":\"Line 1{{#}}Line 2\","));
        assertTrue(params, params.contains("\"feedSource\":9,"));
        // The stub stores the attachment under the request number followed by the file's name.
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "feedback/1-rect.jpg").toPath()));
        // A quote and a backslash still reach the server as valid JSON.
        assertTrue(DataViewModel.sharedInstance().feedback("Says \"blurry\" at C:\\scans", "", DataViewModel.FEEDBACK_1, ""));
        assertEquals("Says \"blurry\" at C:\\scans", new JSONObject(received("2.json")).getString("content"));

        server.stop(0);
        // With the server stopped, feedback returns false and does not throw.
        assertFalse(DataViewModel.sharedInstance().feedback("Hello", "", DataViewModel.FEEDBACK_1, ""));
    }
}
