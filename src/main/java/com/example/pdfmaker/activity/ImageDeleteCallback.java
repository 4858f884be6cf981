/*
 * Handles the retake and delete choices from the page dialog for one ImageFile fixed at
 * construction. Retake records the page's position in nRetakeIndex and opens the camera in
 * "replace" mode. Delete removes the page from the activity list, queues it in
 * mArrayImageFileForDelete, broadcasts ACTION_DELETE_IMAGE, refreshes the list, and for the maker
 * package re-filters the current page shortly after.
 */
package com.example.pdfmaker.activity;

import android.content.Intent;
import android.os.Handler;

import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.view.DialogDeletePage;
import com.example.pdfmaker.vo.ImageFile;

import java.util.ArrayList;

class ImageDeleteCallback implements DialogDeletePage.IOnPageOperCallback {
            final MulEditPageActivity activity;

            final ImageFile imageFile;
            ImageDeleteCallback(MulEditPageActivity activity, ImageFile imageFile) {
                this.activity = activity;
                this.imageFile = imageFile;
            }

            @Override
            public void onRetake() {
                // indexOf gives -1 if the image is no longer in the list.
                activity.nRetakeIndex = activity.mArrayDatas.indexOf(imageFile);
                FirebaseUtils.logEventScanner("CROPBATCH_RETAKE_TAP");
                ArrayList<ImageFile> alImages = new ArrayList();
                alImages.addAll(activity.mArrayDatas);
                alImages.remove(alImages.size() - 1);
                CameraActivity.navThis(activity.mCtx, "replace", activity.mPdfFile, null);
            }

            @Override
            public void onDelete() {
                FirebaseUtils.logEvent("CROPBATCH_DELETE_TAP");
                // List removal matches by equals, so only the first matching entry is removed.
                activity.mArrayDatas.remove(imageFile);
                activity.mArrayImageFileForDelete.add(imageFile);
                Intent mIntent = new Intent();
                mIntent.setAction("ACTION_DELETE_IMAGE");
                mIntent.putExtra("imageFile", imageFile);
                activity.mCtx.sendBroadcast(mIntent);
                activity.refreshList();
                if (PackageConfigUtils.isPackageMaker()) {
                    // The Handler is bound to the calling thread's looper; filterCurrent runs
                    // about 50 ms later, after refreshList has returned.
                    new Handler().postDelayed(new FilterCurrentRunnable(this), 50);
                }
            }
        }
