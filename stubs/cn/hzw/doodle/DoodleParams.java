// Stand-in for the Doodle library (not served here): the settings handed to the doodle screen.
package cn.hzw.doodle;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import cn.hzw.doodle.core.IDoodle;

public class DoodleParams implements Parcelable {

    /**
     * No setter assigns this field in this stub, so getDialogInterceptor always returns null;
     * Doodle itself offers setDialogInterceptor, so an app can take over the dialogs it shows.
     */
    private static DialogInterceptor sDialogInterceptor;

    public String mImagePath;
    public String mSavePath;
    public boolean mSavePathIsDir;
    public boolean mIsFullScreen;
    public boolean mOptimizeDrawing = true;
    public boolean mIsDrawableOutside;
    public boolean mSupportScaleItem = true;
    public float mPaintUnitSize;
    public float mPaintPixelSize = -1;
    public float mZoomerScale = 2.5f;
    public float mMinScale = 0.25f;
    public float mMaxScale = 5;
    public int mPaintColor = Color.RED;
    public int mDoodleType;

    public DoodleParams() {
    }

    protected DoodleParams(Parcel in) {
        mImagePath = in.readString();
        mSavePath = in.readString();
        boolean[] flags = new boolean[5];
        in.readBooleanArray(flags);
        mSavePathIsDir = flags[0];
        mIsFullScreen = flags[1];
        mOptimizeDrawing = flags[2];
        mIsDrawableOutside = flags[3];
        mSupportScaleItem = flags[4];
        mPaintUnitSize = in.readFloat();
        mPaintPixelSize = in.readFloat();
        mZoomerScale = in.readFloat();
        mMinScale = in.readFloat();
        mMaxScale = in.readFloat();
        mPaintColor = in.readInt();
        mDoodleType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mImagePath);
        dest.writeString(mSavePath);
        dest.writeBooleanArray(new boolean[]{mSavePathIsDir, mIsFullScreen, mOptimizeDrawing, mIsDrawableOutside, mSupportScaleItem});
        dest.writeFloat(mPaintUnitSize);
        dest.writeFloat(mPaintPixelSize);
        dest.writeFloat(mZoomerScale);
        dest.writeFloat(mMinScale);
        dest.writeFloat(mMaxScale);
        dest.writeInt(mPaintColor);
        dest.writeInt(mDoodleType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DoodleParams> CREATOR = new Creator<DoodleParams>() {
        @Override
        public DoodleParams createFromParcel(Parcel in) {
            return new DoodleParams(in);
        }

        @Override
        public DoodleParams[] newArray(int size) {
            return new DoodleParams[size];
        }
    };

    public static DialogInterceptor getDialogInterceptor() {
        return sDialogInterceptor;
    }

    public interface DialogInterceptor {
        boolean onShow(Activity activity, IDoodle doodle, DialogType dialogType);
    }

    public enum DialogType {
        CLEAR_ALL
    }
}
