/*
 * Builds the photo picker's folder list from the device's JPEG and PNG images on a background
 * thread and hands it back on the main thread. MediaStore rows are used only to discover
 * directories; each new directory is then listed on disk with the extension filter, so a folder's
 * contents come from the file system. Every folder is sorted newest first, and a combined folder
 * holding all images is added. The folders are then ordered by image count before the callback's
 * onSuccess runs; any exception produces onError instead.
 */
package com.example.pdfmaker.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import com.example.pdfmaker.R;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.ImageFolder;

import org.xutils.common.Callback;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 作用：查找系统图片
 */

public class GalleryService {
    private static GalleryService instance;

    private GalleryService() {
    }

    /**
     * Double-checked lazy creation; the private constructor sets no state, so all callers share
     * one stateless instance.
     */
    public static GalleryService getInstance() {
        if (instance == null) {
            synchronized (GalleryService.class) {
                if (instance == null) {
                    instance = new GalleryService();
                }
            }
        }
        return instance;
    }


    /**
     * 获取系统图集
     */
    public void getImages(final Context context, final Callback.CommonCallback<List<ImageFolder>> callback) {

        // Without mounted external storage, a toast is shown and the method returns without
        // calling the callback at all.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context, R.string.tip2, Toast.LENGTH_SHORT).show();
            return;
        }

