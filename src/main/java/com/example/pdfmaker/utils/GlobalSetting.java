package com.example.pdfmaker.utils;

import com.example.pdfmaker.vo.ImageAntiTheftConfigModel;
import com.example.pdfmaker.vo.ImageFile;

import java.util.ArrayList;

/**
 * Process-wide state shared between screens.
 */
public class GlobalSetting {
    public static boolean isVip;                 // subscribed
    public static boolean isFirstShowFullAds;    // first install: the first interstitial is skipped
    public static boolean isStartDownloading;    // OCR data download running
    public static boolean isCameraTap;           // page list opened from the camera
    public static boolean mIsFirstSelect;        // next merge query pre-selects its first row
    public static int appLaunch;                 // returns to the home tab
    public static int currentCount;              // number of real pages
    public static ArrayList<ImageFile> mArrayImportImages;               // import screen -> camera hand-off
    public static ImageAntiTheftConfigModel mImageAntiTheftConfigModel;  // last watermark settings
}
