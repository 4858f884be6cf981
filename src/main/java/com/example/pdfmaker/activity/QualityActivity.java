/*
 * Shows a list of page images one at a time in a photo editor, lets the user apply a contrast or
 * gray-scale filter, then saves the shown page and builds a PDF that is stored in the database.
 * initData takes the page list and an optional existing PdfFile from the intent and fills the
 * index-aligned mImagePaths, which the arrow buttons page through. The next-step button saves the
 * editor's image through PhotoEditor.saveAsFile. Its success callback swaps in the new path and
 * calls createPdf and then save, which fills mPdfOptions and runs CreatePdf. CreatePdf reports
 * back through onPDFCreated, which writes the PdfFile and ImageFile rows and opens
 * CreateSuccessActivity.
 */
package com.example.pdfmaker.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.pdfmaker.R;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.PhotoFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class QualityActivity extends BaseActivity implements OnPDFCreatedInterface {

    @ViewInject(R.id.backView)
    private ImageView backView;
    @ViewInject(R.id.leftView)
    private LinearLayout leftView;
    @ViewInject(R.id.rightView)
    private LinearLayout rightView;
    @ViewInject(R.id.enhanceAllView)
    private RelativeLayout enhanceAllView;
    @ViewInject(R.id.grayAllView)
    private RelativeLayout grayAllView;
    @ViewInject(R.id.nextStepTextView)
    private TextView nextStepTextView;
    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;
    @ViewInject(R.id.photoEditorView)
    private PhotoEditorView photoEditorView;
    @ViewInject(R.id.numView)
    private TextView numView;

    /**
     * Pages received from the intent; before the PDF is built, each entry's imagePath is
     * overwritten with the matching entry of mImagePaths, so the PDF and database rows use the
     * saved files.
     */
    private List<ImageFile> imageFileList;
    private PdfFile pdfFile;
    /**
     * mCurrentImage indexes both mImagePaths and imageFileList; mDisplaySize is the page count
     * captured in initData and is the modulus for paging.
     */
    private int mCurrentImage, mDisplaySize;
    /**
     * Same order and size as imageFileList; only the current index is replaced, when a save
     * succeeds.
     */
    private ArrayList<String> mImagePaths;
    private String mHomePath, mFilterName;
    private PhotoEditor mPhotoEditor;
    /**
     * Paging proceeds only while this is true; otherwise the tip5 toast is shown and the index is
     * left alone.
     */
    private boolean mClicked = true;
    private boolean mClickedFilter = false;
    private boolean saveSuccess = true;
    /**
     * Paths handed to the PDF builder; rebuilt in save and cleared in resetValues, and its size
     * becomes the stored page count.
     */
    private ArrayList<String> mImagesUri = new ArrayList<>();
    private String from = null;
    /**
     * Name of the last filter chosen; it only selects which analytics event the next-step button
     * logs, and null means no filter was picked.
     */
    private String effect = null;
    /**
     * One options object is reused for every PDF; resetValues restores its defaults on load and
     * after each successful creation.
     */
    private ImageToPDFOptions mPdfOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_quality);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but the extras are removed after the first read, so later resumes
        // leave the current page and paths as they are unless onNewIntent supplied new extras.
        initData();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the initData call in the following onResume read the
        // new extras instead of the consumed ones.
        setIntent(intent);
    }

    @Override
    protected void initView() {
        super.initView();
        LauncherUtil.addAcvivity(this);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousImg();
            }
        });

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextImg();
            }
        });

        enhanceAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The effect name is stored after the filter is applied, so analytics later
                // reports the last button tapped.
                applyFilter(PhotoFilter.CONTRAST);
                effect = PhotoFilter.CONTRAST.name();
            }
        });

        grayAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilter(PhotoFilter.GRAY_SCALE);
                effect = PhotoFilter.GRAY_SCALE.name();
            }
        });

        nextStepTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (effect == null) {
                    mFirebaseAnalytics.logEvent("SCANNER_ENHANCE_NEXTCLICKED_NULL", null);
                }else if (PhotoFilter.CONTRAST.name().equals(effect)) {
                    mFirebaseAnalytics.logEvent("SCANNER_ENHANCE_NEXTCLICKED_ENHANCE", null);
                }else if (PhotoFilter.GRAY_SCALE.name().equals(effect)) {
                    mFirebaseAnalytics.logEvent("SCANNER_ENHANCE_NEXTCLICKED_BW", null);
                }
                // The dialog is not cancelable; it is hidden in onPDFCreated or in the save
                // failure paths.
                showLoadingDialog(R.string.tip9, false);
                saveCurrentImage();
            }
        });

        // Editor used to render and save the shown page; applyFilter replaces this instance
        // whenever a filter is picked.
        mPhotoEditor = new PhotoEditor.Builder(this,photoEditorView).setPinchTextScalable(true).build();
        mPhotoEditor.setBrushSize(30.0f);
        mPhotoEditor.setBrushDrawingMode(false);

        mPdfOptions = new ImageToPDFOptions();
    }

    @Override
    protected void initData() {
        List<ImageFile> list = (List<ImageFile>) getIntent().getSerializableExtra("imageFileList");
        PdfFile pdf = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        // A null list, such as after the extras were removed, leaves all state untouched.
        if (list!=null){
            pdfFile = pdf;
            imageFileList = list;
            Intent it = getIntent();
            if (it.getStringExtra("from") != null){
                from = it.getStringExtra("from");
            }
            mImagePaths = new ArrayList<>();
            for (int i = 0; i < imageFileList.size(); i++) {
                mImagePaths.add(imageFileList.get(i).imagePath);
            }
            mDisplaySize = imageFileList.size();
            mCurrentImage = 0;
            // Precondition: the list needs at least one page, otherwise get(0) throws
            // IndexOutOfBoundsException.
            photoEditorView.getSource().setImageBitmap(BitmapFactory.decodeFile(mImagePaths.get(0)));
            numView.setText(String.format("%d/%d", mCurrentImage + 1,mDisplaySize));

            resetValues();

            // Removing the extras stops the next onResume from resetting the page index and
            // discarding saved paths.
            getIntent().removeExtra("imageFileList");
            getIntent().removeExtra("pdfFile");
            getIntent().removeExtra("from");
        }
    }

    private void nextImg() {
        if (mClicked) {
            // Wraps forward: with 3 pages, index 2 becomes (2 + 1) % 3 = 0.
            changeAndShowImageCount((mCurrentImage + 1) % mDisplaySize);
        } else {
            Toast.makeText(this,R.string.tip5,Toast.LENGTH_SHORT).show();
        }
    }

    private void previousImg() {
        if (mClicked) {
            // mDisplaySize is added before the modulo because Java's % keeps the sign of the left
            // operand, so (0 - 1) % 3 would give -1.
            changeAndShowImageCount((mCurrentImage - 1 + mDisplaySize) % mDisplaySize);
        } else {
            Toast.makeText(this,R.string.tip5,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any index outside 0..mDisplaySize-1 is ignored, and the current image stays shown. For
     * example, from index 0 previousImg passes mDisplaySize - 1, the last page.
     */
    private void changeAndShowImageCount(int i) {
        if (i < 0 || i >= mDisplaySize) {
            return;
        }
        mCurrentImage = i % mDisplaySize;
        photoEditorView.getSource().setImageBitmap(BitmapFactory.decodeFile(mImagePaths.get(mCurrentImage)));
        numView.setText(String.format("%d/%d", mCurrentImage + 1,mDisplaySize));
    }

    private void saveC(){
        mClicked = true;
        if (mClickedFilter) {
            saveCurrentImage();
            mClickedFilter = false;
        }
    }

    private void resetCurrent() {
        mClicked = true;
        String orign = imageFileList.get(mCurrentImage).imagePath;
        mImagePaths.set(mCurrentImage, orign);
        photoEditorView.getSource().setImageBitmap(BitmapFactory.decodeFile(orign));
        mPhotoEditor.clearAllViews();
        mPhotoEditor.undo();
    }

    /**
     * Writes the editor's current rendering to a new JPEG under the app's temp/filter folder and,
     * on success, continues into PDF creation; only the page at mCurrentImage is saved.
     */
    private void saveCurrentImage() {
        try {
            saveSuccess = false;
            String directoryPath = getExternalFilesDir("temp").getPath() + File.separator +"filter";
            File file = new File(directoryPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            long s = System.currentTimeMillis();
            // The name is the millisecond time plus the filter name; with no filter picked,
            // mFilterName is null and string concatenation writes the text null.
            String name = s + "_" + mFilterName + ".jpg";
            File fileNew = new File(directoryPath,name);
            String imagePath = fileNew.getAbsolutePath();
            // Saving is asynchronous; everything after it, including PDF creation, happens in
            // these callbacks.
            mPhotoEditor.saveAsFile(imagePath,new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(String imagePath) {
                    // Removing and re-adding at the same index replaces the path while keeping the
                    // list aligned with imageFileList.
                    mImagePaths.remove(mCurrentImage);
                    mImagePaths.add(mCurrentImage, imagePath);
                    photoEditorView.getSource().setImageBitmap(BitmapFactory.decodeFile(mImagePaths.get(mCurrentImage)));
                    saveSuccess = true;

                    if (!saveSuccess) {
                        Toast.makeText(QualityActivity.this,R.string.tip20,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Copies every path back, so unchanged pages keep their original file and only
                    // the current page points at the filtered one.
                    for (int i = 0; i < imageFileList.size(); i++) {
                        imageFileList.get(i).imagePath = mImagePaths.get(i);
                    }
                    createPdf();
                }

                @Override
                public void onFailure(Exception exception) {
                    // Clears the in-progress flag and hides the dialog so the user can tap next
                    // step again.
                    saveSuccess = true;
                    hideLoadingDialog();
                    Toast.makeText(QualityActivity.this,R.string.tip20,Toast.LENGTH_SHORT).show();
                    exception.printStackTrace();
                }
            });
        } catch (SecurityException e) {
            saveSuccess = true;
            hideLoadingDialog();
            e.printStackTrace();
        }
    }

    private void applyFilter(PhotoFilter filterType) {
        try {
            // A new editor is built over the same view for each filter, and the chosen effect is
            // set on it.
            mPhotoEditor = new PhotoEditor.Builder(this,photoEditorView).setPinchTextScalable(true).build();
            mPhotoEditor.setFilterEffect(filterType);
            mFilterName = filterType.name();
            // Any filter other than NONE marks the page as filtered.
            mClickedFilter = filterType == PhotoFilter.NONE ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back leaves the screen without saving or creating a PDF.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finish();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private void createPdf() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The base file name is the current time to the second in the yyyyMMddHHmmss pattern.
        String outFileName = sdf.format(new Date());
        File homeDir = getExternalFilesDir("pdf");
        String homePath = homeDir.getPath();
        String fileName = homePath + File.separator + outFileName + ".pdf";
        File file = new File(fileName);
        int i = 0;
        // Only for a new document (pdfFile null): suffixes pile up, so an existing name N tries
        // N_0, then N_0_1, and so on; after 5 tries the last name is used even if it exists.
        while (pdfFile == null && file.exists() && i < 5) {// Avoid overwriting file
            outFileName = outFileName + "_" + i;
            fileName = homePath + File.separator + outFileName + ".pdf";
            file = new File(fileName);
            i++;
        }
        // A null password leaves the PDF unprotected, because save sets the password only for
        // non-empty text.
        save(outFileName, null);

    }

    private void save(final String outFileName, final String password) {
        mImagesUri.clear();
        // Pages from PageListActivity's static list come first, all except its last entry: with 4
        // entries, the first 3 are added. A list of 0 or 1 entries adds nothing.
        List<ImageFile> copyEditDate = PageListActivity.imageFileList;
        if (copyEditDate != null) {
            if (copyEditDate.size() > 1) {
                for (int i = 0; i < copyEditDate.size() - 1; i++) {
                    mImagesUri.add(copyEditDate.get(i).imagePath);
                }
            }

        }
        // Pages of this screen follow, so they end up last in the PDF.
        for (int i = 0; i < imageFileList.size(); i++) {
            mImagesUri.add(imageFileList.get(i).imagePath);
        }

        File homeDir = getExternalFilesDir("pdf");
        if (!homeDir.exists()) {
            homeDir.mkdirs();
        }
        // Output folder path with a trailing separator, passed to CreatePdf together with
        // outFileName.
        mHomePath = homeDir.getPath() + File.separator;

        // 设置pdfOpotions
        mPdfOptions.setImagesUri(mImagesUri);
        mPdfOptions.setPageSize("A4");
        mPdfOptions.setImageScaleType("maintain_aspect_ratio");
        mPdfOptions.setPageNumStyle(null);
        mPdfOptions.setMasterPwd(password);
        mPdfOptions.setPageColor(Color.WHITE);
        mPdfOptions.setOutFileName(outFileName);
        if (!StringUtil.isEmpty(password)) {// 需要设置密码
            mPdfOptions.setPassword(password);
            mPdfOptions.setPasswordProtected(true);
        }
        try {
            // This activity is passed as the OnPDFCreatedInterface listener, so the result arrives
            // in onPDFCreated.
            new CreatePdf(mPdfOptions, mHomePath,pdfFile, this).execute();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(this,R.string.tip10,Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,R.string.tip10,Toast.LENGTH_SHORT).show();
        }

    }

    private void resetValues(){
        mPdfOptions.setBorderWidth(0);
        // Image quality option set as the string 30.
        mPdfOptions.setQualityString(Integer.toString(30));
        mPdfOptions.setPageSize("A4");
        mPdfOptions.setPasswordProtected(false);
        mPdfOptions.setWatermarkAdded(false);
        mImagesUri.clear();
        mPdfOptions.setMargins(0, 0, 0, 0);
    }

    @Override
    public void onPDFCreationStarted() {
    }

    @Override
    public void onPDFCreated(boolean success, String path) {
        // Hidden first, so every outcome below ends the loading state.
        hideLoadingDialog();
        if (success) {
            File file = new File(path);
            if (!file.exists()) {
                Toast.makeText(this,R.string.tip10,Toast.LENGTH_SHORT).show();
                return;
            }
            PdfFile pf = new PdfFile();
            // Drops the extension from the file name, so a.pdf is stored as a.
            pf.fileName = file.getName().substring(0,file.getName().lastIndexOf("."));
            pf.filePath = file.getAbsolutePath();
            pf.lastModified = file.lastModified();
            pf.length = file.length();
            // Thumbnail is the first PDF page, which can come from PageListActivity's list rather
            // than this screen's pages.
            pf.thumbPath = mImagesUri != null && mImagesUri.size() > 0 ? mImagesUri.get(0) : null;
            pf.pageNum = mImagesUri.size();
            pf.password = mPdfOptions.getPassword();

            // When editing an existing PDF, its id is reused so the record is updated, and its old
            // ImageFile rows are deleted before the pages are written again.
            if (pdfFile != null){
                pf.id = pdfFile.id;

                DBService.getInstance().deleteByRef(ImageFile.class, "pdfId", pdfFile.id);
            }
            // Page rows are written only when the PdfFile row was saved.
            if (DBService.getInstance().saveOrUpdate(pf)) {
                for (int i = 0; i < imageFileList.size(); i++) {
                    ImageFile imageFile = imageFileList.get(i);
                    File imga = new File(imageFile.imagePath);

                    imageFile.pdfId = pf.id;
                    // Each page row is linked to pf.id, with its id cleared and its lastModified
                    // read from the image file on disk.
                    imageFile.id = 0;
                    imageFile.lastModified = imga.lastModified();
                    DBService.getInstance().saveOrUpdate(imageFile);
                }
            }
            Toast.makeText(this,R.string.tip11,Toast.LENGTH_SHORT).show();
            resetValues();

            Intent intent = new Intent();
            intent.setClass(QualityActivity.this, CreateSuccessActivity.class);
            Bundle bundle = new Bundle();
            // The saved PdfFile, carrying its database id, goes to the success screen.
            bundle.putSerializable("pdfFile",pf);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);

        } else {
            Toast.makeText(this,R.string.tip10,Toast.LENGTH_SHORT).show();
        }
    }

}
