/*
 * Runs Tesseract recognition on one image path or on a list of ImageFile pages and puts the text
 * in an editable field, from which it can be copied, shared, translated or exported. Recognition
 * needs three language data files. If any is not marked as present, initControl broadcasts a
 * download request, unless one is already under way, and shows a progress dialog. A registered
 * receiver then moves the dialog and starts recognition when the finished broadcast comes. The
 * spinner position, kept in nSelectedIndex, picks both the Tesseract language and the code handed
 * to translation. Work is done in the doInBackground of mProgressDlg's callbacks, and
 * onMainExecute writes the result into et_content.
 */
package com.example.pdfmaker.activity.edit;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.tools.TranslateActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.ImageLoadingUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DialogOcrProgress;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.extend.SpinnerExtend;
import com.example.pdfmaker.vo.ImageFile;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_ocr)
public class OCRActivity extends BaseFragmentActivity {
	@ViewInject(R.id.sv_scroll)
	ScrollView sv_scroll;
	@ViewInject(R.id.spinner)
	SpinnerExtend spinner;
	@ViewInject(R.id.img_drop)
	ImageView img_drop;
	@ViewInject(R.id.img_preview)
	SubsamplingScaleImageView img_preview;
	@ViewInject(R.id.ll_image_container)
	LinearLayout ll_image_container;
	@ViewInject(R.id.ll_ext_bottom)
	LinearLayout ll_ext_bottom;
	@ViewInject(R.id.ll_normal_bottom)
	LinearLayout ll_normal_bottom;

	@ViewInject(R.id.ll_copy)
	LinearLayout ll_copy;
	@ViewInject(R.id.ll_share)
	LinearLayout ll_share;
	@ViewInject(R.id.ll_re_recognize)
	LinearLayout ll_re_recognize;
	@ViewInject(R.id.ll_show_image)
	LinearLayout ll_show_image;
	@ViewInject(R.id.ll_mul_image_container)
	LinearLayout ll_mul_image_container;
	@ViewInject(R.id.ll_translate)
	LinearLayout ll_translate;
	@ViewInject(R.id.ll_copy_1)
	LinearLayout ll_copy_1;
	@ViewInject(R.id.ll_export)
	LinearLayout ll_export;
	@ViewInject(R.id.et_content)
	EditText et_content;

	DialogOcrProgress mDlgOcrProgress;

	/**
	 * Spinner labels read in initControl. initData builds the adapter from them, so initControl
	 * has to run first.
	 */
	private String[] mArrayLangs = null;
	// Tesseract's language data of the spinner's positions, as downloaded to the tessdata folder
	private static final String[] TESS_LANGS = {"eng", "spa", "por"};
	/**
	 * Spinner position, 0 to 2. It indexes TESS_LANGS, the logged language codes and
	 * getSelectLangCode, so all three must keep the same order.
	 */
	int nSelectedIndex = 0;
	/**
	 * Whether the preview is open; toggleImage flips it after starting each animation.
	 */
	boolean mIsExpand = false;

	/**
	 * When not empty, this single path takes precedence over mArrayImageFiles in recogition.
	 */
	String mszImagePath = "";
	String mszFrom = "";
	ArrayList<ImageFile> mArrayImageFiles = null;
	/**
	 * Set once all three data files are known to be present. Until then, changing the language
	 * only records the index.
	 */
	boolean mIsDownloadSuccess = false;

	public static void navThis(Context cxt, String szImagePath) {
		Intent it = new Intent(cxt, OCRActivity.class);
		it.putExtra("imagePath", szImagePath);
		cxt.startActivity(it);
	}

	/**
	 * A null list leaves the extra out, so mArrayImageFiles stays null and only a single-image
	 * path can be recognised.
	 */
	public static void navThis(Context cxt, String szFrom, ArrayList<ImageFile> data) {
		Intent it = new Intent(cxt, OCRActivity.class);
		it.putExtra("from", szFrom);
		if (data != null) {
			it.putExtra("arrayImages", data);
		}
		cxt.startActivity(it);
	}

	@Override
	public void onBaseCreate() {
		mszImagePath = mIntent.getStringExtra("imagePath");
		mszFrom = mIntent.getStringExtra("from");
		if (mIntent.hasExtra("arrayImages")) {
			mArrayImageFiles = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
		}
	}

