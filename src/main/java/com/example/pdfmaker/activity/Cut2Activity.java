/*
 * Shows the first image of a passed-in list in a crop view and runs rectangle detection to preset
 * a four-corner crop polygon. The user can rotate the image, switch between the detected polygon
 * and the whole image, and drag the corners. On "next", a background progress dialog
 * perspective-warps the chosen quadrilateral into a flat bitmap and saves it under a temp
 * "cropped" folder. It then rewrites the first image's path and opens CutActivity with the updated
 * list. The corner points live in mImageFile.cropRealPoints, which detection, dragging and left
 * rotation all overwrite. onCreate must read the extras before initView and initData run, because
 * initData loads the image and then calls checkRect.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.service.createpdf.util.FileUtils;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.selrarix.CaptureEngine;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xutils.view.annotation.ViewInject;

/**
 * Works on index 0 of mArrayImages only, and every path it reads or writes belongs to that first
 * entry.
 */
public class Cut2Activity extends BaseActivity {

    @ViewInject(R.id.backView)
    private ImageView backView;

    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;

    @ViewInject(R.id.cropImageView)
    private CropImageView mCropImageView;

    @ViewInject(R.id.nextStepTextView)
    private TextView nextStepTextView;

    @ViewInject(R.id.ll_rotate_left)
    LinearLayout ll_rotate_left ;

    @ViewInject(R.id.ll_rotate_right)
    LinearLayout ll_rotate_right ;

    @ViewInject(R.id.ll_all)
    LinearLayout ll_all ;
    @ViewInject(R.id.tv_all_auto)
    TextView tv_all_auto ;
    @ViewInject(R.id.img_all_auto)
    ImageView img_all_auto ;
    @ViewInject(R.id.cutAllView)
    private RelativeLayout cutAllView ;

    @ViewInject(R.id.lot_crop_animation)
    LottieAnimationView lot_crop_animation ;

    @ViewInject(R.id.tv_next)
    TextView tv_next ;
    /**
     * Axis-aligned box built from the detected corner points by pointToRect and handed to
     * setCropRect.
     */
    Rect mRectDetect ;
    ArrayList<ImageFile> mArrayImages = null;
    PdfFile mPdfFile ;

    private int mCurrentImageIndex = 0;

    /**
     * Crop result URIs keyed by image index; initData seeds key 0 with the original file so that
     * setImage(0) passes its size check.
     */
    private final LinkedHashMap<Integer, Uri> mCroppedImageUris = new LinkedHashMap<>();

    private ImageFile mImageFile ;
    /**
     * Set by either next button; the crop-complete listener in setUpCropImageView opens
     * CutActivity only while this is true.
     */
    private boolean mFinishedClicked = false;
    private String mszFrom ;
    /**
     * True only when RectangleDetectByBitmapWithOffset returned 0; the auto toggle reapplies
     * detected points only in that case.
     */
    boolean nDectectRectSuccess = false ;

