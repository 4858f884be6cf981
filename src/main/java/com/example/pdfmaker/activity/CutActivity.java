/*
 * Single-page editing screen: it takes a list of ImageFile pages from its intent and shows one
 * page at a time in a CropImageView with a CaptureEngine filter applied. From there the user can
 * page, delete, rotate, crop, sign, mark up, run OCR or go on to a PDF. mImageFileList, the
 * index-keyed mCroppedImageUris, mCurrentImageIndex and mImageFile are shared state, kept in step
 * by setImage, the crop-complete listener and onActivityResult. onCreate runs initView before
 * initData, because initView installs the handlers, the crop listener and fileUtils that later
 * steps use. Next saves the filtered page off the main thread, then updates the given PdfFile or
 * builds a new one.
 */
package com.example.pdfmaker.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.OCRActivity;
import com.example.pdfmaker.activity.edit.SignaturePreviewActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.createpdf.util.FileUtils;
import com.example.pdfmaker.service.createpdf.util.ImageUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.helper.ViewEditFilterHelper;
import com.example.pdfmaker.view.sticker.StickerView;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.selrarix.CaptureEngine;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ViewInject;

public class CutActivity extends BaseActivity {
	
	@ViewInject(R.id.backView)
	private ImageView backView;
	
	@ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;
	
	@ViewInject(R.id.leftView)
    private LinearLayout leftView;
	
	@ViewInject(R.id.rightView)
    private LinearLayout rightView;
	
	@ViewInject(R.id.numView)
    private TextView numView;
	
	@ViewInject(R.id.delAllView)
    private RelativeLayout delAllView; // 删除

	@ViewInject(R.id.rotateAllView)
    private RelativeLayout rotateAllView; // 旋转

	@ViewInject(R.id.cutAllView)
    private RelativeLayout cutAllView; // 剪切

	@ViewInject(R.id.ll_ocr)
	LinearLayout ll_ocr;

	@ViewInject(R.id.img_recognize_vip)
	ImageView img_recognize_vip;
	@ViewInject(R.id.img_signature_vip)
	ImageView img_signature_vip;

	@ViewInject(R.id.ll_markup)
	LinearLayout ll_markup;

	@ViewInject(R.id.ll_signature)
	LinearLayout ll_signature;

	@ViewInject(R.id.cropImageView)
    private CropImageView mCropImageView;
	

	private String from = null;
	
	private PdfFile pdfFile;

	ImageFile mImageFile;
	private int mCurrentImageIndex = 0;
	/**
	 * Maps a list index to the Uri shown for that page; keys are inserted 0..n-1 in order and
	 * later puts keep their slot, so iterating it on back navigation yields pages in list order.
	 */
	private final LinkedHashMap<Integer, Uri> mCroppedImageUris = new LinkedHashMap<>();
	/**
	 * True from cropButtonClicked until setImage or a crop result clears it. While set, paging,
	 * the crop screen and Next only show a toast.
	 * With no image Uri to crop (e.g. after a filter set a bitmap) it is cleared at once.
	 */
	private boolean mCurrentImageEdited = false;
	private boolean mFinishedClicked = false;

	ViewEditFilterHelper mViewEditFilterHelper;
	private FileUtils fileUtils;
	
	@ViewInject(R.id.ll_next)
    private LinearLayout ll_next;

	@ViewInject(R.id.ll_filter_container)
	LinearLayout ll_filter_container;

	@ViewInject(R.id.img_animate)
	ImageView img_animate;
	@ViewInject(R.id.rl_animate_alpha_container)
	RelativeLayout rl_animate_alpha_container;
	@ViewInject(R.id.img_animate_alpha)
	ImageView img_animate_alpha;

	@ViewInject(R.id.lot_filter_animation)
	LottieAnimationView lot_filter_animation;

	private ArrayList<ImageFile> mImageFileList;
	
	private static final int FLING_MIN_DISTANCE = 50;
	private static final int FLING_MIN_VELOCITY = 0;

	private final String TAG = "CutActivity";

	/**
	 * Set by a doodle or signature result and cleared by resetFilter; while either is set, Next
	 * skips saveImageResultFilter, and a filter change asks before discarding a doodle.
	 */
	boolean mHasDoodle;
	boolean mHasSign;
	
