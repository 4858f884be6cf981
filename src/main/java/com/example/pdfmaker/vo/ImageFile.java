/*
 * Record for one page image, stored in the image_file table and serializable. It tracks the
 * original path plus temp, filter and result copies, a current view path with one step of undo,
 * rotation and filter settings, and transient views and bitmaps that serialization drops. Bitmaps
 * come from decoding the view path, rotating it by the normalised degree and filtering it through
 * CaptureEngine; the filtered output is cached in bitmapFilter until the view path changes. The
 * save methods write JPEGs named after imagePath and switch the view path to the new file.
 */
package com.example.pdfmaker.vo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.Utility;
import com.selrarix.CaptureEngine;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "image_file")
public class ImageFile implements Serializable {

    /**
     * Transient fields, including the views, cropPoints, cropRect and bitmaps, are not serialized
     * and come back null after deserialization.
     */
    private static final long serialVersionUID = 1L;

    @Column(name = "id", isId = true, autoGen = true)
    public int id;

    @Column(name = "pdfId")
    public String pdfId;      //转pdf后的返回的id

    @Column(name = "sort")
    public int sort;

    //// 相机相关################ //
    @Column(name = "filterType")
    public int filterType;

    @Column(name = "imagePath")
    public String imagePath;   //图片原始路径

    @Column(name = "imageTmpPath")
    public String imageTmpPath; //旋转后存放的临时图的路径

    /**
     * Boxed, so unlike the primitive fields it can be null when unset.
     */
    @Column(name = "lastModified")
    public Long lastModified; // 最后修改时间

    @Column(name = "imageResultPath")
    public String imageResultPath;

    @Column(name = "imageFilterPath")
    public String imageFilterPath;  //滤镜处理后保存的图片路径

    /**
     * Not a column, so it is neither saved to nor loaded from the table.
     */
    public long createTime;


    ///////////////filter ui//////////////
    public int filterTypeBackup;

    public transient  Object objNoSerializabled;  //不需要序列化
    /**
     * Serialized with the object, so whatever it holds must itself be Serializable, or writing the
     * ImageFile throws NotSerializableException.
     */
    public Object obj;

    public transient float[] cropPoints;        //图片上的点位(裁剪)
    /**
     * Unlike cropPoints, this array is serialized.
     */
    public float[] cropRealPoints;              //图片上的点位(记录裁剪)

    public transient float[] cropPointsOriginImage;       //原始图片的原点（转换,导入文件前的图片 裁剪）

    ////////////////Crop Bitmap ///////////////
    public transient Rect cropRect; //裁剪的区域，打开编辑时记录位置，如果不点击完成以上次的时间为依据(用于剪切尺寸)


    ////////////////rotate ///////////////////
    public boolean hasRotate;
    public boolean hasOneRotate;
    public int rotateDegree;
    public int rotateDegreeInc;  // +1或-1， 方向
    public int rotateDirection;  // 1每次+90  -1每次-90
    public int lastRotateDegree = -1;


    public boolean isValidateCropImageForCrop; //可以根据此值判断图片是否在标准位置

    /////////////////Crop ///////////////////
    public transient CropImageView cropImageView;
    public transient CropImageView cropImageViewForCrop;

    public boolean isShowCropOverlay;

    public transient ImageView imgDelete;
    public boolean isShowDelIcon;
    public int imageFileStatus;
    public transient RecyclerView.ViewHolder viewHolder;


    //签字路径
    public String signaturePath;
    //防盗图原图
    public transient Bitmap bitmapAntiTheft;
    public String ablumImageId;

    private transient Bitmap bitmapFilter;
    public transient RectF rectF;
    public String displayName;
    public String szCurrentImagePath; //当前显示的图的路径，临时用
    public String szOriginA4Path;      // 原 path
    public Integer numberDisplayName;
    /**
     * Holds only the single previous view path, so restoreLastImagePath can undo just one step.
     */
    private String szLastImagePath;  //记录上一次选择状态

    public String imageSharedPath;
    public boolean isSelected; //用于标记最近添加的图片
    public int checkOrder; //用于标记当前页排序
    public int isChecked; //用于直接请求后台成功之后的对应图片的id

    /**
     * Moves the current path into szLastImagePath before replacing it, and drops the cached filter
     * bitmap because it was built from the old image.
     */
    public void setViewImagePath(String szImagePath) {
        szLastImagePath = szCurrentImagePath;
        szCurrentImagePath = szImagePath;

        //临时处理 图片发生变化时，清除内存中缓存的滤镜bitmap
        clearBitmapFilter();
    }

    /**
     * Falls back to imagePath and stores it, so an unset view path follows the original; if
     * imagePath is also empty, that empty or null value is returned.
     */
    public String getViewImagePath() {
        if (Utility.isNullOrEmpty(szCurrentImagePath)) {
            szCurrentImagePath = imagePath;
        }

        return szCurrentImagePath;
    }

    /**
     * Unlike setViewImagePath, this does not clear bitmapFilter, and calling it twice sets the
     * same path again; a null previous path makes getViewImagePath fall back to imagePath.
     */
    public void restoreLastImagePath() {
        szCurrentImagePath = szLastImagePath;
    }

