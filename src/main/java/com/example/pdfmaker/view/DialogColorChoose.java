/*
 * Dialog for picking a color in two steps, from a row of base colors and then a row of shade
 * cells. Tapping a base color outlines it and repaints the shade row from the table built by
 * initColorMaps, keyed by that base color's tag. Tapping a shade shows its check mark. OK returns
 * the tag of the checked shade, and any other dismissal reports onCancel through the dialog's
 * dismiss listener.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;

import java.util.HashMap;
import java.util.Map;

public class DialogColorChoose extends BaseDialogView {

    public interface IOnColorChoosedCallback {
        void onChoosedColor(String sHexColor);
        void onCancel();
    }

    LinearLayout ll_color_container;
    LinearLayout ll_gradient_container;
    /**
     * Maps a base color hex, written exactly as in a swatch tag, to its six shades running from
     * white to darkest.
     */
    Map<String, String[]> dctColorLists = new HashMap<>();

    public DialogColorChoose(Context ctx) {
        super(ctx);
    }

    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_color_choose, null);
    }

    public void showDialogView(IOnColorChoosedCallback colorChoosedCallback) {
        // Shows first so that mView and mDlg exist; getView always inflates, so both are set here.
        super.showDialogView();

        LinearLayout ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        ll_container.getLayoutParams().width = (int) (0.8f * mCtx.getResources().getDisplayMetrics().widthPixels);

        ImageView img_close = (ImageView) mView.findViewById(R.id.img_close);
        img_close.setOnClickListener(v -> {
            dismiss();
        });

        ll_color_container = (LinearLayout) mView.findViewById(R.id.ll_color_container);
        // Each base swatch is a LinearLayout whose first child carries both the color tag and the
        // selection border.
        for (int i = 0; i < ll_color_container.getChildCount(); i++) {
            View child = ll_color_container.getChildAt(i);
            child.setOnClickListener(v -> {
                resetColorBorder();

                setColorBorder(v);
            });
        }

        ll_gradient_container = (LinearLayout) mView.findViewById(R.id.ll_gradient_container);
        // Shade cells are RelativeLayouts whose first child is the check mark and whose tag is set
        // when a base color is chosen.
        for (int i = 0; i < ll_gradient_container.getChildCount(); i++) {
            View child = ll_gradient_container.getChildAt(i);
            child.setOnClickListener(v -> {
                resetGradient();

                setGradient(v);
            });
        }

        TextView tv_ok = (TextView) mView.findViewById(R.id.tv_ok);
        // OK clears the dismiss listener before dismissing, so only onChoosedColor fires on OK.
        // The close icon and outside taps fire onCancel alone.
        tv_ok.setOnClickListener(v -> {
            getDlg().setOnDismissListener(null);
            dismiss();
            if (colorChoosedCallback != null) {
                colorChoosedCallback.onChoosedColor(getHexColor());
            }
        });

        // The back key also reaches this listener, because the base dialog is cancelable.
        getDlg().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();

                if (colorChoosedCallback != null) {
                    colorChoosedCallback.onCancel();
                }
            }
        });

        // The table is filled after the listeners are set but before any tap can read it.
        initColorMaps();
    }

    private void initColorMaps() {
        String[] gradientGrey = {"#FFFFFF", "#D2D4D6", "#A5A9AD", "#A5A9AD", "#4C545C", "#1F2933"};
        dctColorLists.put("#1F2933", gradientGrey);

        String[] gradientRed = {"#FFFFFF", "#FED2D2", "#FCA4A4", "#FB7777", "#FA4A4A", "#DB2323"};
        dctColorLists.put("#FA4A4A", gradientRed);

        String[] gradientOrage = {"#FFFFFF", "#FFEECC", "#FFDD99", "#FFCC67", "#FFBB34", "#DF9A0E"};
        dctColorLists.put("#FFBB34", gradientOrage);

        String[] gradientGreen = {"#FFFFFF", "#CEF1DE", "#9EE3BC", "#6ED59B", "#3DC77A", "#1BA85A"};
        dctColorLists.put("#3DC77A", gradientGreen);

        String[] gradientBlue = {"#FFFFFF", "#C9DFF8", "#93BEF2", "#5E9EEC", "#287EE5", "#075EC7"};
        dctColorLists.put("#287EE5", gradientBlue);

        String[] gradientPurple = {"#FFFFFF", "#E4D9FC", "#CAB2F8", "#B08CF5", "#9566F2", "#6E3BD4"};
        dctColorLists.put("#9566F2", gradientPurple);
    }
    private void resetColorBorder() {
        for (int i = 0; i < ll_color_container.getChildCount(); i++) {
            LinearLayout child = (LinearLayout) ll_color_container.getChildAt(i);
            child.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void setColorBorder(View v) {
        LinearLayout child = (LinearLayout) v;
        View imgColor = child.getChildAt(0);
        // The outline is the background of the swatch's first child, and resetColorBorder clears
        // it to transparent.
        imgColor.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.shape_border_blue_4));

        String sHexColor = Utility.getSafeString(imgColor.getTag());
        // Switching base color keeps whatever shade is checked, so OK then returns the new color's
        // shade at that same position.
        resetGradientColor(sHexColor);
    }

    private String getHexColor() {
        for (int i = 0; i < ll_gradient_container.getChildCount(); i++) {
            RelativeLayout child = (RelativeLayout) ll_gradient_container.getChildAt(i);
            View imgSelect = child.getChildAt(0);
            // Returns the tag of the first checked shade; with none checked it falls back to
            // white.
            if (imgSelect.getVisibility() == View.VISIBLE) {
                return Utility.getSafeString(child.getTag());
            }
        }

        return "#ffffff";
    }
    private void resetGradientColor(String sHexColor) {
        // Cell i gets shade i, so the shade row must have at most six children and the tag must be
        // a key in the table. For example, base #FA4A4A paints cell 3 with #FB7777.
        String[] gradienColors = dctColorLists.get(sHexColor);
        for (int i = 0; i < ll_gradient_container.getChildCount(); i++) {
            View child = ll_gradient_container.getChildAt(i);

            child.setTag(gradienColors[i]);
            child.setBackgroundColor(Color.parseColor(gradienColors[i]));
        }
    }
    private void resetGradient() {
        for (int i = 0; i < ll_gradient_container.getChildCount(); i++) {
            RelativeLayout child = (RelativeLayout) ll_gradient_container.getChildAt(i);
            View imgSet = child.getChildAt(0);
            imgSet.setVisibility(View.INVISIBLE);
        }
    }

    private void setGradient(View v) {
        RelativeLayout child = (RelativeLayout) v;
        View imgSet = child.getChildAt(0);
        imgSet.setVisibility(View.VISIBLE);
    }
}
