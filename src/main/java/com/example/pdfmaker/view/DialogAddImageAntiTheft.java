/*
 * Dialog for editing an image watermark's text, size, transparency and color. showDialogView fills
 * the controls from the model it is given, or from a new model with black color when none is
 * given. The color row, both sliders and the buttons all read and write that one model object. OK
 * copies the text and slider values into the model and passes that same instance to the callback,
 * while cancel only closes. Most interactions also log an analytics event.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageAntiTheftConfigModel;
import com.google.android.material.slider.Slider;

public class DialogAddImageAntiTheft extends BaseDialogView {

    public interface IOnAddImageAntiThefeCallback {
        void onOk(ImageAntiTheftConfigModel antiTheftConfigModel);
    }

    /**
     * The model being edited; when the caller passes one, that object itself is changed in place.
     */
    ImageAntiTheftConfigModel mImageAntiTheftConfigModel;
    /**
     * Row of color swatches, where each child's tag holds its hex color string.
     */
    LinearLayout ll_color_container;

    public DialogAddImageAntiTheft(Context ctx) {
        super(ctx);
    }

    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_anti_theft, null);
    }

    public void showDialogView(ImageAntiTheftConfigModel imageAntiTheftConfigModel, IOnAddImageAntiThefeCallback clickCallback) {

        FirebaseUtils.logEvent("POPUP_ANTITHEFT_DISPLAY");

        // Shows first so that mView exists for the lookups below; getView here always inflates, so
        // mView is set.
        super.showDialogView();
        mImageAntiTheftConfigModel = imageAntiTheftConfigModel;

        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        EditText et_content = mView.findViewById(R.id.et_content);
        Slider slide_size = mView.findViewById(R.id.slide_size);
        Slider slide_transparent = mView.findViewById(R.id.slide_transparent);
        ll_color_container = mView.findViewById(R.id.ll_color_container);

        TextView tv_size = mView.findViewById(R.id.tv_size);
        TextView tv_transparency = mView.findViewById(R.id.tv_transparency);

        // Content width is 80% of screen width, for example 864 pixels on a 1080-pixel screen.
        ll_container.getLayoutParams().width = (int) (0.8 * mCtx.getResources().getDisplayMetrics().widthPixels);

        // Firebase
        et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Logs on every focus change, whether focus is gained or lost.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                FirebaseUtils.logEvent("POPUP_ANTITHEFT_REMAME_TAP");
            }
        });

        et_content.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_ANTITHEFT_REMAME_TAP");
        });

        // Firebase
        slide_size.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                // Shows the size value as a whole percent; for example 42.7 is truncated and shown
                // as 42%.
                tv_size.setText((int) value + "%");
            }
        });

        slide_size.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Logs once per touch, at ACTION_DOWN, and returning false lets the slider still
                // handle the drag.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    FirebaseUtils.logEvent("POPUP_ANTITHEFT_SIZE_DRAG");
                }

                return false;
            }
        });

        // Firebase
        slide_transparent.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                // Transparency uses a 0–255 scale shown as a percent: 128 gives 128/255*100 =
                // 50.19, which is truncated to 50%.
                tv_transparency.setText((int) ((value / 255f) * 100) + "%");
            }
        });

        slide_transparent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    FirebaseUtils.logEvent("POPUP_ANTITHEFT_TRANSPARENCY_TAP");
                }

                return false;
            }
        });

        // With no model given, the sliders keep their layout defaults and only the color is set.
        if (mImageAntiTheftConfigModel != null) {
            et_content.setText(mImageAntiTheftConfigModel.content);
            slide_size.setValue(mImageAntiTheftConfigModel.fontSize);
            slide_transparent.setValue(mImageAntiTheftConfigModel.transparency);
        } else {
            mImageAntiTheftConfigModel = new ImageAntiTheftConfigModel();
            mImageAntiTheftConfigModel.hexColor = "#000000";
        }

        // Marks the swatch whose tag equals the model's color; the match is an exact,
        // case-sensitive string comparison.
        resetColorSelected(mImageAntiTheftConfigModel.hexColor);

        // Each swatch gets its own listener, which updates the model color and the check marks.
        for (int i = 0; i < ll_color_container.getChildCount(); i++) {
            ll_color_container.getChildAt(i).setOnClickListener(color_onClicked());
        }

        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_ANTITHEFT_CANCEL_TAP");

            dismiss();
        });

        TextView tv_ok = mView.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_ANTITHEFT_OK_TAP");
            String content = et_content.getText().toString();
            // Empty text shows an error and keeps the dialog open without changing the model.
            if (Utility.isNullOrEmpty(content)) {
                Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.input_watermark));
                return;
            }

            // Slider floats are truncated to ints before being stored.
            int nTransparency = (int) slide_transparent.getValue();
            mImageAntiTheftConfigModel.content = content;
            mImageAntiTheftConfigModel.fontSize = (int) slide_size.getValue();
            mImageAntiTheftConfigModel.transparency = nTransparency;

            // The callback runs before dismiss and receives the same model instance that was
            // edited.
            clickCallback.onOk(mImageAntiTheftConfigModel);
            dismiss();
        });
    }

    private void resetColorSelected(String selectedColor) {
        for (int i = 0; i < ll_color_container.getChildCount(); i++) {
            // Each swatch must be a RelativeLayout whose first child is a CardView, and that
            // CardView's first child is the check-mark ImageView.
            RelativeLayout childItem = (RelativeLayout) ll_color_container.getChildAt(i);
            if (childItem == null) continue;

            String sTag = Utility.getSafeString(childItem.getTag());

            CardView cardView = (CardView) childItem.getChildAt(0);
            ImageView imgView = (ImageView) cardView.getChildAt(0);
            if (sTag.equals(selectedColor)) {
                imgView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the mark's layout space while hiding it.
                imgView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private View.OnClickListener color_onClicked() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RelativeLayout relativeLayout = (RelativeLayout) v;
                // The tapped swatch's tag becomes the model color before the check marks are
                // refreshed.
                mImageAntiTheftConfigModel.hexColor = Utility.getSafeString(relativeLayout.getTag());

                resetColorSelected(mImageAntiTheftConfigModel.hexColor);

                // This name is used only for the analytics event, and any color not in this list
                // is reported as black.
                String sColorSelected;
                if ("#000000".equals(mImageAntiTheftConfigModel.hexColor)) {
                    sColorSelected = "black";
                } else if ("#ffffff".equals(mImageAntiTheftConfigModel.hexColor)) {
                    sColorSelected = "white";
                } else if ("#21b18b".equals(mImageAntiTheftConfigModel.hexColor)) {
                    sColorSelected = "green";
                } else if ("#fd8011".equals(mImageAntiTheftConfigModel.hexColor)) {
                    sColorSelected = "orange";
                } else if ("#fc484e".equals(mImageAntiTheftConfigModel.hexColor)) {
                    sColorSelected = "red";
                } else if ("#116cee".equals(mImageAntiTheftConfigModel.hexColor)) {
                    sColorSelected = "blue";
                } else {
                    sColorSelected = "black";
                }

                Bundle bundle = new Bundle();
                bundle.putString("color", sColorSelected);
                FirebaseUtils.logEvent("POPUP_ANTITHEFT_COLOR_TAP", bundle);
            }
        };
    }
}
