/*
 * Base activity that applies the saved locale and an entry animation, injects views with xUtils,
 * then runs subclass hooks in the order onCreateBefore, onBaseCreate, initControl, initData. It
 * also provides helpers for the shared title bar, a private SharedPreferences file, analytics on
 * back presses, picking a PDF through the system, sharing a file through a FileProvider, and
 * placing bitmaps on a white page of fixed size.
 */
package com.example.pdfmaker.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.edit.DoodleActivity;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.activity.edit.OCRActivity;
import com.example.pdfmaker.activity.edit.SignatureActivity;
import com.example.pdfmaker.activity.edit.SignaturePreviewActivity;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.LocaleUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;

import java.io.File;
import java.util.List;

import org.xutils.x;

public abstract class BaseFragmentActivity extends FragmentActivity {
    public Context mCtx;
    protected Intent mIntent;
    protected ProgressDlg mProgressDlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before anything else in creation, so views inflated later use the chosen locale.
        LocaleUtils.setCurrentLocale(this);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // Runs before injection and before mCtx, mProgressDlg and mIntent are assigned, so an
        // override must not use those fields.
        onCreateBefore();
        x.view().inject(this);
        super.onCreate(savedInstanceState);
        this.mCtx = this;
        mProgressDlg = new ProgressDlg(this);
        mIntent = getIntent();
        // By now mCtx, mProgressDlg and mIntent are set, so onBaseCreate and the hooks after it
        // can use them.
        onBaseCreate();
        initControl();
        initData();
    }

    protected void setStatusTitle(String text) {
        // Does nothing when the layout has no shared title view. Otherwise it also sets the
        // activity title to the same text.
        TextView txv_common_title = findViewById(R.id.txv_common_title);
        if (txv_common_title != null) {
            txv_common_title.setText(text);
            this.setTitle(text);
        }
    }

    protected String getStatusTitle() {
        TextView txv_common_title = findViewById(R.id.txv_common_title);
        if (txv_common_title != null) {
            return txv_common_title.getText().toString();
        }
        // Returns an empty string, not null, when the title view is absent.
        return "";
    }

    protected void setStatusTitle(int rsid) {
        setStatusTitle(getResources().getString(rsid));
    }

    protected void setRightBtnText(String txt, View.OnClickListener listener) {
        // The layout must contain btn_common_right. findViewById returns null otherwise, and the
        // next line throws.
        Button btn_common_right = findViewById(R.id.btn_common_right);
        btn_common_right.setVisibility(View.VISIBLE);
        btn_common_right.setText(txt);
        btn_common_right.setOnClickListener(listener);
    }



    protected void setRightImg(int rsid,int padding, View.OnClickListener listener) {
        ImageView imageView = findViewById(R.id.img_common_right);
        // The same padding, in pixels, is applied on all four sides.
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(getResources().getDrawable(rsid));
        imageView.setOnClickListener(listener);
    }

    protected void setRightImg(int rsid) {
        ImageView imageView = findViewById(R.id.img_common_right);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(getResources().getDrawable(rsid));
    }

    protected void setDrawableBounds(Drawable drawable) {
        // A Drawable needs bounds before it can be drawn outside an ImageView, for example with
        // setCompoundDrawables. Here they are set to its minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    }

    protected Drawable getDrawableByRsid(int rsid) {
        return getResources().getDrawable(rsid);
    }

    public void onBackClick(final View v) {
        finish();
    }

    public abstract void onBaseCreate();

    public void onCreateBefore() {

    }

    public abstract void initControl();

    public abstract void initData();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Logged after super.onBackPressed, so the event is still sent while the activity is
        // finishing.
        logDeviceBack();
    }

    protected void logDeviceBack() {
        // Stays empty when the activity matches no listed type, and then no event is logged.
        String pageName = "";
        if (this instanceof EditShareActivity) {// 文件预览页面，按包类型区分页面名
            if (PackageConfigUtils.isPackageMaker()) {
                pageName = "PDFPreview2";
            } else {
                pageName = "editShare";
            }

        } else if (this instanceof SignaturePreviewActivity) {
            pageName = "sign";
        } else if (this instanceof SignatureActivity) {
            pageName = "handWrittenSign";
        } else if (this instanceof DoodleActivity) {
            // Types other than 1 or 2 leave pageName empty, so nothing is logged for them.
            int type = ((DoodleActivity) this).getDoodleTypeDoodle();
            // 1 = smudge, 2 = annotate
            if (type == 1) {
                pageName = "smudge";
            } else if (type == 2) {
                pageName = "annotate";
            }
        } else if (this instanceof OCRActivity) {
            pageName = "OCR";
        } else if (this instanceof VipActivity) {
            pageName = "VIP";
        }
        Bundle bundle = new Bundle();
        bundle.putString("pageName", pageName);
        if (!Utility.isNullOrEmpty(pageName)) {
            FirebaseUtils.logEvent("DEVICE_BACK_TAP", bundle);
        }
    }

    /**
     * Unlike the no-argument version, this logs through the scanner logger and logs even an empty
     * pageName.
     */
    protected void logDeviceBack(String pageName) {
        Bundle bundle = new Bundle();
        bundle.putString("pageName", pageName);
        FirebaseUtils.logEventScanner("DEVICE_BACK_TAP", bundle);
    }

    public void setSharedPreferences(String key, String value) {
        // Both preference helpers use the same file named "word". commit writes synchronously on
        // the calling thread, and its result is ignored.
        SharedPreferences setings = getSharedPreferences("word", MODE_PRIVATE);
        SharedPreferences.Editor seting = setings.edit();
        seting.putString(key, value);
        seting.commit();

    }

    public String getSharedPreferences(String key) {
        SharedPreferences setings = getSharedPreferences("word", MODE_PRIVATE);
        // Returns null when the key has never been stored.
        return setings.getString(key, null);
    }

    /**
     * add system choose file
     */
    protected void navPdfSystemChoose() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chosen PDF comes back in onActivityResult under RQ_BROWSE_FILE.
        startActivityForResult(intent, ConstValue.RQ_BROWSE_FILE);

    }


    public void showShared(String path) {
        FirebaseUtils.logEvent("POPUP_SHARE_DISPLAY");
        // The authority is the package name plus ".provider". It must match a FileProvider
        // declared for the app, otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(mCtx, this.getPackageName() + ".provider", new File(path));
        // Share results return to onActivityResult with request code RQ_SHARE.
        new Share2.Builder(this)
                .setContentType("*/*")
                .setTitle(getResources().getString(R.string.app_name)).setShareFileUri(uri)
                .setOnActivityResult(ConstValue.RQ_SHARE).build().shareBySystem();


    }

    /*add share pdf*/
    public static void showShared(Activity activity, String path) {
        // Static form for callers that are not subclasses. It behaves the same but takes the
        // Activity as an argument instead of using mCtx.
        FirebaseUtils.logEvent("POPUP_SHARE_DISPLAY");
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
        new Share2.Builder(activity)
                .setContentType("*/*")
                .setTitle(activity.getResources().getString(R.string.app_name)).setShareFileUri(uri)
                .setOnActivityResult(ConstValue.RQ_SHARE).build().shareBySystem();

    }

    // 单页
    public Bitmap createA4Page(Bitmap bitmap) {
        // The output page is always 2479 by 3508 pixels, whatever the input size.
        Bitmap newBitmap = Bitmap.createBitmap(2479, 3508, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawColor(Color.WHITE);
        // Centres the bitmap. For a 1000x800 bitmap: x = 1239.5 - 500 = 739.5 and y = 1754 - 400 =
        // 1354. A bitmap larger than the page gets negative offsets and is cropped on both sides.
        canvas.drawBitmap(bitmap, 2479 * 0.5f - bitmap.getWidth() * 0.5f, 3508 * 0.5f - bitmap.getHeight() * 0.5f, paint);
        canvas.save();
        return newBitmap;
    }

    //双页
    public Bitmap createDoubleA4page(List<Bitmap> bitmap) {
        Bitmap newBitmap = Bitmap.createBitmap(2479, 3508, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawColor(Color.WHITE);
        //求取竖直方向的高度

        int heightCount = 0;
        // Totals the stacked heights so the whole block can be centred vertically.
        for (Bitmap b : bitmap) {
            heightCount += b.getHeight();
        }
        // 我们预留220像素当做间距大小

        heightCount += 200 * 1.1;
        // Two 1000-pixel bitmaps: heightCount = 2220, so top = 1754 - 1110 = 644. The second
        // bitmap starts at 644 + 1000 + 220 = 1864 and ends at 2864, leaving 644 pixels below.
        float top = 3508 * 0.5f - heightCount * 0.5f;
        for (Bitmap b : bitmap) {
            canvas.drawBitmap(b, 2479 * 0.5f - b.getWidth() * 0.5f, top, paint);
            top += b.getHeight() + 200 * 1.1f;
        }
        canvas.save();
        return newBitmap;
    }
}