	/**
	 * ctx must be an Activity, since it is cast to one for the slide transition after the start
	 * call.
	 */
	public static void navThis(Context ctx, List<ImageFile> imageFileList, String from, PdfFile pdfFile) {
		Intent intent = new Intent();
		intent.setClass(ctx, CutActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("arrayImages",
				(Serializable) imageFileList);
		intent.putExtras(bundle);
		intent.putExtra("from", from);
		intent.putExtra("pdfFile", pdfFile);
		ctx.startActivity(intent);
		((Activity) ctx).overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}
	
	/**
	 * Horizontal flings page through the images; with FLING_MIN_VELOCITY at 0 any speed counts, so
	 * only the distance decides.
	 */
	GestureDetector.SimpleOnGestureListener myGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            Log.e(TAG, "开始滑动");

            float x1 = e1.getX();
            float x2 = e2.getX();
            // Right-to-left swipe: e.g. at a density of 2, 50dp is 100px, so a drag from x=400 to
            // x=250 (150px) moves to the next image.
            if ((x1 - x2) > DensityUtil.dip2px(CutActivity.FLING_MIN_DISTANCE) && Math.abs(velocityX) > CutActivity.FLING_MIN_VELOCITY) {

                nextImageClicked();
            } else if (x2 - x1 > DensityUtil.dip2px(CutActivity.FLING_MIN_DISTANCE)
                    && Math.abs(velocityX) > CutActivity.FLING_MIN_VELOCITY) {

                preImageClicked();
            }

            return false;
        }
    };

	@ViewInject(R.id.preImageView)
    private View preImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mk_activity_cut);
		// The list arrives under "arrayImages", the key navThis uses; pdfFile may be null when the
		// caller passed none.
		mImageFileList = (ArrayList<ImageFile>) getIntent().getSerializableExtra("arrayImages");
		pdfFile = (PdfFile) this.getIntent().getSerializableExtra("pdfFile");
		// initData removed these extras, so a recreated screen takes them from its saved state.
		if (savedInstanceState != null) {
			from = savedInstanceState.getString("from");
			pdfFile = (PdfFile) savedInstanceState.getSerializable("pdfFile");
		}

		initView();
		initData();
		if(SpUtils.getIsFirstEditFilterNextGuider()) {
			lot_filter_animation.setAnimation("lottie/guider_crop.json");
			lot_filter_animation.playAnimation();
		}

		// Subscription success broadcasts hide the VIP badges while this screen is alive.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_SUBSCRIBE_SUCCESS");

		mCtx.registerReceiver(mBroadcastRecv, intentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps from and pdfFile so a recreated screen can restore them in onCreate.
		outState.putString("from", from);
		outState.putSerializable("pdfFile", pdfFile);
	}

	BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();

			// Only the badge views are touched; if the views are not yet injected the check on
			// img_recognize_vip skips both.
			if(sAction.equals("ACTION_SUBSCRIBE_SUCCESS")){
				if(img_recognize_vip != null) {
					img_recognize_vip.setVisibility(View.INVISIBLE);
					img_signature_vip.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastRecv);
	}

	@Override
	protected void initView() {
		FirebaseUtils.logEventScanner("EDITSINGLE_DISPLAY");
		super.initView();
		LauncherUtil.addAcvivity(this);

		if(GlobalSetting.isVip) {
			img_signature_vip.setVisibility(View.INVISIBLE);
			img_recognize_vip.setVisibility(View.INVISIBLE);
		}

		// Back from a "select" flow hands the current page list, built from mCroppedImageUris so
		// cropped results are included, to PageListActivity; any other flow just closes.
		backView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FirebaseUtils.logEventScanner("EDITSINGLE_EXIT_TAP");
					if ("select".equals(from)) {
						List<ImageFile> imageFileList = new ArrayList<ImageFile>();
						for (Map.Entry<Integer, Uri> integerUriEntry : mCroppedImageUris.entrySet()) {
							Uri uri = integerUriEntry.getValue();

							ImageFile imageFile = new ImageFile();
							// getUriRealPath turns the shown Uri (original file or cropped output)
							// back into a filesystem path.
							imageFile.imagePath = fileUtils.getUriRealPath(uri);
							imageFile.isChecked = 1;
							imageFileList.add(imageFile);
						}

						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("imageFileList", (Serializable) imageFileList);
						bundle.putSerializable("pdfFile", pdfFile);
						intent.putExtras(bundle);
						intent.putExtra("from", from);

						intent.setClass(CutActivity.this, PageListActivity.class);
						CutActivity.this.startActivity(intent);
					} else {
						finish();
					}
				}
		});
		
		
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				preImageClicked();
			}
		});

		rightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextImageClicked();
			}
		});

		delAllView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mFirebaseAnalytics.logEvent("SCANNER_EDIT_DELETE_CLICKED", null);

				delButtonClicked();
			}
		});

		rotateAllView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mFirebaseAnalytics.logEvent("SCANNER_EDIT_ROTATE_CLICKED", null);

				rotateButtonClicked();
				// After rotating, the crop save is triggered so the rotated image is written to a
				// file and recorded for the current index by the crop-complete listener.
				cropButtonClicked();
			}
		});

		cutAllView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mFirebaseAnalytics.logEvent("SCANNER_EDIT_CROP_CLICKED", null);

				// The crop screen gets a one-element list holding only the current page; it is
				// blocked while a crop save is pending.
				if (!mCurrentImageEdited) {
					Intent intent = new Intent();
					intent.putExtra("arrayImages", new ArrayList<>(mImageFileList.subList(mCurrentImageIndex, mCurrentImageIndex + 1)));
					intent.setClass(CutActivity.this, Cut2Activity.class);
					CutActivity.this.startActivity(intent);
					CutActivity.this.overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				} else {
					Toast.makeText(CutActivity.this, R.string.tip5,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		ll_signature.setOnClickListener((v)->{
			FirebaseUtils.logEvent("EDITSINGLE_SIGN_TAP");
			// Signature always works on the first page, matching onActivityResult, which writes
			// the signed result to index 0.
			SignaturePreviewActivity.navThis(mCtx, mImageFileList.get(0));
		});

		ll_markup.setOnClickListener(v -> {
			FirebaseUtils.logEvent("EDITSINGLE_MARKUP_TAP");
			ImageFile imageFile = mImageFileList.get(mCurrentImageIndex);

			ViewUtils.showPopupMarkMenu(mCtx, getWindow().getDecorView(), imageFile);
		});

		ll_ocr.setOnClickListener(view -> {
			FirebaseUtils.logEvent("EDITSINGLE_RECOGNIZE_TAP");
			// Non-VIP users are sent to the subscription screen and OCR is not opened.
			if(!GlobalSetting.isVip) {
				VipActivity.navThis(mCtx, "edit_ocr");
				return;
			}
			ImageFile imageFile = mImageFileList.get(mCurrentImageIndex);
			OCRActivity.navThis(mCtx, imageFile.imagePath);
		});

		ll_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SpUtils.setIsFirstEditFilterNextGuider(false); // 执行一次就永远不执行了
				lot_filter_animation.setVisibility(View.INVISIBLE);
				String filter = "orignal";
				// Maps filterType to a name only for the analytics event; 0 or any unknown value
				// logs "orignal".
				switch (mImageFile.filterType) {
					case 1:
						filter = "docs";
						break;
					case 2:
						filter = "gray";
						break;
					case 3:
						filter = "bw";
						break;
					case 4:
						filter = "image";
						break;
					case 5:
						filter = "super";
						break;
				}
				Bundle bundle = new Bundle();
				bundle.putString("filter", filter);
				FirebaseUtils.logEventScanner("EDITSINGLE_NEXT_TAP", bundle);
				if (mCurrentImageEdited) {
					Toast.makeText(CutActivity.this, R.string.tip5,
							Toast.LENGTH_SHORT).show();
				} else {
					ProgressDlg progressDlg = new ProgressDlg(mCtx);
					progressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
						@Override
						public Object doInBackground(String... strings) {
							// A doodle or signature already replaced the view image, so the
							// filtered save is skipped to keep that result.
							if(!mHasDoodle && !mHasSign){
								mImageFile.saveImageResultFilter(mCtx);
							}
							return null;
						}

						@Override
						public void onMainExecute(Object o) {
							// In "add" mode the stored pages of pdfFile are put before this
							// screen's pages, then the PDF is updated with the combined list;
							// otherwise a new PDF is made from the current page only.
							if("add".equals(from)){
								if(pdfFile !=null){
									List<ImageFile> mImageFiles = DBService.getInstance().getImageFileLists(pdfFile.id);
									if(mImageFiles != null){
										mImageFileList.addAll(0, mImageFiles);
									}
								}
								PdfFile.updatePdfImageFiles(pdfFile, mImageFileList );
								CreateSuccessActivity.navThis( mCtx,pdfFile );
							}else{
								ArrayList<ImageFile> imageFiles = new ArrayList<>();
								imageFiles.add(mImageFile);
								PdfFile pdfFile = PdfFile.saveNewPdfFile(imageFiles);
								CreateSuccessActivity.navThis( mCtx,pdfFile );
							}
						}
					});
				}
			}
		});


		mCropImageView.setShowCropOverlay(false);
		setUpCropImageView();
    	
    	fileUtils = new FileUtils(this);

		// The touch listener feeds every event to the detector and returns true, so the view keeps
		// receiving the move and up events a fling needs.
		GestureDetector mGestureDetector = new GestureDetector(this, myGestureListener);
		preImageView.setOnTouchListener(new View
				.OnTouchListener() {
			@Override
			public boolean onTouch(View v,
								   MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				onPreImageClicked(v, event);
				return true;
			}
		});

	}

	@Override
	protected void initData() {
		String newImagePath = getIntent().getStringExtra("newImagePath");
		String oldImagePath = getIntent().getStringExtra("imagePath");

		// Everything in this block needs the image list; with no list, only the replacement-path
		// step and the filter setup below run.
		if (this.mImageFileList != null) {
			if (this.mImageFileList.size() > 0) {
				mImageFile = this.mImageFileList.get(0);
			}
			Intent intent = getIntent();
			
			if (intent.getStringExtra("from") != null) {
				from = intent.getStringExtra("from");
			}

			// A selectIndex of 0 or more opens that page and drops the last list entry; -1
			// (absent) starts at the first page.
			int selectIndex = getIntent().getIntExtra("selectIndex", -1);
			if (selectIndex > -1) {
				mCurrentImageIndex = selectIndex;
				if (this.mImageFileList != null && this.mImageFileList.size() > 0) {
					this.mImageFileList.remove(this.mImageFileList.size() - 1);
				}
			} else {
				mCurrentImageIndex = 0;
			}
			mFinishedClicked = false;

			// Seeds the Uri map from each page's file path, e.g. three pages give keys 0, 1, 2.
			for (int i = 0; i < this.mImageFileList.size(); i++) {
				mCroppedImageUris.put(i,
						Uri.fromFile(new File(this.mImageFileList.get(i).imagePath)));
			}
			getIntent().removeExtra("imageFileList");
			getIntent().removeExtra("pdfFile");
			getIntent().removeExtra("from");
			getIntent().removeExtra("selectIndex");
		}
		// When both paths are given, the first page whose imagePath equals the old one is switched
		// to the new path and the current page is redrawn.
		if(newImagePath != null && oldImagePath != null){
			if (this.mImageFileList != null && this.mImageFileList.size() > 0) {
				for (int i = 0; i < this.mImageFileList.size(); i++) {
					if(oldImagePath.equals( this.mImageFileList.get(i).imagePath )){
						this.mImageFileList.get(i).imagePath = newImagePath;
						mCroppedImageUris.put(i,
								Uri.fromFile(new File(newImagePath)));
						setImage(mCurrentImageIndex);
						break;
					}
				}
			}
			getIntent().removeExtra("imagePath");
			getIntent().removeExtra("newImagePath");
		}

		mViewEditFilterHelper = new ViewEditFilterHelper(this);

		// A page with no filter yet (0) starts on filter 5.
		if(mImageFile.filterType == 0) {
			mImageFile.filterType = 5;
		}
		mViewEditFilterHelper.initFilter(ll_filter_container,
				1, mImageFile.imagePath,
				mImageFile.filterType,
				new ViewEditFilterHelper.IOnFilterCallback() {
			@Override
			public void onFilter(int nFilterType) {
				// resetFilter resets the view path to imagePath, which drops the doodle, so the
				// user must confirm first when one exists.
				if(mHasDoodle){
					ViewUtils.showClearDoodle(mCtx, new BaseDialogView.IOnClickedCallback() {
						@Override
						public void onOk() {
							resetFilter(nFilterType, false);
						}

						@Override
						public void onCancel() {

						}
					});

				}else {
					resetFilter(nFilterType, false);
				}
			}
		});

		// First load shows the filtered image and plays the scan animation.
		resetFilter(mImageFile.filterType, true);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Mirrors the back button in initView, consuming only the key-up of BACK so the default
        // back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			FirebaseUtils.logEvent("EDITSINGLE_EXIT_TAP");

            if ("select".equals(from)) {
            	List<ImageFile> imageFileList = new ArrayList<ImageFile>();
				for (Map.Entry<Integer, Uri> integerUriEntry : mCroppedImageUris.entrySet()) {
					Uri uri = integerUriEntry.getValue();
					ImageFile imageFile = new ImageFile();
					imageFile.imagePath = fileUtils.getUriRealPath(uri);
					imageFile.isChecked = 1;
					imageFileList.add(imageFile);
				}
		
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("imageFileList", (Serializable) imageFileList);
				bundle.putSerializable("pdfFile", pdfFile);
				intent.putExtras(bundle);
				intent.putExtra("from",from);
				
				intent.setClass(CutActivity.this, PageListActivity.class);
				
				CutActivity.this.startActivity(intent);
            } else {
            	finish();
            }
				
            return true;
        } else {
        	return super.onKeyUp(keyCode, event);
        }

	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			// Both results are handled only on RESULT_OK; a cancel leaves the page unchanged.
			if (requestCode == ConstValue.RQ_SIGNATURE) {
				ImageFile imageFile = (ImageFile) data.getSerializableExtra("imageFile");
				mImageFileList.get(0).setViewImagePath(imageFile.imagePath);
				mCropImageView.setImagePathAsync(imageFile.imagePath);
				mHasSign = true;
			} else if (requestCode == ConstValue.RQ_DOODLE) {
				String path = data.getStringExtra("key_image_path");
				// A doodle result updates the current page's view path and its Uri entry, then
				// redraws it through setImage.
				mImageFileList.get(mCurrentImageIndex).setViewImagePath(path);
				mCroppedImageUris.put(mCurrentImageIndex, Uri.fromFile(new File(path)));
				setImage(mCurrentImageIndex);
				mHasDoodle = true;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Plays a scan bar down the visible image while a translucent area grows behind it, sized from
	 * the image's on-screen bounds.
	 */
	private void animateFilter() {
		Matrix matrix = mCropImageView.getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);
		// values[0] and values[4] are the matrix scale factors, turning bitmap pixels into
		// displayed pixels.
		float sx = values[0];
		float sy = values[4];
		
		int width = (int) (mCropImageView.getBitmap().getWidth() * sx);
		int height = (int) (mCropImageView.getBitmap().getHeight() * sy);
		// Centres the image vertically: e.g. a 1000x1400 bitmap at scale 0.8 shows 800x1120; in a
		// 1400px-tall view the top margin is (1400-1120)/2 = 140px plus 4dp.
		final int nTopMargin = (int) ((mCropImageView.getHeight() - height) * 0.5f) + Utility.dip2px(mCtx, 4);
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) img_animate.getLayoutParams();
		
		// The bar is 14dp wider than the image and centred with a 16dp left offset; the
		// translucent area matches the image width.
		params.width = Utility.dip2px(mCtx, 14) + width;
		params.leftMargin = (int) ((mCropImageView.getWidth() - params.width) * 0.5) + Utility.dip2px(mCtx, 16);
		
		FrameLayout.LayoutParams params_alpha = (FrameLayout.LayoutParams) rl_animate_alpha_container.getLayoutParams();
		params_alpha.width = width;
		params_alpha.leftMargin = (int) ((mCropImageView.getWidth() - width) * 0.5) + Utility.dip2px(mCtx, 16);
		params_alpha.topMargin = nTopMargin + Utility.dip2px(mCtx, 10);
		
		img_animate.setVisibility(View.VISIBLE);
		rl_animate_alpha_container.setVisibility(View.VISIBLE);
		// Animates from the image's top edge to its bottom edge, e.g. 140 to 1260 in the example
		// above.
		ValueAnimator animator = ValueAnimator.ofInt(nTopMargin, nTopMargin + height);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            	
            	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) img_animate.getLayoutParams();
            	params.topMargin = Utility.getSafeInt32( animation.getAnimatedValue() );
            	img_animate.requestLayout();

            	FrameLayout.LayoutParams params_alpha = (FrameLayout.LayoutParams) rl_animate_alpha_container.getLayoutParams();
            	// The translucent area's height is the distance the bar has travelled so far.
            	params_alpha.height = Utility.getSafeInt32( animation.getAnimatedValue() ) - nTopMargin;
            	rl_animate_alpha_container.requestLayout();
            }
        });
        
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            	// On end both views are hidden and their margins reset to the starting values so
            	// the animation can run again.
            	img_animate.setVisibility(View.INVISIBLE);
            	rl_animate_alpha_container.setVisibility(View.INVISIBLE);
            	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) img_animate.getLayoutParams();
            	params.topMargin = nTopMargin;
            	img_animate.requestLayout();

            	FrameLayout.LayoutParams params_alpha = (FrameLayout.LayoutParams) rl_animate_alpha_container.getLayoutParams();
            	params_alpha.topMargin = nTopMargin + Utility.dip2px(mCtx, 10);
            	rl_animate_alpha_container.requestLayout();
            	
            	super.onAnimationEnd(animation);
            }
        });
        
        animator.setDuration(ConstValue.ANIMATE_DURATION_FILTE);
        animator.setRepeatCount(0);
        animator.start();
	}

	/**
	 * Renders nFilterType over the page's stored file; it clears the doodle and signature flags
	 * and points the view path back at imagePath.
	 */
	private void resetFilter(int nFilterType, boolean bFirst){
		mViewEditFilterHelper.setSelected();

		mHasDoodle = false;
		mHasSign = false;
		mImageFile.setViewImagePath(mImageFile.imagePath);
		Bitmap bitmapSrc = BitmapFactory.decodeFile(mImageFile.imagePath);
		// An unreadable file leaves filterType and the displayed image unchanged.
		if(bitmapSrc == null) {
			return;
		}

		mImageFile.filterType = nFilterType;
		// Filter 0 or below shows the decoded file as is.
		if(nFilterType <= 0) {
			mCropImageView.setImageBitmap(bitmapSrc);
		}else{
			try {
				// The filter writes into a new bitmap of the same size and config; the engine is
				// created once and reused.
				Bitmap bitmap = Bitmap.createBitmap(bitmapSrc.getWidth(), bitmapSrc.getHeight(), bitmapSrc.getConfig() );
				if(captureEngine == null){
					captureEngine = new CaptureEngine( mCtx );
				}
				captureEngine.BitmapFilter(bitmapSrc, bitmap, nFilterType);
				mCropImageView.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// the scan animation only runs on the first load
		if(bFirst){
			// Posting defers the animation until after this call, so the view sizes and image
			// matrix it reads come from a later pass than the bitmap set here.
			mCropImageView.post(new Runnable() {
				@Override
				public void run() {
					animateFilter();

				}
			});
		}

	}

	CaptureEngine captureEngine = null;

	/**
	 * Writes the current crop to a file under the app's temp/cropped directory; the result arrives
	 * in the crop-complete listener set in setUpCropImageView.
	 */
	public void cropButtonClicked() {
		mCurrentImageEdited = true;

		String path = getExternalFilesDir( "temp").getPath() + File.separator + "cropped";
		File cacheDir = new File(path);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		Uri uri = mCropImageView.getImageUri();
		if(uri == null){
			mCurrentImageEdited = false;
			Toast.makeText(this, R.string.tip6, Toast.LENGTH_SHORT).show();
		}else {
			String sFileName = uri.getPath();
			if (sFileName != null) {
				// Output name is "cropped_" plus the source file name, e.g. a Uri path ending
				// a.jpg gives cropped_a.jpg; without a path it falls back to "cropped_im".
				sFileName = "cropped_" + FileUtils.getFileName(sFileName);
			} else {
				sFileName = "cropped_im";
			}
			File saveFile = new File(cacheDir, sFileName);
			mCropImageView.saveCroppedImageAsync(Uri.fromFile(saveFile));
		}
	}


	/**
	 * With more than one page, the current one is removed and the Uri map rebuilt from each page's
	 * imagePath; with one page the screen closes.
	 */
	public void delButtonClicked() {
		if (this.mImageFileList.size() > 1) {
			mImageFileList.remove(mCurrentImageIndex);
			// Rebuilding reindexes the map after removal; entries set only in the map, such as a
			// doodle Uri, are replaced by the page's imagePath.
			mCroppedImageUris.clear();
			for (int i = 0; i < mImageFileList.size(); i++) {
				mCroppedImageUris.put(i,
						Uri.fromFile(new File(mImageFileList.get(i).imagePath)));
			}
			// Stays on the same index when a page moved into it, else steps back: e.g. three pages
			// at index 2, delete one, index 2 is past the end so it becomes 1.
			if (mCurrentImageIndex <= this.mImageFileList.size() - 1) {
				setImage(mCurrentImageIndex);
			} else if (mCurrentImageIndex > 0) {
				mCurrentImageIndex--;
				setImage(mCurrentImageIndex);
			}
		} else {
			finish();
		}
	}

	public void rotateButtonClicked() {
		mCropImageView.rotateImage(90);

	}

	public void nextImageClicked() {
		if (mImageFileList.size() == 0) {
			return;
		}
		if (!mCurrentImageEdited) {
			// Wraps around: with three pages, index 2 goes to 0.
			mCurrentImageIndex = (mCurrentImageIndex + 1) % mImageFileList.size();
			setImage(mCurrentImageIndex);
		} else {
			Toast.makeText(this, R.string.tip5, Toast.LENGTH_SHORT).show();
		}
	}

	public void preImageClicked() {
		if (mImageFileList.size() == 0) {
			return;
		}
		if (!mCurrentImageEdited) {
			// Wraps backwards: with three pages, index 0 becomes 3 and then (3-1)%3 = 2.
			if (mCurrentImageIndex == 0) {
				mCurrentImageIndex = mImageFileList.size();
			}
			mCurrentImageIndex = (mCurrentImageIndex - 1)
					% mImageFileList.size();
			setImage(mCurrentImageIndex);
		} else {
			Toast.makeText(this, R.string.tip5, Toast.LENGTH_SHORT).show();
		}
	}


	
	private void setUpCropImageView() {
		mCropImageView
				.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {

					@Override
					public void onCropImageComplete(CropImageView view,
							CropImageView.CropResult result) {
						// A completed save clears the pending flag; a successful one stores the
						// new Uri and its real path for the current page, so later paging, back
						// navigation and Next use the cropped file.
						mCurrentImageEdited = false;
						if (result.getUri() != null) {
							mCroppedImageUris.put(mCurrentImageIndex,
									result.getUri());
							mImageFileList.get(mCurrentImageIndex).imagePath = fileUtils.getUriRealPath(result.getUri());
						}
					}
				});
	}

	/**
	 * Shows page index from its Uri map entry and updates the counter, e.g. index 1 of 5 shows
	 * "2/5"; out-of-range indexes only clear the pending flag.
	 */
	private void setImage(int index) {
		mCurrentImageEdited = false;
		if (index >= 0 && index < mImageFileList.size()) {
			mImageFile = mImageFileList.get(index);
			numView.setText(String.format("%d/%d", (index + 1),
					mImageFileList.size()));

			mCropImageView.setImageUriAsync(mCroppedImageUris.get(index));
			
			mCropImageView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
				
				@Override
				public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
					// If the loaded file's orientation reads 90 degrees, it is re-saved through
					// the crop path, which sets the pending flag until that save completes.
					if (ImageUtils.readPictureDegree(ImageUtils.getPath(CutActivity.this, uri)) == 90) {
						mCropImageView.rotateImage(0);
						cropButtonClicked();
					}
				}
			});
			
			// Any StickerView children of the crop view are hidden when the page changes.
			for (int i = 0; i < mCropImageView.getChildCount(); i ++) {
				View view = mCropImageView.getChildAt(i);
				
				if (view instanceof StickerView) {
					view.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private void onPreImageClicked(View view, MotionEvent event) {
		ImageFile imageFile = mImageFileList.get(mCurrentImageIndex);
	}

}