	@Override
	public void initControl() {
		mArrayLangs = getResources().getStringArray(R.array.arrayLanguages);
		FirebaseUtils.logEvent("OCR_DISPLAY");
		img_preview.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
		FirebaseUtils.logEvent("OCR_LOADING");


		// The image-to-text entry point swaps in the extended bottom bar and adds a Done button
		// that just closes the screen.
		if ("imageToText".equals(mszFrom)) {
			ll_normal_bottom.setVisibility(View.GONE);
			ll_ext_bottom.setVisibility(View.VISIBLE);
			setRightBtnText(getResources().getString(R.string.done), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		if (mArrayImageFiles != null) {
			for (ImageFile imageFile: mArrayImageFiles) {
				View ll = LayoutInflater.from(mCtx).inflate(R.layout.item_ocr_mul_image, null);
				// This local view is each row's thumbnail, not the img_preview field used for a
				// single image.
				ImageView img_preview = ll.findViewById(R.id.img_preview);
				ImageLoadingUtils.loadingImageWithOriScaleType(img_preview, imageFile.imagePath);
				ll_mul_image_container.addView(ll);
			}
		}

		ll_show_image.setOnClickListener((view)-> {
			FirebaseUtils.logEvent("OCR_SHOWIMAGE_TAP");
			toggleImage();
		});
		ll_copy.setOnClickListener((view)-> {
			FirebaseUtils.logEvent("OCR_COPY_TAP");
			copy(et_content.getText().toString());
		});
		ll_share.setOnClickListener((view)-> {
			FirebaseUtils.logEvent("OCR_SHARE_TAP");
			new Share2.Builder(this)
					.setTitle(getResources().getString(R.string.app_name))
					.setContentType("text/plain")
					.setTextContent(et_content.getText().toString())
					.build()
					.shareBySystem();
		});
		ll_re_recognize.setOnClickListener((view) -> {
			recogition();
		});
		ll_translate.setOnClickListener((view) -> {
			TranslateActivity.navThis(mCtx, getSelectLangCode(), et_content.getText().toString());
		});
		ll_copy_1.setOnClickListener((view)-> {
			// Reuses the copy handler, so its event is logged as well.
			ll_copy.performClick();
		});
		ll_export.setOnClickListener((view)-> {
			ViewUtils.showOcrExportMenu(mCtx, getWindow().getDecorView(), et_content.getText().toString());
		});

		// Recognition counts as ready only when all three language files are flagged as
		// downloaded.
		boolean bEnOk = SpUtils.getOcrData("eng.traineddata");
		boolean bPtOk = SpUtils.getOcrData("por.traineddata");
		boolean bSpOk = SpUtils.getOcrData("spa.traineddata");
		if (bEnOk && bPtOk && bSpOk) {
			mIsDownloadSuccess = true;
		} else {
			// The download broadcast is sent only when no download is under way, but the progress
			// dialog is shown either way, so it can also follow a download already started
			// elsewhere.
			if (!GlobalSetting.isStartDownloading) {
				Intent intent = new Intent();
				intent.setAction("ACTION_DOWNLOAD_OCR");
				mCtx.sendBroadcast(intent);
			}
			mDlgOcrProgress = new DialogOcrProgress(mCtx);
			mDlgOcrProgress.showDialogView();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_UPDATE_PROGRESS");
		intentFilter.addAction("ACTION_DOWNLOAD_FINISHED");
		mCtx.registerReceiver(mBroadcastRecv, intentFilter);
	}

	BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ACTION_UPDATE_PROGRESS".equals(intent.getAction())) {
				long soFarBytes = intent.getLongExtra("soFarBytes", 0);
				long totalBytes = intent.getLongExtra("totalBytes", 1);
				// The default total of 1 keeps the division defined when the extra is missing; 5
				// MB of 20 MB gives 0.25.
				float f = soFarBytes * 1.0f / totalBytes * 1.0f;
				if (mDlgOcrProgress != null) {
					mDlgOcrProgress.setProgress(f);
				}
			} else if ("ACTION_DOWNLOAD_FINISHED".equals(intent.getAction())) {
				mIsDownloadSuccess = true;
				if (mDlgOcrProgress != null) {
					mDlgOcrProgress.dismiss();
				}

				// Recognition starts here as soon as the data arrives, using whichever language is
				// selected at that moment.
				recogition();
			}
		}
	};

