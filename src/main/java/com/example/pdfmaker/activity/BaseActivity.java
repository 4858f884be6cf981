/*
 * Shared base activity that applies the saved locale and caches the fragment manager on creation.
 * It swaps numbered fragments into the contentView container and keeps a stack of earlier index
 * and argument pairs for going back. It also offers helpers for a private string preference store,
 * loading and rating dialogs, page bitmaps on a fixed-size canvas, adaptive banner sizing and
 * system sharing. changeFragment and goBack share currentIndex, currentArgs and accessedViews, so
 * goBack can return only to screens that were left with shouldSave set. The static
 * thread_sharedOrOpen reads an incoming view or share intent, writes each PDF page or image it
 * carries to disk as an ImageFile, clears the intent, and hands the list to a callback.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.fragment.BaseFragment;
import com.example.pdfmaker.fragment.FragmentManage;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.LocaleUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ExportProgressDialog;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.Operation;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selrarix.CaptureEngine;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * initView has to run after the layout holding R.id.contentView is set, because changeFragment
 * replaces fragments into that container id.
 */
public class BaseActivity extends AppCompatActivity {
	/**
	 * Set to this in onCreate; getAdSize and the share helpers read it, so they cannot run before
	 * onCreate.
	 */
	protected Context mCtx;
	/**
	 * Uses the runtime class name, so each subclass gets its own tag.
	 */
	protected String TAG = getClass().getName();
	public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 100;
	public static final int REQUEST_READ_EXTERNAL_STORAGE = 101;
	public static final int REQUEST_CAMERA = 102;
	public static final int REQUEST_WRITE_EXTERNAL_STORAGE_SAVE_TO_GALLERY = 103;
	public static final int REQUEST_WR_STORAGE = 104;
	public FirebaseAnalytics mFirebaseAnalytics;

	public static final int REQUEST_OPEN_FILE = 0x000C8;

	/**
	 * Filled only when initView calls x.view().inject(this); it is null before that.
	 */
	@ViewInject(R.id.contentView)
	public RelativeLayout contentView;

