/*
 * Shows a list of PdfFile records as cards with name, page count, modification time, a thumbnail
 * and a lock state, and routes taps to the right screen. onBindViewHolder stores each row's
 * PdfFile as the tag of fileNameView (and img_share), and every handler in ViewHolder reads it
 * back from there, so a row must be bound before its clicks can work. A row tap opens either a
 * page list of images or a PDF viewer, depending on whether filePath is empty, and asks for a
 * password first when one is set. The more menu's delete and rename results are applied to the
 * shared pdfFileList, and the fragment is refreshed when one is set.
 */
package com.example.pdfmaker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PDFViewActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.fragment.FragmentHome;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.PopupShareMenu;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfListAdapter extends RecyclerView.Adapter<PdfListAdapter.ViewHolder> {
	private static final String TAG = PdfListAdapter.class.getCanonicalName();
	/**
	 * Held by reference, not copied, so the delete handler's removal also changes the caller's
	 * list.
	 */
	public List<PdfFile> pdfFileList;
	private FileService fileService;

	private Context mContext;

	public PdfListAdapter(List<PdfFile> list, Context context) {
		this.pdfFileList = list;
		this.mContext = context;

		fileService = new FileService();
	}

	/**
	 * Optional; when set, it is refreshed after a delete from the more menu.
	 */
	FragmentHome mFragmentHome;

	public void setFragmentHome(FragmentHome fragmentHome) {
		this.mFragmentHome = fragmentHome;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_new_home_pdf_list, parent, false);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The first row gets a 12dp top margin and every other row 6dp, so the list starts with a
		// larger gap than the gap between cards.
		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
		if (position == 0) {
			params.topMargin = Utility.dip2px(mContext, 12);
		} else {
			params.topMargin = Utility.dip2px(mContext, 6);
		}

		PdfFile pdfFile = pdfFileList.get(position);

		holder.fileNameView.setText(pdfFile.fileName);
		// This tag is the only link from the ViewHolder's click handlers back to the row's data,
		// and it is replaced each time a recycled holder is rebound.
		holder.fileNameView.setTag(pdfFile);
		// A page count of zero or less hides the badge entirely.
		holder.pageNumView.setVisibility(pdfFile.pageNum > 0 ? View.VISIBLE : View.GONE);
		holder.pageNumView.setText("" + pdfFile.pageNum);
		holder.lastModifiedView.setText(StringUtil.DateFormat("MM/dd/yyyy HH:mm", pdfFile.lastModified));

		holder.img_share.setTag(pdfFile);

		// In the maker package the tv_pdf label is shown only when the record has a filePath.
		if (PackageConfigUtils.isPackageMaker()) {
			if (Utility.isNullOrEmpty(pdfFile.filePath)) {
				holder.tv_pdf.setVisibility(View.GONE);
			} else {
				holder.tv_pdf.setVisibility(View.VISIBLE);
			}
		}

		//有可能封面还未生成
		if (pdfFile.thumbPath != null) {

			// Both Glide caches are skipped, so every bind reads the cover file from disk again;
			// the image is scaled to 200x200 and center-cropped.
			Glide.with(mContext)
					.load(new File(pdfFile.thumbPath))//显示封面
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.skipMemoryCache(true)
					.override(200, 200)
					.centerCrop()
					.into(holder.thumbView);
		} else {
			// With no cover path, the thumbnail comes from the first page image stored in the
			// database for this record's id.
			List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(pdfFile.id);
			if (imageFileLists != null && imageFileLists.size() > 0) {
				ImageFile firstImage = imageFileLists.get(0);
				//显示第一张图片的截图
				Glide.with(mContext)
						.load(firstImage.getViewImagePath())
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.skipMemoryCache(true)
						.centerCrop()
						.override(200, 200)
						.into(holder.thumbView);
			}
		}

		// Locked records hide the thumbnail with INVISIBLE, which keeps its layout space, and show
		// the lock icon and overlay in its place; the card background is removed.
		if (Utility.isNullOrEmpty(pdfFile.password)) {
			holder.img_locked.setVisibility(View.INVISIBLE);
			holder.view_background.setVisibility(View.INVISIBLE);
			holder.thumbView.setVisibility(View.VISIBLE);
			holder.rl_image.setBackgroundResource(R.drawable.shape_main_item);
		} else {
			holder.img_locked.setVisibility(View.VISIBLE);
			holder.view_background.setVisibility(View.VISIBLE);
			holder.thumbView.setVisibility(View.INVISIBLE);
			holder.rl_image.setBackgroundResource(0);
		}

	}

	@Override
	public int getItemCount() {
		// A null list shows as zero rows instead of throwing.
		return pdfFileList == null ? 0 : pdfFileList.size();
	}

	public ArrayList<PdfFile> getPdfFileList() {
		return (ArrayList<PdfFile>) this.pdfFileList;
	}

	/**
	 * Integer division truncates at each step: 5,500,000 bytes gives 5371 KB, then 5371 / 1024 =
	 * 5, so "5MB"; 800,000 bytes gives "781KB"; anything under 1024 bytes gives "0KB".
	 */
	private String getSize(Long size) {
		Long kb = size / 1024;
		if (kb / 1024 > 0) {
			return (kb / 1024) + "MB";
		} else {
			return kb + "KB";
		}
	}

	/**
	 * Registers itself as the row's click and long-click listener; the more and share buttons get
	 * their own listeners.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		private TextView fileNameView;
		private TextView lastModifiedView;
		private TextView lengthView;
		private RoundedImageView thumbView;
		private ImageView moreView;
		private TextView pageNumView;
		private ImageView img_share;
		private TextView tv_pdf;

		private ImageView img_locked;
		private View view_background;
		private RelativeLayout rl_image;

		public ViewHolder(View itemView) {
			super(itemView);

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);

			fileNameView = (TextView) itemView.findViewById(R.id.fileNameView);
			lastModifiedView = (TextView) itemView
					.findViewById(R.id.lastModifiedView);
			lengthView = (TextView) itemView.findViewById(R.id.lengthView);
			thumbView = (RoundedImageView) itemView.findViewById(R.id.thumbView);
			moreView = (ImageView) itemView.findViewById(R.id.moreView);

			pageNumView = (TextView) itemView.findViewById(R.id.pageNumView);
			img_share = itemView.findViewById(R.id.img_share);

			tv_pdf = itemView.findViewById(R.id.tv_pdf);

			img_locked = itemView.findViewById(R.id.img_locked);
			view_background = itemView.findViewById(R.id.view_background);
			rl_image = itemView.findViewById(R.id.rl_image);


			moreView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PdfFile pdfFile = (PdfFile) fileNameView.getTag();
					ViewUtils.showPdfMenuMore(mContext, v, pdfFile, "", new BaseDialogView.IOnClickedWithKVParamCallback() {
						@Override
						public void onOk(String key, Object param) {
							if ("delete".equals(key)) {
								if (param instanceof PdfFile) {
									PdfFile pdfFile = (PdfFile) param;
									// The index is taken before removal, because notifyItemRemoved
									// needs the old position; an unknown file skips the
									// notification but still triggers the fragment refresh.
									int index = pdfFileList.indexOf(pdfFile);
									pdfFileList.remove(pdfFile);

									if (index >= 0) {
										notifyItemRemoved(index);
									}

									if (mFragmentHome != null) {
										mFragmentHome.refreshView();
									}
								}

							} else if ("rename".equals(key)) {
								if (param instanceof PdfFile) {
									// Rebinds the row so that it shows the new name.
									int index = pdfFileList.indexOf(param);
									notifyItemChanged(index);
								}
							}
						}
					});
				}
			});


			// Logs one of three analytics events, chosen by package type and whether a PDF path
			// exists, before any sharing happens.
			img_share.setOnClickListener(v -> {
				PdfFile pdfFile = (PdfFile) fileNameView.getTag();
				if (PackageConfigUtils.isPackageMaker()) {
					if (Utility.isNullOrEmpty(pdfFile.filePath)) {
						//HOME_FILTERIMAGESHARE_TAP
						FirebaseUtils.logEventScanner("HOME_FILTERIMAGESHARE_TAP");
					} else {
						//HOME_FILTERPDFSHARE_TAP
						FirebaseUtils.logEventScanner("HOME_FILTERPDFSHARE_TAP");
					}
				} else {
					//HOME_FILESHARE_TAP
					FirebaseUtils.logEventScanner("HOME_FILESHARE_TAP");
				}

				List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(pdfFile.id);
				// Sharing needs at least one stored image; otherwise only a short toast is shown.
				if (imageFileLists != null && imageFileLists.size() > 0)
					ViewUtils.showShareMenu(mContext, ((Activity) mContext).getWindow().getDecorView(), pdfFile, imageFileLists, new PopupShareMenu.IOnShareMenuCallback() {
						@Override
						public void onShareMenuClicked(PopupShareMenu.SHARE_MENU type) {
						}
					});
				else
					Toast.makeText(mContext, R.string.tip6, Toast.LENGTH_SHORT).show();

			});
		}

		@Override
		public void onClick(View v) {
			if (PackageConfigUtils.isPackageScanner()) {
				//HOME_FILE_TAP
				FirebaseUtils.logEventScanner("HOME_FILE_TAP");
			}

			PdfFile pdfFile = (PdfFile) fileNameView.getTag();
			List<ImageFile> arrayImageFiles = DBService.getInstance().getImageFileLists(pdfFile.id);
			// A null image list is treated as a missing file and shows an error; an empty,
			// non-null list still navigates.
			if (arrayImageFiles != null) {

				if (Utility.isNullOrEmpty(pdfFile.password)) {
					if (Utility.isNullOrEmpty(pdfFile.filePath)) {

						//HOME_FILEIMAGE_TAP
						FirebaseUtils.logEventScanner("HOME_FILEIMAGE_TAP");
						PageListActivity.navThis(mContext, "", pdfFile, (ArrayList<ImageFile>) arrayImageFiles);

					} else {
						//HOME_FILEPDF_TAP
						FirebaseUtils.logEventScanner("HOME_FILEPDF_TAP");
						PDFViewActivity.navThis(mContext, pdfFile, "");
					}
				} else {
					// After the password is accepted, the callback fetches the images again and
					// opens the same target that the unlocked path uses.
					FileService fileService = new FileService();
					fileService.showEnterPassword2Window(mContext, pdfFile, 1, new DocAdapter.IOnItemClickedCallback() {
						@Override
						public void onItemClicked(PdfFile pdfFile) {
							List<ImageFile> arrayImageFiles = DBService.getInstance().getImageFileLists(pdfFile.id);
							if (Utility.isNullOrEmpty(pdfFile.filePath)) {

								PageListActivity.navThis(mContext, "", pdfFile, (ArrayList<ImageFile>) arrayImageFiles);

							} else {

								PDFViewActivity.navThis(mContext, pdfFile, "");
							}
						}

						@Override
						public void onDelete(PdfFile pdfFile) {
							int index = pdfFileList.indexOf(pdfFile);
							notifyItemChanged(index);
						}
					});
				}
			} else {
				Utility.toastMakeError(mContext, mContext.getResources().getString(R.string.file_no_exist));
			}
		}

		@Override
		public boolean onLongClick(View v) {
			PdfFile pdfFile = (PdfFile) fileNameView.getTag();

			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}
	}

}
