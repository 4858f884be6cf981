// Stand-in for the Doodle library (not served here): a plain colour or a bitmap pattern (the mosaic colour keeps its level).
package cn.hzw.doodle;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import cn.hzw.doodle.core.IDoodleColor;

public class DoodleColor implements IDoodleColor {

    public enum Type {
        COLOR, BITMAP
    }

    private final Type mType;
    private final int mColor;
    private final Bitmap mBitmap;
    int mLevel;

    public DoodleColor(int color) {
        this(Type.COLOR, color, null);
    }

    public DoodleColor(Bitmap bitmap) {
        this(Type.BITMAP, 0, bitmap);
    }

    private DoodleColor(Type type, int color, Bitmap bitmap) {
        mType = type;
        mColor = color;
        mBitmap = bitmap;
    }

    public Type getType() {
        return mType;
    }

    public int getColor() {
        return mColor;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getLevel() {
        return mLevel;
    }

    public String toHexColor() {
        return String.format("#%06x", mColor & 0xFFFFFF);
    }

    @Override
    public IDoodleColor copy() {
        DoodleColor color = new DoodleColor(mType, mColor, mBitmap);
        color.mLevel = mLevel;
        return color;
    }

    @Override
    public void config(Paint paint) {
        if (mType == Type.COLOR) {
            paint.setShader(null);
            paint.setColor(mColor);
        } else {
            paint.setColor(Color.BLACK);
            paint.setShader(new BitmapShader(mBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
    }
}
