// Stand-in for MagicIndicator (not served here): the adapter's titles in a scrollable row, with its indicator over them.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

public class CommonNavigator extends FrameLayout {
    private final HorizontalScrollView mScroll;
    private final FrameLayout mContent;
    private final LinearLayout mTitles;
    private IPagerIndicator mIndicator;
    private boolean mAdjustMode;
    private int mItemWidth = LinearLayout.LayoutParams.WRAP_CONTENT;

    public CommonNavigator(Context context) {
        super(context);
        mScroll = new HorizontalScrollView(context);
        mScroll.setHorizontalScrollBarEnabled(false);
        mScroll.setFillViewport(true);
        addView(mScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mContent = new FrameLayout(context);
        mScroll.addView(mContent, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        mTitles = new LinearLayout(context);
        mContent.addView(mTitles, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdjustMode(boolean adjustMode) {
        mAdjustMode = adjustMode;
    }

    public void setItemWidth(int itemWidth) {
        mItemWidth = itemWidth;
    }

    /**
     * Titles and indicator are built once from the adapter's count at this call; the library also
     * registers an observer on the adapter and rebuilds when its data changes.
     */
    public void setAdapter(CommonNavigatorAdapter adapter) {
        mTitles.removeAllViews();
        if (mIndicator != null) {
            mContent.removeView((View) mIndicator);
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            mTitles.addView((View) adapter.getTitleView(getContext(), i), mAdjustMode
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(mItemWidth, LayoutParams.MATCH_PARENT));
        }
        mIndicator = adapter.getIndicator(getContext());
        mContent.addView((View) mIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        onPageSelected(0);
    }

    /**
     * Selection reaches titles only through View.setSelected and the indicator only through
     * onTitleSelected; the library calls each title's onSelected or onDeselected and passes
     * page-scroll offsets to the indicator.
     */
    public void onPageSelected(int position) {
        for (int i = 0; i < mTitles.getChildCount(); i++) {
            mTitles.getChildAt(i).setSelected(i == position);
        }
        final View title = mTitles.getChildAt(position);
        if (mIndicator != null) {
            mIndicator.onTitleSelected(title);
        }
        if (title != null) {
            mScroll.post(() -> mScroll.smoothScrollTo(title.getLeft() + (title.getWidth() - mScroll.getWidth()) / 2, 0));
        }
    }
}
