/*
 * Lets the user place saved or newly drawn signature images as movable stickers over a page image,
 * then draws them into a new JPEG of that page. The page arrives as an ImageFile extra in
 * onBaseCreate, and initData shows it in the crop view with the crop overlay hidden. initSignature
 * then lists the saved signatures as thumbnails. Tapping a thumbnail, or receiving a new signature
 * path in onActivityResult, calls createStickView, which adds a sticker to the crop view and to
 * mArrayStickerViews. On OK, createSignatureImage maps every sticker through the inverse of the
 * crop view's image matrix onto a full-size copy of the page, and the ImageFile is returned as the
 * activity result.
 */
package com.example.pdfmaker.activity.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.ImageLoadingUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SignatureFileUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.sticker.StickerView;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Views tagged ViewInject are filled from this layout by the injection library; initControl and
 * initData use them, so those fields must already be bound when these callbacks run.
 */
@ContentView(R.layout.activity_signature_preview)
public class SignaturePreviewActivity extends BaseFragmentActivity {

    @ViewInject(R.id.cropImageView)
    CropImageView mCropImageView;
    @ViewInject(R.id.preImageView)
    RelativeLayout preImageView;
    @ViewInject(R.id.ll_sign_container)
    LinearLayout ll_sign_container;
    @ViewInject(R.id.ll_add_signature)
    LinearLayout ll_add_signature;
    @ViewInject(R.id.ll_ok)
    LinearLayout ll_ok;
    /**
     * Saved signature files, listed in initSignature in modify-time order; a new signature is
     * added in onActivityResult and a deleted one is removed in removeItem.
     */
    ArrayList<File> mArrayFiles;
    ImageFile mImageFile = null;
    /**
     * One flag shared by all thumbnails; a long press on any of them flips delete mode for the
     * whole list.
     */
    boolean bIsShowDel = false;
    boolean mIsEditRecorded = false;
    /**
     * Stickers currently on the page, and exactly what createSignatureImage draws; a sticker's
     * delete button removes it here and from the view.
     */
    ArrayList<StickerView> mArrayStickerViews = new ArrayList<>();


    /**
     * ctx is cast to Activity, so it must be one; the edited ImageFile comes back under
     * RQ_SIGNATURE.
     */
    public static void navThis(Context ctx, ImageFile imageFile) {
        Intent intent = new Intent(ctx, SignaturePreviewActivity.class);
        intent.putExtra("imageFile", imageFile);
        ((Activity) ctx).startActivityForResult(intent, ConstValue.RQ_SIGNATURE);
    }

    @Override
    public void onBaseCreate() {
        // initData dereferences mImageFile, so starting without the imageFile extra fails there.
        mImageFile = (ImageFile) mIntent.getSerializableExtra("imageFile");
    }