	@Override
	public void initData() {
		ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(this, R.layout.item_select, mArrayLangs) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {

				// Passing null instead of convertView builds every dropdown row fresh, so the
				// highlight colour given to the selected row is never carried over to a reused
				// row.
				View view = super.getDropDownView(position, null, parent);
				if (position == nSelectedIndex) {
					((TextView) view).setTextColor(Color.parseColor("#287EE5"));
				}

				return view;
			}
		};
		langAdapter.setDropDownViewResource(R.layout.item_drapdown);
		Spinner spinner = findViewById(R.id.spinner);
		spinner.setAdapter(langAdapter);

		// A Spinner reports its first selection to its listener, and that call is what starts
		// recognition at launch when the data is already present.
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				nSelectedIndex = position;
				String szLangCode = "en";
				// Maps the position to the same codes as getSelectLangCode; any other position
				// falls back to "en".
				switch(position) {
				case 1:
					szLangCode = "es";
					break;
				case 2:
					szLangCode = "pt";
					break;
				default:
					break;
				}
				Bundle bundle = new Bundle();
				bundle.putString("language", szLangCode);

				FirebaseUtils.logEvent("OCR_LANGUAGE_TAP", bundle);

				if (mIsDownloadSuccess) {
					recogition();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The field and the local spinner are the same view (R.id.spinner); the field is used here
		// because the open and close events belong to SpinnerExtend.
		this.spinner.setSpinnerEventsListener(new SpinnerExtend.OnSpinnerEventsListener() {
			@Override
			public void onSpinnerOpened(SpinnerExtend spinner) {
				FirebaseUtils.logEvent("OCR_SHOWLANGUAGE_TAP");
				toggleSpinner(true);
			}

			@Override
			public void onSpinnerClosed(SpinnerExtend spinner) {
				toggleSpinner(false);
			}
		});
	}