	public FragmentManager fm;
	/**
	 * -1 means no fragment has been shown yet; while it is -1, changeFragment pushes nothing onto
	 * the history.
	 */
	public int currentIndex = -1;
	public Fragment currentFrag;
	public Bundle currentArgs;
	/**
	 * History of screens that were left, pushed by changeFragment when shouldSave is true and
	 * popped by goBack.
	 */
	public Stack<Operation> accessedViews = new Stack<Operation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LocaleUtils.setCurrentLocale(this);
		mCtx = this;
		overridePendingTransition(
				R.anim.push_left_in, R.anim.push_left_out);
		super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Cached here because changeFragment uses fm and would fail if called before onCreate.
		fm = getSupportFragmentManager();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected void initView() {
		x.view().inject(this);
		// The null check covers themes without an action bar; the version check limits
		// setElevation to API 21 and later, where it removes the bar's shadow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getSupportActionBar() != null) {
			getSupportActionBar().setElevation( 0);
		}
	}

	protected void initData() {
	}

	/**
	 * The three preference helpers share the private "word" file; commit writes synchronously and
	 * blocks until the value is stored.
	 */
	public void setSharedPreferences(String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences("word",
				MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void removeSharedPreferences(String key) {
		SharedPreferences.Editor editor = getSharedPreferences("word",
				MODE_PRIVATE).edit();
		editor.remove(key);
		editor.commit();
	}

	public String getSharedPreferences(String key) {
		SharedPreferences prefs = getSharedPreferences("word", MODE_PRIVATE);
		// Returns null for a missing key, e.g. "isRated" before the rating dialog has stored "1".
		return prefs.getString(key, null);
	}

	protected void share(String content) {
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, content);
		share.setType("text/plain");
		startActivity(share);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void restartActivity() {
		// The same intent, extras included, is reused; finish runs first, so the new instance
		// replaces this one.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	public void goBack() {
		// The popped screen is shown with shouldSave false, so the screen being left is not pushed
		// again, and with animType 1 (push right). An empty history falls back to index 0 with no
		// arguments.
		if (accessedViews.size() > 0) {
			Operation operation = accessedViews.pop();
			changeFragment(operation.getCode(), operation.getBundle(), false,
					false, 1);
		} else {
			changeFragment(0, null, false, false, 1);
		}
	}

	public void clearAccessHistory() {
		if (accessedViews.size() > 0) {
			accessedViews.clear();
		}
	}

	public void changeFragment(int index, Bundle args, boolean shouldSave,
							   boolean force, int animType) {
		// If the fragment is not yet added and no fragment carries its tag, it replaces the
		// container. If it is already attached, only its arguments and the current index are
		// updated and initData runs. In that path currentFrag is unchanged and nothing is pushed.
		// A null fragment does nothing.
		BaseFragment fgmt = FragmentManage.getView(index, force);
		// The tag is the index as a string, so a fragment for the same index is not added twice.
		if (fgmt != null && !fgmt.isAdded() && fm.findFragmentByTag("" + index) == null) {
			if (args != null)
				fgmt.setMyArgs(args);
			FragmentTransaction trans = fm.beginTransaction();

			// 0 pushes left, 1 pushes right, 2 fades, 3 scales in and fades out, and any other
			// value shows no animation; only 2 and 3 also set pop animations.
			if (animType == 0) {
				trans.setCustomAnimations(R.anim.push_left_in,
						R.anim.push_left_out);
			} else if (animType == 1) {
				trans.setCustomAnimations(R.anim.push_right_in,
						R.anim.push_right_out);
			} else if (animType == 2) {
				trans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out,
						R.anim.fade_in, R.anim.fade_out);
			} else if (animType == 3) {
				trans.setCustomAnimations(R.anim.scale_in, R.anim.fade_out,
						R.anim.scale_in, R.anim.fade_out);
			} else {
				trans.setCustomAnimations(0, 0);
			}
			trans.replace(R.id.contentView, fgmt, "" + index);

			// The screen being left is saved, not the new one: going from 1 to 3 with shouldSave
			// pushes (1, args of 1), and goBack later pops it and shows 1 again.
			if (shouldSave && this.currentIndex >= 0) {
				Operation operation = new Operation();
				operation.setCode(this.currentIndex);
				operation.setBundle(this.currentArgs);
				accessedViews.push(operation);
			}

			this.currentFrag = fgmt;
			this.currentIndex = index;
			this.currentArgs = args;
			// Allowing state loss lets the switch proceed even after the state has been saved, at
			// the cost of the change possibly not being restored.
			trans.commitAllowingStateLoss();
		} else if (fgmt != null && fgmt.getActivity() != null) {
			if (args != null)
				fgmt.setMyArgs(args);
			this.currentIndex = index;
			this.currentArgs = args;
			fgmt.initData();
		}
	}

	/**
	 * Holds only the dialog from the latest showLoadingDialog call; hideLoadingDialog dismisses
	 * that one and clears the field.
	 */
	private Dialog progressDialog;

	public void showLoadingDialog(String message, boolean cancelable) {
		progressDialog = new Dialog(this, R.style.dialog);
		progressDialog.setContentView(R.layout.mk_dialog_waiting);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msgView = progressDialog.findViewById(R.id.msgView);
		// A null message keeps the text from the layout; unlike the resource-id overload, this
		// version does not catch exceptions.
		if (message != null)
			msgView.setText(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	public void showLoadingDialog(int strHintId, boolean cancelable) {
		try {
			progressDialog = new Dialog(this, R.style.dialog);
			progressDialog.setContentView(R.layout.mk_dialog_waiting);
			progressDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			TextView msgView = progressDialog.findViewById(R.id.msgView);
			// An id of 0 or less keeps the layout's text; any exception while building or showing
			// is printed, not thrown.
			if (strHintId > 0) {
				msgView.setText(strHintId);
			}
			progressDialog.setCancelable(cancelable);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideLoadingDialog() {
		try {
			// The null check and the reset make repeated calls harmless.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each child of ratingBar is a star tagged 1 to n. Any tap stores isRated as "1". Five stars
	 * dismiss after 300 ms and open the app's store page; fewer show a toast and dismiss after
	 * 1500 ms.
	 */
	public void showRateDialog() {
		mFirebaseAnalytics.logEvent("RATING_DLG_DISPLAY", null);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View promptsView = inflater.inflate(R.layout.mk_dialog_rate, null);

		final LinearLayout ratingBar = promptsView.findViewById(R.id.ratingBar);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setView(promptsView);
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		dialog.show();
		// The fixed 304 dp width is converted to pixels and applied once the dialog is showing.
		dialog.getWindow().setLayout(DensityUtil.dip2px(304), LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.mk_shape_corner14);
		{
			// startCount is read once, and each listener repaints exactly that many children.
			for (int i = 0, startCount = ratingBar.getChildCount(); i < startCount; i++) {
				View child = ratingBar.getChildAt(i);
				child.setTag(i + 1);
				ratingBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With five stars, tapping the one tagged 3 fills children 0 to 2 and
						// empties 3 and 4.
						int starCount = ((int) view.getTag());
						for (int i = 0; i < startCount; i++) {
							ImageView child = (ImageView) ratingBar.getChildAt(i);
							if (i < starCount) {
								child.setImageResource(R.mipmap.mk_icon_rate_star1);
							} else {
								child.setImageResource(R.mipmap.mk_icon_rate_star2);
							}
						}
						// The chosen count is also stored as a string tag on the dialog's root
						// view.
						promptsView.setTag(starCount + "");
						// The click arrives on the main thread, so the Handler posts the delayed
						// dismissals back to that thread.
						Handler handler = new Handler();
						if (starCount == 5) {
							mFirebaseAnalytics.logEvent("RATING_DLG_FIVESTARS", null);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();

									String packageName = getPackageName();
									try {
										// The market scheme is tried first; if no app handles it,
										// the https store page opens instead.
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
										startActivity(intent);
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
									}
								}
							}, 300);
							setSharedPreferences("isRated", "1");
						} else {
							Toast.makeText(BaseActivity.this, R.string.tip26, Toast.LENGTH_SHORT).show();
							setSharedPreferences("isRated", "1");
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
								}
							}, 1500);
						}

					}
				});
			}
		}
	}


	/**
	 * Runs rectangle detection with the configured offset and always returns bmp unchanged. Only a
	 * result of 0 writes the 32 detected floats into imageFile. The size steps compute finalSize
	 * from the points and replace it with tuneSize when the paper-aspect distance is below
	 * DEFAULT_DISTANCE_ASPECT_VALUE.
	 */
	public Bitmap handleBitmap(Bitmap bmp, ImageFile imageFile) {
		CaptureEngine captureEngine = new CaptureEngine(BaseActivity.this);
		float[] rectPoint = new float[32];
		int result = captureEngine.RectangleDetectByBitmapWithOffset(
				bmp, rectPoint, ConstValue.BITMAP_RECT_OFFSET_VALUE);
		if (result == 0) {
			// Both fields get the same array object, so a later change made through one is seen
			// through the other.
			imageFile.cropRealPoints = rectPoint;
			imageFile.cropPointsOriginImage = rectPoint;

			int nHeight = bmp.getWidth() * 297 / 210;

			int[] finalSize = new int[2];
			captureEngine.ComputeBitmapSizeByPoints(rectPoint, finalSize);
			int[] tuneSize = new int[2];
			double dDistance = captureEngine.MinDistanceFromPapersAspect(
					finalSize, tuneSize);
			if (dDistance < ConstValue.DEFAULT_DISTANCE_ASPECT_VALUE) {
				finalSize[0] = tuneSize[0];
				finalSize[1] = tuneSize[1];
			}
		}

		return bmp;
	}

	/**
	 * Draws bmp centred on a white 2479 by 3508 ARGB canvas of about 35 MB. A 1239 by 1754 bitmap
	 * lands at (620, 877). A larger bitmap gets negative offsets and is cut evenly on both sides.
	 */
	public Bitmap createA4Page(Bitmap bmp) {
		int dwWidth = 2479;
		int dwHeight = 3508;
		Bitmap bmpResult = Bitmap.createBitmap(dwWidth, dwHeight, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpResult);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.FILL);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bmp,
				(float) (dwWidth - bmp.getWidth()) * 0.5f,
				(float) (dwHeight - bmp.getHeight()) * 0.5f, paint);
		canvas.save();
		return bmpResult;
	}

	/**
	 * Stacks the bitmaps top to bottom, each centred horizontally, with 220 px after each one.
	 */
	public Bitmap createDoubleA4page(List<Bitmap> listBmp) {
		int dwWidth = 2479;
		int dwHeight = 3508;
		int dwSpace = 220;

		Bitmap bmpResult = Bitmap.createBitmap(dwWidth, dwHeight, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpResult);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.FILL);

		canvas.drawColor(Color.WHITE);
		int dwTopPosition = 0;
		for (Bitmap tmpBmp : listBmp) {
			dwTopPosition += tmpBmp.getHeight();
		}
		// The gap is counted once, as between two bitmaps. With two bitmaps 1500 px tall, the
		// block is 3220 px and starts at y 144, and the second bitmap starts at 144 + 1500 + 220 =
		// 1864.
		dwTopPosition += dwSpace;

		float dwStartPosY = (float) (dwHeight - dwTopPosition) * 0.5f;
		for (Bitmap tmpBmp : listBmp) {
			canvas.drawBitmap(tmpBmp,
					(float) (dwWidth - tmpBmp.getWidth()) * 0.5f,
					dwStartPosY, paint);
			dwStartPosY += (tmpBmp.getHeight() + dwSpace);
		}
		canvas.save();
		return bmpResult;
	}

	/**
	 * Closes the activity directly, without the event that onBackPressed logs.
	 */
	public void onBackClick(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Logged after super, so the event is still sent while the activity finishes.
		logDeviceBack();
	}

	protected void logDeviceBack() {
		// Checks run in order and the first match wins; an activity matching none keeps an empty
		// name, and no event is logged.
		String pageName = "";
		if (this instanceof CameraActivity) {
			pageName = "camera";
		} else if (this instanceof ImportActivity) {
			pageName = "image";
		} else if (this instanceof Cut2Activity) {
			pageName = "cropSingle";
		} else if (this instanceof CutActivity) {
			pageName = "edit";
		} else if (this instanceof PageListActivity) {
			pageName = "pageList";
		}

		Bundle bundle = new Bundle();
		bundle.putString("pageName", pageName);
		if (!Utility.isNullOrEmpty(pageName)) {
			FirebaseUtils.logEvent("DEVICE_BACK_TAP", bundle);
		}
	}

	protected AdSize getAdSize() {
		Display display = ((Activity) mCtx).getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		int widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		// Converts the width to dp, e.g. 1080 px at density 2.75 gives 392 after truncating 392.7.
		int adWidth = (int) (widthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mCtx, adWidth);
	}


	public void showShared(String filePath) {
		FirebaseUtils.logEvent("POPUP_SHARE_DISPLAY");

		// The authority is the package name plus ".provider"; FileProvider throws
		// IllegalArgumentException for a file outside its configured paths.
		Uri uri = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(filePath));
		new Share2.Builder(this)
				.setContentType("*/*")
				.setTitle(getResources().getString(R.string.app_name))
				.setShareFileUri(uri)
				.setOnActivityResult(ConstValue.RQ_SHARE)
				.build()
				.shareBySystem();
	}

	public void showMulShared(List<String> list, String shareContent) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String filePath : list) {
			// Each path becomes a content URI under the same authority as showShared.
			Uri uri_img = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(filePath));
			uris.add(uri_img);
		}

		new Share2.Builder(this)
				.setContentType("image/*")
				.setTitle(getResources().getString(R.string.app_name))
				.setShareFileUris(uris)
				.build()
				.shareBySystem();
	}

	public static boolean isSharedOrOpen(final Activity activity) {
		// True for a view intent carrying a data URI or a send intent carrying EXTRA_STREAM.
		return ((activity.getIntent().getData() != null)
				|| (activity.getIntent().hasExtra(Intent.EXTRA_STREAM)));
	}

	public interface IOnSharedOpenCallback {
		void onComplete(ArrayList<ImageFile> arrayImports);
		void onError();
	}

	public static void thread_sharedOrOpen(final Activity activity, final IOnSharedOpenCallback onSharedOpenCallback) {
		final Intent intent = activity.getIntent();
		// With nothing to import it returns at once, and neither callback method runs.
		if (!isSharedOrOpen(activity)) return;

		if (!MainActivity.bIsEnterMain) {
			FirebaseUtils.logEventScanner("APP_LAUNCH", null);
		}

		// Shown before the work begins, updated for each PDF page, and dismissed in onMainExecute.
		final ExportProgressDialog exportProgressDlg = new ExportProgressDialog(activity);
		exportProgressDlg.show();

		new ProgressDlg(activity).showDialog(new ProgressDlg.EventsInProgressDlg() {
			@Override
			public Object doInBackground(String... arg0) {
				ArrayList<ImageFile> imageFiles = new ArrayList<>();

				ArrayList<Uri> listUri = new ArrayList<Uri>();
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					// Event names depend on whether a data URI is also present (VIEW or SHARE) and
					// on the activity type; the more specific classes are checked before
					// PageListActivity.
					if (intent.getData() == null) {
						if (activity instanceof PageListActivity2) {
							FirebaseUtils.logEventScanner("APP_ENTRY_SHARE_IMAGE2PDF");
						} else if (activity instanceof PageListActivity1) {
							FirebaseUtils.logEventScanner("APP_ENTRY_SHARE_PDF2IMAGE");
						} else if (activity instanceof MulEditPageActivity) {
							FirebaseUtils.logEventScanner("APP_ENTRY_SHARE_NOSHADOW");
						} else if (activity instanceof PageListActivity) {
							if (PackageConfigUtils.isPackageMaker()) {
								FirebaseUtils.logEventScanner("APP_ENTRY_SHARE_PDFMAKER");
							} else if (PackageConfigUtils.isPackageScanner()) {
								FirebaseUtils.logEventScanner("APP_ENTRY_SHARE_PDFSCANNER");
							}
						}
					} else {
						if (activity instanceof PageListActivity2) {
							FirebaseUtils.logEventScanner("APP_ENTRY_VIEW_IMAGE2PDF");
						} else if (activity instanceof PageListActivity1) {
							FirebaseUtils.logEventScanner("APP_ENTRY_VIEW_PDF2IMAGE");
						} else if (activity instanceof MulEditPageActivity) {
							FirebaseUtils.logEventScanner("APP_ENTRY_VIEW_NOSHADOW");
						} else if (activity instanceof PageListActivity) {
							if (PackageConfigUtils.isPackageMaker()) {
								FirebaseUtils.logEventScanner("APP_ENTRY_VIEW_PDFMAKER");
							} else if (PackageConfigUtils.isPackageScanner()) {
								FirebaseUtils.logEventScanner("APP_ENTRY_VIEW_PDFSCANNER");
							}
						}
					}

					Object objSharedFile = intent.getExtras().get(Intent.EXTRA_STREAM);
					// EXTRA_STREAM holds either a list of URIs or a single Uri; any other type
					// leaves listUri empty. The data URI is not used in this branch.
					if (objSharedFile instanceof ArrayList) {
						listUri = (ArrayList<Uri>) objSharedFile;
					} else if (objSharedFile instanceof Uri) {
						listUri.add((Uri) objSharedFile);
					}
				} else {
					if (activity instanceof PageListActivity2) {
						FirebaseUtils.logEventScanner("APP_ENTRY_VIEW_IMAGE2PDF");
					} else if (activity instanceof PageListActivity1) {
						FirebaseUtils.logEventScanner("APP_ENTRY_VIEW_PDF2IMAGE");
					} else if (activity instanceof MulEditPageActivity) {
						FirebaseUtils.logEventScanner("APP_ENTRY_VIEW_NOSHADOW");
					} else if (activity instanceof PageListActivity) {
						if (PackageConfigUtils.isPackageMaker()) {
							FirebaseUtils.logEventScanner("APP_ENTRY_VIEW_PDFMAKER");
						} else if (PackageConfigUtils.isPackageScanner()) {
							FirebaseUtils.logEventScanner("APP_ENTRY_VIEW_PDFSCANNER");
						}
					}

					// The data URI is imported only when no EXTRA_STREAM was sent.
					if (intent.getData() != null) {
						listUri.add(intent.getData());
					}
				}

				// After this, isSharedOrOpen is false for the same intent, so a later call does
				// not import it again.
				intent.removeExtra(Intent.EXTRA_STREAM);
				intent.setData(null);


				// Fallback file name with millisecond precision.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				int nCurrentIndex = 0;
				for (final Uri uri : listUri) {
					String szFileTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
					if (szFileTitle != null) {
						// Keeps only the last path segment, so "a/b/scan" becomes "scan".
						szFileTitle = new File(szFileTitle).getName();
					}
					if (Utility.isNullOrEmpty(szFileTitle)) {
						szFileTitle = sdf.format(new Date(System.currentTimeMillis()));
					}
					// The lowercased MIME type picks the branch by suffix: "application/pdf"
					// renders pages, "image/jpeg" copies the file, and any other type such as
					// "image/webp" is skipped without notice.
					String szFileType = Utility.getSafeString(
							activity.getContentResolver().getType(uri)).toLowerCase();
					if (szFileType.endsWith("pdf")) {
						ParcelFileDescriptor parcelFileDescriptor = null;
						PdfRenderer pdfRenderer = null;
						try {
							parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
							pdfRenderer = new PdfRenderer(parcelFileDescriptor);
							final int nPageCount = pdfRenderer.getPageCount();
							// The progress count restarts for each PDF and counts its own pages, 1
							// to nPageCount.
							for (int i = 0; i < nPageCount; i++) {
								nCurrentIndex = i + 1;
								// The anonymous Runnable needs an effectively final copy of the
								// page number.
								final int finalI = nCurrentIndex;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										exportProgressDlg.setProgress(finalI, nPageCount);
									}
								});
								PdfRenderer.Page page = pdfRenderer.openPage(i);
								try {
									// Each page is rendered at its own width and height in points.
									Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
									page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
									String szImagePath = BitmapUtils.saveBitmapPng(bitmap, "");

									ImageFile imageFile = new ImageFile();
									imageFile.imagePath = szImagePath;
									imageFile.szCurrentImagePath = szImagePath;
									imageFiles.add(imageFile);
								} finally {
									// Closing in finally is required because PdfRenderer allows
									// only one open page, and the next openPage would throw.
									page.close();
								}
							}
						} catch (Exception e) {
							// A failing PDF is printed and skipped; pages already saved stay in
							// the list.
							e.printStackTrace();
						} finally {
							// Closing the renderer also closes the descriptor it was given, so the
							// descriptor is closed on its own only when the renderer was never
							// created.
							if (pdfRenderer != null) {
								pdfRenderer.close();
							} else if (parcelFileDescriptor != null) {
								try {
									parcelFileDescriptor.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else if (szFileType.endsWith("jpg") || szFileType.endsWith("bmp")
							||szFileType.endsWith("jpeg") || szFileType.endsWith("png")) {
						String szFileExt = "jpg";
						// The extension is the MIME subtype, e.g. "image/jpeg" gives "jpeg".
						String[] szTypeStrs = szFileType.split("[/]");
						if (szTypeStrs.length > 0) {
							szFileExt = szTypeStrs[szTypeStrs.length - 1];
						}
						try {
							InputStream inputStream = activity.getContentResolver().openInputStream(uri);
							// With several URIs, the list index is appended: title "scan", second
							// of three gives "scan_1.jpeg".
							String szImagePath = PathUtils.getSharedTempPath()
									+ File.separator + szFileTitle
									+ (listUri.size() > 1 ? "_" + listUri.indexOf(uri) : "") + "." + szFileExt;
							Utility.copyFile(inputStream, new File(szImagePath));

							ImageFile imageFile = new ImageFile();
							imageFile.imagePath = szImagePath;
							imageFile.szCurrentImagePath = szImagePath;
							imageFiles.add(imageFile);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}

				// Always a list, possibly empty; an empty list still goes to onComplete.
				return imageFiles;
			}

			@Override
			public void onMainExecute(Object result) {
				try {
					// Dismissal is guarded because the dialog's window may already be gone.
					exportProgressDlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// If the activity is finishing, neither callback runs.
				if (activity.isFinishing()) {
					return;
				}

				if (result != null) {
					onSharedOpenCallback.onComplete((ArrayList<ImageFile>) result);
				} else {
					onSharedOpenCallback.onError();
				}
			}
		}, false);
	}

}
