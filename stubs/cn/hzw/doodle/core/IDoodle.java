// Stand-in for the Doodle library (not served here): the drawing surface: pen, shape, colour, size and the list of drawn items.
package cn.hzw.doodle.core;

import android.graphics.Bitmap;

import java.util.List;

public interface IDoodle {

    Bitmap getBitmap();

    float getUnitSize();

    void setSize(float size);

    float getSize();

    void setPen(IDoodlePen pen);

    IDoodlePen getPen();

    void setShape(IDoodleShape shape);

    IDoodleShape getShape();

    void setColor(IDoodleColor color);

    IDoodleColor getColor();

    void setZoomerScale(float scale);

    void setIsDrawableOutside(boolean isDrawableOutside);

    boolean isDrawableOutside();

    void setDoodleMinScale(float minScale);

    void setDoodleMaxScale(float maxScale);

    void addItem(IDoodleItem item);

    List<IDoodleItem> getAllItem();

    int getItemCount();

    boolean undo();

    boolean redo(int step);

    void clear();

    void refresh();

    void save();

    int getAlphaMark();

    void setAlphaMark(int alpha);
}
