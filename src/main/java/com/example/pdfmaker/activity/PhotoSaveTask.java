/*
 * Carries one captured JPEG and the preview size into ProgressDlg, saving through
 * CameraActivity.savePhoto, then restarting the preview and clearing the capture guard.
 */
package com.example.pdfmaker.activity;

import com.example.pdfmaker.base.ProgressDlg;

class PhotoSaveTask implements ProgressDlg.EventsInProgressDlg {
  final CameraActivity activity;
  final byte[] data;
  final int width;
  final int height;

  PhotoSaveTask(CameraActivity activity, byte[] data, int width, int height) {
    super();
    this.activity = activity;
    this.data = data;
    this.width = width;
    this.height = height;
  }

  @Override
  public Object doInBackground(String... arg0) {
    activity.savePhoto(this.data, this.width, this.height);
    return null;
  }

  @Override
  public void onMainExecute(Object o) {
    // Restart errors are only printed, so isTakePhoto is cleared even when restarting fails.
    try {
      activity.mCamera.startPreview();
    } catch (Exception e) {
      e.printStackTrace();
    }
    activity.isTakePhoto = false;
  }
}
