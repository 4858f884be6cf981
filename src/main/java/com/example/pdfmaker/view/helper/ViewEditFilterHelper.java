/*
 * Fills a caller-supplied LinearLayout with one preview tile per scan filter and reports the
 * filter that is tapped. initFilter decodes the page image once at a small size, renders each
 * filter into a fresh bitmap with CaptureEngine for the tile's thumbnail, and tags each tile with
 * its filter code. A tap stores the tile in mViewCurrent and logs an analytics event whose prefix
 * depends on the source passed to initFilter. It then moves the highlight overlay to that tile and
 * hands the code to the callback.
 */
package com.example.pdfmaker.view.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.Utility;
import com.selrarix.CaptureEngine;

public class ViewEditFilterHelper {
    Activity mActivity;
    LinearLayout mLlContainer;
    IOnFilterCallback mOnFilterCallback;
    CaptureEngine mCaptureEngine;
    /**
     * Source code from the caller; firebaseLog uses the values 2 and 3 to pick an event prefix.
     */
    int mFromSource;

    public ViewEditFilterHelper(Activity activity) {
        this.mActivity = activity;
    }

    public void initFilter(LinearLayout ll_container, int fromSource, String pathImg, int filterSelected, IOnFilterCallback onIOnFilterCallback) {
        mLlContainer = ll_container;
        mFromSource = fromSource;
        // A selection of 0 is treated as the original image, whose tile carries code -1, so that
        // tile gets the overlay.
        if (filterSelected == 0) {
            filterSelected = -1;
        }
        ll_container.removeAllViews();
        mOnFilterCallback = onIOnFilterCallback;
        String[] arrFilterName = new String[]{"original", "no_shadows", "lighten",
                "magic_color", "b_w", "grayscale",};

        // Decoded once, with 100 by 100 requested, and shared by every tile; each filter writes
        // into its own new bitmap, so the shared one stays unfiltered.
        Bitmap bitmap = BitmapUtils.decodeBitmapFromFilePath(pathImg, 100, 100);
        mCaptureEngine = new CaptureEngine(mActivity);

        for (int i = 0; i < arrFilterName.length; i++) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_edit_filter, null);
            ll_container.addView(view);

            ImageView imgCover = view.findViewById(R.id.img_cover);
            TextView tvFilterName = view.findViewById(R.id.tv_filter);

            // Filter codes passed to CaptureEngine; -1 means the original image
            int vfilter;
            switch (arrFilterName[i]) {
                case "no_shadows":
                    vfilter = CaptureEngine.Filter_Remove_Shader;
                    break;
                case "lighten":
                    vfilter = CaptureEngine.Filter_To_Brightness;
                    break;
                case "magic_color":
                    vfilter = CaptureEngine.Filter_To_Brightness_Sharp;
                    break;
                case "b_w":
                    vfilter = CaptureEngine.Filter_To_White_Black;
                    break;
                case "grayscale":
                    vfilter = CaptureEngine.Filter_To_Gray;
                    break;
                default:
                    vfilter = -1;
                    break;
            }
            // This only shows the overlay. mViewCurrent stays null until a tap, so setSelected
            // does nothing before then.
            if (vfilter == filterSelected) {
                view.findViewById(R.id.view_alpha).setVisibility(View.VISIBLE);
            }

            // Codes above zero get a rendered preview. The original tile shows the decoded bitmap
            // directly, and every tile does so when decoding returned null.
            if (vfilter > 0 && bitmap != null) {
                // The target matches the source's size and config, because BitmapFilter writes its
                // output into it.
                Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                mCaptureEngine.BitmapFilter(bitmap, newBitmap, vfilter);
                imgCover.setImageBitmap(newBitmap);
            } else {
                imgCover.setImageBitmap(bitmap);
            }
            // The label resource name is built from the key: b_w gives filter_b_w_scanner.
            tvFilterName.setText(StringUtil.getRsString(mActivity, "filter_" + arrFilterName[i] + "_scanner"));

