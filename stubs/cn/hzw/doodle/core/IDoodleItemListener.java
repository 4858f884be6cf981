// Stand-in for the Doodle library (not served here): told when a property of an item changes.
package cn.hzw.doodle.core;

public interface IDoodleItemListener {

    int PROPERTY_SCALE = 1;

    void onPropertyChanged(int property);
}
