/*
 * Loads images into `ImageView`s with Glide. Paths starting with `http` load as remote URIs and
 * other paths as local files, and `.mp4` paths go through the video loader. When a remote load
 * fails and a local path was given, the path is stored in the view's tag and a message to a static
 * `Handler` makes it retry from that local file.
 */
package com.example.pdfmaker.utils;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;

import java.io.File;

public class ImageLoadingUtils {

	/**
	 * Created with the no-argument `Handler` constructor, so it is bound to the looper of the
	 * thread that first loads this class. It reads the text before the first comma of the view's
	 * tag and loads it only if that file exists.
	 */
	static Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			ImageView image = (ImageView) msg.obj;

			Object s = image.getTag();

			String[] sArr = Utility.getSafeString(s).split("[,]");

			if (sArr.length > 0) {

				String path = sArr[0];

				if (FileUtils.isFileExists(path)) {
					if (path.endsWith(".mp4"))
						loadingImageWithVideoUrl(image, path);
					else
						loadingImage(image, path, "");
				}
			}

			super.handleMessage(msg);
		}
	};

	public static void loadingImage(ImageView cover, String imageUrl) {
		loadingImage(cover, imageUrl, "");
	}

	/**
	 * Loads without centre-cropping or a placeholder, leaving the view's own scale type in effect.
	 */
	public static void loadingImageWithOriScaleType(final ImageView view, String szPath) {
		if (szPath.startsWith("http")) {
			Uri uri = Uri.parse(szPath);
			Glide.with(PdfApplication.getContext()).load(uri).into(view);
		} else {
			File file = new File(szPath);
			Glide.with(PdfApplication.getContext()).load(file).into(view);
		}
	}

	/**
	 * An empty path shows the loading image, `.mp4` paths go to the video loader, and `http` paths
	 * load remotely with the local fallback; anything else is read as a file.
	 */
	public static void loadingImage(final ImageView view, String szPath, final String szLocalUrl) {
		if (TextUtils.isEmpty(szPath)) {
			view.setImageResource(R.mipmap.image_loading);
			return;
		}
		if (szPath.endsWith(".mp4")) {
			loadingImageWithVideoUrl(view, szPath);
			return;
		}
		if (szPath.startsWith("http")) {
			Uri uri = Uri.parse(szPath);
			Glide.with(PdfApplication.getContext()).load(uri).centerCrop().listener(new RequestListener<Drawable>() {
				// On failure, falls back to the local copy through the handler
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
						boolean isFirstResource) {
					if (!TextUtils.isEmpty(szLocalUrl)) {
						Message m = new Message();
						m.obj = view;
						// The tag must be set before sending, because the handler reads the
						// fallback path from it.
						view.setTag(szLocalUrl);
						mHandle.sendMessage(m);
					}
					// Returning false lets Glide go on with its normal failure handling for the
					// target.
					return false;
				}
				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
						DataSource dataSource, boolean isFirstResource) {
					return false;
				}
			}).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.image_loading).into(view);
		} else {
			File file = new File(szPath);
			Glide.with(PdfApplication.getContext()).load(file).centerCrop().placeholder(R.mipmap.image_loading)
					.into(view);
		}
	}

	/**
	 * Shows the loading image as the placeholder and on error; exceptions thrown while starting
	 * the request are printed.
	 */
	public static void loadingImageWithVideoUrl(final ImageView view, String szPath) {
		if (TextUtils.isEmpty(szPath)) {
			view.setImageResource(R.mipmap.image_loading);
			return;
		}
		try {
			Glide.with(view.getContext()).load(szPath).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
					.placeholder(R.mipmap.image_loading).error(R.mipmap.image_loading).into(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
