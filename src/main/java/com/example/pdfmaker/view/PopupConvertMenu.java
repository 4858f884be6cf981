/*
 * Shows a PDF settings popup for one PdfFile, covering its name, an optional password, a white
 * margin, the quality and the orientation. showDialogView loads the file's PdfConfigModel and
 * binds every toggle to it. It also opens the quality and orientation dropdowns, which write into
 * that same model and then refresh the labels. Preview and convert both run savePdfConfig first,
 * which writes the name, the password and the config JSON through DBService. Preview then opens
 * EditShareActivity with the file's images, and convert hands control back through the caller's
 * onOk. Dismissing the main popup resets the activity background alpha to 1 and closes any
 * dropdown still open.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.JsonToEntity;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfConfigModel;
import com.example.pdfmaker.vo.PdfFile;

import java.util.ArrayList;

public class PopupConvertMenu extends BasePopupView {
    /**
     * File being edited; savePdfConfig writes the new name and password back into it as well as
     * into the database.
     */
    PdfFile mPdfFile;

    TextView tv_quality;
    TextView tv_orientation;
    /**
     * Each dropdown is built anew on every tap of its row, so these are null until first opened
     * and are null-checked before dismissal.
     */
    PopupWindow mPopupPdfQuality, mPopupOrientation;
    EditText et_name;
    /**
     * Model shared by all listeners. password and margin are 0/1 flags; quality and direction
     * index the three-entry label arrays, so they must stay within 0 to 2.
     */
    PdfConfigModel mPdfConfigModel;
    /**
     * Toggle state is read back by comparing an ImageView's drawable to these exact instances by
     * reference, so only these objects may be set on the toggle icons.
     */
    Drawable mDrawableOff;
    Drawable mDrawableOn;

    /**
     * Same reference-comparison scheme as the check drawables, used for the show/hide password
     * icon.
     */
    Drawable mDrawableEyeOn;
    Drawable mDrawableEyeOff;
    ImageView img_pwd_eye;


    EditText et_pwd;
    LinearLayout ll_pwd_input;
    View view_pwd_line;

    public PopupConvertMenu(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_convert_menu, null);
    }

    public void showDialogView(View anchorView, PdfFile file, BaseDialogView.IOnClickedCallback onClickedCallback) {
        super.showDialogView(anchorView, "#00000000", false);
        // The base class may leave mView null, in which case no view lookups or listeners are
        // attempted.
        if (mView == null) return;
        FirebaseUtils.logEventScanner("PDFSET_DISPLAY");
        mPdfFile = file;
        mPdfConfigModel = file.readPdfConfig();
        // Drawables are loaded once per show so that the later identity checks compare against the
        // same objects.
        mDrawableOn = mCtx.getResources().getDrawable(R.mipmap.ic_checked);
        mDrawableOff = mCtx.getResources().getDrawable(R.mipmap.ic_un_checked);
        mDrawableEyeOn = mCtx.getResources().getDrawable(R.mipmap.ic_password_visibile_eye);
        mDrawableEyeOff = mCtx.getResources().getDrawable(R.mipmap.ic_password_invisibile_eye);

        // resize the popup when the soft keyboard is shown
        getDlg().setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        getDlg().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ll_pwd_input = (LinearLayout) mView.findViewById(R.id.ll_pwd_input);
        et_pwd = (EditText) mView.findViewById(R.id.et_pwd);
        img_pwd_eye = (ImageView) mView.findViewById(R.id.img_pwd_eye);
        view_pwd_line = mView.findViewById(R.id.view_pwd_line);
        et_name = (EditText) mView.findViewById(R.id.et_name);

        ImageView img_clear = (ImageView) mView.findViewById(R.id.img_clear);
        img_clear.setOnClickListener(v -> et_name.setText(""));
        et_name.setText(file.fileName);
        // Fires on both gaining and losing focus, logging each time and closing any open quality
        // or orientation dropdown.
        et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                FirebaseUtils.logEventScanner("PDFSET_RENAME_TAP");
                try {
                    if (mPopupPdfQuality != null && mPopupPdfQuality.isShowing()) {
                        mPopupPdfQuality.dismiss();
                    }
                    if (mPopupOrientation != null && mPopupOrientation.isShowing()) {
                        mPopupOrientation.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        et_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                FirebaseUtils.logEventScanner("PDFSET_IMPUTPASSWORD_TAP");
            }
        });
        // With no stored password the flag is forced to 0, even if the saved config had it on, so
        // the password toggle starts unchecked.
        if (Utility.isNullOrEmpty(file.password)) {
            mPdfConfigModel.password = 0;
        } else {
            et_pwd.setText(file.password);
        }
        ImageView img_pwd = (ImageView) mView.findViewById(R.id.img_pwd);
        ImageView img_white_margin = (ImageView) mView.findViewById(R.id.img_white_margin);

        // The checked icon and the visible input row are applied together so that the drawable
        // state and the model agree from the start.
        if (mPdfConfigModel.password == 1) {
            img_pwd.setImageDrawable(mDrawableOn);
            showPwdInput();
        }
        if (mPdfConfigModel.margin == 1) {
            img_white_margin.setImageDrawable(mDrawableOn);
        }

        ImageView img_close = (ImageView) mView.findViewById(R.id.img_close);
        img_close.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PDFSET_BACK_TAP");
            dismiss();
        });

        LinearLayout ll_password = (LinearLayout) mView.findViewById(R.id.ll_password);
        ll_password.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("PDFSET_PASSWORD_TAP");
            // The current state comes from the icon identity, not from the model; turning it off
            // hides the input but leaves the typed text in et_pwd.
            if (img_pwd.getDrawable() == mDrawableOn) {
                img_pwd.setImageDrawable(mDrawableOff);
                mPdfConfigModel.password = 0;
                hiddenPwdInput();
            } else {
                img_pwd.setImageDrawable(mDrawableOn);
                mPdfConfigModel.password = 1;
                showPwdInput();
                // The keyboard request is posted 50 ms later rather than made inside the click,
                // after the input row has been made visible.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showInput(mCtx, et_pwd);
                    }
                }, 50);
            }
        });
        img_pwd_eye.setImageDrawable(mDrawableEyeOff);
        img_pwd_eye.setOnClickListener(view -> {
            // Eye-off means masked, so tapping switches to plain text via
            // HideReturnsTransformationMethod; the other branch masks again with
            // PasswordTransformationMethod.
            if (img_pwd_eye.getDrawable() == mDrawableEyeOff) {
                img_pwd_eye.setImageDrawable(mDrawableEyeOn);
                et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                img_pwd_eye.setImageDrawable(mDrawableEyeOff);
                et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        LinearLayout ll_white_margin = (LinearLayout) mView.findViewById(R.id.ll_white_margin);
        ll_white_margin.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("PDFSET_MARGINS_TAP");

            // Same drawable-identity toggle as the password row, flipping margin between 0 and 1.
            if (img_white_margin.getDrawable() == mDrawableOn) {
                img_white_margin.setImageDrawable(mDrawableOff);
                mPdfConfigModel.margin = 0;
            } else {
                img_white_margin.setImageDrawable(mDrawableOn);
                mPdfConfigModel.margin = 1;
            }
        });

        LinearLayout ll_quality = (LinearLayout) mView.findViewById(R.id.ll_quality);
        ll_quality.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("PDFSET_PDFQUALITY_TAP");
            // The quality dropdown is anchored to tv_pdf_quality rather than to the tapped row.
            showPdfQuality(mView.findViewById(R.id.tv_pdf_quality));
        });
        LinearLayout ll_orientation = (LinearLayout) mView.findViewById(R.id.ll_orientation);
        ll_orientation.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("PDFSET_ORIENTATION_TAP");
            showPdfOrientation(mView.findViewById(R.id.tv_orientation_0));
        });
        tv_quality = (TextView) mView.findViewById(R.id.tv_quality);
        tv_orientation = (TextView) mView.findViewById(R.id.tv_orientation);

        TextView tv_preview = (TextView) mView.findViewById(R.id.tv_preview);
        // Config is saved before navigating, so the image list is then fetched by file id and
        // passed with the updated PdfFile.
        tv_preview.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("PDFSET_PREVIEW_TAP");
            savePdfConfig();
            ArrayList<ImageFile> imageFileLists = (ArrayList<ImageFile>) DBService.getInstance().getImageFileLists(mPdfFile.id);
            EditShareActivity.navThis(mCtx, imageFileLists, mPdfFile);
        });
        TextView tv_convert_pdf = (TextView) mView.findViewById(R.id.tv_convert_pdf);
        // Saves first, then lets the caller run the conversion through onOk.
        tv_convert_pdf.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("PDFSET_CONVERT_TAP");
            savePdfConfig();
            onClickedCallback.onOk();
        });
        // Replaces any dismiss listener, restoring full background alpha and closing child
        // dropdowns that would otherwise outlive the main popup.
        getDlg().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha((Activity) mCtx, 1f);
                try {
                    if (mPopupPdfQuality != null && mPopupPdfQuality.isShowing()) {
                        mPopupPdfQuality.dismiss();
                    }
                    if (mPopupOrientation != null && mPopupOrientation.isShowing()) {
                        mPopupOrientation.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Labels are filled from the model after it has been read and possibly adjusted above.
        setQualityValue();
        setOrientationValue();
    }

    private void hiddenPwdInput() {
        ll_pwd_input.setVisibility(View.GONE);
        view_pwd_line.setVisibility(View.GONE);
    }

    private void showPwdInput() {
        ll_pwd_input.setVisibility(View.VISIBLE);
        view_pwd_line.setVisibility(View.VISIBLE);
    }

    /**
     * The label is picked by index: for example, quality 1 shows the medium string followed by
     * ":70%". Any value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    private void setQualityValue() {
        final String[] pdfQuality = {
                mCtx.getResources().getString(R.string.quality_original) + ":100%",
                mCtx.getResources().getString(R.string.quality_medium) + ":70%",
                mCtx.getResources().getString(R.string.quality_low) + ":50%"};
        tv_quality.setText(pdfQuality[mPdfConfigModel.quality]);
    }

    /**
     * Index 0 is auto, 1 portrait and 2 landscape, read from direction.
     */
    private void setOrientationValue() {
        final String[] pdfOrientation = {
                mCtx.getResources().getString(R.string.auto),
                mCtx.getResources().getString(R.string.orientation_portait),
                mCtx.getResources().getString(R.string.orientation_landscape)};
        tv_orientation.setText(pdfOrientation[mPdfConfigModel.direction]);
    }

    /**
     * Hides the name keyboard and builds a new dropdown. It returns without showing if the
     * activity is finishing or the anchor has no window token yet. Any Throwable is swallowed, so
     * a failure simply shows nothing.
     */
    private void showPdfQuality(View v) {
        try {
            Utility.hiddenInput(mCtx, et_name);
            mPopupPdfQuality = new PopupWindow(mCtx);
            mPopupPdfQuality.setBackgroundDrawable(new BitmapDrawable());
            View view = LayoutInflater.from(mCtx).inflate(R.layout.popup_pdf_quality, null);
            if (((Activity) mCtx).isFinishing()) {
                return;
            }
            if (v.getWindowToken() == null) {
                return;
            }
            mPopupPdfQuality.setContentView(view);
            mPopupPdfQuality.setOutsideTouchable(true);
            // The dropdown sits 130 dp left of and 42 dp above the anchor, with gravity RIGHT.
            mPopupPdfQuality.showAsDropDown(v, -Utility.dip2px(mCtx, 130), -Utility.dip2px(mCtx, 42), Gravity.RIGHT);
            TextView tv_original = (TextView) view.findViewById(R.id.tv_original);
            TextView tv_medium = (TextView) view.findViewById(R.id.tv_medium);
            TextView tv_low = (TextView) view.findViewById(R.id.tv_low);
            tv_original.setText(mCtx.getResources().getString(R.string.quality_original) + ":100%");
            tv_medium.setText(mCtx.getResources().getString(R.string.quality_medium) + ":70%");
            tv_low.setText(mCtx.getResources().getString(R.string.quality_low) + ":50%");
            View ll_original = view.findViewById(R.id.ll_original);
            View ll_medium = view.findViewById(R.id.ll_medium);
            View ll_low = view.findViewById(R.id.ll_low);
            // All three rows share the same listener logic; each row's tag carries its quality
            // index.
            ll_original.setOnClickListener(onPdfQualityOnClicked());
            ll_medium.setOnClickListener(onPdfQualityOnClicked());
            ll_low.setOnClickListener(onPdfQualityOnClicked());
        } catch (Throwable t) {
        }
    }

    /**
     * The tag is converted to an int and stored as the quality. The switch only chooses which
     * event to log, so a tag outside 0 to 2 is still stored and would break setQualityValue. For
     * example, tag 2 sets quality 2 and shows the low ":50%" label.
     */
    private View.OnClickListener onPdfQualityOnClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tag = Utility.getSafeInt32(view.getTag());
                switch (tag) {
                    case 0:
                        FirebaseUtils.logEventScanner("PDFSET_PDFQUALITY_ORIGINAL_TAP");
                        break;
                    case 1:
                        FirebaseUtils.logEventScanner("PDFSET_PDFQUALITY_MEDIUM_TAP");
                        break;
                    case 2:
                        FirebaseUtils.logEventScanner("PDFSET_PDFQUALITY_LOW_TAP");
                        break;
                }
                mPdfConfigModel.quality = tag;
                setQualityValue();
                mPopupPdfQuality.dismiss();
            }
        };
    }

    /**
     * Mirrors showPdfQuality for orientation: same keyboard hiding, finishing and window-token
     * guards, and swallowed errors.
     */
    private void showPdfOrientation(View v) {
        try {
            Utility.hiddenInput(mCtx, et_name);
            mPopupOrientation = new PopupWindow(mCtx);
            mPopupOrientation.setBackgroundDrawable(new BitmapDrawable());
            View view = LayoutInflater.from(mCtx).inflate(R.layout.popup_pdf_orientation, null);
            if (((Activity) mCtx).isFinishing()) {
                return;
            }
            if (v.getWindowToken() == null) {
                return;
            }
            mPopupOrientation.setContentView(view);
            mPopupOrientation.setOutsideTouchable(true);
            // Offset 130 dp left and 48 dp up from the anchor, with RIGHT gravity.
            mPopupOrientation.showAsDropDown(v, -Utility.dip2px(mCtx, 130), -Utility.dip2px(mCtx, 48), Gravity.RIGHT);

            View ll_orientation_auto = view.findViewById(R.id.ll_orientation_auto);
            View ll_orientation_portrait = view.findViewById(R.id.ll_orientation_portrait);
            View ll_orientation_landscape = view.findViewById(R.id.ll_orientation_landscape);
            ll_orientation_auto.setOnClickListener(onPdfOrientationOnClicked());
            ll_orientation_portrait.setOnClickListener(onPdfOrientationOnClicked());
            ll_orientation_landscape.setOnClickListener(onPdfOrientationOnClicked());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }
    }

    /**
     * Stores the tapped row's tag as direction (0 auto, 1 portrait, 2 landscape, going by the
     * logged event names), refreshes the label and closes the dropdown.
     */
    private View.OnClickListener onPdfOrientationOnClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tag = Utility.getSafeInt32(view.getTag());
                switch (tag) {
                    case 0:
                        FirebaseUtils.logEventScanner("PDFSET_ORIENTATION_AUTO_TAP");
                        break;
                    case 1:
                        FirebaseUtils.logEventScanner("PDFSET_ORIENTATION_PORTRAIT_TAP");
                        break;
                    case 2:
                        FirebaseUtils.logEventScanner("PDFSET_ORIENTATION_LANDSCAPE_TAP");
                        break;
                }
                mPdfConfigModel.direction = tag;
                setOrientationValue();
                mPopupOrientation.dismiss();
            }
        };
    }

    /**
     * Persists the popup state before preview or convert.
     */
    private void savePdfConfig() {
        // An enabled password with an empty field is turned off, so an empty password is never
        // stored.
        if (mPdfConfigModel.password == 1 && Utility.isNullOrEmpty(et_pwd.getText().toString())) {
            mPdfConfigModel.password = 0;
        }
        // An empty name is ignored and the previous name is kept.
        if (!Utility.isNullOrEmpty(et_name.getText().toString())) {
            mPdfFile.fileName = et_name.getText().toString();
            DBService.getInstance().updatePdfName(mPdfFile.fileName, mPdfFile.id);
        }
        // Only an enabled password is written; turning the toggle off does not clear
        // mPdfFile.password here.
        if (mPdfConfigModel.password == 1) {
            mPdfFile.password = et_pwd.getText().toString();
            DBService.getInstance().updatePwd(mPdfFile.password, mPdfFile.id);
        }
        // The whole model is stored as JSON against the file id and is also handed to
        // PdfConfigModel.savePdfSettingConfig.
        DBService.getInstance().updatePdfConfig(JsonToEntity.entityToJson(mPdfConfigModel), mPdfFile.id);
        PdfConfigModel.savePdfSettingConfig(mPdfConfigModel);
    }

}
