// Stand-in for the Doodle library (not served here): plain AlertDialogs for confirming, entering text and picking an image.
package cn.hzw.doodle.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.forward.androids.utils.LogUtil;
import cn.hzw.doodle.imagepicker.ImageSelectorView;

/**
 * Shows plain AlertDialogs for confirming, entering text and picking an image, passing the pressed
 * button or the EditText (with its text as tag) to listeners that may be null; the image choice
 * lists MediaStore file names, newest first, and reports one path, or cancels at once when none
 * are readable.
 */
public class DialogController {

    public static Dialog showEnterCancelDialog(Activity activity, String title, String msg, View.OnClickListener enter, View.OnClickListener cancel) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton(android.R.string.ok, (d, which) -> click(enter, ((AlertDialog) d).getButton(which)))
                .setNegativeButton(android.R.string.cancel, (d, which) -> click(cancel, ((AlertDialog) d).getButton(which)))
                .show();
    }

    public static Dialog showInputTextDialog(Activity activity, String text, View.OnClickListener enter, View.OnClickListener cancel) {
        EditText editText = new EditText(activity);
        editText.setText(text);
        return new AlertDialog.Builder(activity).setView(editText)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    editText.setTag(editText.getText().toString());
                    click(enter, editText);
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> click(cancel, editText))
                .show();
    }

    public static Dialog showSelectImageDialog(Activity activity, ImageSelectorView.ImageSelectorListener listener) {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } catch (SecurityException e) {
            LogUtil.e("DialogController", "no access to images: " + e);
        }
        if (paths.isEmpty()) {
            listener.onCancel();
            return null;
        }
        String[] names = new String[paths.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = new File(paths.get(i)).getName();
        }
        return new AlertDialog.Builder(activity)
                .setItems(names, (d, which) -> listener.onEnter(Collections.singletonList(paths.get(which))))
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancel())
                .setOnCancelListener(d -> listener.onCancel())
                .show();
    }

    private static void click(View.OnClickListener listener, View view) {
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
