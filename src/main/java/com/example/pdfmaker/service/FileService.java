/*
 * Builds and runs the dialogs that act on one stored PDF record: the bottom action sheet, rename,
 * delete, file location, set password and enter password. It also shares a file, opens the page
 * editor, rebuilds a PDF from its page images and scans shared storage for PDFs. Each kind of
 * dialog is kept in its own field, and each show method dismisses that dialog and returns when it
 * is already showing, so a repeated call closes it instead of stacking a second one. Actions write
 * through the DBService singleton and change the PdfFile object in place. They edit the backing
 * list of a PdfListAdapter or DocAdapter before notifying it, and report back through callbacks or
 * a password broadcast limited to this package. Every dialog method casts its Context to Activity,
 * so it must get an Activity and be called on the UI thread.
 */
package com.example.pdfmaker.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.CreateSuccessActivity;
import com.example.pdfmaker.activity.MainActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.ViewActivity;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.adapter.PdfListAdapter;
import com.example.pdfmaker.common.BitmapUtils;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.service.createpdf.util.PDFEncryptionUtility;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.PopupShareMenu;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.common.util.DensityUtil;

/**
 * Holds only dialog handles and two flags. A caller that keeps one instance gets the toggle
 * behaviour across calls, while separate instances do not see each other's dialogs.
 */
public class FileService {
    /**
     * Action sheet from showFilePopwindow; each of its row handlers dismisses it before opening
     * the follow-up dialog.
     */
    private Dialog window;
    /**
     * Delete confirmation and file location dialogs. Like the other handles, each is replaced by a
     * new Dialog on every open, and the inner click handlers dismiss whatever the field holds at
     * that moment.
     */
    private Dialog delWindow;
    private Dialog filePathWindow;

    private Dialog renameWindow;
    /**
     * Never reset in this class, so the rename typing event is logged at most once for the life of
     * this instance, across all rename dialogs it opens.
     */
    boolean mIsInputChangedRecord; // 只记录一次，再次触发则不记录

    public FileService() {
        window = null;
        delWindow = null;
        filePathWindow = null;

        mIsInputChangedRecord = false;
    }

    /**
     * 文件操作
     *
     * @param mContext
     * @param pdfFile
     * @param pdfListAdapter
     */
    public void showFilePopwindow(Context mContext, PdfFile pdfFile, RecyclerView.Adapter pdfListAdapter, final DocAdapter.IOnItemClickedCallback onClickedCallback) {

        // A second call while the sheet is up only closes it, so the method works as a toggle.
        if (window != null && window.isShowing()) {
            window.dismiss();
            return;
        }

        FirebaseUtils.logEventScanner("POPUP_MORE_DISPLAY");
        // Needs an Activity context; any other Context type throws ClassCastException here.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View view = inflater.inflate(R.layout.mk_pop_pdf_list_bottom_menu, null);

        RelativeLayout renameView = (RelativeLayout) view.findViewById(R.id.renameView);
        RelativeLayout editView = (RelativeLayout) view.findViewById(R.id.editView);
        RelativeLayout passwordView = (RelativeLayout) view.findViewById(R.id.passwordView);
        RelativeLayout pathView = (RelativeLayout) view.findViewById(R.id.pathView);
        RelativeLayout shareView = (RelativeLayout) view.findViewById(R.id.shareView);
        RelativeLayout delView = (RelativeLayout) view.findViewById(R.id.delView);

        ImageView passwordImageView = view.findViewById(R.id.passwordImageView);
        TextView passwordTextView = view.findViewById(R.id.passwordTextView);

        if (mContext instanceof ViewActivity) {
            editView.setVisibility(View.GONE);
            shareView.setVisibility(View.GONE);
        }

        // An empty password makes the row offer to set one, and otherwise it offers removal; the
        // click handler below makes the same choice when the row is tapped.
        if (StringUtil.isEmpty(pdfFile.password)) {
            passwordImageView.setImageResource(R.mipmap.ic_password_locked);
            passwordTextView.setText(R.string.pop_bottom_set_password);
        } else {
            passwordImageView.setImageResource(R.mipmap.ic_password_unlock);
            passwordTextView.setText(R.string.unlocked);
        }

        renameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the sheet first leaves only the follow-up dialog on screen.
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }

