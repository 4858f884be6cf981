/*
 * Builds a row of circular color swatches inside a caller-supplied LinearLayout and tracks which
 * one is chosen. initColor inflates one item per color string and tags each item with that string.
 * It wires a click handler that returns every swatch to the unselected look through resetItem,
 * then enlarges and outlines the tapped swatch and passes its string to the callback.
 * setCurrentIndex and getFirstHexColor read the container that initColor stores, so initColor has
 * to run first.
 */
package com.example.pdfmaker.view.helper;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;

public class ColorHelper {

    /**
     * Marker entry in the color array. It is never passed to Color.parseColor; its item shows the
     * sweep gradient view instead, and the marker string itself is what the callback receives when
     * that swatch is tapped.
     */
    public static String GRADIENT_COLOR = "gradient_color";

    Activity mActivity;
    LinearLayout mLlContainer;

    public ColorHelper(Activity context) {
        this.mActivity = context;
    }

    public void initColor(String[] arrColors, int positionSet, LinearLayout ll_container, IOnColorCallback onColorCallback) {
        mLlContainer = ll_container;
        ll_container.removeAllViews();
        // Diameter of the chosen swatch in pixels. Unselected swatches are 18dp in resetItem, so
        // the selection grows by 2dp, and a radius of half the size keeps it a circle: 20dp gives
        // a radius of 10dp.
        int size_selected = Utility.dip2px(mActivity, 20);

        for (String color : arrColors) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_color, null);

            CardView cv_color = view.findViewById(R.id.cv_color);
            if (GRADIENT_COLOR.equals(color)) {
                SweepGradientView sweep_view = view.findViewById(R.id.sweep_view);
                sweep_view.setVisibility(View.VISIBLE);
            } else {
                cv_color.setCardBackgroundColor(Color.parseColor(color));
            }
            // The tag on the item view is what the click handler and getFirstHexColor read back.
            cv_color.setTag(color);
            view.setTag(color);
            view.setOnClickListener(v -> {
                // Resetting every item first leaves only the tapped swatch enlarged and outlined.
                resetItem(ll_container);

                RelativeLayout ll_color_container = v.findViewById(R.id.ll_color_container);
                ll_color_container.setBackground(mActivity.getResources().getDrawable(R.drawable.shape_border_circle_white_w2));

                CardView cv_color1 = v.findViewById(R.id.cv_color);

                ViewGroup.LayoutParams layoutParams = cv_color1.getLayoutParams();
                layoutParams.width = size_selected;
                layoutParams.height = size_selected;

                cv_color1.setLayoutParams(layoutParams);
                cv_color1.setRadius(size_selected * 0.5f);

                SweepGradientView sweep_view = view.findViewById(R.id.sweep_view);

                // Only the gradient item has a visible sweep view, so only that item's sweep view
                // is enlarged here.
                if (sweep_view.getVisibility() == View.VISIBLE) {
                    ViewGroup.LayoutParams layoutParams_gradientView = sweep_view.getLayoutParams();
                    layoutParams_gradientView.width = size_selected;
                    layoutParams_gradientView.height = size_selected;

                    sweep_view.setLayoutParams(layoutParams_gradientView);
                }
                String htmlColor = Utility.getSafeString(v.getTag());
                if (onColorCallback != null) {
                    onColorCallback.onSelected(htmlColor);
                }
            });
            ll_container.addView(view);
        }
        // Selecting through a simulated click makes the callback fire once right away with the
        // initial color, provided positionSet is below the item count.
        setCurrentIndex(positionSet);
    }

    public void setCurrentIndex(int index) {
        // An index at or past the child count is ignored, and the current selection stays as it
        // is.
        if (mLlContainer.getChildCount() > index) {
            mLlContainer.getChildAt(index).performClick();
        }
    }

    public String getFirstHexColor() {
        if (mLlContainer.getChildCount() > 0) {
            // Returns the first swatch's tag string, which is the gradient marker when that entry
            // came first.
            return Utility.getSafeString(mLlContainer.getChildAt(0).getTag());
        }
        return "#ffffff";
    }

    /**
     * Gives each item the unselected look: a transparent background, an 18dp card with a 9dp
     * radius so it stays circular, and an 18dp sweep view, which is resized even while hidden.
     */
    private void resetItem(LinearLayout rv_container) {
        int size = Utility.dip2px(mActivity, 18);
        for (int i = 0; i < rv_container.getChildCount(); i++) {
            View view = rv_container.getChildAt(i);

            RelativeLayout ll_color_container = view.findViewById(R.id.ll_color_container);
            ll_color_container.setBackgroundColor(Color.TRANSPARENT);

            CardView cv_color = view.findViewById(R.id.cv_color);

            ViewGroup.LayoutParams layoutParams = cv_color.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;

            cv_color.setLayoutParams(layoutParams);
            cv_color.setRadius(size * 0.5f);

            SweepGradientView sweep_view = view.findViewById(R.id.sweep_view);
            ViewGroup.LayoutParams layoutParams_gradientView = sweep_view.getLayoutParams();
            layoutParams_gradientView.width = size;
            layoutParams_gradientView.height = size;
            sweep_view.setLayoutParams(layoutParams_gradientView);
        }
    }

    public interface IOnColorCallback {
        void onSelected(String hexColor);

        void onCancel();
    }
}
