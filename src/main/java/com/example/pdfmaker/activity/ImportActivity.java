/*
 * Lets the user browse device images folder by folder and pick up to MAX_SELECTED_COUNT of them.
 * Each picked image is then compressed and de-rotated, and for non-maker packages edge-detected,
 * before the list goes back to the caller or to an edit screen chosen by the "from" extra.
 * onCreate runs initView, which reads the intent extras and wires every listener. onResume runs
 * initData, which loads the folder list once through GalleryService and hands folder 0 to
 * changeImageFolder to build the GalleryAdapter. selectedImageList is the shared state: grid taps,
 * both select-all controls, picked documents and strip deletions edit it, and each edit is
 * followed by refreshImportNum, which redraws the import button, the select-all icon and the
 * thumbnail strip. A sentinel entry whose imagePath is "camera" may head the grid; select-all,
 * sorting, counting and document insertion each check for it.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.GalleryAdapter;
import com.example.pdfmaker.adapter.ImageFolderAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.service.GalleryService;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.ImageLoadingUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PopupVipTips;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DialogFileSort;
import com.example.pdfmaker.view.ExportProgressDialog;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.ImageFolder;
import com.example.pdfmaker.vo.PdfFile;
import com.makeramen.roundedimageview.RoundedImageView;
import com.selrarix.CaptureEngine;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ViewInject;

public class ImportActivity extends BaseActivity {

	/**
	 * Compared against FileUtils.getFileLength in the grid tap, so the unit is bytes: 10485760 is
	 * 10 × 1024 × 1024.
	 */
	public static int MAX_IMAGE_LENGTH = 10485760; // images larger than this are compressed when selected
	/**
	 * The grid tap and the select-all row stop adding at this count, and the import tap refuses
	 * any larger list. With 199 selected, one more tap reaches 200 and the next one shows
	 * mszMaxImageDesc.
	 */
	public static int MAX_SELECTED_COUNT = 200; // maximum number of images that can be selected
	
	@ViewInject(R.id.toolbarView)
	private RelativeLayout toolbarView;

	@ViewInject(R.id.backView)
	private ImageView backView;

	@ViewInject(R.id.folderView)
	private TextView folderView;

	@ViewInject(R.id.arrowView)
	private ImageView arrowView;

	@ViewInject(R.id.ll_select_all)
	private LinearLayout ll_select_all;

	@ViewInject(R.id.galleryView)
	private GridView galleryView;

	@ViewInject(R.id.maskView)
	private LinearLayout maskView;

	@ViewInject(R.id.importView)
	private RelativeLayout importView;

	@ViewInject(R.id.importTextView)
	private TextView importTextView;

	@ViewInject(R.id.rl_convert_pdf)
	View rl_convert_pdf;
	
	@ViewInject(R.id.ll_select_image_container)
	LinearLayout ll_select_image_container;
	
	@ViewInject(R.id.img_select_all)
	ImageView img_select_all;
	
	@ViewInject(R.id.img_sort)
	ImageView img_sort;
	
	@ViewInject(R.id.img_unselect)
	ImageView img_unselect;
	
	@ViewInject(R.id.sv_container)
	HorizontalScrollView sv_container;
	
	@ViewInject(R.id.ll_bottom_container)
	LinearLayout ll_bottom_container;
	
	/**
	 * Kept as instances so the select-all row can tell its state by comparing the ImageView's
	 * current drawable to drawableOff by reference.
	 */
	Drawable drawableOn;
	Drawable drawableOff;

	/**
	 * Shared selection: the grid adapter, the thumbnail strip, the import button and the result
	 * intents all read this list, and refreshImportNum must run after each change to keep counts
	 * and strip in step.
	 */
	private ArrayList<ImageFile> selectedImageList;

	private List<ImageFolder> imageFolderList;

	private ImageFolderAdapter imageFolderAdapter;

	/**
	 * Set to false for non-maker packages, which keeps initData from adding the "camera" tile to
	 * the first folder.
	 */
	private boolean isShowCamara = true;

	GalleryAdapter galleryAdapter;

	/**
	 * Chooses where the processed images go in onMainExecute: "addEdit" and "replace" return a
	 * result, while other values open an edit screen.
	 */
	private String from = null;

	private PdfFile pdfFile;

	private PopupVipTips mPopupVipTips;

	ExportProgressDialog mExportProgressDlg;
	/**
	 * Built in onCreate from R.string.tip4 with its "49" replaced by MAX_SELECTED_COUNT.
	 */
	String mszMaxImageDesc= "";
	
	String mszSubFrom;
	/**
	 * Starts this screen for a result under ConstValue.RQ_SELECTED_IMAGE, so ctx has to be an
	 * Activity for the casts below; arrayImages pre-fills the selection and may be null.
	 */
	public static void navThis(Context ctx, String from, PdfFile pdfFile,ArrayList<ImageFile> arrayImages) {
		Intent i = new Intent(ctx, ImportActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("from", from);
		bundle.putSerializable("arrayImages",arrayImages);
		bundle.putSerializable("pdfFile",pdfFile);
        i.putExtras(bundle);

		((Activity) ctx).startActivityForResult(i, ConstValue.RQ_SELECTED_IMAGE);
		((Activity) ctx).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated layout picks it up.
		if (PackageConfigUtils.isPackageMaker()) {
			setTheme(R.style.Theme_PDFMaker);
		}
		setContentView(R.layout.mk_activity_import);
		// With MAX_SELECTED_COUNT at 200, each "49" in the tip text becomes "200".
		mszMaxImageDesc = getResources().getString(R.string.tip4).replace("49", MAX_SELECTED_COUNT+"");
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// initData loads folders only while imageFolderList is null, so later resumes only redraw
		// the grid and re-sync the import button.
		initData();
		refreshImportNum();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initView; the adapter holds its own receiver, released
		// here and whenever changeImageFolder swaps adapters.
		unregisterReceiver(mBroadcastRecv);
		if (galleryAdapter != null) {
			galleryAdapter.unregisterReceiver();
		}
	}

	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls see the new extras; initView, which reads them, runs only from
		// onCreate.
		setIntent(intent);
	}

	@Override
	protected void initView() {
		FirebaseUtils.logEventScanner("IMPORTIMAGE_DISPLAY");
		super.initView();
		drawableOn = getDrawable(R.mipmap.ic_checked);
		drawableOff = getDrawable(R.mipmap.ic_checkbox_normal);

		// Cleared on creation and set only when the camera tile is tapped, so the camera screen
		// finds a list only from that path.
		GlobalSetting.mArrayImportImages = null;
		if (PackageConfigUtils.isPackageMaker()) {
			if(sv_container!=null){
				sv_container.setVisibility(View.VISIBLE);
			}
		}else{
			isShowCamara = false;
		}
		from = getIntent().getStringExtra("from");
		mszSubFrom= getIntent().getStringExtra("subFrom");
		// The caller's list becomes the live selection; a null is replaced by an empty list below.
		selectedImageList = (ArrayList<ImageFile>)getIntent().getSerializableExtra("arrayImages");
		pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
		IntentFilter intentf = new IntentFilter();
		intentf.addAction("ACTION_SUBSCRIBE_SUCCESS");
		// Lets a subscription broadcast close the VIP tip popup; unregistered in onDestroy.
		mCtx.registerReceiver(mBroadcastRecv, intentf);
		if(selectedImageList == null){
			selectedImageList = new ArrayList<>();
		}

		refreshImportNum();
		maskView.setVisibility(View.GONE);

		LauncherUtil.addAcvivity(ImportActivity.this);
		if(img_unselect!=null){
			img_unselect.setOnClickListener(v -> {
				FirebaseUtils.logEventScanner("IMPORTIMAGE_CANCELSELECT_TAP");
				// Both lists are cleared: this activity's and the adapter's own selected list.
				selectedImageList.clear();
				if(galleryAdapter !=null){
					galleryAdapter.clearSelectedList();
					galleryAdapter.notifyDataSetChanged();
					refreshImportNum();
				}
			});
			// Adds every grid entry except the "camera" tile and entries already contained. This
			// path has no MAX_SELECTED_COUNT check; the import tap rejects a list above the limit.
			img_select_all.setOnClickListener(v -> {
				if(galleryAdapter !=null){
					FirebaseUtils.logEventScanner("IMPORTIMAGE_SELECTALL_TAP");
					List<ImageFile> arrayAll= galleryAdapter.getAll();
					for(ImageFile imageFile:arrayAll){
						if("camera".equals(imageFile.imagePath)){
							continue;
						}
						if(selectedImageList.contains(imageFile)){
							continue;
						}
						selectedImageList.add(imageFile);
					}
					galleryAdapter.notifyDataSetChanged();
					refreshImportNum();
				}
			});
		}
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FirebaseUtils.logEventScanner("IMPORTIMAGE_EXIT_TAP");
				finish();
			}
		});

		folderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FirebaseUtils.logEventScanner("IMPORTIMAGE_FOLDER_TAP");
				showImageFolderPopwindow();
			}
		});

		galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The camera tile is told apart by its cameraView being visible, not by its
				// position.
				RelativeLayout cameraView = (RelativeLayout)view.findViewById(R.id.cameraView);
				if(cameraView.getVisibility() == View.VISIBLE){
					if (PackageConfigUtils.isPackageMaker()) {
						FirebaseUtils.logEventScanner("IMPORTIMAGE_CAMERA_TAP");
					}
					// The camera screen receives the current selection through this static field,
					// not through the intent.
					GlobalSetting.mArrayImportImages = selectedImageList;
					Intent intent = new Intent(mCtx, NewCameraActivity.class);
					intent.putExtra("from", from);
					intent.putExtra("pdfFile", pdfFile);

					startActivity(intent);
				}else{
					if (PackageConfigUtils.isPackageMaker()) {
						FirebaseUtils.logEventScanner("IMPORTIMAGE_IMAGE_TAP");
					}

					RoundedImageView thumbView = (RoundedImageView)view.findViewById(R.id.thumbView);
					RoundedImageView coverView = (RoundedImageView)view.findViewById(R.id.coverView);
					ImageView uncheckedView = (ImageView) view.findViewById(R.id.uncheckedView);
					TextView countView = (TextView)view.findViewById(R.id.countView);
					// The position indexes the adapter list, which may start with the "camera"
					// tile, so positions match the grid cells.
					ImageFile imageFile = galleryAdapter.getAll().get(position);

					// Files that ImageUtils does not recognise as images are refused before any
					// change to the selection.
					if(!ImageUtils.isImage(imageFile.imagePath)){
						Utility.toastMakeError(mCtx,getResources().getString(R.string.wrong_image_format));
						return;
					}

					// Oversized files are compressed into the original image root under the
					// current millisecond count plus the source extension; if compression throws,
					// the old path is kept.
					if(FileUtils.getFileLength(imageFile.imagePath) > MAX_IMAGE_LENGTH) {
						// too large: compress into the original image folder
						try {
							Compressor compressor = new Compressor(mCtx);
							compressor.setDestinationDirectoryPath(PathUtils.getOriImageRootPath());
							String destFilePath = System.currentTimeMillis() + Utility.getFileExtends(imageFile.imagePath,true);
							File file = compressor.compressToFile(new File(imageFile.imagePath), destFilePath);
							// The gallery entry itself is repointed, so the grid and the selection
							// both see the compressed file.
							imageFile.imagePath = file.getAbsolutePath();
						}catch (Exception ex){
							
						}
					}

					// a visible count marks an already selected image
					if ((countView.getVisibility()) != View.GONE) {
						// Matching is by imagePath, as the badge is, and only the first match is
						// removed.
						galleryAdapter.remove(imageFile);
						for(int f = 0;f<selectedImageList.size();f++){
							if(selectedImageList.get(f).imagePath.equals(imageFile.imagePath)){
								selectedImageList.remove(f);
								break;
							}
						}
						// Badge and cover are hidden at once on this cell; notifyDataSetChanged
						// then redraws the others.
						coverView.setVisibility(View.GONE);
						countView.setVisibility(View.GONE);
						uncheckedView.setVisibility(View.VISIBLE);
						galleryAdapter.notifyDataSetChanged();
					} else {
						// In "replace" mode only one image can be picked; a second tap shows
						// only_one_select and leaves the list unchanged.
						if("replace".equals(from) && selectedImageList.size() >= 1){
							Toast.makeText(ImportActivity.this, R.string.only_one_select, Toast.LENGTH_SHORT).show();
							return;
						}

						// Adds while below the cap, so with 199 selected this tap makes 200, and
						// later taps only log the event and show the limit tip.
						if(selectedImageList.size()<MAX_SELECTED_COUNT){
							selectedImageList.add(imageFile);
							galleryAdapter.add(imageFile);
							coverView.setVisibility(View.VISIBLE);
							countView.setVisibility(View.VISIBLE);
							uncheckedView.setVisibility(View.GONE);
							galleryAdapter.notifyDataSetChanged();
						}else {
							FirebaseUtils.logEventScanner("IMPORTIMAGE_IMAGE200_CHECKED");
							Toast.makeText(ImportActivity.this, mszMaxImageDesc, Toast.LENGTH_SHORT).show();
						}
					}
					// Runs after either toggle outcome and after the cap toast, so the button and
					// strip reflect the list.
					refreshImportNum();
				}
			}
		});

		maskView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageFolderWindow != null && imageFolderWindow.isShowing()) {
					imageFolderWindow.dismiss();
				}
			}
		});
		// This local hides the field of the same name, so the lambda below toggles the first child
		// of ll_select_all, not the img_select_all view.
		ImageView img_select_all = (ImageView)ll_select_all.getChildAt(0);
		img_select_all.setImageDrawable(drawableOff);
		ll_select_all.setOnClickListener(view -> {
			FirebaseUtils.logEventScanner("IMPORTIMAGE_ALL_TAP");
			Drawable drawable = img_select_all.getDrawable();
			// Reference comparison: the row counts as off only while the view holds the exact
			// drawableOff instance set above.
			if(drawable==drawableOff){
				img_select_all.setImageDrawable(drawableOn);
				if(galleryAdapter!=null){
					List<ImageFile> arrayAll= galleryAdapter.getAll();
					for(ImageFile imageFile:arrayAll){
						if("camera".equals(imageFile.imagePath)){
							continue;
						}
						if(selectedImageList.contains(imageFile)){
							continue;
						}
						// Unlike img_select_all, this loop skips entries once MAX_SELECTED_COUNT
						// is reached; with 150 selected and 100 more images, only 50 are added.
						if(selectedImageList.size()< MAX_SELECTED_COUNT){
							selectedImageList.add(imageFile);
						}
					}
				}
			}else{
				img_select_all.setImageDrawable(drawableOff);
				// Turning the row off clears the whole selection, including images picked one by
				// one.
				selectedImageList.clear();
			}
			if(galleryAdapter!=null){
				galleryAdapter.notifyDataSetChanged();
			}
			refreshImportNum();
		});

		if (img_sort!=null) {
			img_sort.setOnClickListener(view -> {
				FirebaseUtils.logEventScanner("IMPORTIMAGE_SORT_TAP");
				// onSort ignores its szSortType argument; sortImageFile reads the type from
				// SpUtils.getimageSortType instead.
				ViewUtils.showImageSort(mCtx, new DialogFileSort.IOnSortCallback() {
					@Override
					public void onSort(String szSortType) {
						if(galleryAdapter!=null){
							List<ImageFile> arrayAll= galleryAdapter.getAll();
							// Sorts the list returned by getAll in place, keeping the camera tile
							// first.
							sortImageFile(arrayAll);
							galleryAdapter.notifyDataSetChanged();
						}
					}
				});
			});
		}

		importTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("num",selectedImageList.size());
				FirebaseUtils.logEventScanner("IMPORTIMAGE_IMPORT_TAP",bundle);

				// Catches lists over the limit, for example one filled by img_select_all or passed
				// in through arrayImages.
				if(selectedImageList.size()> MAX_SELECTED_COUNT){
					FirebaseUtils.logEventScanner("IMPORTIMAGE_IMAGE200_CHECKED");
					Toast.makeText(ImportActivity.this,mszMaxImageDesc,Toast.LENGTH_SHORT).show();
					return;
				}

				if(selectedImageList.size() >0) {
					// doInBackground posts progress through runOnUiThread, and onMainExecute
					// closes the progress dialog and routes the list.
					ProgressDlg dlg = new ProgressDlg(mCtx);
					mExportProgressDlg = new com.example.pdfmaker.view.ExportProgressDialog(mCtx);
					mExportProgressDlg.show();
					dlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
						@Override
						public Object doInBackground(String... strings) {
							// compress, rotate and detect the borders of every selected image
							long totalMilsec = System.currentTimeMillis();
							// One Compressor serves every image and writes into the original image
							// root.
							Compressor compressor = new Compressor(mCtx);
							compressor.setDestinationDirectoryPath(PathUtils.getOriImageRootPath());
							int nCurrent = 0;
							while (nCurrent < selectedImageList.size() && nCurrent<selectedImageList.size()) {
								// Copied to a local because the Runnable needs an effectively
								// final value; progress counts the images done before this one, so
								// the first of 3 shows 0 of 3.
								int n = nCurrent;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mExportProgressDlg.setProgress(n,selectedImageList.size());
									}
								});

								ImageFile imageFile = selectedImageList.get(nCurrent);
								long compressMilsec= System.currentTimeMillis();
								try {
									String destFilePath = System.currentTimeMillis() + Utility.getFileExtends(imageFile.imagePath, true);
									// Each selected image is re-encoded to a new timestamp-named
									// file; if compression throws, the old path is kept and the
									// loop continues.
									File file = compressor.compressToFile(new File(imageFile.imagePath), destFilePath);
									imageFile.imagePath = file.getAbsolutePath();
								}catch (Exception ex){
									ex.printStackTrace();
								}
								nCurrent++;
								compressMilsec = System.currentTimeMillis() - compressMilsec;
								// Logs the elapsed milliseconds for this image under the tag
								// TIMEMILSEC; nCurrent has already advanced, so the first image is
								// logged with 1.
								Log.i("TIMEMILSEC","\u538b\u7f29\u5e76\u4fdd\u5b58\u56fe\u7247\u8017\u65f6:" + "\u7d22\u5f15-" + (nCurrent) + "\u65f6\u957f:" + compressMilsec+" ms");
								

								// A non-zero rotation read from the file is baked into the pixels,
								// and the result is saved under a date-based name with
								// ConstValue.BITMAP_COMPRESS_QUALITY.
								int degree = BitmapUtils.readPictureDegree(imageFile.imagePath);
								if (degree != 0) {
									
									Bitmap bmp = BitmapFactory.decodeFile(imageFile.imagePath);
									bmp = BitmapUtils.rotateBitmap(degree, bmp);
									long nSaveMilsec = System.currentTimeMillis();
									String szSavePath = PathUtils.getOriImageRootPath()+ File.separator+Utility.getStrDateByCurrentDate()+Utility.getFileExtends(imageFile.imagePath, true);
									BitmapUtils.saveBitmap(bmp, szSavePath,ConstValue.BITMAP_COMPRESS_QUALITY);
									nSaveMilsec = System.currentTimeMillis()-nSaveMilsec;
									Log.i("TIMEMILSEC","\u4fdd\u5b58\u56fe\u7247\u8017\u65f6:" + "\u7d22\u5f15-" + (nCurrent) + "\u65f6\u957f:" + nSaveMilsec+" ms");
									imageFile.imagePath = szSavePath;
								}

								if (!PackageConfigUtils.isPackageMaker()) {
									// Only non-maker packages get rectangle detection at this
									// stage, which may fill cropRealPoints.
									detectImage(imageFile);
								}
								// The processed file becomes the starting point for both the
								// current path and the A4 path.
								imageFile.szCurrentImagePath = imageFile.imagePath;
								imageFile.szOriginA4Path = imageFile.imagePath;
							}

							totalMilsec = System.currentTimeMillis() - totalMilsec;
							Log.i("TIMEMILSEC","\u603b\u8017\u65f6:" + totalMilsec+" ms");
							return null;
						}

						@Override
						public void onMainExecute(Object obj) {
							// Skips the dismiss once the activity is destroyed or the dialog is no
							// longer showing.
							if(mExportProgressDlg!=null && !isDestroyed() && mExportProgressDlg.isShowing()){
								mExportProgressDlg.dismiss();
							}
							// "addEdit" returns the whole processed list to the caller and closes
							// this screen.
							if ("addEdit".equals(from)) {
								Intent intent = new Intent();
								intent.putExtra("arrayImages", selectedImageList);
								setResult(RESULT_OK, intent);
								finish();
							} else if ("replace".equals(from)) {
								Intent intent = new Intent();
								// Non-empty here because the import tap only processes lists with
								// at least one image; only the first image is returned.
								if(selectedImageList.size()>0){
									intent.putExtra("imageFile", (Serializable) selectedImageList.get(0));
									setResult(RESULT_OK, intent);
								}
								finish();
							} else if ("noShadow".equals(from) || "imageToText".equals(from) || "scanIdCard".equals(from)) {
								MulEditPageActivity.navThis(mCtx, from,mszSubFrom,pdfFile, selectedImageList);
							} else {
								// Maker packages always open MulEditPageActivity as "noShadow"
								// with the extra arguments false, 0 and 1. Other packages send a
								// single image to Cut2Activity and several to MulEditPageActivity.
								// This screen stays open on these paths.
								if (PackageConfigUtils.isPackageMaker()) {
									MulEditPageActivity.navThis(mCtx, "noShadow", mszSubFrom,pdfFile, selectedImageList,false, 0, 1);
								} else  {
									if(selectedImageList.size()==1){
										Cut2Activity.navThis(mCtx, from, pdfFile, selectedImageList);
									}else{
										MulEditPageActivity.navThis(mCtx, from, mszSubFrom,pdfFile, selectedImageList);
									}
								}
							}

						}
					}, false);
				} else {
					// An empty selection only shows the tip12 toast; nothing is processed.
					Toast.makeText(ImportActivity.this, R.string.tip12, Toast.LENGTH_SHORT).show();
				}
			}
		});

		if(rl_convert_pdf!=null){
			rl_convert_pdf.setOnClickListener(view -> {
			});
		}
	}

	@Override
	protected void initData() {
		// A new CaptureEngine is made on every resume; detectImage uses the latest one.
		mEngine= new CaptureEngine(this);
		if(imageFolderList == null) {
			// Folders are queried once; later resumes take the else branch.
			showLoadingDialog(R.string.loading,true);
			GalleryService.getInstance().getImages(ImportActivity.this, new Callback.CommonCallback<List<ImageFolder>>(){
				@Override
				public void onSuccess(List<ImageFolder> result) {
					hideLoadingDialog();
					imageFolderList = result;
					// With the camera tile on, a sentinel ImageFile whose imagePath is "camera" is
					// placed at index 0 of the first folder.
					if (isShowCamara && imageFolderList != null && imageFolderList.size() > 0) {
						// camera entry at the head of the first folder
						ImageFile imageFile = new ImageFile();
						imageFile.imagePath = "camera";
						imageFolderList.get(0).imageFileList.add(0, imageFile);

						ImageFolder folder = new ImageFolder();
						folder.name = mCtx.getResources().getString(R.string.file_manager);
						folder.imageFileList = new ArrayList<>();
						folder.tag = "fileManager";
					}
					if (PackageConfigUtils.isPackageMaker()) {
						changeImageFolder(0);
					}else{
						changeImageFolder(0);
					}
				}
				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					hideLoadingDialog();
					// On error the folder list stays null, so changeImageFolder only sets a
					// default title and builds no grid adapter.
					imageFolderList = null;
					if (PackageConfigUtils.isPackageMaker()) {
						changeImageFolder(0);
					}else{
						changeImageFolder(0);
					}
				}
				@Override
				public void onCancelled(Callback.CancelledException cex) {
				}

				@Override
				public void onFinished() {
				}
			});
		}else {
			if(galleryAdapter!=null){
				galleryAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// Back first closes the folder popup if it is open; only otherwise does it finish the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (imageFolderWindow != null && imageFolderWindow.isShowing()) {
				imageFolderWindow.dismiss();
			} else {
				finish();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles a picked document: its content stream is copied into the temp folder, and the
		// copy is added to both the grid and the selection.
		if(resultCode==Activity.RESULT_OK && requestCode==ConstValue.RQ_BROWSE_FILE && data!=null){
			Uri uri = data.getData();
			try {
				InputStream in = getContentResolver().openInputStream(uri);
				// The copy is named by a 17-digit timestamp pattern plus ".jpg", whatever the
				// source type.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				String szTimestamp = dateFormat.format(new Date());
				String szFileName =  PathUtils.getFileTmpPath()+File.separator+ szTimestamp+".jpg";

				File file = new File(szFileName);
				Utility.copyFile(in,file);

				ImageFile imageFile = new ImageFile();
				imageFile.imagePath = szFileName;

				ArrayList<ImageFile> arraySelect=  (ArrayList<ImageFile>)galleryAdapter.getAll();
				// The new file goes just after the camera tile if there is one, otherwise at the
				// head; with an empty grid it is selected but not shown.
				if(arraySelect.size()>0){
					if("camera".equals(arraySelect.get(0).imagePath)){
						arraySelect.add(1,imageFile);
					}else{
						arraySelect.add(0,imageFile);
					}
				}
				// Picked documents are always selected, with no MAX_SELECTED_COUNT check.
				selectedImageList.add(imageFile);
				galleryAdapter.notifyDataSetChanged();
				refreshImportNum();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The camera tile is taken out before sorting and put back at index 0 so it stays at the head
	 * of the grid.
	 */
	final void sortImageFile(List<ImageFile> arrayImage){
		if(arrayImage.size()==0){
			return;
		}
		ImageFile imageCameraFile = arrayImage.get(0);
		if("camera".equals(imageCameraFile.imagePath)){
			arrayImage.remove(imageCameraFile);
		}else{
			imageCameraFile = null;
		}
		String szSortType = SpUtils.getimageSortType();
		// Any type containing "fileName" uses the name sort; the others compare timestamps.
		if(szSortType.contains("fileName")){
			sortImageByName(arrayImage,szSortType);
		}else {
			// List.sort needs API 24; below that the order is left unchanged.
			if(Build.VERSION.SDK_INT >= 24) {
				arrayImage.sort(new Comparator<ImageFile>() {
					@Override
					public int compare(ImageFile imageFile1, ImageFile imageFile2) {
						// The long difference is reduced to its sign, so large gaps never overflow
						// an int. For "lastModified desc" with 100 and 200, compare returns 1 and
						// the 200 file comes first. An unknown type gives 0 and keeps the order.
						long diff = 0;
						if ("lastModified desc".equals(szSortType)) {
							diff = imageFile2.lastModified - imageFile1.lastModified;
						} else if ("lastModified asc".equals(szSortType)) {
							diff = imageFile1.lastModified - imageFile2.lastModified;
						} else if ("createTime desc".equals(szSortType)) {
							diff = imageFile2.createTime - imageFile1.createTime;
						} else if ("createTime asc".equals(szSortType)) {
							diff = imageFile1.createTime - imageFile2.createTime;
						}
						if (diff > 0) {
							return 1;
						} else if (diff < 0) {
							return -1;
						}
						return 0;
					}
				});
			}
		}

		if(imageCameraFile!=null){
			arrayImage.add(0,imageCameraFile);
		}
	}

	/**
	 * Keeps the text before the first dot: "12.jpg" gives "12", "a.b.png" gives "a", ".png" gives
	 * an empty string, and "..." splits into no pieces, so the name comes back whole.
	 */
	private  String removeExts(String name){
		String[] split = name.split("[.]");
		if(split.length>0){
			return split[0];
		}
		return name;
	}

	private void sortImageByName(List<ImageFile> arrayImage,String szSortType){
		List<ImageFile> numberDisplayFileList= new ArrayList<>();
		List<ImageFile> ordinaryDisplayFileList= new ArrayList<>();
		for(ImageFile imageFile:arrayImage){
			// Names whose stem parses as an int are sorted by value, so "10.jpg" follows "2.jpg"
			// instead of coming first as text; a null result means the stem is not numeric.
			Integer number = Utility.getSafeInt32DefaultNative(removeExts(imageFile.displayName));
			if(number!=null){
				imageFile.numberDisplayName =number;
				numberDisplayFileList.add(imageFile);
			}else{
				ordinaryDisplayFileList.add(imageFile);
			}
		}
		arrayImage.clear();

		// numeric names are sorted by value, the others alphabetically
		sortByDisplayName(numberDisplayFileList,true,szSortType);
		sortByDisplayName(ordinaryDisplayFileList,false,szSortType);

		// Ascending puts numbers first, and descending reverses both groups and their order. So
		// 2.jpg, 10.jpg, A.jpg, b.jpg in ascending order become b.jpg, A.jpg, 10.jpg, 2.jpg in
		// descending order.
		if("fileName desc".equals(szSortType)){
			arrayImage.addAll(ordinaryDisplayFileList);
			arrayImage.addAll(numberDisplayFileList);
		}else{
			arrayImage.addAll(numberDisplayFileList);
			arrayImage.addAll(ordinaryDisplayFileList);
		}
	}

	/**
	 * Like sortImageFile, this needs API 24 and leaves the list as it is below that; any other
	 * sort type yields 0 and keeps the order.
	 */
	private void sortByDisplayName(List<ImageFile> sortList,boolean isNumber,String szSortType){
		if(Build.VERSION.SDK_INT >= 24) {
			sortList.sort(new Comparator<ImageFile>() {
				@Override
				public int compare(ImageFile imageFile1, ImageFile imageFile2) {
					int diff = 0;
					if ("fileName asc".equals(szSortType)) {
						if(isNumber){
							diff = imageFile1.numberDisplayName - imageFile2.numberDisplayName;
						}else{
							// Case is ignored, so "a.jpg" and "A.jpg" compare equal and keep their
							// prior order.
							diff = imageFile1.displayName.compareToIgnoreCase(imageFile2.displayName);
						}
					} else if ("fileName desc".equals(szSortType)) {
						if(isNumber){
							diff = imageFile2.numberDisplayName - imageFile1.numberDisplayName;
						}else{
							diff = imageFile2.displayName.compareToIgnoreCase(imageFile1.displayName);
						}
					}
					if (diff > 0) {
						return 1;
					} else if (diff < 0) {
						return -1;
					}
					return 0;
				}
			});
		}
	}


	/**
	 * When the subscription broadcast registered in initView arrives, closes the VIP tips popup if
	 * it is showing.
	 */
	BroadcastReceiver mBroadcastRecv= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String szAction = intent.getAction();
			if(szAction.equals("ACTION_SUBSCRIBE_SUCCESS")){
				if(mPopupVipTips!=null&&mPopupVipTips.isShowing()){
					mPopupVipTips.dismiss();
				}
			}
		}
	};

	/**
	 * Lets the first changeImageFolder call overwrite the folder title with a generic label.
	 */
	boolean bIsFirst= true;
	CaptureEngine mEngine;
	private void detectImage(ImageFile imageFile){
		// Output buffer for the engine; it is stored on the ImageFile only when detection returns
		// 0.
		float[] rectPoints = new float[32];
		Bitmap bitmap = BitmapFactory.decodeFile(imageFile.imagePath);
		// The path is saved just before the engine call and cleared right after, bracketing the
		// detection.
		SpUtils.saveTempCheckRectPath(imageFile.imagePath);
		int r = mEngine.RectangleDetectByBitmapWithOffset(bitmap, rectPoints, ConstValue.BITMAP_RECT_OFFSET_VALUE);
		SpUtils.clearTempCheckRectPath();
		if(r==0) {
			imageFile.cropRealPoints = rectPoints;
		}
		if(bitmap!=null){
			// The decoded bitmap is needed only for detection and is freed at once, since this
			// runs once per image in the import loop.
			bitmap.recycle();
		}
	}

	private void refreshImportNum() {
		// Fills the gallery_import format with the count. At zero, any "(0)" in the text is
		// removed and the button is disabled with a package-specific background.
		String strResult = String.format(getResources().getString(R.string.gallery_import), selectedImageList.size() + "");
		importTextView.setText(strResult);
		if (selectedImageList.size() == 0) {
			importTextView.setText(importTextView.getText().toString().replace("(0)", ""));
			importTextView.setEnabled(false);
			if (PackageConfigUtils.isPackageMaker()) {
				importTextView.setBackground(getDrawable(R.drawable.shape_button_background_disable));
			}else{
				importTextView.setBackground(getDrawable(R.drawable.shape_button_background_disable_1));
			}
			if(sv_container!=null){
				sv_container.setVisibility(View.GONE);
			}
			if(img_unselect!=null){
				img_unselect.setImageResource(R.mipmap.ic_import_unselect_white);
			}
		} else {
			if(sv_container!=null){
				sv_container.setVisibility(View.VISIBLE);
			}
			importTextView.setEnabled(true);
			importTextView.setBackground(getDrawable(R.drawable.selector_button_style));
			if(img_unselect!=null){
				img_unselect.setImageResource(R.mipmap.ic_import_unselect_white_enable);
			}
		}
		if(img_select_all!=null && galleryAdapter!=null){
			// The camera tile, when it heads the grid list, is not counted.
			List<ImageFile> arrayGrid = galleryAdapter.getAll();
			int nCameraCount = (arrayGrid.size() > 0 && "camera".equals(arrayGrid.get(0).imagePath)) ? 1 : 0;
			// Shows the disabled select-all icon when every image is selected: a grid of the
			// camera tile plus 5 images with 5 selected gives 5 == 6 - 1.
			if(selectedImageList.size() == arrayGrid.size()-nCameraCount){
				img_select_all.setImageResource(R.mipmap.ic_import_select_all_disable);
			}else{
				img_select_all.setImageResource(R.mipmap.ic_import_select_all_white);
			}
		}

		if(ll_select_image_container!=null){
			// The strip is rebuilt from scratch on each call, one thumbnail per selected image in
			// selection order.
			ll_select_image_container.removeAllViews();
			for (ImageFile imageFile : selectedImageList) {
				View parent= LayoutInflater.from(mCtx).inflate(R.layout.item_image_selected,null);
				parent.setTag(imageFile);
				ImageView img_image =  parent.findViewById(R.id.img_cover);
				ImageView img_delete =  parent.findViewById(R.id.img_delete);
				ImageLoadingUtils.loadingImage(img_image,imageFile.imagePath);
				// The delete button carries its thumbnail and the thumbnail carries its ImageFile,
				// so the handler finds both without indexes.
				img_delete.setTag(parent);
				img_delete.setOnClickListener(v -> {
					if(galleryAdapter==null){
						return;
					}
					FirebaseUtils.logEventScanner("IMPORTIMAGE_IMAGEDELETE_TAP");
					View deleteView = (View)v.getTag();
					ImageFile deleteImageFile = (ImageFile)deleteView.getTag();
					galleryAdapter.remove(deleteImageFile);
					// Removes by identity here, while a grid tap removes the first entry with an
					// equal path.
					for(int k = 0;k<selectedImageList.size();k++){
						if(selectedImageList.get(k) == deleteImageFile){
							selectedImageList.remove(k);
							break;
						}
					}
					ll_select_image_container.removeView(deleteView);
					refreshImportNum();
					galleryAdapter.notifyDataSetChanged();
				});

				ll_select_image_container.addView(parent);
			}
			// scroll to the most recently added image
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Posted after 10 ms so the new thumbnails are laid out first. The target is
					// 100 dp per image, so 3 images scroll to 300 dp, and a target past the end
					// stops at the last thumbnail.
					sv_container.smoothScrollTo(Utility.dip2px(mCtx,100.0F)*selectedImageList.size(),0);
				}
			},10);
		}
	}

	public void changeImageFolder(int index) {
		dismissFolder();
		if (imageFolderList != null && imageFolderList.size() > 0) {
			for (ImageFolder imageFolder : imageFolderList) {
				// Only the chosen folder keeps isSelected set.
				imageFolder.isSelected = false;
			}
			// index must be valid for imageFolderList; initData passes 0, which exists whenever
			// the list is non-empty.
			imageFolderList.get(index).isSelected = true;
			if(imageFolderList.get(index).imageFileList.size()>MAX_SELECTED_COUNT){
			}
			if (galleryAdapter != null) {
				// The old adapter's receiver is released before the adapter is replaced.
				galleryAdapter.unregisterReceiver();
			}
			// The adapter gets the folder's file list and the shared selection list.
			galleryAdapter = new GalleryAdapter(this, imageFolderList.get(index).imageFileList,selectedImageList);
			galleryAdapter.setOnPreviewCallback(new GalleryAdapter.IOnPreviewCallback() {
				@Override
				public void onPreviewCallback(int position, ImageFile imageFile) {
					// Re-syncs selectedImageList from the adapter, then hands both lists to the
					// preview screen through PdfApplication static fields.
					getSelectedImageList();

					PdfApplication.mImageList = (ArrayList<ImageFile>) imageFolderList.get(index).imageFileList;
					PdfApplication.mSelectImageList = selectedImageList;

					ImagePreviewActivity.start(mCtx, from, pdfFile, imageFile, position);
				}
			});
			galleryView.setAdapter(galleryAdapter);
			folderView.setText(imageFolderList.get(index).name);
		} else {
			// With no folders only a default title is set, and the grid keeps any adapter it
			// already had.
			if (PackageConfigUtils.isPackageMaker()) {
				folderView.setText(R.string.all_image);
			} else {
				folderView.setText(R.string.all_photos);
			}
		}

		if(bIsFirst){
			bIsFirst= false;
			if (PackageConfigUtils.isPackageMaker()) {
				folderView.setText(R.string.all_images);
			}else{
				folderView.setText(R.string.select_photo);
			}
		}
	}

	public void dismissFolder() {
		if (imageFolderWindow != null && imageFolderWindow.isShowing()) {
			imageFolderWindow.dismiss();
		}
	}

	/**
	 * Rebuilds the selected list from the adapter's current selection.
	 */
	private void getSelectedImageList() {
		if (selectedImageList == null) {
			selectedImageList = new ArrayList<>();
		}

		// Cleared before the adapter check, so with no adapter the selection ends up empty.
		selectedImageList.clear();
		if (galleryAdapter == null) {
			return;
		}

		List<ImageFile> galleryList = galleryAdapter.getSelectedImageList();
		if (galleryList != null && galleryList.size() > 0) {
			selectedImageList.addAll(galleryList);
		}
	}

	/**
	 * Recreated on every open and null until the first open.
	 */
	private PopupWindow imageFolderWindow = null;

	private void showImageFolderPopwindow() {
		// Works as a toggle: a second tap on the folder title closes the open popup.
		if (this.imageFolderWindow != null && imageFolderWindow.isShowing()) {
			this.imageFolderWindow.dismiss();
			return;
		}
		View popFolderView = getLayoutInflater().inflate(R.layout.mk_pop_import_gallery, null);

		RecyclerView folderRecyclerView = (RecyclerView)popFolderView.findViewById(R.id.folderRecyclerView);

		// The popup is the full screen width and 460 dp high.
		this.imageFolderWindow = new PopupWindow(popFolderView, DensityUtil.getScreenWidth(), DensityUtil.dip2px(460));

		folderRecyclerView.setHasFixedSize(false);
		folderRecyclerView.setLayoutManager(new LinearLayoutManager(this));

		// ImageFolderAdapter gets this activity, whose public changeImageFolder starts by closing
		// this popup.
		imageFolderAdapter = new ImageFolderAdapter(imageFolderList, this);
		folderRecyclerView.setAdapter(imageFolderAdapter);

		this.imageFolderWindow.setOutsideTouchable(true);
		this.imageFolderWindow.setFocusable(true);
		// The mask and arrow changes made on open are undone on any dismissal of the popup.
		this.imageFolderWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				maskView.setVisibility(View.GONE);
				arrowView.setImageResource(R.mipmap.ic_dropdown_up_blue);
			}
		});
		this.imageFolderWindow.update();
		try {
			// Anchored to ll_bottom_container with Gravity.TOP; if showing fails, the error is
			// logged and the mask and arrow are still switched.
			this.imageFolderWindow.showAsDropDown(ll_bottom_container, 0, 0, Gravity.TOP);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		maskView.setVisibility(View.VISIBLE);
		arrowView.setImageResource(R.mipmap.ic_drop_down_blue_1);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// REQUEST_CAMERA is inherited from the base class; only a grant of the first permission
		// opens CameraActivity with the same from and pdfFile.
		if (requestCode == REQUEST_CAMERA) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(this, CameraActivity.class);
				intent.putExtra("from", from);
				intent.putExtra("pdfFile", pdfFile);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else {
				Toast.makeText(this, R.string.tip21, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