    /**
     * Decodes at full size; decodeFile returns null for a missing or undecodable file.
     */
    public android.graphics.Bitmap getBitmap() {
        return BitmapFactory.decodeFile(getViewImagePath());
    }

    /**
     * Bounds come from the screen's pixel height and width, passed in that order.
     */
    public android.graphics.Bitmap getBitmapThumb() {
        int iWindowHeight = PdfApplication.getContext().getResources().getDisplayMetrics().heightPixels;
        int iWindowWidth = PdfApplication.getContext().getResources().getDisplayMetrics().widthPixels;
        return BitmapUtils.createImageThumbnail(getViewImagePath(), iWindowHeight, iWindowWidth);
    }

    /**
     * Rotation is applied before the filter, so the filter works on the turned image; when a
     * filter is set, the returned bitmap is the bitmapFilter cache object.
     */
    public Bitmap getResultBitmap(Context context) {
        //根据图片路径选取图片
        Bitmap bitmap = BitmapFactory.decodeFile(getViewImagePath());
        bitmap = rotateImage(bitmap);
        bitmap = filterImage(context, bitmap, true);
        return bitmap;
    }

    /**
     * Same as getResultBitmap without the rotation step.
     */
    public Bitmap getFilterBitmap(Context context) {
        //根据图片路径选取图片
        Bitmap bitmap = BitmapFactory.decodeFile(getViewImagePath());
        bitmap = filterImage(context, bitmap, true);

        return bitmap;
    }

    /**
     * 滤镜处理时 , 直接保存滤镜图片
     */
    public void saveImageResultFilter(Context context) {
        Bitmap bitmap = BitmapFactory.decodeFile(getViewImagePath());
        //先滤镜处理
        bitmap = filterImage(context, bitmap, true);
        // With filterType 0 or less, the decoded bitmap comes back unfiltered and is still saved;
        // only a failed decode or an OutOfMemoryError during filtering returns early.
        if (bitmap == null) {
            return;
        }

        //再将处理完的bitmap存到本地做标记
        String szFilterImagePath = saveImageResultPath(bitmap, PathUtils.getFilterRootPath());
        imageFilterPath = szFilterImagePath;
        // setViewImagePath also clears bitmapFilter, so the filtered bitmap just built is not kept
        // in memory.
        setViewImagePath(szFilterImagePath);
    }

    /**
     * The name comes from imagePath, not the view path, so every save of this record into one root
     * overwrites the same file. Example: if getLastFileName yields IMG_1 and szImageRoot is
     * filterRoot, the JPEG goes to filterRoot/IMG_1.jpg at quality 100.
     */
    public String saveImageResultPath(Bitmap bitmap, String szImageRoot) {
        //文件名取自 imagePath，而不是 getViewImagePath()
        String szFilePath = szImageRoot + File.separator + Utility.getLastFileName(imagePath, false) + ".jpg";
        return BitmapUtils.saveBitmap(bitmap, szFilePath, 100);
    }