                FirebaseUtils.logEventScanner("MORE_RENAME_TAP");
                // Passing null means no completion callback, but the adapter is still reordered
                // after a successful rename.
                showRenameWindow(mContext, pdfFile, pdfListAdapter, null);
            }
        });

        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }

                FirebaseUtils.logEventScanner("MORE_EDIT_TAP");
                editPdfFile(mContext, pdfFile);
            }
        });

        passwordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }
                // Mode 2 reaches the removal branch of showEnterPassword2Window, which asks for
                // the current password before clearing it.
                if (StringUtil.isEmpty(pdfFile.password)) {
                    showPasswordWindow(mContext, pdfFile, onClickedCallback);
                } else {
                    showEnterPassword2Window(mContext, pdfFile, 2, onClickedCallback);
                }

            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEventScanner("MORE_SHARE_TAP");

                if (window != null && window.isShowing()) {
                    window.dismiss();
                }

                // Sharing is offered only when the record has stored page images; the empty
                // callback ignores which menu entry was picked.
                List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(pdfFile.id);
                if (imageFileLists != null && imageFileLists.size() > 0) {
                    ViewUtils.showShareMenu(mContext, v, pdfFile, imageFileLists, new PopupShareMenu.IOnShareMenuCallback() {
                        @Override
                        public void onShareMenuClicked(PopupShareMenu.SHARE_MENU type) {
                        }
                    });
                } else {
                    Toast.makeText(mContext, R.string.tip6, Toast.LENGTH_SHORT).show();
                }
            }
        });

        pathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }

                FirebaseUtils.logEventScanner("MORE_LOCATION_TAP");
                // Passes the relative path; an empty one is replaced by a default display path
                // inside showFilePathWindow.
                showFilePathWindow(mContext, pdfFile.fileRelPath);
            }
        });

        delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }

                FirebaseUtils.logEventScanner("MORE_DELETE_TAP");
                showDelWindow(mContext, pdfFile, pdfListAdapter);
            }
        });

        if (Utility.isNullOrEmpty(pdfFile.filePath)) {
            pathView.setVisibility(View.GONE);
        }

        window = new Dialog(mContext, R.style.dialog);
        window.setContentView(view);
        // Inflating with a null root leaves the view without layout params. setContentView
        // supplies them, so they are read and cast to MarginLayoutParams only after it. The sheet
        // then spans the full screen width with no bottom margin and slides in at the bottom.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = DensityUtil.getScreenWidth();
        params.bottomMargin = 0;
        view.setLayoutParams(params);
        window.getWindow().setGravity(Gravity.BOTTOM);
        window.getWindow().setWindowAnimations(R.style.animationPopup);
        window.show();
    }

    /**
     * 分享
     *
     * @param context
     * @param pdfFile
     */
    public void share(Context context, PdfFile pdfFile) {
        try {
            // The authority is the package name plus .provider and must match a FileProvider
            // declared for the app, and the file must lie under one of its configured paths.
            // Otherwise getUriForFile throws and the catch shows a toast. A null filePath also
            // lands there, because new File(null) throws.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(pdfFile.filePath));
            Intent share = new Intent(Intent.ACTION_SEND);
            // Gives the receiving app temporary read access to the content URI; without it the
            // receiver could not open the stream.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, pdfFile.fileName);
            share.setType("application/pdf");
            context.startActivity(share);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.tip15, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Width in dp, turned into pixels with dip2px. It is shared by the delete, location, rename
     * and both password dialogs.
     */
    final int DIALOG_PASSWORD_WIDTH = 300;

    /**
     * 删除
     *
     * @param mContext
     * @param pdfFile
     * @param pdfListAdapter
     */
    public void showDelWindow(Context mContext, PdfFile pdfFile, RecyclerView.Adapter pdfListAdapter) {
        // Same toggle rule as the action sheet: a call while the dialog is showing only closes it.
        if (delWindow != null && delWindow.isShowing()) {
            delWindow.dismiss();
            return;
        }

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View view = inflater.inflate(R.layout.mk_pop_pdf_delete_dialog, null);

        TextView cancelView = (TextView) view.findViewById(R.id.cancelView);
        TextView confirmView = (TextView) view.findViewById(R.id.confirmView);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delWindow != null && delWindow.isShowing()) {
                    delWindow.dismiss();
                }
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isDeleted = false;
                // Records without an id are removed by file name instead. Nothing on disk or in
                // the list changes unless the database removal reports success.
                if (Utility.isNullOrEmpty(pdfFile.id)) {
                    isDeleted = DBService.getInstance().deleteEmptyPdf(pdfFile.fileName);
                } else {
                    isDeleted = DBService.getInstance().deleteById(PdfFile.class, pdfFile.id);
                }

                if (isDeleted) {
                    FileUtils.delete(Utility.getSafeString(pdfFile.filePath));

                    // Page images are looked up and deleted from disk before their rows are
                    // removed, because the lookup needs those rows.
                    List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(Utility.getSafeString(pdfFile.id));
                    if (imageFileLists != null && imageFileLists.size() > 0) {
                        for (ImageFile imageFile : imageFileLists) {
                            FileUtils.delete(imageFile.imagePath);
                        }
                    }

                    // 删除关联图片
                    DBService.getInstance().deleteByRef(ImageFile.class, "pdfId", pdfFile.id);

                    // Removal from the backing list depends on PdfFile equality with the object
                    // passed in; notifyDataSetChanged then redraws the whole list.
                    if (pdfListAdapter != null) {
                        if (pdfListAdapter instanceof PdfListAdapter) {
                            ((PdfListAdapter) pdfListAdapter).pdfFileList.remove(pdfFile);
                        } else if (pdfListAdapter instanceof DocAdapter) {
                            ((DocAdapter) pdfListAdapter).pdfFileList.remove(pdfFile);
                        }

                        pdfListAdapter.notifyDataSetChanged();
                    }

                    if (mContext instanceof NewTabMainActivity) {
                        ((NewTabMainActivity) mContext).refreshHomeFragment();
                    }

                    // Inside the viewer the deleted file can no longer be shown, so the user is
                    // sent to MainActivity and the viewer finishes.
                    if (mContext instanceof ViewActivity) {
                        Intent intent = new Intent(mContext, MainActivity.class);
                        mContext.startActivity(intent);
                        ((Activity) mContext).finish();
                    }
                }

                // The dialog closes whether or not the deletion succeeded, and a failure shows no
                // message.
                if (delWindow != null && delWindow.isShowing()) {
                    delWindow.dismiss();
                }
            }
        });

        delWindow = new Dialog(mContext, R.style.dialog);
        delWindow.setContentView(view);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = DensityUtil.dip2px(DIALOG_PASSWORD_WIDTH);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);

        delWindow.show();
    }

    /**
     * 显示文件路径
     *
     * @param context
     * @param path
     */
    public void showFilePathWindow(Context context, String path) {
        if (filePathWindow != null && filePathWindow.isShowing()) {
            filePathWindow.dismiss();
            return;
        }

        FirebaseUtils.logEventScanner("POPUP_FILEPATH_DISPLAY");
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.mk_pop_pdf_dialog_location, null);

        TextView infoView = (TextView) view.findViewById(R.id.infoView);
        TextView confirmView = (TextView) view.findViewById(R.id.confirmView);

        // With no path stored, a fixed display path is chosen by package flavour; if neither
        // flavour matches, the text stays empty.
        if (Utility.isNullOrEmpty(path)){
            if (PackageConfigUtils.isPackageScanner()){
                path = "/Storage/Documents/PDF Scanner";
            } else if (PackageConfigUtils.isPackageMaker()){
                path = "/Storage/Documents/PDF Maker";
            }
        }

        infoView.setText(path);

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEventScanner("FILEPATH_OK_TAP");
                if (filePathWindow != null && filePathWindow.isShowing()) {
                    filePathWindow.dismiss();
                }
            }
        });

        filePathWindow = new Dialog(context, R.style.dialog);
        filePathWindow.setContentView(view);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = DensityUtil.dip2px(DIALOG_PASSWORD_WIDTH);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);

        filePathWindow.show();
    }

    /**
     * A rename callback that receives the renamed PdfFile in onCompleted.
     */
    public static abstract class IOnFileServiceEvent implements BaseDialogView.IOnClickedCallback {
        /**
         * Filled in by the IOnFileServiceEvent overload of showRenameWindow before the dialog
         * opens. It is the same PdfFile object the rename changes, so onCompleted sees the updated
         * name and path.
         */
        private Object value;

        protected abstract void onCompleted(Object value);

        @Override
        public void onOk() {
            onCompleted(value);
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Stores the target file in the callback so onOk can hand it to onCompleted, then opens the
     * dialog.
     */
    public void showRenameWindow(Context mContext, final PdfFile pdfFile, final RecyclerView.Adapter pdfListAdapter, final IOnFileServiceEvent onFileServiceEvent) {
        if (onFileServiceEvent != null) {
            onFileServiceEvent.value = pdfFile;
        }
        // The cast selects the other overload. With the IOnFileServiceEvent static type, the call
        // would resolve back to this method and recurse without end.
        showRenameWindow(mContext, pdfFile, pdfListAdapter, (BaseDialogView.IOnClickedCallback) onFileServiceEvent);
    }

    /**
     * 重命名
     *
     * @param mContext
     * @param pdfFile
     * @param pdfListAdapter
     */
    public void showRenameWindow(Context mContext, final PdfFile pdfFile, final RecyclerView.Adapter pdfListAdapter, final BaseDialogView.IOnClickedCallback onClickedCallback) {
        if (renameWindow != null && renameWindow.isShowing()) {
            renameWindow.dismiss();
            return;
        }

        // A null file opens nothing. This check comes after the toggle check, so a showing dialog
        // is still closed.
        if (pdfFile == null) {
            return;
        }

        FirebaseUtils.logEventScanner("POPUP_RENAME_DISPLAY");
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View view = inflater.inflate(R.layout.mk_pop_pdf_dialog_rename, null);

        TextView cancelView = (TextView) view.findViewById(R.id.cancelView);
        TextView confirmView = (TextView) view.findViewById(R.id.confirmView);

        final EditText fileNameEditText = (EditText) view.findViewById(R.id.fileNameEditText);
        ImageView fileNameDelView = (ImageView) view.findViewById(R.id.fileNameDelView);
        // The text is filled before the watcher is attached, so the initial name does not count as
        // user input.
        fileNameEditText.setText(Utility.getSafeString(pdfFile.fileName));

        fileNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (!mIsInputChangedRecord) {
                    FirebaseUtils.logEventScanner("POPUP_RENAME_IMPORTNAME_TAP");
                }
                mIsInputChangedRecord = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        fileNameDelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEventScanner("POPUP_RENAME_EXIT_TAP");
                fileNameEditText.setText("");
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEventScanner("POPUP_RENAME_CANCEL_TAP");
                if (renameWindow != null && renameWindow.isShowing()) {
                    renameWindow.dismiss();
                }
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEventScanner("POPUP_RENAME_OK_TAP");
                String newFileName = fileNameEditText.getText().toString();
                // An empty name is rejected, and so is any name for which queryExistFileName
                // reports a match; in both cases the dialog stays open with an error toast.
                if (StringUtil.isEmpty(newFileName)) {
                    Utility.toastMakeError(mContext, mContext.getResources().getString(R.string.tip7));
                    return;
                } else {
                    if (DBService.getInstance().queryExistFileName(newFileName, false)) {
                        Utility.toastMakeError(mContext, mContext.getResources().getString(R.string.file_name_exist));
                        return;
                    }

                    String oldFileName = pdfFile.fileName;
                    // Set first so the shared object, which the list also holds, carries the new
                    // name; it is put back when the file on disk keeps the old name.
                    pdfFile.fileName = newFileName;
                    // 重命名磁盘文件后同步数据库
                    File file = new File(Utility.getSafeString(pdfFile.filePath));
                    if (file.exists()) {
                        // The new file stays in the same directory with a .pdf extension:
                        // /docs/Scan.pdf renamed to Report becomes /docs/Report.pdf.
                        String newPath = file.getParent() + File.separator + newFileName + ".pdf";
                        File newFile = new File(newPath);
                        // 文件已经存在
                        if (newFile.exists() && !newPath.equals(pdfFile.filePath)) {
                            pdfFile.fileName = oldFileName;
                            Toast.makeText(mContext, R.string.tip16, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (file.renameTo(newFile)) {//重命名
                            // The name is read back from the new file, cut at the last dot, so
                            // Report.v2 becomes Report.v2.pdf and then Report.v2 again. Date,
                            // absolute path and size are refreshed before the record is saved.
                            pdfFile.fileName = newFile.getName().substring(0, newFile.getName().lastIndexOf("."));
                            pdfFile.lastModified = newFile.lastModified();
                            pdfFile.filePath = newFile.getAbsolutePath();
                            pdfFile.length = newFile.length();

                            DBService.getInstance().saveOrUpdate(pdfFile);
                        } else {
                            // A failed rename on disk puts the old name back and saves nothing.
                            pdfFile.fileName = oldFileName;
                        }
                    } else {
                        // With no file on disk, only records that have an id are saved, stamped
                        // with the current time. A record without an id keeps the new name in
                        // memory only.
                        if (!Utility.isNullOrEmpty(pdfFile.id)) {
                            pdfFile.fileName = newFileName;
                            pdfFile.lastModified = (new Date()).getTime();
                            DBService.getInstance().saveOrUpdate(pdfFile);
                        }
                    }

                    // PdfListAdapter moves the renamed file to the top. DocAdapter puts it before
                    // the first entry whose type is not folder, so folders stay first. Example:
                    // [folderA, folderB, doc1, doc2] with doc2 renamed becomes [folderA, folderB,
                    // doc1] after removal, then doc2 goes in at position 2, giving [folderA,
                    // folderB, doc2, doc1].
                    if (pdfListAdapter != null) {
                        if (pdfListAdapter instanceof PdfListAdapter) {
                            ArrayList<PdfFile> pdfFileList = ((PdfListAdapter) pdfListAdapter).getPdfFileList();
                            pdfFileList.remove(pdfFile);
                            pdfFileList.add(0, pdfFile);
                        } else if (pdfListAdapter instanceof DocAdapter) {
                            ArrayList<PdfFile> pdfFileList = ((DocAdapter) pdfListAdapter).getPdfFileList();
                            pdfFileList.remove(pdfFile);
                            for (int pos = 0; pos < pdfFileList.size(); pos++) {
                                if (!"folder".equals(pdfFileList.get(pos).type)){
                                    pdfFileList.add(pos, pdfFile);
                                    break;
                                }
                            }
                        }

                        pdfListAdapter.notifyDataSetChanged();
                    }

                    if (renameWindow != null && renameWindow.isShowing()) {
                        renameWindow.dismiss();
                    }

                    // The callback runs after the dialog closes; through IOnFileServiceEvent it
                    // delivers the renamed object.
                    if (onClickedCallback != null) {
                        onClickedCallback.onOk();
                    }
                }
            }
        });

        renameWindow = new Dialog(mContext, R.style.dialog);
        renameWindow.setContentView(view);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = DensityUtil.dip2px(DIALOG_PASSWORD_WIDTH);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);

        renameWindow.show();
        renameWindow.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Dialog of showPasswordWindow. It is kept apart from password2Window, so the set dialog and
     * the enter dialog toggle on their own.
     */
    private Dialog passwordWindow = null;

    /**
     * Shared by both password dialogs and reset to hidden when a new dialog is built.
     */
    boolean bIsShowPwd = false;

    /**
     * 设置密码
     *
     * @param mContext
     * @param pdfFile
     */
    public void showPasswordWindow(Context mContext, final PdfFile pdfFile, final DocAdapter.IOnItemClickedCallback onItemClickedCallback) {
        if (passwordWindow != null && passwordWindow.isShowing()) {
            passwordWindow.dismiss();
            return;
        }

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View view = inflater.inflate(R.layout.mk_pop_pdf_dialog_password, null);
        // Each new dialog starts with the flag false, matching the masked default of the field.
        bIsShowPwd = false;

        final TextView cancelView = (TextView) view.findViewById(R.id.cancelView);
        final TextView confirmView = (TextView) view.findViewById(R.id.confirmView);
        final EditText passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        final ImageView passwordVisibleView = (ImageView) view.findViewById(R.id.passwordVisibleView);

        passwordVisibleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag holds the current state, so a tap switches to the other one: masked
                // when visible, plain text when hidden. The caret is then put at the end, because
                // swapping the transformation can move it.
                if (bIsShowPwd) {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisibleView.setImageResource(R.mipmap.ic_password_invisibile_eye);
                } else {
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisibleView.setImageResource(R.mipmap.ic_password_visibile_eye);
                }
                passwordEditText.setSelection(passwordEditText.getText().toString().length());

                bIsShowPwd = !bIsShowPwd;
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {

            private CharSequence temp;//监听前的文本内容
            private int editStart;//光标开始位置
            private int editEnd;//光标结束位置
            // Length limit for a new password, in characters.
            private final int charMaxNum = 8;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //字符监听回调函数
                //获取到光标的位置
                editStart = passwordEditText.getSelectionStart();
                editEnd = passwordEditText.getSelectionEnd();

                // When the captured text is longer than charMaxNum, the character before the caret
                // is deleted, the text is set again, the caret is restored and a toast states the
                // limit.
                if (temp.length() > charMaxNum) {
                    //输入超过限制字数，则继续输入无效
                    s.delete(editStart - 1, editEnd);
                    int tmp = editStart;
                    passwordEditText.setText(s);
                    passwordEditText.setSelection(tmp);

                    Toast.makeText(mContext, R.string.tip13, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordWindow != null && passwordWindow.isShowing()) {
                    passwordWindow.dismiss();
                }
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEditText.getText().toString();
                // The anchored pattern accepts only one or more ASCII letters and digits. So
                // abc123 passes, while an empty entry, ab c or any non-ASCII letter is rejected
                // and the dialog stays open.
                Pattern r = Pattern.compile("^[A-Za-z0-9]+$");
                Matcher m = r.matcher(password);

                if (!m.find()) {
                    Utility.toastMakeError(mContext, mContext.getResources().getString(R.string.password_wrong));
                    return;
                }

                if (passwordWindow != null && passwordWindow.isShowing()) {
                    passwordWindow.dismiss();
                }

                // Only the stored password and the database record change here. The broadcast,
                // limited to this package by setPackage, carries the updated object to receivers
                // of the password action.
                pdfFile.password = password;

                DBService.getInstance().saveOrUpdate(pdfFile);

                Intent intent = new Intent();
                intent.setAction("ACTION_UPDATE_PDF_PASSWORD");
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("pdfFile", pdfFile);
                mContext.sendBroadcast(intent);

                ViewUtils.showEncryptResult(mContext, true);

                // The callback receives the same object, which now holds the password.
                if (onItemClickedCallback != null) {
                    onItemClickedCallback.onItemClicked(pdfFile);
                }
            }
        });

        passwordWindow = new Dialog(mContext, R.style.dialog);
        passwordWindow.setContentView(view);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = DensityUtil.dip2px(DIALOG_PASSWORD_WIDTH);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);

        passwordWindow.show();

        // new Handler() binds to the calling thread's Looper. The 300 ms delay puts the focus and
        // keyboard request after show(), once the dialog window can take focus.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //获取焦点
                passwordEditText.requestFocus();
                //调用系统输入法
                Utility.showInput(mContext, passwordEditText);
            }
        }, 300);
    }

    /**
     * Dialog of showEnterPassword2Window; its cancel and confirm handlers dismiss whatever this
     * field holds.
     */
    private Dialog password2Window = null;

    /**
     * 验证密码
     *
     * @param mContext
     * @param pdfFile
     */
    public void showEnterPassword2Window(final Context mContext, final PdfFile pdfFile, final int type, final DocAdapter.IOnItemClickedCallback onItemClickedCallback) {
        // type picks what a correct password does. 0 opens the viewer, 1 hands the file to the
        // callback, and 9 checks the entry against the PDF itself, stores it on the object and
        // calls the callback. Any other value, such as 2 from the action sheet, removes the
        // password.
        if (password2Window != null && password2Window.isShowing()) {
            password2Window.dismiss();
            return;
        }

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View view = inflater.inflate(R.layout.mk_pop_pdf_dialog_enter_password2, null);
        bIsShowPwd = false;

        final TextView cancelView = (TextView) view.findViewById(R.id.cancelView);
        final TextView confirmView = (TextView) view.findViewById(R.id.confirmView);
        final EditText passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        final ImageView passwordVisibleView = (ImageView) view.findViewById(R.id.passwordVisibleView);
        final  LinearLayout ll_wrong_pwd = view.findViewById(R.id.ll_wrong_pwd);

        passwordVisibleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bIsShowPwd) {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisibleView.setImageResource(R.mipmap.ic_password_invisibile_eye);
                } else {
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisibleView.setImageResource(R.mipmap.ic_password_visibile_eye);
                }
                passwordEditText.setSelection(passwordEditText.getText().toString().length());

                bIsShowPwd = !bIsShowPwd;
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (password2Window != null && password2Window.isShowing()) {
                    // The keyboard is hidden before dismissing, since opening the dialog requested
                    // it.
                    Utility.hiddenInput(mContext, passwordEditText);
                    password2Window.dismiss();
                }
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEditText.getText().toString();

                // For most types the entry is compared with the stored password. Type 9 replaces
                // that result with a check against the file, so a record with no stored password
                // can still be unlocked.
                boolean isOk = password.equals(pdfFile.password);
                if (9 == type) {
                    isOk = PDFEncryptionUtility.isPasswordOk(pdfFile.filePath, password);

                }

                // A wrong entry only shows the error row, and the dialog stays open for another
                // try.
                if (!isOk) {
                    ll_wrong_pwd.setVisibility(View.VISIBLE);
                    return;
                }

                if (password2Window != null && password2Window.isShowing()) {
                    password2Window.dismiss();
                }

                // The record goes to the viewer as a Serializable extra. A CreateSuccessActivity
                // caller finishes, so going back does not return to it.
                if (type == 0) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("pdfFile", pdfFile);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);//启动
                    ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);//当前界面以动画方式进入
                    if (mContext instanceof CreateSuccessActivity) {
                        ((CreateSuccessActivity) mContext).finish();
                    }

                } else if (1 == type) {
                    if (onItemClickedCallback != null) {
                        onItemClickedCallback.onItemClicked(pdfFile);
                    }
                } else if (9 == type) {
                    // Type 9 keeps the checked password on the object only; no database write
                    // happens in this method for it.
                    pdfFile.password = password;
                    if (onItemClickedCallback != null) {
                        onItemClickedCallback.onItemClicked(pdfFile);
                    }
                } else {
                    // Removal clears the password in three places: the object, updatePwd by id,
                    // and the full saveOrUpdate below, and takes it off an encrypted PDF on disk.
                    // Then it broadcasts the change.
                    if (PDFEncryptionUtility.isPDFEncrypted(Utility.getSafeString(pdfFile.filePath))) {
                        try {
                            // clearPdfPassword returns the path of a copy without the password,
                            // and that copy is renamed over the original. If the rename fails or
                            // anything throws, the method returns with the dialog already closed
                            // and the record and its stored password unchanged.
                            if (!new File(PDFEncryptionUtility.clearPdfPassword(pdfFile.filePath, password)).renameTo(new File(pdfFile.filePath))) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    pdfFile.password = "";
                    DBService.getInstance().updatePwd("", pdfFile.id);
                    ViewUtils.showEncryptResult(mContext, false);
                    if (onItemClickedCallback != null) {
                        onItemClickedCallback.onDelete(pdfFile);
                    }

                    {
                        DBService.getInstance().saveOrUpdate(pdfFile);
                        Intent intent = new Intent();
                        intent.setAction("ACTION_UPDATE_PDF_PASSWORD");
                        intent.setPackage(mContext.getPackageName());
                        intent.putExtra("pdfFile", pdfFile);
                        mContext.sendBroadcast(intent);
                    }
                }
            }
        });

        // Stored in password2Window, the field that the cancel and confirm handlers above dismiss.
        password2Window = new Dialog(mContext, R.style.dialog);
        password2Window.setContentView(view);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = DensityUtil.dip2px(DIALOG_PASSWORD_WIDTH);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);

        password2Window.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //获取焦点
                passwordEditText.requestFocus();
                //调用系统输入法
                Utility.showInput(mContext, passwordEditText);
            }
        }, 300);
    }

    /**
     * 创建完成跳转至编辑页
     *
     * @param context
     * @param file
     */
    public void editPdfFile(Context context, PdfFile file) {
        if (file == null) {
            return;
        }
        // Editing works on the stored page images, and a record with none gets a toast. A
        // protected record must first pass the enter dialog in mode 1.
        List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(file.id);
        if (imageFileLists != null && imageFileLists.size() > 0) {
            if (Utility.isNullOrEmpty(file.password)) {
                PageListActivity.navThis(context, "", file, (ArrayList) imageFileLists);
            } else {
                showEnterPassword2Window(context, file, 1, new DocAdapter.IOnItemClickedCallback() {
                    @Override
                    public void onItemClicked(PdfFile pdfFile) {
                        // The callback uses the captured file and image list rather than its
                        // argument, so the page list opens with the objects loaded before the
                        // prompt.
                        PageListActivity.navThis(context, "", file, (ArrayList) imageFileLists);
                    }

                    @Override
                    public void onDelete(PdfFile pdfFile) {
                    }
                });
            }
        } else {
            Toast.makeText(context, R.string.tip6, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 重建pdf
     *
     * @param mContext
     * @param pdfFile
     */
    private void resetPdf(Context mContext, PdfFile pdfFile) {
        // Images are loaded by pdfId and ordered on the id column. Every image file must still
        // exist, because one missing file stops the rebuild with a toast.
        List<ImageFile> imageFileLists = (List<ImageFile>) DBService.getInstance().getListByRef(ImageFile.class, "pdfId", pdfFile.id, "id", false);
        if (imageFileLists != null && imageFileLists.size() > 0) {
            for (int pos = 0; pos < imageFileLists.size(); pos++) {
                File file = new File(imageFileLists.get(pos).imagePath);
                if (!file.exists()) {
                    Toast.makeText(mContext, R.string.tip6, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } else {
            Toast.makeText(mContext, R.string.tip6, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<String> imageUriArray = new ArrayList<>();
        for (int pos = 0; pos < imageFileLists.size(); pos++) {
            imageUriArray.add(imageFileLists.get(pos).imagePath);
        }

        // Output goes to the app's own external pdf directory, under the record's file name set
        // below.
        String newPath = mContext.getExternalFilesDir("pdf").getPath() + File.separator;
        ImageToPDFOptions imageToPDFOptions = new ImageToPDFOptions();
        imageToPDFOptions.setBorderWidth(0);
        // Rebuild settings: quality string 30, A4 pages, no border, margins or watermark, images
        // scaled with their aspect ratio kept, white pages and no page numbers.
        imageToPDFOptions.setQualityString(String.valueOf(30));
        imageToPDFOptions.setPageSize("A4");
        imageToPDFOptions.setPasswordProtected(false);
        imageToPDFOptions.setWatermarkAdded(false);
        imageToPDFOptions.setMargins(0, 0, 0, 0);
        imageToPDFOptions.setImagesUri(imageUriArray);
        imageToPDFOptions.setPageSize("A4");
        imageToPDFOptions.setImageScaleType("maintain_aspect_ratio");
        imageToPDFOptions.setPageNumStyle(null);
        // The master password is always the record's password. The document is password protected
        // only when that password is not empty.
        imageToPDFOptions.setMasterPwd(pdfFile.password);
        imageToPDFOptions.setPageColor(Color.WHITE);
        imageToPDFOptions.setOutFileName(pdfFile.fileName);

        if (!StringUtil.isEmpty(pdfFile.password)) {
            imageToPDFOptions.setPassword(pdfFile.password);
            imageToPDFOptions.setPasswordProtected(true);
        }

        // CreatePdf runs through execute(). On success only the date and size are refreshed from
        // the written file and saved; on failure a toast is shown.
        new CreatePdf(imageToPDFOptions, newPath, pdfFile, new OnPDFCreatedInterface() {
            @Override
            public void onPDFCreated(boolean success, String path) {
                if (!success) {
                    Toast.makeText(mContext, R.string.tip10, Toast.LENGTH_SHORT).show();
                } else {
                    File file = new File(path);
                    // 更新pdf最后更新时间
                    pdfFile.lastModified = file.lastModified();
                    pdfFile.length = file.length();

                    DBService.getInstance().saveOrUpdate(pdfFile);
                }
            }

            @Override
            public void onPDFCreationStarted() {

            }
        }).execute();
    }

    /**
     * 扫描所有的pdf文件
     *
     * @param context
     */
    public void scannerAllPdfs(Context context) {
        // The first pass drops records whose stored path is set but no longer exists. Records with
        // no path are kept.
        List<PdfFile> pdfFileList = DBService.getInstance().searchPdfFile(null);
        if (pdfFileList.size() > 0) {
            for (int i = 0; i < pdfFileList.size(); i++) {
                File file = new File(Utility.getSafeString(pdfFileList.get(i).filePath));
                if (!Utility.isNullOrEmpty(pdfFileList.get(i).filePath) && !file.exists()) {
                    DBService.getInstance().deleteById(PdfFile.class, pdfFileList.get(i).id);
                }
            }
        }

        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Fixed folders under the external storage root, each searched recursively; a folder that
        // cannot be listed adds nothing.
        String[] pdfPaths = new String[]{"Documents", "Download", "PdfReader", "PDF Reader", "CamScanner", "PDFfiles", "TapScanner", "Telegram" + File.separator + "Telegram Documents"};

        List<PdfFile> pdfFiles = new ArrayList<>();

        for (String pdfDir : pdfPaths) {
            String path = rootPath + File.separator;
            try {
                File file = new File(path + pdfDir);
                getPdfFileList(context, pdfFiles, file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // New records are saved only after all folders have been scanned.
        if (pdfFiles.size() > 0) {
            for (int pos = 0; pos < pdfFiles.size(); pos++) {
                PdfFile pdfFile = pdfFiles.get(pos);
                DBService.getInstance().saveOrUpdate(pdfFile);
            }
        }
    }

    /**
     * 获取指定目录中的.pdf文件
     *
     * @param context
     * @param list
     * @param file
     */
    private void getPdfFileList(Context context, List<PdfFile> list, File file) {
        System.out.println("############## getPdfFileList:" + file.getAbsolutePath());
        // listFiles returns null for a missing, unreadable or non-directory path, which ends this
        // branch.
        File[] fileList = file.listFiles();

        if (fileList != null) {
            System.out.println("############## list:" + file.list().length);
            System.out.println("############## listFiles:" + file.listFiles().length);

            for (File filePdf : fileList) {
                if (filePdf.isFile()) {
                    String fileName = filePdf.getName();
                    int lastIndex = fileName.lastIndexOf(".");
                    // The extension is the text after the last dot and must not be empty, and case
                    // is ignored. So Report.PDF matches, while notes. and README do not.
                    if (lastIndex > -1 && lastIndex < fileName.length() - 1) {
                        String endName = filePdf.getName().substring(lastIndex + 1, fileName.length()).toLowerCase();
                        if ("pdf".equals(endName)) {
                            System.out.println("############# pdf:" + filePdf.getAbsolutePath());

                            try {
                                // A path already stored in the database is skipped, so repeated
                                // scans do not create duplicate records.
                                List<PdfFile> listByRef = (List<PdfFile>) DBService.getInstance().getListByRef(PdfFile.class, "filePath", filePdf.getAbsolutePath(), "id", true);
                                if (listByRef == null || listByRef.size() == 0) {
                                    boolean isCheckedPwd = false;

                                    int pageNum = 0;
                                    PdfReader reader = null;

                                    // Encrypted files that open still report their page count. A
                                    // file that throws IOException while opening is treated as
                                    // protected and keeps page count 0.
                                    try { //判断异常
                                        reader = new PdfReader(filePdf.getAbsolutePath());
                                        isCheckedPwd = reader.isEncrypted();
                                        pageNum = reader.getNumberOfPages();
                                    } catch (IOException ie) {
                                        // 读取失败时按加密文件处理
                                        isCheckedPwd = true;
                                    } finally {
                                        // The reader is closed in finally, whether or not reading
                                        // succeeded.
                                        if (reader != null) {
                                            reader.close();
                                        }
                                    }

                                    PdfFile pdfFile = new PdfFile();
                                    // Thumbnails are rendered only for files that opened and are
                                    // not encrypted.
                                    if (!isCheckedPwd) {
                                        pdfFile.thumbPath = getThumbFromPdf(context, filePdf.getAbsolutePath());
                                    }

                                    // The display name drops the extension, so Report.pdf is
                                    // stored as Report.
                                    pdfFile.fileName = filePdf.getName().substring(0, filePdf.getName().lastIndexOf("."));
                                    pdfFile.filePath = filePdf.getAbsolutePath();
                                    pdfFile.lastModified = filePdf.lastModified();
                                    pdfFile.length = filePdf.length();
                                    pdfFile.pageNum = pageNum;
                                    // Protected files get a fixed literal password as a marker,
                                    // and all others get null.
                                    pdfFile.password = isCheckedPwd ? "PDF Maker" : null;

                                    list.add(pdfFile);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Anything that is not a plain file is searched as a directory.
                    getPdfFileList(context, list, filePdf);
                }
            }
        }
    }

    // 指定输入密码来移除加密
    public boolean removePasswordUsingInputMasterPassword(String inFilePath, String masterPassword) {
        // The copy sits beside the input with a suffix: /docs/a.pdf becomes
        // /docs/a_unencrypted.pdf.
        String newOutFile = inFilePath.substring(0, inFilePath.lastIndexOf(".")) + "_unencrypted.pdf";
        PdfReader reader = null;
        PdfStamper stamper = null;
        try {
            // Opening with the given password throws when it does not work, which returns false
            // before any output file is created.
            reader = new PdfReader(inFilePath, masterPassword.getBytes());
            FileOutputStream outputStream = new FileOutputStream(newOutFile);
            try {
                // If the stamper cannot be built, the stream is closed here because nothing else
                // owns it yet, then the error goes to the outer catch.
                stamper = new PdfStamper(reader, outputStream);
            } catch (DocumentException | IOException e) {
                outputStream.close();
                throw e;
            }
            return true;
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // true is returned before this finally runs. Closing the stamper here is what writes
            // the copy, and the reader is closed after it.
            if (stamper != null) {
                try {
                    stamper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    // 使用默认密码来移除加密
    public boolean removePasswordUsingDefMasterPassword(String inFilePath, String masterPassword) {
        String newOutFile = inFilePath.substring(0, inFilePath.lastIndexOf(".")) + "_unencrypted.pdf";
        PdfReader reader = null;

        try {
            // Opens with the fixed owner password of the files the app protected with it. It then
            // recovers the user password and compares it byte for byte with the one given,
            // using the platform default charset.
            reader = new PdfReader(inFilePath, "PDF Maker".getBytes());
            // computeUserPassword reads the user password back from the encryption data, which
            // needs the document to have been opened with its owner password.
            byte[] pwd = reader.computeUserPassword();

            // Only a matching password writes the copy; a mismatch returns false and leaves no
            // output file.
            if (Arrays.equals(masterPassword.getBytes(), pwd)) {
                FileOutputStream outputStream = new FileOutputStream(newOutFile);
                PdfStamper stamper;
                try {
                    stamper = new PdfStamper(reader, outputStream);
                } catch (DocumentException | IOException e) {
                    outputStream.close();
                    throw e;
                }
                try {
                    stamper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取pdf封面
     *
     * @param context
     * @param path
     * @return
     */
    private String getThumbFromPdf(Context context, String path) {
        PdfRenderer renderer = null;
        PdfRenderer.Page currentPage = null;

        String savePath = null;
        try {
            // Once built, PdfRenderer owns the descriptor and closes it in its own close. If
            // construction fails, the descriptor is closed here instead.
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                renderer = new PdfRenderer(fileDescriptor);
            } catch (Exception e) {
                fileDescriptor.close();
                throw e;
            }
            int pageCount = renderer.getPageCount();

            if (pageCount > 0) {
                currentPage = renderer.openPage(0);
                // The bitmap matches the first page's size in points, in full ARGB_8888 colour.
                Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
                currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                String thumbPath = context.getExternalFilesDir("cover").getPath();
                File appDir = new File(thumbPath);
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                // The name carries the time and a nanosecond counter, so covers made in the same
                // second get different paths.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String fileName = "IMG_" + formatter.format(new Date()) + "_" + System.nanoTime() + ".jpg";
                String filePath = appDir.getAbsolutePath() + File.separator + fileName;

                // savePath stays null if saving fails, if the document has no pages, or if
                // anything throws.
                if (BitmapUtils.saveBitmap(bitmap, filePath)) {
                    savePath = filePath;
                }

                // The bitmap is recycled once written, since only the file path is kept.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            } else {
                savePath = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The page is closed before the renderer, the order PdfRenderer requires.
            if (currentPage != null) {
                try {
                    currentPage.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (renderer != null) {
                try {
                    renderer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return savePath;
    }
}
