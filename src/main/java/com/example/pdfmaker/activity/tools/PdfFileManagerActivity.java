/*
 * Browses external storage as a folder tree and lists only directories and files whose lowercased
 * names end in "pdf". A breadcrumb bar lets the user jump back to any ancestor folder. initData
 * starts at the external storage root, builds the breadcrumb and fills mArrayFiles. Tapping a
 * folder rebuilds both for that folder; tapping a file hands its path to ToolsUtils. navThis opens
 * the system document picker for PDFs instead of this screen. pdfToImage and saveAndNav render a
 * PDF's pages to bitmaps, save them and open PdfLongImageViewerActivity.
 */
package com.example.pdfmaker.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.createpdf.interfaces.OnPdfReorderedInterface;
import com.example.pdfmaker.service.createpdf.util.PDFUtils;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.ToolsUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * The xUtils annotations bind the layout and inject the breadcrumb container and the list.
 */
@ContentView(R.layout.activity_pdf_file_manager)
public class PdfFileManagerActivity extends BaseFragmentActivity{
    @ViewInject(R.id.ll_bread)
    LinearLayout ll_bread;
    @ViewInject(R.id.lv_data)
    ListView lv_data;

    /**
     * Entries of the folder on display. listFileAndRefresh rebuilds this list, and both the
     * adapter and the click listener index into it.
     */
    ArrayList<File> mArrayFiles = new ArrayList<>();
    FileAdapter mAdapterFile;
    String mszFrom;

    @Override
    public void onBaseCreate() {
        mszFrom = mIntent.getStringExtra("from");
    }

