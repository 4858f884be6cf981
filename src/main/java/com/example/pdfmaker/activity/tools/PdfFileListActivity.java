/*
 * Lists the device's PDF files so the user can pick one to turn into images, or check several to
 * import. On Android R and later, navThis hands off to the system document picker instead, and
 * initData asks for all-files access before querying. onActivityResult either loads the list once
 * access is granted, or copies a picked document into the temp folder and passes it to ToolsUtils.
 * mArrayFiles is the shared row list: getDocumentData fills it, FileAdapter draws it, the sort and
 * search actions read it, and the import flow filters it by checked state. In import mode, each
 * checked row gets a selection number, and the checked files are rendered to page images and saved
 * as PDFs in that order.
 */
package com.example.pdfmaker.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.service.createpdf.util.PDFEncryptionUtility;
import com.example.pdfmaker.service.createpdf.util.PDFUtils;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.ToolsUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogOcrProgress;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.FileInfo;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * The layout is bound through the ContentView annotation, and each ViewInject field receives the
 * view with the matching id. mIntent, mCtx and mProgressDlg come from BaseFragmentActivity.
 */
@ContentView(R.layout.activity_pdf_file_list)
public class PdfFileListActivity extends BaseFragmentActivity {
    final int USER_MSG_REFRESH = 0x100;

    @ViewInject(R.id.lv_data)
    ListView lv_data;
    @ViewInject(R.id.tv_import)
    TextView tv_import;
    @ViewInject(R.id.ll_loading)
    LinearLayout ll_loading;
    @ViewInject(R.id.pb_progress)
    ProgressBar pb_progress;
    @ViewInject(R.id.ll_file_manager)
    LinearLayout ll_file_manager;

    @ViewInject(R.id.img_sort)
    ImageView img_sort;
    @ViewInject(R.id.img_search)
    ImageView img_search;
    @ViewInject(R.id.img_to_file_mgr)
    ImageView img_to_file_mgr;

    FileAdapter mAdapterFile;
    /**
     * Rows in display order. Click positions and adapter positions index straight into this list,
     * so it is changed on the main thread and followed by notifyDataSetChanged.
     */
    ArrayList<FileInfo> mArrayFiles = new ArrayList<>();
    /**
     * Mode from the "from" extra. "pdfToImage", "pdfToLongImage" and "importFiles" each set a
     * title, and only "importFiles" makes rows checkable. Any other value, including null, keeps
     * the default title and single-pick behaviour.
     */
    String mszFrom;
    /**
     * Every path taken from the media query or added by insertByModTime, so that insertByModTime
     * can skip a file already listed.
     */
    List<String> mArrayExistFilePaths = new ArrayList<>();
    boolean mIsBack = false;
    /**
     * One-based number of the file being converted in thread_convertPdf. It is reset to 1 at the
     * start of each run and drives the progress fraction.
     */
    int nIndex = 1;
    /**
     * Record saved for the most recent file that converted without error. While it is null,
     * onMainExecute keeps this screen open.
     */
    PdfFile mLastPdfFile = null;

