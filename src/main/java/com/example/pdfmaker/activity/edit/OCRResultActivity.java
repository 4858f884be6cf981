/*
 * Shows a string passed in through the launch intent in an editable field and copies it to the
 * clipboard when the copy button is tapped.
 */
package com.example.pdfmaker.activity.edit;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_ocr_result)
public class OCRResultActivity extends BaseFragmentActivity {

    /**
     * The extra key "text" must match the one onBaseCreate reads.
     */
    public static void navThis(Context ctx, String text) {
        Intent intent = new Intent(ctx, OCRResultActivity.class);
        intent.putExtra("text", text);
        ctx.startActivity(intent);
    }

    @ViewInject(R.id.et_content)
    EditText et_content;
    @ViewInject(R.id.btn_copy)
    Button btn_copy;

    String mszText = "";

    @Override
    public void onBaseCreate() {
        // getStringExtra returns null when the extra is absent, which replaces the empty-string
        // default.
        mszText = mIntent.getStringExtra("text");
    }

    @Override
    public void initControl() {
        et_content.setText(mszText);
        // The lambda copies mszText as received at launch, so edits typed into et_content are not
        // what gets copied.
        btn_copy.setOnClickListener(v -> copy(mszText));
    }

    @Override
    public void initData() {

    }

    private void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip =
                ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Copy Successful!", Toast.LENGTH_SHORT).show();
    }
}