    /**
     * Starts ACTION_GET_CONTENT for openable application/pdf documents. The pick is delivered to
     * the calling activity's onActivityResult under RQ_BROWSE_FILE, and context must be an
     * Activity or the cast throws.
     */
    public static void navThis(Context context, String szFrom) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ((Activity)context).startActivityForResult(intent, ConstValue.RQ_BROWSE_FILE);
    }

    @Override
    public void initControl() {
        // Logs an analytics event when the screen is set up.
        FirebaseUtils.logEventScanner("PDFCHOOSE_DISPLAY");

        setStatusTitle(R.string.file_manager);

    }

    @Override
    public void initData() {
        File fileTree = Environment.getExternalStorageDirectory();
        // The first listing passes false because mAdapterFile is not created until the next lines,
        // and setAdapter then reads the list that is already filled.
        createBread(fileTree);
        listFileAndRefresh(fileTree, false);

        mAdapterFile = new FileAdapter(mCtx);
        lv_data.setAdapter(mAdapterFile);
        lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mArrayFiles.get(position);
                // Directories drill down; any other entry is a file that passed the "pdf" suffix
                // filter.
                if(file.isDirectory()) {
                    createBread(file);
                    listFileAndRefresh(file, true);
                }else{
                    ToolsUtils.shareInstance(mCtx).handPdfToImage(file.getAbsolutePath(), mszFrom, new ToolsUtils.IOnHandPdfFinishedCallback() {
                        @Override
                        public void onFinished(List<ImageFile> arrayImages) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the shared progress dialog and asks PDFUtils for the page bitmaps. On success,
     * saveAndNav takes over, and its onMainExecute closes this dialog.
     */
    private void pdfToImage(String pdfPath) {
        mProgressDlg.showDialog();
        PDFUtils pdfUtils = new PDFUtils(this);
        pdfUtils.reorderPdfPages(null, pdfPath, new OnPdfReorderedInterface() {
            @Override
            public void onPdfReorderStarted() {

            }

            @Override
            public void onPdfReorderCompleted(List<Bitmap> listBitmaps) {
                saveAndNav(listBitmaps);
            }

            @Override
            public void onPdfReorderFailed() {

            }
        });
    }

    private void saveAndNav(List<Bitmap> listBitmaps) {
        // A second ProgressDlg instance runs the save step, while mProgressDlg from pdfToImage
        // stays open until onMainExecute closes it.
        new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                ArrayList<ImageFile> arrayImages = new ArrayList<>();
                for(Bitmap bitmap : listBitmaps) {
                    ImageFile imageFile = new ImageFile();
                    // Each page bitmap is saved at quality 100, and the path that saveBitmap
                    // returns is stored on the ImageFile.
                    imageFile.imagePath = BitmapUtils.saveBitmap(bitmap, "", 100);
                    arrayImages.add(imageFile);
                }
                return arrayImages;
            }

            @Override
            public void onMainExecute(Object data) {
                mProgressDlg.closeProgressDlg();
                // A null PdfFile is passed, so the viewer keeps its layout's default title.
                PdfLongImageViewerActivity.navThis(mCtx, mszFrom, null, (List<ImageFile>) data);
            }
        }, false);
    }

    /**
     * Rebuilds mArrayFiles for one folder, in the order listFiles gives. listFiles returns null
     * for an unreadable folder, which leaves the list empty. The suffix test has no dot, so
     * "Scan.PDF" and "notpdf" both match once lowercased.
     */
    private void listFileAndRefresh(File fileTree, boolean blRefresh) {
        mArrayFiles.clear();

        File[] files = fileTree.listFiles();
        if(files != null) {
            for(File file : files) {
                if(file.isDirectory()) {
                    mArrayFiles.add(file);
                }else{
                    String szName = file.getName().toLowerCase();
                    if(szName.endsWith("pdf")) {
                        mArrayFiles.add(file);
                    }
                }
            }
        }
        // The adapter is notified only when the caller says it already exists.
        if(blRefresh) {
            mAdapterFile.notifyDataSetChanged();
        }
    }

    class FileAdapter extends BaseNewAdapter{

        public FileAdapter(Context context) {
            setInflater(context);
        }

        @Override
        public int getCount() {
            return mArrayFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            File file = mArrayFiles.get(position);
            view = getView(R.layout.item_pdf_file_list);
            ImageView img_icon = (ImageView) findViewById(R.id.img_icon);
            TextView tv_file_name = (TextView) findViewById(R.id.tv_file_name);
            TextView tv_file_path = (TextView) findViewById(R.id.tv_file_path);
            // Only folders get an icon here; since each row is freshly inflated, files keep the
            // layout's default image.
            if(file.isDirectory()) {
                img_icon.setImageResource(R.mipmap.ic_folder);
            }
            tv_file_name.setText(file.getName());
            tv_file_path.setText(file.getAbsolutePath());
            return view;
        }
    }

    /**
     * Builds one breadcrumb per path segment below the parent of the storage root. Example: root
     * /storage/emulated/0 gives parent /storage/emulated. For the folder
     * /storage/emulated/0/Download, the remainder "/0/Download" splits into "", "0" and
     * "Download", and the empty part is skipped. That yields the crumbs "0" and "Download".
     */
    private void createBread(File fileTree) {
        ll_bread.removeAllViews();
        String szStoragePath = Environment.getExternalStorageDirectory().getParent();
        String szFilePath = fileTree.getAbsolutePath();
        szFilePath = szFilePath.replace(szStoragePath, "");
        String szParts[] = szFilePath.split("[/]");
        for(int i = 0; i < szParts.length; i++) {
            if(Utility.isNullOrEmpty(szParts[i])) {
                continue;
            }
            View view = LayoutInflater.from(mCtx).inflate(R.layout.item_bread, null);
            TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
            String szBreadParentPath = "";
            // The tag joins parts 0 through i, so the leading empty part produces a leading slash.
            // For "Download" the tag is "/0/Download/".
            for(int j = 0; j <= i; j++) {
                szBreadParentPath += szParts[j] + "/";
            }
            view.setTag(szBreadParentPath);
            tv_name.setText(szParts[i]);
            view.setOnClickListener(v -> {
                // Parent plus tag rebuilds the absolute path, for example /storage/emulated plus
                // /0/Download/, and the breadcrumb and list are redrawn for it.
                String szPath = Environment.getExternalStorageDirectory().getParent() + Utility.getSafeString(v.getTag());
                createBread(new File(szPath));
                listFileAndRefresh(new File(szPath), true);
            });
            ll_bread.addView(view);
        }
    }
}
