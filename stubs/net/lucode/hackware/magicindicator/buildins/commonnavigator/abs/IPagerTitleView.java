// Stand-in for MagicIndicator (not served here): a title view; the navigator marks it with View.setSelected.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {
}