	@Override
	public void onBackPressed() {
		onBackClick(null);
		logDeviceBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastRecv);
	}

	@Override
	public void onBackClick(View view) {
		FirebaseUtils.logEvent("OCR_EXIT_TAP");
		super.onBackClick(view);
	}

	private void toggleSpinner(boolean bUp) {
		// Looks for the label tagged "tv_spinner" in the spinner's current view; if there is none,
		// the arrow stays as it is.
		TextView view = spinner.findViewWithTag("tv_spinner");
		if (view != null) {
			if (bUp) {
				view.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawableByRsid(R.mipmap.ic_drop_up_blue), null);
			} else {
				view.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawableByRsid(R.mipmap.ic_drop_down_blue), null);
			}
		}
	}

	private String getSelectLangCode() {
		String szLangCode = "en";
		switch(nSelectedIndex) {
			case 0:
				szLangCode = "en";
				break;
			case 1:
				szLangCode = "es";
				break;
			case 2:
				szLangCode = "pt";
				break;
			default:
				break;
		}
		return szLangCode;
	}

	private void toggleImage() {
		Utility.dip2px(mCtx, 32);
		// Half of the screen height left after 132 dp. On a 2000 px screen at density 3, 132 dp is
		// 396 px, so the height is (2000-396)*0.5 = 802.
		int nPreviewHeight = (int) ((mCtx.getResources().getDisplayMetrics().heightPixels - Utility.dip2px(mCtx, 132)) * 0.5);
		img_preview.getLayoutParams().height = nPreviewHeight;
		sv_scroll.getLayoutParams().height = nPreviewHeight;

		ValueAnimator valueAnimator;
		if (mIsExpand) {
			// The container's top margin is animated between the preview height and 0 over 450 ms.
			// Closing runs from the height down to 0, and opening runs the other way.
			valueAnimator = ValueAnimator.ofInt(nPreviewHeight, 0);
			img_drop.setImageDrawable(getResources().getDrawable(R.mipmap.ic_drop_download));
		} else {
			valueAnimator = ValueAnimator.ofInt(0, nPreviewHeight);
			img_drop.setImageDrawable(getResources().getDrawable(R.mipmap.ic_drop_up));
		}
		valueAnimator.setDuration(450);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = Utility.getSafeInt32(valueAnimator.getAnimatedValue());
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) ll_image_container.getLayoutParams();
				param.topMargin = value;
				ll_image_container.setLayoutParams(param);
			}
		});
		valueAnimator.start();
		mIsExpand = !mIsExpand;
	}

	private void recogition() {
		// With neither a path nor a list, this does nothing.
		if (!Utility.isNullOrEmpty(mszImagePath)) {
			tessImageToText(mszImagePath);
		} else if (mArrayImageFiles != null) {
			tessMulImageToText();
		}
	}

	private void tessMulImageToText() {
		mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
			@Override
			public Object doInBackground(String... strings) {
				long lStart = System.currentTimeMillis();

				ArrayList<String> arrayTexts = new ArrayList<>();
				for (ImageFile imageFile: mArrayImageFiles) {
					// Pages are recognised one after another, and each call builds and ends its
					// own TessBaseAPI. A page that throws is logged and left out, so the output
					// then has fewer lines than there are pages.
					String dataPath = PathUtils.getOrcRootPath() + File.separator + "tesserart" + File.separator;
					try {
						Bitmap bitmap = BitmapFactory.decodeFile(imageFile.imagePath);
						arrayTexts.add(tessText(dataPath, bitmap));
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("test", "Exception:" + e.getMessage());
					}
				}
				long lEnd = System.currentTimeMillis();
				long lTakeTime = lEnd-lStart;
				// keep the progress dialog up for at least two seconds
				if (lTakeTime < 2000) {
					try {
						// For example, a run that took 600 ms sleeps for another 1400 ms.
						Thread.sleep(2000 - lTakeTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Each page's text is joined with a newline; an empty list gives "".
				return TextUtils.join("\n", arrayTexts);
			}

			@Override
			public void onMainExecute(Object o) {
				et_content.setText(Utility.getSafeString(o));
			}
		}, getResources().getString(R.string.recognitioning));
	}

	/**
	 * The bitmap is decoded and shown in the preview on the calling thread, before recognition
	 * starts. A failure during recognition is returned as the result and shown by onMainExecute,
	 * while the outer catch covers decoding or preview failures.
	 */
	public void tessImageToText(String szImagePath) {
			String dataPath = PathUtils.getOrcRootPath() + File.separator + "tesserart" + File.separator;
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(szImagePath);
				img_preview.setImage(ImageSource.bitmap(bitmap));
				mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
					@Override
					public Object doInBackground(String... strings) {
						try {
							return tessText(dataPath, bitmap);
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("test", "Exception:" + e.getMessage());
							// Returning the exception, not throwing it, lets onMainExecute tell an
							// error apart from text by its type.
							return e;
						}
					}

					@Override
					public void onMainExecute(Object o) {
						if (o instanceof Exception) {
							showErrorDialog((Exception) o);
						} else {
							et_content.setText(Utility.getSafeString(o));
						}
					}
				}, getResources().getString(R.string.recognitioning));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("test", "Exception:" + e.getMessage());
				showErrorDialog(e);
			}
	}

	private void showErrorDialog(Exception e) {
				// The dialog shows the exception's message as its text.
				new AlertDialog.Builder(mCtx).setTitle("Tip")
						.setMessage(e.getMessage())
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						}).create().show();
	}

	/**
	 * Recognises the bitmap's text with the language data of the selected language, which lies
	 * in the tessdata folder under dataPath.
	 */
	private String tessText(String dataPath, Bitmap bitmap) {
		TessBaseAPI tessBaseAPI = new TessBaseAPI();
		try {
			// dataPath must be the folder that contains tessdata, not the tessdata folder itself.
			tessBaseAPI.init(dataPath, TESS_LANGS[nSelectedIndex]);
			tessBaseAPI.setImage(bitmap);
			return tessBaseAPI.getUTF8Text();
		} finally {
			// end() runs even when init, setImage or getUTF8Text throws, so each engine instance
			// is released.
			tessBaseAPI.end();
		}
	}

	private void copy(String szCopyText) {
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip is given no label; only its plain text is copied.
		ClipData clipData = ClipData.newPlainText(null, szCopyText);
		clipboardManager.setPrimaryClip(clipData);
		Toast.makeText(this, getResources().getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
	}
}