            // The tag is the only link from a tile back to its filter code, and the click listener
            // reads it.
            view.setTag(vfilter);
            view.setOnClickListener(filter_onClicked());
        }
    }

    View mViewCurrent;

    /**
     * Codes that are not listed, such as -1 for the original image, fall to the default name, and
     * the package check picks some names. The source then rewrites the prefix: for Filter_To_Gray,
     * source 2 gives PAGEEDIT_FILTERGRAY_TAP, source 3 gives FILTERCHOICE_FILTERGRAY_TAP, and any
     * other source keeps EDITSINGLE_FILTERGRAY_TAP.
     */
    private void firebaseLog(int vfilter) {
        String eventName;
        switch (vfilter) {
            default:
                eventName = "EDITSINGLE_FILTERORIGINAL_TAP";
                break;
            case CaptureEngine.Filter_Remove_Shader:
                if (PackageConfigUtils.isPackageScanner()) {
                    eventName = "EDITSINGLE_FILTERDOCS_TAP";
                } else {
                    eventName = "EDITSINGLE_FILTERNOSHADOW_TAP";
                }
                break;
            case CaptureEngine.Filter_To_Gray:
                if (PackageConfigUtils.isPackageScanner()) {
                    eventName = "EDITSINGLE_FILTERGRAY_TAP";
                } else {
                    eventName = "EDITSINGLE_FILTERGRAY_TAP";
                }
                break;
            case CaptureEngine.Filter_To_White_Black:
                if (PackageConfigUtils.isPackageScanner()) {
                    eventName = "EDITSINGLE_FILTERBW_TAP";
                } else {
                    eventName = "EDITSINGLE_FILTERBW_TAP";
                }
                break;
            case CaptureEngine.Filter_To_Brightness:
                if (PackageConfigUtils.isPackageScanner()) {
                    eventName = "EDITSINGLE_FILTERIMAGE_TAP";
                } else {
                    eventName = "EDITSINGLE_FILTERLIGHTEN_TAP";
                }
                break;
            case CaptureEngine.Filter_To_Brightness_Sharp:
                if (PackageConfigUtils.isPackageScanner()) {
                    eventName = "EDITSINGLE_FILTERSUPER_TAP";
                } else {
                    eventName = "EDITSINGLE_FILTERMAGIC_TAP";
                }
                break;
        }
        if (mFromSource == 2)
            eventName = eventName.replace("EDITSINGLE_", "PAGEEDIT_");
        else if (mFromSource == 3)
            eventName = eventName.replace("EDITSINGLE_", "FILTERCHOICE_");

        FirebaseUtils.logEventScanner(eventName);
    }

    private View.OnClickListener filter_onClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored first because setSelected below reads mViewCurrent to put the overlay on
                // this tile.
                mViewCurrent = v;
                Object objTag = v.getTag();
                int vf = Utility.getSafeInt32(objTag);
                firebaseLog(vf);
                // Hiding every overlay before showing the tapped one leaves exactly one tile
                // highlighted.
                resetSelected();
                setSelected();
                if (mOnFilterCallback != null) {
                    mOnFilterCallback.onFilter(vf);
                }
            }
        };
    }

    public void setSelected() {
        if (mViewCurrent == null) return;
        mViewCurrent.findViewById(R.id.view_alpha).setVisibility(View.VISIBLE);
    }

    private void resetSelected() {
        for (int i = 0; i < mLlContainer.getChildCount(); i++) {
            // INVISIBLE hides the overlay but keeps its space in the layout.
            mLlContainer.getChildAt(i).findViewById(R.id.view_alpha).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * onFilter receives the tile's code: -1 for the original image, or one of the CaptureEngine
     * filter constants.
     */
    public interface IOnFilterCallback {
        void onFilter(int imageFilter);
    }
}
