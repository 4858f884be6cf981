/*
 * Adjusts camera bitmaps to a target width-to-height ratio given as dw and dh, and reads, saves
 * and measures image files. Portrait bitmaps are cropped from the top. Landscape bitmaps go
 * through rotaingImageView, which rotates by the camera's reported orientation and mirrors
 * front-camera shots. The file helpers report failure by returning false, null or a zeroed array
 * after printing the stack trace.
 */
package com.example.pdfmaker.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import com.example.pdfmaker.vo.ConstValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
	/**
	 * 处理旋转后的图片
	 * 
	 * @param originalBitmap
	 *            原图
	 * @return 返回修复偏移后的图片
	 */
	public static Bitmap setTakePicktrueOrientation(int id, Bitmap originalBitmap, int dw, int dh) {
		Bitmap bitmap = null;
		// Portrait source: keep the full width and crop the height to width*dh/dw from the top,
		// with no rotation; e.g. 1080x1920 with dw=1080, dh=1440 keeps the top 1080x1440.
		if (originalBitmap.getWidth() < originalBitmap.getHeight()) {
			try {
				bitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
						originalBitmap.getWidth() * dh / dw, null, false);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		} else {
			// Landscape source: the rotation angle is the orientation reported by the camera with
			// this id.
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(id, info);
			int rotaing = info.orientation;
			bitmap = rotaingImageView(id, rotaing, originalBitmap, dw, dh);
		}
		// The original is recycled unless it was returned as the result, so callers must not use
		// it afterwards. The result is null if an OutOfMemoryError was caught.
		if (bitmap != originalBitmap) {
			originalBitmap.recycle();
		}
		return bitmap;
	}

	/**
	 * 旋转图片
	 * 
	 * @param angle
	 * @param bitmap
	 * @return Bitmap
	 */
	private static Bitmap rotaingImageView(int id, int angle, Bitmap bitmap, int dw, int dh) {
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(id, info);
		// The mirroring is appended after the rotation, so it flips the already rotated image
		// horizontally.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			matrix.postScale(-1, 1);// 如果为前置摄像头，需要翻转图像
		}
		// 创建新的图片
		Bitmap resizedBitmap = null;
		try {
			// The crop width height*dh/dw is measured on the unrotated source before the matrix
			// applies; e.g. 1920x1080 with dw=1080, dh=1920 keeps all 1920 columns, and a
			// 90-degree turn yields 1080x1920. The region must fit inside the source, or
			// createBitmap throws IllegalArgumentException.
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getHeight() * dh / dw, bitmap.getHeight(), matrix,
					true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return resizedBitmap;
	}

	public static boolean saveBitmap(Bitmap bm, String picName) {
		boolean isOk = false;
		FileOutputStream out = null;
		try {
			File file = new File(picName);
			File parentDir = file.getParentFile();
			// getParentFile() is null for a bare file name; the NullPointerException lands in the
			// generic catch and the method returns false.
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			out = new FileOutputStream(file);
			boolean compressed = bm.compress(Bitmap.CompressFormat.JPEG, ConstValue.BITMAP_COMPRESS_QUALITY, out);
			out.flush();
			// Success means compress reported true and flush didn't throw; close runs in finally
			// either way.
			isOk = compressed;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isOk;
	}

	/**
	 * 方法1:加载本地图片
	 *
	 * @param url
	 * @return bitmap
	 */
	public static Bitmap getLocalBitmap(String url) {
		try {
			FileInputStream fis = new FileInputStream(url);
			try {
				// Null when the file exists but isn't a decodable image; a missing file also ends
				// in null through the catch below.
				return BitmapFactory.decodeStream(fis); // /把流转化为Bitmap图片
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取bitmap的width和height
	 * 
	 * @param spath
	 * @return
	 */
	public static int[] getBitmapSize(String spath) {
		int[] imageSize = new int[2];
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the header is read, so no pixel memory is allocated; if an exception is thrown,
			// the array stays {0, 0}.
			options.inJustDecodeBounds = true; // 不为齐创建Bitmap
			BitmapFactory.decodeFile(spath, options);
			int picWidth = options.outWidth;
			int picHeight = options.outHeight;
			imageSize[0] = picWidth;
			imageSize[1] = picHeight;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageSize;
	}
}