    /**
     * Starts PDF picking for the given mode. On R and later the context is cast to Activity, so it
     * must be one. The picked result is then delivered to that caller's onActivityResult under
     * RQ_BROWSE_FILE.
     */
    public static void navThis(Context context, String szFrom) {

        // On R and later, the system document picker is used with request RQ_BROWSE_FILE instead
        // of this screen's own file scan. The "from" value is not passed on that path.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // GET_CONTENT limited to application/pdf, with the openable category, so the returned
            // URI can be read through the content resolver as a stream.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/pdf");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            ((Activity) context).startActivityForResult(intent, ConstValue.RQ_BROWSE_FILE);
        } else {
            Intent intent = new Intent(context, PdfFileListActivity.class);
            intent.putExtra("from", szFrom);
            context.startActivity(intent);
        }
    }

    @Override
    public void onBaseCreate() {
        // Null when the extra is absent, which matches none of the mode checks in this class.
        mszFrom = mIntent.getStringExtra("from");
    }

    /**
     * Sets the title for the mode and shows tv_import only for "importFiles". It then wires the
     * back, file-manager, sort, search and import actions.
     */
    @Override
    public void initControl() {
        FirebaseUtils.logEventScanner("PDFCHOOSE_DISPLAY");
        if ("pdfToImage".equals(mszFrom)) {
            FirebaseUtils.logEvent("PDFCHOOSE_DISPLAY");
            setStatusTitle(R.string.tools_pdf_export_to_image);
        } else if ("pdfToLongImage".equals(mszFrom)) {
            setStatusTitle(R.string.tools_pdf_to_long_picture);
        } else if ("importFiles".equals(mszFrom)) {
            setStatusTitle(R.string.tools_pdf_import_file);
            tv_import.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.backView).setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PDFCHOOSE_BACK_TAP");
            mIsBack = true;
            finish();
        });

        ll_file_manager.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PDFCHOOSE_FOLDER_TAP");
            // The file manager screen receives the same mode, so it can carry on the same task.
            PdfFileManagerActivity.navThis(mCtx, mszFrom);
        });

        img_to_file_mgr.setOnClickListener(v -> {
            // Runs the same listener as the file-manager row, so both controls behave alike.
            ll_file_manager.callOnClick();
        });

        img_sort.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PDFCHOOSE_SORT_TAP");
            // The callback's szSort argument is ignored. sortByType reads the sort type from
            // SpUtils instead.
            ViewUtils.showFileManagerMenu(mCtx, img_sort, new BaseDialogView.IOnClickedWithParamCallback() {
                @Override
                public void onOk(String szSort) {
                    sortByType();
                }
            });
        });

        img_search.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PDFCHOOSE_SEARCH_TAP");
            // Passes the absolute paths of all listed files, in their current display order, to
            // the search screen.
            ArrayList<String> files = new ArrayList<>();
            for (FileInfo fileInfo : mArrayFiles) {
                files.add(fileInfo.file.getAbsolutePath());
            }

            PdfFileListSearchActivity.navThis(mCtx, mszFrom, files);
        });

        tv_import.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PDFCHOOSE_IMPORT_TAP");
            // Imports only the checked rows, ordered by selection number through getCheckFiles.
            thread_convertPdf(getCheckFiles());
        });
    }

    @Override
    public void initData() {
        // The adapter reads mArrayFiles directly, so the list shows nothing until
        // getDocumentData's onMainExecute fills it.
        mAdapterFile = new FileAdapter(mCtx);
        lv_data.setAdapter(mAdapterFile);

        lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FirebaseUtils.logEventScanner("PDFCHOOSE_FILE_TAP");
                FileInfo fileInfo = mArrayFiles.get(position);
                String szDestPath = fileInfo.file.getAbsolutePath();

                // In import mode a tap only toggles the check. The redraw triggered by
                // notifyDataSetChanged assigns or clears the row's selection number in getView,
                // and refreshImport then updates the buttons from the new checked set.
                if ("importFiles".equals(mszFrom)) {
                    fileInfo.isChecked = !fileInfo.isChecked;
                    mAdapterFile.notifyDataSetChanged();

                    refreshImport();
                } else {

                    // An encrypted PDF first asks for its password. The password entered is passed
                    // with the path to handPdfToImage.
                    if (PDFEncryptionUtility.isPDFEncrypted(szDestPath)) {

                        FileService fileService = new FileService();

                        PdfFile pdfFile = new PdfFile();
                        pdfFile.filePath = szDestPath;
                        fileService.showEnterPassword2Window(mCtx, pdfFile, 9, new DocAdapter.IOnItemClickedCallback() {
                            @Override
                            public void onItemClicked(PdfFile pdfFile) {
                                ToolsUtils.shareInstance(mCtx).handPdfToImage(szDestPath, mszFrom,
                                        pdfFile.password, new ToolsUtils.IOnHandPdfFinishedCallback() {
                                            @Override
                                            public void onFinished(List<ImageFile> imageFiles) {
                                                // Both branches set the shared mIsFirstSelect flag
                                                // and close the list once ToolsUtils reports that
                                                // the pages are done.
                                                GlobalSetting.mIsFirstSelect = true;
                                                PdfFileListActivity.this.finish();
                                            }
                                        });
                            }

                            @Override
                            public void onDelete(PdfFile pdfFile) {

                            }
                        });

                    } else {
                        ToolsUtils.shareInstance(mCtx).handPdfToImage(szDestPath, mszFrom, new ToolsUtils.IOnHandPdfFinishedCallback() {
                            @Override
                            public void onFinished(List<ImageFile> imageFiles) {
                                GlobalSetting.mIsFirstSelect = true;
                                PdfFileListActivity.this.finish();
                            }
                        });
                    }
                }
            }
        });

        // Scanning all PDFs by path needs all-files access on R and later. Without it, the user is
        // sent to the settings screen (RQ_REQUEST_APP_ALL_FILE), and the list loads in
        // onActivityResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                final Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));

                startActivityForResult(intent, ConstValue.RQ_REQUEST_APP_ALL_FILE);
            } else {


                getDocumentData();
            }
        } else {


            getDocumentData();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RQ_REQUEST_APP_ALL_FILE is the all-files-access settings screen launched from initData.
        // If access was granted, the list loads now; otherwise the system picker path takes over
        // and this screen closes.
        if (requestCode == ConstValue.RQ_REQUEST_APP_ALL_FILE && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)) {


            if (Environment.isExternalStorageManager()) {


                getDocumentData();
            } else {
                navPdfSystemChoose();
                finish();
            }
        } else if (requestCode == ConstValue.RQ_BROWSE_FILE && data != null) {
            // The copy runs on the shared thread pool while the progress dialog is shown. The
            // success path and the failure path both close the dialog on the UI thread.
            Uri uri = data.getData();
            mProgressDlg.showDialog();
            ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                        // The name starts as the URI's path. It is replaced by the document's
                        // display name when a DocumentFile can be built for the URI.
                        String szPath = uri.getPath();
                        DocumentFile documentFile = DocumentFile.fromSingleUri(mCtx, uri);
                        if (documentFile != null) {
                            szPath = documentFile.getName();
                        }

                        // getName() drops any directory parts from the provider's display name, so
                        // the copy is written directly inside the temp folder. An empty name, "."
                        // or ".." would point at a folder, so these are rejected with an
                        // exception, which the catch below logs before closing the progress dialog.
                        String szName = new File(szPath).getName();
                        if (szName.isEmpty() || ".".equals(szName) || "..".equals(szName)) {
                            throw new IllegalArgumentException("Invalid file name: " + szPath);
                        }

                        // For example, a display name of report.pdf gives the temp folder, a
                        // separator, and then report.pdf.
                        String szSavePath = PathUtils.getFileTmpPath() + File.separator + szName;
                        Utility.copyFile(inputStream, new File(szSavePath));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDlg.closeProgressDlg();
                                // Conversion starts on the UI thread only after the copy has
                                // finished and the dialog has closed.
                                getPdfFile(szSavePath);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> mProgressDlg.closeProgressDlg());
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Marks the exit as a back navigation before the default handling finishes the activity.
        FirebaseUtils.logEvent("PDFCHOOSE_RETURN_TAP");
        mIsBack = true;
        super.onBackPressed();
    }

    /**
     * Converts one local PDF and closes this screen when ToolsUtils reports completion. A null or
     * empty path returns without doing anything. Unlike a row tap, this path neither checks for
     * encryption nor sets mIsFirstSelect.
     */
    private void getPdfFile(String szPdfFile) {
        if (Utility.isNullOrEmpty(szPdfFile)) {
            return;
        }

        ToolsUtils.shareInstance(mCtx).handPdfToImage(szPdfFile, mszFrom, new ToolsUtils.IOnHandPdfFinishedCallback() {
            @Override
            public void onFinished(List<ImageFile> imageFiles) {
                PdfFileListActivity.this.finish();
            }
        });
    }

    /**
     * With at least one checked row, import is enabled and shown in blue, and the file-manager row
     * is disabled and dimmed to 0.4 alpha. With none, the reverse applies. The file manager
     * therefore can't be opened from that row while a selection exists.
     */
    private void refreshImport() {
        if (getCheckFiles().size() > 0) {
            tv_import.setEnabled(true);
            ll_file_manager.setEnabled(false);
            ll_file_manager.setAlpha(0.4f);
            tv_import.setBackgroundResource(R.drawable.selector_blue);
        } else {
            tv_import.setEnabled(false);
            ll_file_manager.setEnabled(true);
            ll_file_manager.setAlpha(1f);

            tv_import.setBackgroundResource(R.drawable.shape_button_background_disable);
        }
    }

    /**
     * Collects the checked rows in list order, then on N and later sorts them by ascending
     * selection number. For example, A with index 2 and B with index 1 come back as B, then A.
     * Below N, list order is kept.
     */
    private ArrayList<FileInfo> getCheckFiles() {
        ArrayList<FileInfo> checkFiles = new ArrayList<>();
        for (FileInfo fileInfo : mArrayFiles) {
            if (fileInfo.isChecked) {
                checkFiles.add(fileInfo);
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            checkFiles.sort(new FileInfoCompare());
        }
        return checkFiles;
    }

    /**
     * Queries MediaStore for files whose MIME type is the one mapped from the "pdf" extension,
     * ordered by the stored sort type. The query runs in doInBackground, and the rows are swapped
     * into mArrayFiles on the main thread in onMainExecute.
     */
    public void getDocumentData() {
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                String documentMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
                String mOrderString = "";

                String szSortType = SpUtils.getFileManagerSortType();
                // "sort by date desc" orders newest first, "sort by size" orders largest first,
                // and "sort by name desc" orders names ascending, since SQL defaults to that when
                // no direction is given. Any other value leaves the order string empty, so the
                // provider's default order applies.
                if ("sort by date desc".equals(szSortType)) {
                    mOrderString = MediaStore.Files.FileColumns.DATE_MODIFIED + " desc";
                } else if ("sort by name desc".equals(szSortType)) {
                    mOrderString = MediaStore.Files.FileColumns.DISPLAY_NAME + " ";
                } else if ("sort by size".equals(szSortType)) {
                    mOrderString = MediaStore.Files.FileColumns.SIZE + " desc";

                }

                // A null projection returns all columns, which includes the DATA path column read
                // below.
                final Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
                        MediaStore.Files.FileColumns.MIME_TYPE + "=?", new String[]{documentMime}, mOrderString);

                ArrayList<FileInfo> documentsList = new ArrayList<>();
                if (cursor != null) {
                    try {
                    // Throws if the DATA column is absent. The finally block closes the cursor
                    // whether that happens or the loop completes.
                    int fileIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                    while (cursor.moveToNext()) {
                        String filePath = cursor.getString(fileIndex);
                        // Appended from the background thread while the list itself is built
                        // separately.
                        mArrayExistFilePaths.add(filePath);

                        FileInfo fileInfo = new FileInfo();
                        fileInfo.file = new File(filePath);
                        documentsList.add(fileInfo);
                    }
                    } finally {
                        cursor.close();
                    }
                }
                return documentsList;
            }

            @Override
            public void onMainExecute(Object result) {
                // Replaces the whole list rather than merging, then hides the loading panel.
                mArrayFiles.clear();
                mArrayFiles.addAll((Collection<? extends FileInfo>) result);
                mAdapterFile.notifyDataSetChanged();

                ll_loading.setVisibility(View.GONE);
            }
        }, false);

    }

    /**
     * Broadcasts a media-scanner request for the path's file URI, so the media store can index
     * that file.
     */
    private void scanMedia(String path) {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(intent);
    }


    /**
     * Adds one file while keeping the current sort, and returns early if the path is already
     * known. It walks the list and inserts before the first entry the new file beats: a newer
     * modified time, a greater name by String.compareTo, or a larger length. For example, with
     * sizes 900, 500, 100 and a new 600, the file lands at index 1. If nothing is beaten, or the
     * sort type matches no branch, the file is appended.
     */
    private void insertByModTime(File f) {

        if (mArrayExistFilePaths.contains(f.getAbsolutePath())) {
            return;
        }

        String szSortType = SpUtils.getFileManagerSortType();

        mArrayExistFilePaths.add(f.getAbsolutePath());

        FileInfo fileInfo = new FileInfo();
        fileInfo.file = f;

        boolean isInsert = false;
        if ("sort by date desc".equals(szSortType)) {
            for (int i = 0; i < mArrayFiles.size(); ++i) {
                FileInfo existing = mArrayFiles.get(i);

                if (f.lastModified() > existing.file.lastModified()) {
                    mArrayFiles.add(i, fileInfo);
                    isInsert = true;
                    break;
                }
            }
        } else if ("sort by name desc".equals(szSortType)) {
            for (int i = 0; i < mArrayFiles.size(); ++i) {
                FileInfo existing = mArrayFiles.get(i);
                if (f.getName().compareTo(existing.file.getName()) > 0) {
                    mArrayFiles.add(i, fileInfo);
                    isInsert = true;
                    break;
                }
            }
        } else if ("sort by size".equals(szSortType)) {
            for (int i = 0; i < mArrayFiles.size(); ++i) {
                FileInfo existing = mArrayFiles.get(i);
                if (f.length() > existing.file.length()) {
                    mArrayFiles.add(i, fileInfo);
                    isInsert = true;
                    break;
                }
            }
        }

        if (!isInsert) {
            mArrayFiles.add(fileInfo);
        }

        saveSearchPath();
    }


    /**
     * Re-sorts mArrayFiles in place by the stored sort type, then redraws. Below N, List.sort is
     * unavailable, so the order stays as it was but the redraw still happens.
     */
    final void sortByType() {

        String szSortType = SpUtils.getFileManagerSortType();
        if ("sort by date desc".equals(szSortType)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                mArrayFiles.sort(new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo fileInfo, FileInfo t1) {
                        // Newest first. Files with equal times compare equal.
                        return Long.compare(t1.file.lastModified(), fileInfo.file.lastModified());
                    }
                });
            }

        } else if ("sort by name desc".equals(szSortType)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                mArrayFiles.sort(new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo fileInfo, FileInfo t1) {
                        // Ascending by String.compareTo, which is case-sensitive: "Zeta.pdf" sorts
                        // before "alpha.pdf".
                        return fileInfo.file.getName().compareTo(t1.file.getName());
                    }
                });
            }
        } else if ("sort by size".equals(szSortType)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                mArrayFiles.sort(new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo fileInfo, FileInfo t1) {
                        // Largest first. As with dates, equal sizes compare equal.
                        return Long.compare(t1.file.length(), fileInfo.file.length());
                    }
                });
            }
        }

        mAdapterFile.notifyDataSetChanged();
    }

    synchronized private void saveSearchPath() {

    }

    /**
     * Orders by ascending selection number. Subtraction cannot overflow here because the numbers
     * are small and non-negative: 3 minus 1 is 2, so 3 comes after 1.
     */
    class FileInfoCompare implements Comparator<FileInfo> {

        @Override
        public int compare(FileInfo fileInfo, FileInfo t1) {
            return fileInfo.index - t1.index;
        }
    }

    /**
     * Shows a progress dialog with its text hidden, then converts each file in the given order on
     * a background thread. Each file's pages are rendered to bitmaps, saved as images at quality
     * 100, and collected into a new saved PDF record. When the work ends, the last record and its
     * pages open in PageListActivity.
     */
    private void thread_convertPdf(ArrayList<FileInfo> arrayFileInfos) {
        DialogOcrProgress mDlgProgress = new DialogOcrProgress(mCtx);
        mDlgProgress.showDialogView();
        mDlgProgress.hiddenTvProgress();
        mDlgProgress.setTitle(getResources().getString(R.string.processing));

        nIndex = 1;

        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {

                ArrayList<ImageFile> imageFiles = new ArrayList<>();
                for (FileInfo fileInfo : arrayFileInfos) {
                    // Copies the counter so the posted Runnable uses this file's number, not a
                    // later one. With three files the fractions are 1/3, 2/3 and 3/3.
                    final int nCurrent = nIndex;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDlgProgress.setProgress((nCurrent * 1f) / arrayFileInfos.size() * 1f);
                        }
                    });

                    ParcelFileDescriptor fileDescriptor = null;
                    PdfRenderer render = null;
                    PdfRenderer.Page page = null;
                    try {
                        // A file's pages become the result once its PDF is saved, so the result
                        // holds only the pages of the last file that succeeded, the one that
                        // mLastPdfFile is saved from.
                        ArrayList<ImageFile> pages = new ArrayList<>();

                        // PdfRenderer needs a seekable descriptor. It throws a SecurityException
                        // for a password-protected file, and the catch below turns that into the
                        // error toast.
                        fileDescriptor = ParcelFileDescriptor.open(fileInfo.file, ParcelFileDescriptor.MODE_READ_ONLY);
                        render = new PdfRenderer(fileDescriptor);
                        int pageCount = render.getPageCount();
                        for (int i = 0; i < pageCount; ++i) {
                            page = render.openPage(i);
                            // Page sizes are in PDF points, so an A4 page of 595 by 842 gives a
                            // bitmap of that size, about 2 MB at four bytes per pixel.
                            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            String szImagePath = BitmapUtils.saveBitmap(bitmap, "", 100);

                            ImageFile imageFile = new ImageFile();
                            imageFile.imagePath = szImagePath;
                            imageFile.szCurrentImagePath = szImagePath;

                            pages.add(imageFile);
                            // PdfRenderer allows only one page open at a time, so each page is
                            // closed before the next openPage. Nulling it keeps the finally block
                            // from closing it a second time.
                            page.close();
                            page = null;
                        }

                        // Nulled for the same reason as page, so that only the descriptor remains
                        // for the finally block on success.
                        render.close();
                        render = null;

                        mLastPdfFile = PdfFile.saveNewPdfFile(pages);
                        imageFiles = pages;

                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> Utility.toastMakeError(mCtx, getString(R.string.oper_err)));
                    } finally {
                        // Releases whichever of the page, renderer and descriptor are still open
                        // after an exception. On success, page and render are already null here.
                        PDFUtils.closeQuietly(page, render, fileDescriptor);
                    }
                    // The counter advances even when a file throws, so progress still reaches the
                    // total. A failing file shows the error and the loop moves on.
                    nIndex++;
                }

                return imageFiles;
            }

            @Override
            public void onMainExecute(Object result) {
                mDlgProgress.dismiss();
                // When no file could be read, the list stays open.
                if (mLastPdfFile == null) {
                    return;
                }
                ArrayList<ImageFile> imageFiles = (ArrayList<ImageFile>) result;
                // Opens the page list for the last saved PDF with its page images, then closes
                // this picker.
                PageListActivity.navThis(mCtx, "importFiles", mLastPdfFile, imageFiles);

                PdfFileListActivity.this.finish();
            }
        }, false);
    }

    private void queryData() {
    }

    /**
     * Draws each FileInfo from mArrayFiles. The item id is simply the row position.
     */
    class FileAdapter extends BaseNewAdapter {
        public FileAdapter(Context context) {
            setInflater(context);
        }

        @Override
        public int getCount() {
            return mArrayFiles.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            FileInfo information = mArrayFiles.get(i);
            // Inflates item_pdf_file_list only when no recycled row is passed in; otherwise the
            // existing row is reused.
            if (view == null) {
                view = getView(R.layout.item_pdf_file_list);
            }

            ImageView img_icon = view.findViewById(R.id.img_icon);
            TextView tv_file_name = view.findViewById(R.id.tv_file_name);
            TextView tv_file_path = view.findViewById(R.id.tv_file_path);
            ImageView img_check = view.findViewById(R.id.img_check);
            // The check icon is made visible only in import mode.
            if ("importFiles".equals(mszFrom)) {
                img_check.setVisibility(View.VISIBLE);
            }
            // Drawing also keeps the selection numbers up to date. A checked row with index 0
            // takes the highest index plus one, and an unchecked row is reset to 0. For example,
            // with 1 and 2 already taken, a newly checked row gets 3.
            if (information.isChecked) {
                img_check.setImageResource(R.mipmap.ic_circle_checked);
                if (information.index == 0) {
                    information.index = getMaxChecked() + 1;
                }
            } else {
                information.index = 0;
                img_check.setImageResource(R.mipmap.ic_circle_uncheck);
            }

            img_icon.setImageResource(R.mipmap.ic_pdf_icon);
            // The encryption test runs each time a row is drawn, on the main thread. Its result is
            // stored on the FileInfo and swaps in the locked icon.
            information.isEncrypt = PDFEncryptionUtility.isPDFEncrypted(information.file.getAbsolutePath());
            if (information.isEncrypt) {
                img_icon.setImageResource(R.mipmap.ic_pdf_menu_locked);
            }
            tv_file_name.setText(information.file.getName());
            tv_file_path.setText(information.file.getAbsolutePath());
            return view;
        }

        /**
         * Highest selection number across all rows, starting from -1. With nothing checked every
         * index is 0, so the result is 0 and the first checked row gets 1.
         */
        private int getMaxChecked() {
            int max = -1;
            for (FileInfo fileInfo : mArrayFiles) {
                if (fileInfo.index > max) {
                    max = fileInfo.index;
                }
            }

            return max;
        }
    }
}