        //执行
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        callback.onError(null, true);
                        break;
                    case 0:
                        List<ImageFolder> mFolders = (List<ImageFolder>) msg.obj;
                        callback.onSuccess(mFolders);
                        break;
                }
            }
        };

        //子线程查找所有图片
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取所有图片
                    Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver mContentResolver = context.getContentResolver();

                    // Selects images whose MIME type is image/jpeg, image/png or image/jpg, newest
                    // DATE_MODIFIED first. That order decides which directory is met first, and so
                    // the starting order of the folder list.
                    Cursor cursor = mContentResolver.query(mImageUri, null,
                            MediaStore.Images.Media.MIME_TYPE + "=? or "
                                    + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                    + MediaStore.Images.Media.MIME_TYPE + "=?",
                            new String[]{"image/jpeg", "image/png", "image/jpg"},
                            MediaStore.Images.Media.DATE_MODIFIED + " DESC");


                    //主循环，扫描子文件
                    List<String> resultPaths = new ArrayList<>();
                    //每个文件夹及其所有图片
                    List<ImageFolder> resultFolders = new ArrayList<>();
                    try {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex(
                                MediaStore.Images.Media.DATA));
                        String resId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        File parentFile = new File(path).getParentFile();
                        // Paths without a parent directory are skipped.
                        if (parentFile == null) {
                            continue;
                        }
                        String dirPath = parentFile.getAbsolutePath();
                        String folderName = parentFile.getName();
                        //已经添加过了此文件夹，执行下一个循环
                        if (resultPaths.contains(dirPath)) {
                            continue;
                        }
                        // Each directory is scanned only once, on the first cursor row that falls
                        // in it; later rows from the same directory are skipped.
                        resultPaths.add(dirPath);
                        //扫描当前的子文件
                        File[] files = parentFile.listFiles(getFilterImage());
                        //当前文件夹至少有一张图片
                        if (files != null && files.length > 0) {
                            //实例化一个文件夹对象
                            ImageFolder imageFolder = new ImageFolder();
                            imageFolder.name = folderName;
                            imageFolder.imageFileList = new ArrayList<>();
                            //创建图集记录
                            for (int i = 0; i < files.length; i++) {
                                // Every image in the directory reuses the resId of the row that
                                // first reached it, suffixed with its index, so a folder found
                                // through id 42 yields 42__0, 42__1 and so on.
                                ImageFile imageFile = new ImageFile();
                                //主要是为了方便去除选中状态
                                imageFile.ablumImageId = resId + "__" + i;
                                imageFile.checkOrder = 0;
                                imageFile.isChecked = 0;
                                imageFile.imagePath = files[i].getAbsolutePath();
                                // java.io.File exposes no creation time, so both fields take the
                                // last-modified time.
                                imageFile.createTime = files[i].lastModified();
                                imageFile.lastModified = files[i].lastModified();
                                imageFile.displayName = files[i].getName();
                                imageFolder.imageFileList.add(imageFile);
                            }
                            resultFolders.add(imageFolder);
                        }
                    }
                    } finally {
                        // Closed in finally so the cursor is released even when a row throws; the
                        // outer catch then reports the error.
                        cursor.close();
                    }

                    //把文件夹内的所有图片的list按照修改时间倒序排序，获取到所有文件夹内的图片中最后修改时间的图片列表，并生成一个新的文件夹
                    List<ImageFile> lastModifiedImageFiles = new ArrayList<>();
                    // Each folder's list is sorted newest first in place. The same ImageFile
                    // objects are also gathered into one combined list, so the per-folder lists
                    // and the combined folder share them.
                    for (int i = 0; i < resultFolders.size(); i++) {
                        List<ImageFile> imageFiles = resultFolders.get(i).imageFileList;
                        //排序内部文件夹的值
                        Collections.sort(imageFiles, new Comparator<ImageFile>() {
                            @Override
                            public int compare(ImageFile imageFile1, ImageFile imageFile2) {
                                return Long.compare(imageFile2.lastModified, imageFile1.lastModified);
                            }
                        });
                        lastModifiedImageFiles.addAll(imageFiles);
                    }
                    //重新排序合并的文件夹的值
                    Collections.sort(lastModifiedImageFiles, new Comparator<ImageFile>() {
                        @Override
                        public int compare(ImageFile imageFile1, ImageFile imageFile2) {
                            // Arguments reversed for descending order: lastModified 200 sorts
                            // before 100.
                            return Long.compare(imageFile2.lastModified, imageFile1.lastModified);
                        }
                    });
                    ImageFolder allImagesFolder = new ImageFolder();
                    // The combined folder's name comes from a different string resource depending
                    // on PackageConfigUtils.isPackageMaker().
                    if (PackageConfigUtils.isPackageMaker()) {
                        allImagesFolder.name = StringUtil.getRsString(context, "all_images");
                    } else {
                        allImagesFolder.name = StringUtil.getRsString(context, "all_photos");
                    }
                    allImagesFolder.imageFileList = lastModifiedImageFiles;
                    //把所有图片的文件夹添加到第一个
                    resultFolders.add(0, allImagesFolder);
                    //按图片数量倒序重新排序合并的文件夹
                    Collections.sort(resultFolders, new Comparator<ImageFolder>() {
                        // The combined folder holds every image, so its count is at least any
                        // single folder's. It was inserted at index 0 and Collections.sort is
                        // stable, so it stays first even on a tie, for example one folder of 5
                        // images and a combined folder of 5. Folders with equal counts keep their
                        // discovery order.
                        @Override
                        public int compare(ImageFolder imageFolder1, ImageFolder imageFolder2) {
                            return Long.compare(imageFolder2.imageFileList.size(), imageFolder1.imageFileList.size());
                        }
                    });


                    // The finished list leaves the worker thread only through this handler
                    // message.
                    Message message = new Message();
                    message.obj = resultFolders;
                    message.what = 0;
                    handler.sendMessage(message);
                } catch (Exception ex) {
                    // Any exception in the scan, including a null cursor from the query, becomes
                    // what 1 and so reaches onError.
                    ex.printStackTrace();
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * 过滤掉gif格式的图片
     */
    private FilenameFilter getFilterImage() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Lower-cased first so IMG.JPG and photo.Png pass. GIF and every other extension
                // are rejected, and the dir argument is not consulted.
                filename = filename.toLowerCase();
                return filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg");
            }
        };
    }
}
