/*
 * Shows an export menu for recognized text under a view. The user can save the text as a
 * Word-readable .doc or as a .txt file in the temporary folder and hand it to the system share
 * sheet, or copy it to the clipboard. Each row dismisses the popup first. Both file exports name
 * the file from app_name plus the current date string, then pass its path to showShare, which
 * wraps it in a FileProvider URI.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.FileIOUtils;
import com.example.pdfmaker.R;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PopupOcrExportMenu extends BasePopupView
{
    public PopupOcrExportMenu(Context ctx)
    {
        super(ctx);
    }

    @Override
    public View getView()
    {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_ocr_export_menu, null);
    }

    public void showDialogView(View view, String ocrResult, String fileName)
    {
        super.showDialogView(view);
        LinearLayout ll_export_as_word = mView.findViewById(R.id.ll_export_as_word);
        LinearLayout ll_export_as_txt = mView.findViewById(R.id.ll_export_as_txt);
        LinearLayout ll_copy = mView.findViewById(R.id.ll_copy);

        // 导出为word
        ll_export_as_word.setOnClickListener(view1 ->
        {
            dismiss();
            createWordFileAndShare(ocrResult);
        });

        // 导出为txt
        ll_export_as_txt.setOnClickListener(view1 ->
        {
            dismiss();
            createTxtFileAndShare(ocrResult);
        });

        // 复制
        ll_copy.setOnClickListener(view1 ->
        {
            dismiss();
            Utility.copyTextToClipboard(mCtx, ocrResult);
            Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.copy_success));
        });
    }

    private void createTxtFileAndShare(String ocrResult)
    {
        String strFilePath = PathUtils.getFileTmpPath() + File.separator + mCtx.getResources().getString(R.string.app_name) + Utility.getStrDateByCurrentDate() + ".txt";
        File file = new File(strFilePath);
        try
        {
            // FileWriter encodes with the platform default charset, and try-with-resources closes
            // the file before it is shared.
            try (FileWriter writer = new FileWriter(file))
            {
                writer.write(ocrResult);
            }
            showShare(strFilePath);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void createWordFileAndShare(String ocrResult)
    {
        String strFilePath = PathUtils.getFileTmpPath() + File.separator + mCtx.getResources().getString(R.string.app_name) + Utility.getStrDateByCurrentDate() + ".doc";
        File file = new File(strFilePath);

        // The text goes in as RTF, which Word opens as a document whatever the file's extension.
        ByteArrayInputStream bais = new ByteArrayInputStream(toRtf(ocrResult).getBytes(StandardCharsets.US_ASCII));
        if (!FileIOUtils.writeFileFromIS(file, bais))
        {
            return;
        }
        showShare(strFilePath);
    }

    /**
     * One paragraph a line. RTF's control characters (backslash and braces) are escaped, and each
     * character beyond ASCII becomes RTF's unicode escape of its UTF-16 unit.
     */
    private static String toRtf(String text)
    {
        StringBuilder rtf = new StringBuilder("{\\rtf1\\ansi ");
        for (char c : text.toCharArray())
        {
            if (c == '\n')
            {
                rtf.append("\\par\n");
            }
            else if (c == '\\' || c == '{' || c == '}')
            {
                rtf.append('\\').append(c);
            }
            else if (c < 0x80)
            {
                rtf.append(c);
            }
            else
            {
                rtf.append("\\u").append((int) (short) c).append('?');
            }
        }
        return rtf.append('}').toString();
    }

    private void showShare(String strFilePath)
    {
        // The authority is the package name plus .provider, which must match a FileProvider
        // declared in the manifest for the URI to resolve.
        Uri shareFileUri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(strFilePath));
        Share2.Builder builder = new Share2.Builder((Activity) mCtx);
        builder.setTitle("")
                .setContentType("*/*")
                .setShareFileUri(shareFileUri)
                .build()
                .shareBySystem();
    }
}