    /**
     * 旋转图片为原图，保留图层路径
     */
    public void saveImageResultPathWithRotate() {
        // Does nothing until setRotateDegree has set hasRotate.
        if (hasRotate == false) {
            return;
        }

        try {
            //读取当前显示的图片
            Bitmap b = BitmapFactory.decodeFile(getViewImagePath());
            if (b == null) {
                return;
            }
            int w = b.getWidth();
            int h = b.getHeight();
            Matrix mtx = new Matrix();
            int iRotateDegree = getRotateDegree();
            mtx.setRotate(iRotateDegree, w / 2, h / 2);
            // A 90 or 270 degree turn swaps width and height in the new bitmap.
            b = Bitmap.createBitmap(b, 0, 0, w, h, mtx, true);
            imageTmpPath = saveImageResultPath(b, PathUtils.getImageTempPath());
            setViewImagePath(imageTmpPath);
            // The degree resets to 0 because the saved file already holds the turn; hasRotate
            // stays true, so rotateImage now turns the image by 0.
            rotateDegree = 0;
            b.recycle();

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    public Bitmap rotateImage(Bitmap imageBitmap) {
        // Returns the input untouched unless a rotation was set and the bitmap is non-null; the
        // pivot is the bitmap's centre.
        if (hasRotate == true && imageBitmap != null) {
            Matrix mtx = new Matrix();
            int iRotateDegree = getRotateDegree();
            mtx.setRotate(iRotateDegree, imageBitmap.getWidth() / 2, imageBitmap.getHeight() / 2);
            imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mtx, true);
        }

        return imageBitmap;
    }

    /**
     * Checks run in order: a null bitmap gives null, filterType 0 or less returns the input
     * unchanged without touching the cache, and the cached bitmapFilter is reused only when
     * isNeedRefresh is false. Every call inside this class passes true, so each one builds a new
     * filtered bitmap.
     */
    public Bitmap filterImage(Context context, Bitmap bitmap, boolean isNeedRefresh) {
        if (bitmap == null) {
            return null;
        }
        if (filterType <= 0) {  //大于零才是滤镜
            return bitmap;
        }

        if (bitmapFilter != null && isNeedRefresh == false) {  //使用内存的bitmap
            return bitmapFilter;
        }

        try {
            // Output keeps the input's size and config. If memory runs out, the cache is cleared
            // and null is returned.
            bitmapFilter = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            CaptureEngine captureEngine = new CaptureEngine(context);
            captureEngine.BitmapFilter(bitmap, bitmapFilter, filterType);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bitmapFilter = null;
        }

        // The caller gets the cached object itself, shared with later calls until
        // clearBitmapFilter or setViewImagePath drops it.
        return bitmapFilter;
    }
    /**
     * Only drops the reference; the bitmap is not recycled here.
     */
    public void clearBitmapFilter() {
        bitmapFilter = null;
    }

    /**
     * Ignores the view path: it returns imageTmpPath when set, and imagePath otherwise.
     */
    public String getTempImagePath() {
        if (!Utility.isNullOrEmpty(imageTmpPath)) {
            return imageTmpPath;
        }
        return imagePath;
    }

    /**
     * Stores the degree as given, without normalising it, and marks the image rotated while
     * clearing hasOneRotate.
     */
    public void setRotateDegree(int iDegree) {
        hasOneRotate = false;
        hasRotate = true;
        rotateDegree = iDegree;
    }

    /**
     * Maps any degree into 0 to 360 using Java's sign-keeping remainder. Examples: 450 gives 90,
     * -90 gives -90 + 360 = 270, and a negative multiple of 360 such as -360 gives 0 + 360 = 360.
     */
    public int getRotateDegree() {
        int iDegree;
        if (rotateDegree < 0) {
            iDegree = rotateDegree % 360 + 360;
        } else {
            iDegree = rotateDegree % 360;
        }

        return iDegree;
    }

    /**
     * Overwrites imagePath, so any real path it held before is lost.
     */
    public void setIsAddMark() {
        imagePath = "add";
    }

    /**
     * The constant comes first in equals, so a null imagePath gives false.
     */
    public boolean isAddMark() {
        return "add".equals(imagePath);
    }

    /**
     * Each non-null crop view posts its own update to the UI thread instead of reading sizes now;
     * when both views exist, both runnables move the same imgDelete, and the one that runs last
     * decides its place.
     */
    public void resetDeletePosition() {
        if (cropImageViewForCrop != null) {
            cropImageViewForCrop.post(new Runnable() {
                @Override
                public void run() {
                    resetDeleteImagePos(cropImageViewForCrop);
                }
            });
        }
        if (cropImageView != null) {
            cropImageView.post(new Runnable() {
                @Override
                public void run() {
                    resetDeleteImagePos(cropImageView);
                }
            });
        }
    }

    /**
     * 重置删除图片的位置
     */
    private void resetDeleteImagePos(CropImageView imageView) {
        if (imageView == null) {
            return;
        }
        Bitmap bitmap = imageView.getBitmap();
        if (bitmap == null) {
            return ;
        }

        int iv_w = imageView.getWidth();
        int iv_h = imageView.getHeight();
        Log.d("ImageFile", "iv_W = " + iv_w + ", iv_H = " + iv_h);
        int drawable_x = bitmap.getWidth();
        int drawable_y = bitmap.getHeight();
        Log.d("ImageFile", "drawable_X = " + drawable_x + ", drawable_Y = " + drawable_y);

        Matrix imageMatrix = imageView.getImageMatrix();
        float[] value = new float[10];
        imageMatrix.getValues(value);
        float scale_x = value[Matrix.MSCALE_X];
        float scale_y = value[Matrix.MSCALE_Y];
        Log.d("ImageFile", "scale_X = " + scale_x + ", scale_Y = " + scale_y);

        // The displayed image size is the bitmap size times the matrix scale, and the image is
        // treated as centred in the view. Example: a 1080x1500 view showing a 2000x3000 bitmap at
        // scale 0.5 gives 1000x1500, so leftMargin is (80 * 0.5 + 1000) - 11dp = 1040 - 11dp and
        // topMargin is 0 - 11dp.
        int caculate_w = (int) (drawable_x * scale_x);
        int caculate_h = (int) (drawable_y * scale_y);
        Log.d("ImageFile", "caculate_W = " + caculate_w + ", caculate_H = " + caculate_h);
        // The cast requires imgDelete's parent to supply FrameLayout.LayoutParams; a 22dp square
        // offset by 11dp on both margins centres the icon on the image's top-right corner.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imgDelete.getLayoutParams();
        layoutParams.height = Utility.dip2px(PdfApplication.getContext(), 22);
        layoutParams.width = Utility.dip2px(PdfApplication.getContext(), 22);
        layoutParams.leftMargin = (int) ((iv_w - caculate_w) * 0.5 + caculate_w) - Utility.dip2px(PdfApplication.getContext(),11);
        layoutParams.topMargin = (int) ((iv_h - caculate_h) * 0.5f) - Utility.dip2px(PdfApplication.getContext(), 11);
        imgDelete.setLayoutParams(layoutParams);

    }



}
