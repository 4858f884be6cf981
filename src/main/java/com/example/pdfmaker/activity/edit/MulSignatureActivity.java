/*
 * Lets the user place saved or newly drawn signature images over the pages of a document shown in
 * a list, then paints them into those pages. Saved signature files fill a strip of rows, and each
 * tap on a row adds a StickerView to a frame laid over the list; every placed sticker is tracked
 * in mArrayStickerViews. A signature returned under RQ_SIGNATURE is placed and added to the strip
 * the same way. onOk maps each sticker onto the visible page row that holds its centre, saves each
 * changed page as a new JPEG, and returns the updated ImageFile list. The strip rows, their tags
 * and mArrayFiles all share the same File objects, and removeItem depends on that.
 */
package com.example.pdfmaker.activity.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.EditShareAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.ImageLoadingUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SignatureFileUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.sticker.StickerView;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_mul_signature)
public class MulSignatureActivity extends BaseFragmentActivity {

	@ViewInject(R.id.img_back)
	ImageView img_back;
	@ViewInject(R.id.lv_data)
	ListView 					lv_data;
	@ViewInject(R.id.tv_title)
	TextView 					tv_title;
	@ViewInject(R.id.cv_ok)
	CardView cv_ok;
	@ViewInject(R.id.fl_signaute_container)
	FrameLayout fl_signaute_container;
	@ViewInject(R.id.ll_sign_container)
	LinearLayout 				ll_sign_container;
	@ViewInject(R.id.ll_add_signature)
	LinearLayout 				ll_add_signature;

	/**
	 * Signature files in the strip, filled by initSignature. onActivityResult and removeItem
	 * change it, so it is null until initData has run.
	 */
	ArrayList<File> mArrayFiles;

	EditShareAdapter mAdapterImage = null;
	ArrayList<ImageFile> mArrayDatas = null;
	PdfFile mPdfFile;
	/**
	 * One flag for the whole strip: any long-press on any row flips it.
	 */
	boolean bIsShowDel = false;
	/**
	 * Stickers now on the frame; onOk draws exactly these, and a sticker's delete button takes it
	 * out again.
	 */
	ArrayList<StickerView> mArrayStickerViews = new ArrayList<>();

	/**
	 * Both extras travel as Serializable, and onBaseCreate reads them back under these same keys.
	 * The context is cast to Activity; the pages come back under "arrayImages" for RQ_SIGNATURE.
	 */
	public static void navThis(Context ctx, PdfFile pdffile, ArrayList<ImageFile> arrayData) {
		Intent it = new Intent(ctx, MulSignatureActivity.class);
		it.putExtra("arrayImages", arrayData);
		it.putExtra("pdfFile", pdffile);
		((Activity) ctx).startActivityForResult(it, ConstValue.RQ_SIGNATURE);
	}

	@Override
	public void onBaseCreate() {
		// The adapter shows this same list, and onOk changes its entries and sends it back as the
		// result.
		mArrayDatas = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
		mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
	}

