/*
 * Shows and edits the per-document PDF settings (password, page numbering, orientation, page size,
 * quality and margin) for one PdfFile passed in through the launching Intent. initData loads the
 * file's PdfConfigModel once, and every click handler, dialog and refresh method then reads or
 * changes that single shared object. Page size is chosen on a separate screen and comes back
 * through onActivityResult. The config is written to the database only when the user leaves by the
 * toolbar back button or the device back key, and that same exit returns the file to the caller as
 * an OK result.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.JsonToEntity;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.PdfConfigModel;
import com.example.pdfmaker.vo.PdfFile;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.activity_pdf_setting)
public class PdfSettingActivity extends BaseFragmentActivity {

    /**
     * The context is cast to Activity, so callers must pass an Activity; the result reaches the
     * caller's onActivityResult under RQ_PDF_SETTING.
     */
    public static void navThis(Context context, PdfFile pdfFile){
        Intent intent = new Intent(context, PdfSettingActivity.class);
        intent.putExtra("pdfFile", pdfFile);
        ((Activity) context).startActivityForResult(intent, ConstValue.RQ_PDF_SETTING);
    }

    @ViewInject(R.id.ll_pdf_password)
    LinearLayout ll_pdf_password;
    @ViewInject(R.id.ll_pdf_page_number)
    LinearLayout ll_pdf_page_number;
    @ViewInject(R.id.ll_pdf_page_direction)
    LinearLayout ll_pdf_page_direction;
    @ViewInject(R.id.ll_pdf_page_size)
    LinearLayout ll_pdf_page_size;
    @ViewInject(R.id.ll_pdf_page_quality)
    LinearLayout ll_pdf_page_quality;
    @ViewInject(R.id.switch_margin)
    Switch switch_margin;

    @ViewInject(R.id.tv_page_num_subtitle)
    TextView tv_page_num_subtitle;
    @ViewInject(R.id.tv_pdf_direction_subtitle)
    TextView tv_pdf_direction_subtitle;
    @ViewInject(R.id.tv_pagesize_subtitle)
    TextView tv_pagesize_subtitle;
    @ViewInject(R.id.tv_pdf_quality_subtitle)
    TextView tv_pdf_quality_subtitle;

    /**
     * Null when the Intent has no "pdfFile" extra, which initData reports with an error toast.
     */
    PdfFile mPdfFile;
    /**
     * Shared by the dialogs, the margin switch and the refresh methods; it is set in initData, so
     * it stays null if no file was passed.
     */
    PdfConfigModel mPdfConfigModel;

    @Override
    public void onBaseCreate() {
        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
    }



    @Override
    public void initControl() {
        FirebaseUtils.logEventScanner("PDFSET_DISPLAY");
        setStatusTitle(getResources().getString(R.string.pdf_setting));
        ll_pdf_password.setOnClickListener(v->{
            FirebaseUtils.logEventScanner("PDFSET_PASSWORD_TAP");
            // With no password yet the plain set-password dialog is shown, otherwise the tips
            // variant; both end in resetPasswordSuccess with the entered value.
            if(Utility.isNullOrEmpty(mPdfFile.password)){
                ViewUtils.showResetPwd(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                    @Override
                    public void onOk(String pwd) {
                        resetPasswordSuccess(pwd,mPdfFile);
                    }
                });
            }else{
                ViewUtils.showResetPwdTips(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                    @Override
                    public void onOk(String pwd) {
                        resetPasswordSuccess(pwd,mPdfFile);
                    }
                });
            }

        });
        ll_pdf_page_number.setOnClickListener(v->{
            FirebaseUtils.logEventScanner("PDFSET_PDFNUMBER_TAP");
            // Page numbering is open only to VIP users; others are sent to VipActivity with
            // "PdfSetting" as the source tag.
            if (GlobalSetting.isVip) {
                ViewUtils.showPdfNumber(mCtx, mPdfConfigModel, new BaseDialogView.IOnClickedWithObjectParamCallback() {
                    @Override
                    public void onOk(Object o) {
                        // The refresh re-reads mPdfConfigModel, so the subtitle shows whatever the
                        // dialog left in that shared object.
                        refreshPageNum();
                    }
                });
            }else {
                VipActivity.navThis(mCtx,"PdfSetting");
            }
        });
        ll_pdf_page_direction.setOnClickListener(v->{
            FirebaseUtils.logEventScanner("PDFSET_DIRECTION_TAP");
            ViewUtils.showPdfDirection(mCtx, mPdfConfigModel, new BaseDialogView.IOnClickedWithObjectParamCallback() {
                @Override
                public void onOk(Object o) {
                    refreshPdfDirection();
                }
            });
        });
        ll_pdf_page_size.setOnClickListener(v->{
            FirebaseUtils.logEventScanner("PDFSET_PAGESIZE_TAP");
            // The chosen size comes back in onActivityResult, not through a callback.
            PdfPageSizeActivity.navThis(mCtx, mPdfConfigModel);
        });
        ll_pdf_page_quality.setOnClickListener(v->{
            FirebaseUtils.logEventScanner("PDFSET_PDFQUALITY_TAP");
            ViewUtils.showPdfQuality(mCtx, mPdfConfigModel, new BaseDialogView.IOnClickedWithObjectParamCallback() {
                @Override
                public void onOk(Object o) {
                    refreshPdfQuality();
                }
            });
        });
        switch_margin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Margin is kept as an int flag: 1 when on, 0 when off.
                mPdfConfigModel.margin = isChecked ? 1 : 0;
                if (isChecked){
                    FirebaseUtils.logEventScanner("PDFSET_MARGIN_OPEN");
                }else {
                    FirebaseUtils.logEventScanner("PDFSET_MARGIN_CLOSED");
                }
            }
        });
    }

    @Override
    public void initData() {
        if(mPdfFile == null) {
            Utility.toastMakeError(mCtx, getResources().getString(R.string.file_no_exist));
            return;
        }
        mPdfConfigModel = mPdfFile.readPdfConfig();
        // Entry 0 is the colour for the checked state and entry 1 the default, matching the order
        // of the states array.
        int[] colorIntArray = new int[]{
                Color.parseColor("#FF297EE6"),Color.parseColor("#FFA6ACB3")
        };
        // The empty state set matches every state, so it must come last; placed first, it would
        // win and the checked colour would never show.
        int [][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        ColorStateList colorStateList = new ColorStateList(states,colorIntArray);
        int[] colorIntArray1 = new int[]{
                Color.parseColor("#297EE6"),Color.parseColor("#A6ACB3")
        };

        // Switch thumb and track tint lists are available only from API 23, so older devices keep
        // the default switch colours.
        if(Build.VERSION.SDK_INT >= 23) {
            switch_margin.setThumbTintList(colorStateList);
            ColorStateList colorStateList1 = new ColorStateList(states,colorIntArray1);
            switch_margin.setTrackTintList(colorStateList1);
        }
        refreshPageNum();
        refreshPdfDirection();
        refreshPdfQuality();
        refreshPdfPageSize();
        // setChecked fires the listener from initControl if it is registered by then, which writes
        // margin 1 again and logs the open event; a margin of 0 leaves the switch in its layout
        // state.
        if(mPdfConfigModel.margin == 1){
            switch_margin.setChecked(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 272: result from the page size screen
        if(resultCode == Activity.RESULT_OK && requestCode == ConstValue.RQ_PDF_SIZE && data != null){
            PdfConfigModel pdfConfigModel = (PdfConfigModel) data.getSerializableExtra("pdfConfig");
            // Only pageSize is copied from the returned config, so unsaved edits to the other
            // fields in this screen are kept.
            mPdfConfigModel.pageSize = pdfConfigModel.pageSize;
            refreshPdfPageSize();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    final void refreshPageNum() {
        String[] pdfPageNumArray = mCtx.getResources().getStringArray(R.array.array_page_number_item);
        // The stored value is used directly as an array index, so it must stay within the resource
        // array; a value of 0 shows the first entry.
        tv_page_num_subtitle.setText(pdfPageNumArray[mPdfConfigModel.number]);
    }

    final void refreshPdfDirection() {
        String[] pdfDirectionArray = mCtx.getResources().getStringArray(R.array.array_pdf_direction);
        tv_pdf_direction_subtitle.setText(pdfDirectionArray[mPdfConfigModel.direction]);
    }

    final void refreshPdfQuality() {
        String[] pdfQualityArray = mCtx.getResources().getStringArray(R.array.array_pdf_quality);
        tv_pdf_quality_subtitle.setText(pdfQualityArray[mPdfConfigModel.quality]);
    }

    private void refreshPdfPageSize() {
        String[] pdfPageSize = mCtx.getResources().getStringArray(R.array.arrayPdfPageSize);
        // The first entry whose text starts with the stored pageSize wins, so entry order matters;
        // if none matches, the subtitle is left unchanged.
        for (String item : pdfPageSize) {
            if (item.startsWith(mPdfConfigModel.pageSize)) {
                // Commas in the matched entry are shown as spaces, so "A,B" is displayed as "A B".
                tv_pagesize_subtitle.setText(item.replace(",", " "));
                break;
            }
        }
    }

    /**
     * The password is saved to the database at once, unlike the other settings, and the in-memory
     * PdfFile is updated so the result Intent carries it.
     */
    final void resetPasswordSuccess(String pwd, PdfFile pdfFile){
        DBService.getInstance().updatePwd(pwd, pdfFile.id);
        pdfFile.password = pwd;
        Utility.toastMakeSuccess(mCtx,mCtx.getResources().getString(R.string.password_reset_success));
    }

    private void savePdfConfig() {
        // Without a file there is no config to save.
        if (mPdfFile == null) {
            return;
        }
        // The config is stored as JSON in the file's row by its id, and also passed to
        // PdfConfigModel.savePdfSettingConfig.
        DBService.getInstance().updatePdfConfig(JsonToEntity.entityToJson(mPdfConfigModel), mPdfFile.id);
        PdfConfigModel.savePdfSettingConfig(mPdfConfigModel);
    }

    @Override
    public void onBackClick(View v) {
        FirebaseUtils.logEventScanner("PDFSET_BACK_TAP");
        // Leaving by any other route skips this save, so edits made on this screen are not stored.
        savePdfConfig();
        Intent intent = new Intent();
        intent.putExtra("pdfFile", mPdfFile);
        // The result is set before super finishes the screen, so the caller receives it.
        this.setResult(Activity.RESULT_OK, intent);
        super.onBackClick(v);
    }



    @Override
    public void onBackPressed() {
        logDeviceBack("PDFSetting");
        // Same save and result as onBackClick, for the device back key.
        savePdfConfig();
        Intent intent = new Intent();
        intent.putExtra("pdfFile", mPdfFile);
        this.setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }
}