    /**
     * Sends the page list, origin tag and PdfFile as Serializable extras; ctx must be an Activity
     * because it is cast to one for the transition animation.
     */
    public static void navThis(Context ctx, String szFrom ,PdfFile pdfFile,ArrayList<ImageFile> arrayPages){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("arrayImages", (ArrayList) arrayPages);
        bundle.putString("from", szFrom);
        bundle.putSerializable("pdfFile", pdfFile);
        intent.putExtras(bundle);
        intent.setClass(ctx, Cut2Activity.class);
        ctx.startActivity(intent);
        ((Activity)ctx).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_cut2);
        mszFrom = getIntent().getStringExtra("from");
        mArrayImages = (ArrayList<ImageFile>) getIntent().getSerializableExtra("arrayImages");
        mPdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        // initView comes before initData so the listeners exist before checkRect sets the first
        // crop points.
        initView();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest extras.
        setIntent(intent);
    }


    @Override
    public void onBackClick(View v) {
        super.onBackClick(v);
        FirebaseUtils.logEventScanner("CROPSINGLE_EXIT_TAP");
    }

    @Override
    protected void initView() {
        FirebaseUtils.logEventScanner("CROPSINGLE_DISPLAY");
        super.initView();
        LauncherUtil.addAcvivity(this);

        // After a left turn the polygon's points are written back into mImageFile.cropRealPoints.
        ll_rotate_left.setOnClickListener( v ->{
            FirebaseUtils.logEventScanner("CROPSINGLE_LEFT_TAP");
            mCropImageView.rotateImage(-90);
            mImageFile.cropRealPoints = mCropImageView.getPolygonViewCropPoints() ;
        });

        ll_rotate_right.setOnClickListener( v ->{
            FirebaseUtils.logEventScanner("CROPSINGLE_RIGHT_TAP");
            mCropImageView.rotateImage(90);
        });

        // The label names the crop the next tap applies: "auto" restores the detected points,
        // otherwise the whole image is selected. Stored points are applied only at 0 degrees of
        // rotation.
        ll_all.setOnClickListener(v ->{
            if (tv_all_auto.getText().equals(getResources().getText(R.string.auto))) {
                FirebaseUtils.logEventScanner("CROPSINGLE_AUTO_TAP");
                if (nDectectRectSuccess && mCropImageView.getRotatedDegrees() == 0) {
                    mCropImageView.setCropPoints(mImageFile.cropRealPoints);
                }
                tv_all_auto.setText(R.string.all);
                img_all_auto.setImageResource(R.mipmap.ic_full_all);
            } else {
                FirebaseUtils.logEventScanner("CROPSINGLE_ALL_TAP");
                tv_all_auto.setText(R.string.auto);
                img_all_auto.setImageResource(R.mipmap.ic_full_auto);
                if (mCropImageView.getRotatedDegrees() == 0) {
                    mCropImageView.setCropPoints(mCropImageView.getWholeCropPoints());
                }
            }
        });

        // onKeyDown clears mDragIsRecorded, so the drag event is logged once per touch, while
        // every change still copies the polygon into mImageFile.cropRealPoints.
        mCropImageView.setOnPolygonViewChanged(new CropImageView.IOnPolygonMoveChanged() {
            @Override
            public void onChanged(CropImageView view) {
                if (!mDragIsRecorded) {
                    FirebaseUtils.logEventScanner("CROPSINGLE_CROPAREA_DRAG");
                }
                mDragIsRecorded = true;
                mImageFile.cropRealPoints = mCropImageView.getPolygonViewCropPoints();
            }

            @Override
            public void onKeyDown() {
                mDragIsRecorded = false;
            }
        });

        nextStepTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFinishedClicked = true;
                cropButtonClicked();
            }
        });

        tv_next.setOnClickListener(v ->{
            // Clearing the flag stops the guide animation from playing on later visits.
            SpUtils.setIsFirstCropNextGuider(false);
            lot_crop_animation.setVisibility(View.INVISIBLE) ;
            mFinishedClicked = true;
            cropButtonClicked();
        });

        // The Lottie guide plays only while the first-time preference is still set.
        if(SpUtils.getIsFirstCropNextGuider()){
            lot_crop_animation.setAnimation("lottie/guider_crop.json");
            lot_crop_animation.playAnimation();
        }

    }

    @Override
    protected void initData() {
        mCropImageView.setAutoZoomEnabled(false);
        mCropImageView.setHasDelete(false);
        // With a null or empty list nothing is loaded and mImageFile stays null.
        if (mArrayImages != null && mArrayImages.size() > 0 ) {
            mImageFile = mArrayImages.get(0);
            mFinishedClicked = false;
            setUpCropImageView();
            mCroppedImageUris.put(0,Uri.fromFile(new File(mImageFile.imagePath)));

            setImage(0);
            getIntent().removeExtra("imagePath");
            // Detection runs after setImage so the view already holds the bitmap when crop points
            // are set.
            checkRect();
        }
    }

    boolean mDragIsRecorded = false ;
    CaptureEngine engine = null ;
    private void checkRect(){
        engine = new CaptureEngine(mCtx);
        // Buffer for the engine's output, read as x,y pairs; pointToRect uses only the first three
        // corners.
        float[] points = new float[32];
        Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.imagePath);
        // The path is stored in preferences only while the detection call runs and is cleared
        // right after it.
        SpUtils.saveTempCheckRectPath(mImageFile.imagePath);
        int nResult = engine.RectangleDetectByBitmapWithOffset(bitmap, points, ConstValue.BITMAP_RECT_OFFSET_VALUE);
        SpUtils.clearTempCheckRectPath();
        nDectectRectSuccess = (nResult == 0 ) ? true : false ;
        if(nDectectRectSuccess){
            tv_all_auto.setText(getResources().getString(R.string.all));
            mRectDetect = pointToRect(points);
            mCropImageView.setCropRect(mRectDetect);
            mImageFile.cropRealPoints = points;
            // Posting queues setCropPoints on the view's message queue, so it runs after the
            // current setup pass finishes.
            mCropImageView.post(new Runnable() {
                @Override
                public void run() {
                    mCropImageView.setCropPoints(points);
                }
            });
        }else{
            mCropImageView.post(new Runnable() {
                @Override
                public void run() {
                    mCropImageView.setCropPoints(mCropImageView.getCropPoints());
                }
            });
            // With detection failed, the label offers "auto", but that tap only changes the label
            // because nDectectRectSuccess is false.
            tv_all_auto.setText(getResources().getString(R.string.auto));
        }
    }

    /**
     * Takes left and top from the first corner, right from the second corner's x, and bottom from
     * the third corner's y (index 5). Example: corners (10,20),(110,22),(108,220),(12,218) give
     * the rect 10,20,110,220.
     */
    private Rect pointToRect(float[] points) {
        Rect rect = new Rect() ;
        rect.left = Math.round(points[0]) ;
        rect.top = Math.round(points[1]) ;
        rect.right = Math.round(points[2]) ;
        rect.bottom = Math.round(points[5]) ;
        return rect ;
    }


    /**
     * Returns the view's bitmap unwarped when there is no polygon, and null when the view has no
     * bitmap. Otherwise the quadrilateral is warped to a computed size and then rotated by the
     * view's rotation.
     */
    private Bitmap wrapBitmap() {
        float[] pointsFloats = mCropImageView.getPolygonViewCropPoints();
        if (null == pointsFloats ) {
            return mCropImageView.getBitmap();
        }
        if(null == mCropImageView.getBitmap()){
            return null ;
        }

        engine = new CaptureEngine(mCtx);
        int width = mCropImageView.getBitmap().getWidth() * 297 / 210;

        int[] pArray = new int[2] ;
        // Fills pArray with the output width and height the engine derives from the four corners.
        engine.ComputeBitmapSizeByPoints(pointsFloats, pArray);

        int []dims = new int[2] ;

        // snap to a standard paper aspect when the computed size is close enough
        if( engine.MinDistanceFromPapersAspect(pArray,dims) < ConstValue.DEFAULT_DISTANCE_ASPECT_VALUE){
            pArray[0] = dims[0] ;
            pArray[1] = dims[1] ;
        }

        Bitmap dstBitmap = engine.WrapBitmap(mCropImageView.getBitmap(), pointsFloats , pArray[0] ,pArray[1]);
        int rotation = mCropImageView.getRotatedDegrees();
        if (0 != rotation) {
            // The warp works on the bitmap as the view holds it, so the user's rotation is applied
            // to the result afterwards.
            dstBitmap = BitmapUtils.rotateBitmap(mCropImageView.getRotatedDegrees(), dstBitmap);
        }
        return dstBitmap;
    }

    public void cropButtonClicked() {
        FirebaseUtils.logEventScanner("CROPSINGLE_NEXT_TAP");

        new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                // Output goes to temp/cropped under the app's external files directory, created on
                // first use.
                String szDirPath = getExternalFilesDir("temp").getPath() + File.separator + "cropped" ;
                File dstFile = new File(szDirPath);
                if(!dstFile.exists()){
                    dstFile.mkdirs();
                }

                // The output is named after the source file with a "cropped_" prefix, so cropping
                // the same source again overwrites the earlier result.
                String szImgDstPath = (mImageFile.imagePath != null)
                        ? "cropped_" + FileUtils.getFileName(mImageFile.imagePath)
                        : "cropped_im";

                File imgDstFile = new File(dstFile,szImgDstPath);
                Bitmap bitmap = wrapBitmap();
                // When warping yields null, the first entry keeps its original path and
                // CutActivity still opens with it.
                if (null != bitmap ) {
                    com.example.pdfmaker.common.BitmapUtils.saveBitmap(bitmap,imgDstFile.getAbsolutePath());
                    // Pointing the first entry at the saved file is what passes the cropped image
                    // on to CutActivity.
                    mArrayImages.get(0).imagePath = imgDstFile.getAbsolutePath();

                }
                return null;
            }

            @Override
            public void onMainExecute(Object object) {
                // Runs on the main thread after doInBackground returns, and passes along the list
                // it may have changed.
                CutActivity.navThis(mCtx,mArrayImages,mszFrom,mPdfFile);
            }
        });
    }

    private void setUpCropImageView() {
        mCropImageView.setOnCropImageCompleteListener((view, result) -> {
            if(null != result.getUri() ) {
                // mCurrentImageIndex stays 0 in this class, so results always replace key 0.
                mCroppedImageUris.put(mCurrentImageIndex, result.getUri());

            }

            if(mFinishedClicked) {
                // Converts the result URI to a file path so CutActivity receives it as the
                // "newImagePath" string extra.
                String szPath = new FileUtils(this).getUriRealPath(result.getUri());
                Intent intent = new Intent();
                intent.setClass(this,CutActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtra("newImagePath",szPath);
                intent.putExtra("imagePath",mImageFile.imagePath);
                intent.putExtra("from",mszFrom);
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

    }


    private void setImage(int index) {
        // Only indices present in mCroppedImageUris are accepted, but the bitmap is always decoded
        // from the first entry's path.
        if (index < 0 || index >= mCroppedImageUris.size()) {
            return;
        }
        mCropImageView.setImageBitmap(BitmapFactory.decodeFile(mArrayImages.get(0).imagePath));
    }

}
