/*
 * Shows the page images passed in by the caller as one vertical strip and shares them as a single
 * tall JPEG. onBaseCreate reads the "from" tag, the image list and an optional PdfFile. initData
 * inflates one row per image straight into a LinearLayout. Sharing merges the images' bitmaps on a
 * background step, adds a watermark footer when GlobalSetting.isVip is false, and saves the result
 * under the title's name. showShared then sends the saved file through FileProvider and Share2.
 * isVip is read on each resume, in each row and at share time. The switch, the bottom bar and the
 * last row's footer open VipActivity.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DialogRename;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pdf_long_image_viewer)
public class PdfLongImageViewerActivity extends BaseFragmentActivity implements OnLoadCompleteListener, OnPageErrorListener {
    @ViewInject(R.id.lv_data)
    ListView lv_data;
    @ViewInject(R.id.img_back)
    ImageView img_back;
    @ViewInject(R.id.tv_title)
    TextView tv_title;
    @ViewInject(R.id.tv_share)
    TextView tv_share;
    @ViewInject(R.id.ll_image_container)
    LinearLayout ll_image_container;
    @ViewInject(R.id.ll_bottom_container)
    LinearLayout ll_bottom_container;
    @ViewInject(R.id.switch_watermark)
    Switch switch_watermark;
    /**
     * This list must be present in the intent, because initData and the share step iterate it
     * directly.
     */
    ArrayList<ImageFile> mArrayImageFiles;
    ImageViewerAdapter mAdapterImageViewer;
    String mszFrom;
    /**
     * This is null when navThis got no PdfFile; the title then keeps its layout text.
     */
    PdfFile mPdfFile;

    @Override
    public void onBaseCreate() {
        mszFrom = mIntent.getStringExtra("from");
        mArrayImageFiles = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
    }

    /**
     * The "pdfFile" extra is added only when it is non-null, so onBaseCreate then reads null.
     */
    public static void navThis(Context context, String szFrom, PdfFile pdfFile, List<ImageFile> arrayImages) {
        Intent intent = new Intent(context, PdfLongImageViewerActivity.class);
        intent.putExtra("from", szFrom);
        if(pdfFile != null) {
            intent.putExtra("pdfFile", pdfFile);
        }
        intent.putExtra("arrayImages", (Serializable)arrayImages);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bottom bar is re-evaluated on every resume, so a change to isVip made while the
        // screen was hidden shows on return.
        if (GlobalSetting.isVip) {
            ll_bottom_container.setVisibility(View.GONE);
        } else {
            ll_bottom_container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("LONGPICTURESHARE_DISPLAY");
        if(mPdfFile != null) {
            tv_title.setText(mPdfFile.fileName);
        }
        tv_share.setOnClickListener(v -> {
            FirebaseUtils.logEvent("LONGPICTURESHARE_SHARE_TAP");
            shareToSingleImage();
        });
        ll_bottom_container.setOnClickListener(v -> {
            FirebaseUtils.logEvent("LONGPICTURESHARE_WATERMARKICON_TAP");
            VipActivity.navThis(mCtx, "longPictureShare_waterMarkIcon");
        });
        tv_title.setOnClickListener(v -> {
            // Renaming changes only the title text, which later becomes the saved image's file
            // name.
            ViewUtils.showRenameDialog(mCtx,  tv_title.getText().toString(), new DialogRename.IOnRenameCallback() {
                @Override
                public void onOk(String szName) {
                    tv_title.setText(szName);
                }
            });
        });
        // Any toggle is set back to checked and turned into a tap on the bottom bar. Setting a
        // switch that is already checked does not fire this listener again.
        switch_watermark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch_watermark.setChecked(true);
                ll_bottom_container.performClick();
            }
        });
    }

    @Override
    public void initData() {
        mAdapterImageViewer = new ImageViewerAdapter(mCtx);
        // Every row is built at once through the adapter and added to the LinearLayout, with no
        // view recycling; the ListView is not used here.
        for (int i = 0; i < mArrayImageFiles.size(); i++) {
            View view = mAdapterImageViewer.getView(i, null, null);
            ll_image_container.addView(view);
        }
       if("pdfToImage".equals(mszFrom)) {
       }
    }

    @Override
    public void onBackPressed() {
        FirebaseUtils.logEvent("LONGPICTURESHARE_RETURN_TAP");
        super.onBackPressed();
    }

    class ImageViewerAdapter extends BaseNewAdapter{

        public ImageViewerAdapter(Context context) {
            setInflater(context);
        }

        @Override
        public int getCount() {
            return mArrayImageFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            ImageFile imageFile = mArrayImageFiles.get(position);
            view = getView(R.layout.item_pdf_to_long_image_viewer);
            ImageView img_preview = (ImageView) findViewById(R.id.img_preview);
            RelativeLayout rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
            View view_line = findViewById(R.id.view_line);
            // Only the last row shows the footer, and every other row shows a divider line
            // instead. For VIP users the footer is hidden on every row.
            if (position == mArrayImageFiles.size() - 1) {
                rl_bottom.setVisibility(View.VISIBLE);
                view_line.setVisibility(View.GONE);
            } else {
                rl_bottom.setVisibility(View.GONE);
                view_line.setVisibility(View.VISIBLE);
            }
            if (GlobalSetting.isVip) {
                rl_bottom.setVisibility(View.GONE);
            }

            rl_bottom.setOnClickListener(v -> {
                FirebaseUtils.logEvent("LONGPICTURESHARE_WATERMARK_TAP");
                VipActivity.navThis(mCtx, "longPictureShare_waterMark");
            });

            // Images are loaded from their path with both Glide caches turned off, so each load
            // reads the file again.
            Glide.with(mCtx).load(imageFile.getViewImagePath())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)// not cache any content
                    .skipMemoryCache(true)
                    .into(img_preview);
            return view;
        }
    }



    /**
     * 保存大图
     */
    private void shareToSingleImage() {
        //将所有的图merge成一个图
        //生成的图保存在手机（名称与改文件的名称即可）在分享
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                List<Bitmap> listBitmap = new ArrayList<>();
                for(ImageFile imageFile : mArrayImageFiles) {
                    // Images with no bitmap are skipped, so the merged image holds only those that
                    // return one.
                    if(imageFile.getBitmap() == null) {
                        continue;
                    }
                    listBitmap.add(imageFile.getBitmap());
                }
                Bitmap newBitmap = BitmapUtils.combineBitmaps(1, listBitmap, Utility.dip2px(mCtx, 6));
                // Only non-VIP users get the footer added.
                if (!GlobalSetting.isVip) {
                    newBitmap = combineWatermark(newBitmap);
                }
                // The title text becomes the file name; for example, a title of "Invoice" gives
                // Invoice.jpg in the watermark temp directory.
                String szPath = PathUtils.getImageWatermarkTempPath() + File.separator + tv_title.getText().toString() + ".jpg";
                BitmapUtils.saveBitmap(newBitmap, szPath, 100);
                return szPath;
            }

            @Override
            public void onMainExecute(Object data) {
                // The path returned by doInBackground is passed to showShared.
                showShared(Utility.getSafeString(data));

            }
        });

    }

    /**
     * 合成水印
     */
    private Bitmap combineWatermark(Bitmap newBitmap) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bmpWarterMark = null;

        // The canvas is as wide as the merged image and taller by dip2px(mCtx, 50), which leaves
        // room for the footer.
        bmpWarterMark = Bitmap.createBitmap(newBitmap.getWidth(), newBitmap.getHeight() + com.example.pdfmaker.utils.Utility.dip2px(mCtx, 50), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmpWarterMark);
        canvas.drawColor(Color.WHITE);
        // The white fill shows wherever the images and the footer art don't cover, and the merged
        // image is drawn at the top-left corner.
        canvas.drawBitmap(newBitmap, 0, 0, paint);
        Bitmap bitmap2 = BitmapFactory.decodeResource(mCtx.getResources(), R.mipmap.ic_watermark_background);
        // The footer art starts directly below the merged image, at x = 0.
        canvas.drawBitmap(bitmap2, 0, newBitmap.getHeight(), paint);

        //画scanner
        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getResources().getColor(R.color.color_main));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                15, getResources().getDisplayMetrics()));
        textPaint.setAntiAlias(true);
        // 文字
        String text = getResources().getString(R.string.scanned_by_altascanner);
        // The measured width centres the text: with a width of 1080 and a textWidth of 400, x =
        // 0.5 × 680 = 340.
        int textWidth = (int) Layout.getDesiredWidth(text, textPaint);
        // The baseline sits below the image by half of the footer art's height plus dip2px(18).
        // For a height of 2000, art 150 high and dip2px(18) = 54, y = 2000 + 102 = 2102.
        int y = (int) (newBitmap.getHeight() + 0.5f * (bitmap2.getHeight() + Utility.dip2px(mCtx, 18)));
        // 文字插入到图片
        canvas.drawText(text, 0.5f * (newBitmap.getWidth() - textWidth), y, textPaint);
        canvas.save();
        canvas.restore();
        return bmpWarterMark;
    }


    @Override
    public void showShared(String szPath) {
        FirebaseUtils.logEvent("POPUP_SHARE_DISPLAY");
        // The authority is the package name plus ".provider". If no FileProvider with that
        // authority covers the path, getUriForFile throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(szPath));
        // Any content type is allowed, and the app name is used as the chooser title.
        Share2.Builder builder = new Share2.Builder(this)
                .setContentType("*/*")
                .setTitle(getResources().getString(R.string.app_name))
                        .setShareFileUri(fileUri)       //分享文件
                ;
        Share2 share2 = builder.build();
        share2.shareBySystem();
    }

    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageError(int page, Throwable t) {

    }
}