	@Override
	public void initControl() {
		img_back.setOnClickListener((v)->{
			finish();
		});

		tv_title.setOnClickListener((v)->{
			FileService fileService = new FileService();
			fileService.showRenameWindow(mCtx, mPdfFile, null, new BaseDialogView.IOnClickedCallback() {
				@Override
				public void onOk() {
					// The title is re-read from mPdfFile, so it shows whatever name the rename
					// left on that object.
					tv_title.setText(mPdfFile.fileName);
				}

				@Override
				public void onCancel() {}
			});
		});

		lv_data.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			lv_data.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View view, int i, int i1, int i2, int i3) {
				}
			});
		}

		cv_ok.setOnClickListener((v)->{
			onOk();
		});

		ll_add_signature.setOnClickListener((v)->{
			ViewUtils.showPopupSignDialog(this, getWindow().getDecorView());
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A newly drawn signature is placed at once and heads the strip, as in SignaturePreviewActivity.
		if (resultCode == Activity.RESULT_OK && requestCode == ConstValue.RQ_SIGNATURE) {
			File file = new File(data.getStringExtra(SignatureActivity.KEY_IMAGE_PATH));
			createStickView(file.getAbsolutePath());
			// Adding the File here keeps removeItem able to drop this signature later.
			mArrayFiles.add(file);
			addSignature(file, 0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void initData() {
		tv_title.setText(mPdfFile.fileName);
		mAdapterImage = new EditShareAdapter(mCtx, mArrayDatas);
		lv_data.setAdapter(mAdapterImage);
		// The strip is built after the adapter is set, and the frame's size is read only later,
		// when a sticker is created.
		initSignature();
	}

	private void initSignature() {
		// Every file in the signature folder becomes a row, in the order listFileSortByModifyTime
		// returns them, with each row appended.
		mArrayFiles = SignatureFileUtils.listFileSortByModifyTime(PathUtils.getImageSignRootPath());
		for (File f: mArrayFiles) {
			addSignature(f, -1);
		}
	}

	/**
	 * Each sticker is drawn onto the shown page whose image holds the sticker's centre: its matrix
	 * is moved from the container into the row's image view, then into the page image's pixels.
	 * Each changed page is saved as a new JPEG, as SignaturePreviewActivity.createSignatureImage
	 * saves one, and the pages go back to the caller.
	 */
	private void onOk() {
		if (mArrayStickerViews.size() == 0) {
			finish();
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// Only rows the ListView has laid out are visited: child i is adapter position
		// getFirstVisiblePosition() + i. A sticker whose centre lies on no visible row is left
		// out.
		for (int i = 0; i < lv_data.getChildCount(); i++) {
			ImageFile file = mArrayDatas.get(lv_data.getFirstVisiblePosition() + i);
			CropImageView img = lv_data.getChildAt(i).findViewById(R.id.img_preview);
			Rect rect = new Rect(0, 0, img.getWidth(), img.getHeight());
			// The rect moves from the image view's own space into the frame's, the space the
			// sticker matrices use. For example, a 1000x800 image in a row 300 px down becomes
			// (0,300)-(1000,1100). The framework throws if img is not a descendant of the frame.
			fl_signaute_container.offsetDescendantRectToMyCoords(img, rect);
			Matrix toImage = new Matrix();
			// The inverse image matrix turns view pixels back into page-bitmap pixels; a page
			// shown at scale 0.5 is mapped back by a factor of 2.
			img.getImageMatrix().invert(toImage);
			Bitmap page = null;
			for (StickerView stick : mArrayStickerViews) {
				Bitmap signBitmap = BitmapFactory.decodeFile(stick.imagePath);
				if (signBitmap == null) {
					continue;
				}
				float[] center = {signBitmap.getWidth() / 2f, signBitmap.getHeight() / 2f};
				// Only the centre decides the page, so a sticker that overlaps two rows is drawn
				// whole onto the one that holds its centre.
				stick.getMatrix().mapPoints(center);
				if (!rect.contains((int) center[0], (int) center[1])) {
					continue;
				}
				if (page == null) {
					// Each page is decoded at most once, and only when a sticker lands on it. It
					// is copied to a mutable ARGB_8888 bitmap because a Canvas can draw only into
					// a mutable bitmap.
					page = BitmapFactory.decodeFile(file.getViewImagePath()).copy(Bitmap.Config.ARGB_8888, true);
				}
				Matrix newMatrix = new Matrix(stick.getMatrix());
				newMatrix.postTranslate(-rect.left, -rect.top);
				// The order matters: the sticker matrix maps into frame space, the translate maps
				// into the image view, and toImage maps into page pixels. With rect.top 300, a
				// point at y=500 becomes 200 in the view and 400 on a page shown at scale 0.5.
				newMatrix.postConcat(toImage);
				new Canvas(page).drawBitmap(signBitmap, newMatrix, paint);
			}
			if (page != null) {
				String fileName = BitmapUtils.saveBitmap(page, mCtx.getExternalFilesDir("sign").getAbsolutePath() + File.separator + Utility.getStrDateByCurrentDate() + ".jpg", ConstValue.BITMAP_COMPRESS_QUALITY);
				// If saving fails, the entry keeps its old paths and the original page is returned
				// unchanged.
				if (fileName != null) {
					file.imagePath = fileName;
					file.setViewImagePath(fileName);
				}
			}
		}
		Intent intent = new Intent();
		// Pages without a sticker are returned with their paths untouched.
		intent.putExtra("arrayImages", mArrayDatas);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * A non-negative nPos inserts the row at that index, and a negative one appends it. The File
	 * is set as the tag on the row, the image and the delete button, so the listeners and
	 * removeItem can get it back.
	 */
	private void addSignature(File dataF, int nPos) {
		View v = LayoutInflater.from(mCtx).inflate(R.layout.item_signature_history, null);
		if (nPos >= 0) {
			ll_sign_container.addView(v, nPos);
		} else {
			ll_sign_container.addView(v);
		}
		v.setTag(dataF);
		ImageView img_signature = v.findViewById(R.id.img_signature);
		img_signature.setTag(dataF);
		ImageView img_delete = v.findViewById(R.id.img_delete);
		img_delete.setTag(dataF);

		ImageLoadingUtils.loadingImageWithOriScaleType(img_signature, dataF.getAbsolutePath());

		img_signature.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				FirebaseUtils.logEvent("SIGN_OLDSIGN_PRESS");
				// A long-press toggles delete mode for every row at once, not only the row that
				// was pressed.
				bIsShowDel = !bIsShowDel;
				showDel(bIsShowDel);
				return true;
			}
		});
		img_signature.setOnClickListener((view)-> {
			FirebaseUtils.logEvent("SIGN_OLDSIGN_TAP");
			File f = (File) view.getTag();
			// Each tap adds another sticker, so the same signature can be placed many times.
			createStickView(f.getAbsolutePath());

		});
		img_delete.setOnClickListener((view)-> {
			FirebaseUtils.logEvent("SIGN_OLDSIGN_DELETE");
			File file = (File) view.getTag();
			removeItem(file);
		});
	}

	/**
	 * In delete mode, the delete icons show and the add button is dimmed and disabled. INVISIBLE
	 * keeps each row's layout size while the icon is hidden. The add button's first two children
	 * are taken to be its icon and its label.
	 */
	private void showDel(boolean bShow) {
		for(int i=0; i<ll_sign_container.getChildCount(); i++) {
			LinearLayout ll = (LinearLayout)ll_sign_container.getChildAt(i);
			ImageView imgDel = ll.findViewById(R.id.img_delete);
			if (bShow) {
				imgDel.setVisibility(View.VISIBLE);
			} else {
				imgDel.setVisibility(View.INVISIBLE);
			}
		}

		ImageView iv_add = (ImageView) ll_add_signature.getChildAt(0);
		TextView tv_add = (TextView) ll_add_signature.getChildAt(1);
		if (bShow) {
			iv_add.setAlpha(0.6f);
			ll_add_signature.setEnabled(false);
		} else {
			iv_add.setAlpha(1f);
			ll_add_signature.setEnabled(true);
		}
	}

	private void removeItem( File targetFile) {
		mArrayFiles.remove(targetFile);
		for(int i=0; i<ll_sign_container.getChildCount(); i++) {
			View ll = ll_sign_container.getChildAt(i);
			File tagF = (File) ll.getTag();
			// The match is by reference, which works only because the row's tag is the very File
			// object held in mArrayFiles.
			if (targetFile == tagF) {
				ll_sign_container.removeView(ll);
				break;
			}
		}
		// Stickers already placed from this file stay on screen; once the file is gone, onOk's
		// decode returns null for them and they are skipped.
		targetFile.delete();
	}

	/**
	 * Creates a sticker the size of the frame, so the frame must already be laid out for its width
	 * and height to be non-zero.
	 */
	private void createStickView(String signpath) {
		Bitmap signBitmap = BitmapFactory.decodeFile(signpath);

		StickerView stickerView = new StickerView(mCtx);
		int w = fl_signaute_container.getWidth();
		int h = fl_signaute_container.getHeight();
		stickerView.setSize(w, h);
		stickerView.setBitmap(signBitmap);
		stickerView.setInEdit(true);
		stickerView.imagePath = signpath;
		stickerView.setOperationListener(new StickerView.OperationListener() {
			@Override
			public void onDeleteClick(StickerView v) {
				FirebaseUtils.logEvent("SIGN_DELETESIGN_TAP");
				// Removing the sticker from both the list and the frame keeps onOk from drawing
				// it.
				mArrayStickerViews.remove(v);
				fl_signaute_container.removeView(v);
			}

			@Override
			public void onEdit(StickerView v) {
				v.showEditController();
			}

			@Override
			public void onTop(StickerView v) {
			}
		});

		stickerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					FirebaseUtils.logEvent("SIGN_EDITSIGN_TAP");
				}
				// Returning false leaves the touch to the sticker's own handling; the listener
				// only logs an event.
				return false;
			}
		});

		// The sticker covers the frame from its top-left corner, so the sticker's coordinates are
		// the frame's, which onOk depends on.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
		fl_signaute_container.addView(stickerView, layoutParams);
		mArrayStickerViews.add(stickerView);
	}
}