    @Override
    public void initControl() {
        FirebaseUtils.logEventScanner("SIGN_DISPLAY");
        // The row forwards clicks to its first child, so tapping anywhere on it opens the same
        // sign dialog.
        ll_add_signature.setOnClickListener(v -> {
            ll_add_signature.getChildAt(0).performClick();
        });

        ll_add_signature.getChildAt(0).setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("SIGN_ADDSIGN_TAP");
            ViewUtils.showPopupSignDialog(this, getWindow().getDecorView());
        });


        // createSignatureImage may return without changing anything (no stickers, or empty
        // imagePath), yet the ImageFile is still returned with RESULT_OK.
        ll_ok.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("SIGN_NEXT_TAP");
            createSignatureImage(mImageFile);
            Intent intent = new Intent();
            intent.putExtra("imageFile", mImageFile);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        // Returning false leaves the touch to the crop view; any touch on the page hides every
        // sticker's edit controls.
        mCropImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                for (StickerView sticker : mArrayStickerViews) {
                    sticker.hiddenEditController();
                }
                return false;
            }
        });
    }

    @Override
    public void initData() {
        mCropImageView.setShowCropOverlay(false);
        Bitmap bitmap = mImageFile.getFilterBitmap(mCtx);
        mCropImageView.setImageBitmap(bitmap);
        initSignature();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a 600 ms delay the sign dialog opens on its own, and the first-sign flag is then
        // cleared so this happens only while that flag is set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SpUtils.getFirstSign()) {
                    ViewUtils.showPopupSignDialog(mCtx, getWindow().getDecorView());
                    SpUtils.setFirstSign(false);
                }
            }
        }, 600);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new signature becomes a sticker at once, and its thumbnail goes in at index 0, ahead
        // of the older ones.
        if (resultCode == Activity.RESULT_OK && requestCode == ConstValue.RQ_SIGNATURE) {
            FirebaseUtils.logEventScanner("SIGN_ADDSIGN_TAP");
            String strNewSign = data.getStringExtra("KEY_IMAGE_PATH");
            mImageFile.signaturePath = strNewSign;
            createStickView(mImageFile);
            File file = new File(strNewSign);
            mArrayFiles.add(file);
            addSignature(file, 0);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        FirebaseUtils.logEventScanner("SIGN_EXIT_TAP");
        logDeviceBack();
    }

    private void initSignature() {
        String strPath = PathUtils.getImageSignRootPath();
        // Each file is appended with index -1, so thumbnails follow the listing order.
        mArrayFiles = SignatureFileUtils.listFileSortByModifyTime(strPath);
        for (File file : mArrayFiles) {
            addSignature(file, -1);
        }
    }

    /**
     * A negative nIndex appends the row; zero or more inserts it at that position. The same File
     * object is set as the tag on the row, the image and the delete icon: removeItem matches rows
     * by the row tag, and the click handlers read the other two.
     */
    private void addSignature(File file, int nIndex) {
        View v = LayoutInflater.from(mCtx).inflate(R.layout.item_signature_history, null);
        if (nIndex >= 0) {
            ll_sign_container.addView(v, nIndex);
        } else {
            ll_sign_container.addView(v);
        }

        v.setTag(file);


        ImageView iv = v.findViewById(R.id.img_signature);
        iv.setTag(file);

        ImageView ivDel = v.findViewById(R.id.img_delete);
        ivDel.setTag(file);

        ImageLoadingUtils.loadingImageWithOriScaleType(iv, file.getAbsolutePath());
        // Long press toggles the delete mode for all saved signatures
        iv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                FirebaseUtils.logEventScanner("SIGN_OLDSIGN_PRESS");

                bIsShowDel = !bIsShowDel;
                showDel(bIsShowDel);
                return true;
            }
        });
        iv.setOnClickListener(v2 -> {

            FirebaseUtils.logEventScanner("SIGN_OLDSIGN_TAP");

            File fileClick = (File) v2.getTag();
            mImageFile.signaturePath = fileClick.getAbsolutePath();
            createStickView(mImageFile);
        });

        ivDel.setOnClickListener(v2 -> {
            FirebaseUtils.logEventScanner("SIGN_OLDSIGN_DELETE");
            File fileDel = (File) v2.getTag();
            removeItem(fileDel);
        });
    }


    private void showDel(boolean bIsShow) {
        for (int i = 0; i < ll_sign_container.getChildCount(); i++) {
            // Each row is cast to LinearLayout, so item_signature_history must have a LinearLayout
            // root.
            LinearLayout ll = (LinearLayout) ll_sign_container.getChildAt(i);
            ImageView imgDel = ll.findViewById(R.id.img_delete);
            if (bIsShow) {
                imgDel.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE, unlike GONE, keeps the icon's space, so thumbnails do not shift when
                // delete mode toggles.
                imgDel.setVisibility(View.INVISIBLE);
            }
        }

        ImageView img = (ImageView) ll_add_signature.getChildAt(0);
        TextView tv = (TextView) ll_add_signature.getChildAt(1);
        // While in delete mode, the add row is dimmed to 0.6 alpha and disabled.
        if (bIsShow) {
            img.setAlpha(0.6f);
            ll_add_signature.setEnabled(false);
        } else {
            img.setAlpha(1f);
            ll_add_signature.setEnabled(true);
        }


    }


    /**
     * Removes the path from the list, then the first row whose tag is this same File object (a
     * reference comparison), and finally deletes the file from disk.
     */
    private void removeItem(File file) {
        mArrayFiles.remove(file);
        for (int i = 0; i < ll_sign_container.getChildCount(); i++) {
            View ll = ll_sign_container.getChildAt(i);
            File fileTag = (File) ll.getTag();
            if (file == fileTag) {
                ll_sign_container.removeView(ll);
                break;
            }
        }
        file.delete();
    }


    /**
     * The sticker takes the crop window's current rect: a rect of left 40, top 100, right 440,
     * bottom 300 gives a 400x200 sticker placed at margins (40, 100). The same rect is also stored
     * on imgFile.rectF.
     */
    private void createStickView(ImageFile imgFile) {
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.signaturePath);
        StickerView stickerView = new StickerView(mCtx);

        RectF rf = mCropImageView.getCropWindowRect();

        int nWidth = (int) (rf.right - rf.left);
        int nHeight = (int) (rf.bottom - rf.top);


        imgFile.rectF = rf;
        stickerView.setSize(nWidth, nHeight);


        stickerView.setBitmap(bitmap);
        // New stickers start in edit state with their controls shown.
        stickerView.setInEdit(true);

        stickerView.imagePath = imgFile.signaturePath;

        stickerView.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDeleteClick(StickerView viewDel) {
                FirebaseUtils.logEventScanner("SIGN_DELETESIGN_TAP");
                // Removing the sticker from the list as well as from the view keeps it out of the
                // saved image.
                mArrayStickerViews.remove(viewDel);
                mCropImageView.removeView(viewDel);
            }

            @Override
            public void onEdit(StickerView stickerView) {
                boolean mIsRecord = mIsEditRecorded;
                mIsEditRecorded = true;
                stickerView.showEditController();
            }

            @Override
            public void onTop(StickerView stickerView) {

            }
        });
        stickerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    FirebaseUtils.logEventScanner("SIGN_EDITSIGN_TAP");
                }
                return false;
            }
        });
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(nWidth, nHeight);
        layoutParams.leftMargin = (int) rf.left;
        layoutParams.topMargin = (int) rf.top;
        mCropImageView.addView(stickerView, layoutParams);
        mArrayStickerViews.add(stickerView);

        // These default to 1 when getCroppedImage returns null. Otherwise the ratio is cropped
        // pixels per preview pixel; for example, 2000 px over a 1000 px wide preview gives fRateW
        // 2.0.
        int mImageViewOriginWidth = 1;
        int mImageViewOriginHeight = 1;

        if (mCropImageView.getCroppedImage() != null) {
            mImageViewOriginWidth = mCropImageView.getCroppedImage().getWidth();
            mImageViewOriginHeight = mCropImageView.getCroppedImage().getHeight();
        }

        int mImageViewwidth = preImageView.getWidth();

        // Ratio between the original image size and the displayed preview size
        stickerView.fRateH = (mImageViewOriginHeight * 1.0f / preImageView.getHeight()) * 1.0f;
        stickerView.fRateW = (mImageViewOriginWidth * 1.0f / mImageViewwidth) * 1.0f;
    }

    /**
     * The shown page image is drawn at full size, then each sticker is drawn on top. The sticker's
     * preview matrix is scaled into image pixels.
     */
    private void createSignatureImage(ImageFile file) {
        // With no stickers, the ImageFile is left unchanged; an empty imagePath shows an error
        // toast instead.
        if (mArrayStickerViews.size() == 0) {
            return;
        }
        if (Utility.isNullOrEmpty(file.imagePath)) {
            Utility.toastMakeError(mCtx, getResources().getString(R.string.no_files));
            return;
        }

        // The base image is read from getViewImagePath, and the output keeps that bitmap's full
        // pixel size.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getViewImagePath());

        // The image matrix maps bitmap pixels to view coordinates, so its inverse maps back. With
        // scale 0.5 and translation (0, 60), view point (100, 160) becomes pixel (200, 200).
        Matrix matrix = mCropImageView.getImageMatrix();
        Matrix toImage = new Matrix();
        matrix.invert(toImage);
        float[] values = new float[9];
        matrix.getValues(values);


        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float skewX = values[Matrix.MSKEW_X];
        float skewY = values[Matrix.MSKEW_Y];


        // Decoded bitmaps are immutable by default, so the page is copied into a new ARGB bitmap
        // that a Canvas can draw on.
        Bitmap newStickBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newStickBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        for (StickerView stick : mArrayStickerViews) {
            Bitmap signBitmap = BitmapFactory.decodeFile(stick.imagePath);
            // A sticker whose file no longer decodes is skipped rather than aborting the save.
            if (signBitmap == null) {
                continue;
            }
            Matrix matrixStick = stick.getMatrix();
            Matrix newMatrix = new Matrix(matrixStick);
            // From the sticker into the crop view, then through the inverse image matrix into the
            // page image's pixels.
            newMatrix.postTranslate(stick.getLeft(), stick.getTop());
            newMatrix.postConcat(toImage);

            canvas.drawBitmap(signBitmap, newMatrix, paint);
            canvas.save();
        }

        // The name is a timestamp down to the millisecond, in the app-specific external "sign"
        // directory.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");

        String fileName = mCtx.getExternalFilesDir("sign").getAbsolutePath() + File.separator + sdf.format(new Date()) + ".jpg";

        OutputStream fout = null;
        try {
            fout = new FileOutputStream(fileName);
            // imagePath is switched to the new file only after compress and close succeed; after
            // an exception the old path stays, and the caller still returns the ImageFile.
            newStickBitmap.compress(Bitmap.CompressFormat.JPEG, ConstValue.BITMAP_COMPRESS_QUALITY, fout);
            fout.close();
            file.imagePath = fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackClick(View view) {
        FirebaseUtils.logEventScanner("SIGN_EXIT_TAP");
        // With stickers placed, leaving asks for a discard confirmation, and cancel keeps the
        // screen open; with none, the base back handling runs.
        if (mArrayStickerViews.size() > 0) {
            ViewUtils.showSignatureDiscard(mCtx, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    finish();
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            super.onBackClick(view);
        }

    }
}
