// Stand-in for MagicIndicator (not served here): a title that shows its selected or normal colour.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class ColorTransitionPagerTitleView extends TextView implements IPagerTitleView {
    private int mNormalColor;
    private int mSelectedColor;

    public ColorTransitionPagerTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setNormalColor(int normalColor) {
        mNormalColor = normalColor;
        setSelected(isSelected());
    }

    public void setSelectedColor(int selectedColor) {
        mSelectedColor = selectedColor;
        setSelected(isSelected());
    }

    /**
     * The colour jumps when selection changes; the library blends between the normal and selected
     * colours as the pager scrolls.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setTextColor(selected ? mSelectedColor : mNormalColor);
    }
}
