/*
 * Persists small app settings, counters and one-time flags in the app's default SharedPreferences
 * through static setter and getter pairs, most of which read or write one fixed key. Every
 * accessor reaches the preferences through getDefaultSharedPreferences with the application
 * context, so all keys share one file and callers never pass a Context. Getters supply a default
 * when a key was never written, which is how first-run and guide flags start out true and counters
 * start at zero. Most writes use commit and a few use apply; counters and the recent-color list
 * are read, changed and written back.
 */
package com.example.pdfmaker.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.example.pdfmaker.PdfApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SpUtils {

    /**
     * Each key string is the name stored on disk, so changing one leaves values saved under the
     * old name unreachable.
     */
    static final String KEY_SIGNATURE_PROMPT = "KEY_SIGNATURE_PROMPT";
    static final String KEY_FIRST_SIGN = "KEY_FIRST_SIGN";
    static final String KEY_APP_LUANCH_TIMES = "KEY_APP_LUANCH_TIMES";
    static final String KEY_USER_COLOR = "KEY_USER_COLOR";
    static final String KEY_TEST_VIP = "KEY_TEST_VIP";
    static final String KEY_SORT_TYPE = "KEY_SORT_TYPE";
    /**
     * The stored name here is "KEY_FIRST_VERSION", not the field name, and existing installs keep
     * their value under that string.
     */
    static final String KEY_FIRST_INSTALL_VERSION = "KEY_FIRST_VERSION";
    static final String KEY_FIRST_INSTALL_DATE = "KEY_FIRST_INSTALL_DATE";
    static final String KEY_CURRENT_INSTALL_VERSION = "KEY_CURRENT_INSTALL_VERSION";
    static final String KEY_SHARE_COUNT = "KEY_SHARE_COUNT";
    static final String KEY_CAMERA_TO_PAGELIST = "KEY_CAMERA_TO_PAGELIST";
    static final String KEY_CHECK_EDIT_RECT_PATH = "KEY_CHECK_EDIT_RECT_PATH";
    static final String KEY_CAMERA_FLASH_MODE = "KEY_CAMERA_FLASH_MODE";
    static final String KEY_FIVE_STAR = "KEY_FIVE_STAR";
    static final String KEY_IMAGE_SORT_TYPE = "KEY_IMAGE_SORT_TYPE";

    // for guider, check whether the guider should display;
    static final String KEY_FIRST_MAIN_CAMERA_GUIDER = "KEY_FIRST_MAIN_CAMERA_GUIDER";
    static final String KEY_FIRST_CAMERA_GUIDER = "KEY_FIRST_CAMERA_GUIDER";
    static final String KEY_FIRST_CROP_NEXT_GUIDER = "KEY_FIRST_CROP_NEXT_GUIDER";
    static final String KEY_FIRST_EDIT_NEXT_GUIDER = "KEY_FIRST_EDIT_NEXT_GUIDER";
    static final String KEY_FIRST_EDIT_FILTER_NEXT_GUIDER = "KEY_FIRST_EDIT_FILTER_NEXT_GUIDER";
    static final String KEY_FIRST_PAGELIST_NEXT_GUIDER = "KEY_FIRST_PAGELIST_NEXT_GUIDER";
    static final String KEY_FIRST_FINISH_SHARE_GUIDER = "KEY_FIRST_FINISH_SHARE_GUIDER";

    static final String KEY_FILE_SORT_TYPE = "KEY_FILE_SORT_TYPE";

    /**
     * Looks the file up again on each call and depends on PdfApplication.getContext() returning a
     * usable context.
     */
    static SharedPreferences getDefaultSharedPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(PdfApplication.getContext());
    }

    /**
     * Only true can be written here, so getSignaturePrompt reads false until this has run once and
     * stays true afterwards.
     */
    public static void setSignaturePrompt(){
        getDefaultSharedPreferences().edit().putBoolean(KEY_SIGNATURE_PROMPT,true).commit();
    }

    public static boolean getSignaturePrompt(){
        return getDefaultSharedPreferences().getBoolean(KEY_SIGNATURE_PROMPT,false);
    }

    public static void setFirstSign(boolean isFirstTime) {
        getDefaultSharedPreferences().edit().putBoolean(KEY_FIRST_SIGN,isFirstTime).commit();
    }

    /**
     * Defaults to true, so a fresh install counts as a first signature until setFirstSign(false)
     * is called.
     */
    public static boolean getFirstSign() {
        return getDefaultSharedPreferences().getBoolean(KEY_FIRST_SIGN,true);
    }

    /**
     * Reads the current count and stores it plus one with commit, so the new value is written
     * before returning; on a fresh install the first call stores 1.
     */
    public static void setAppLaunchTimeAdded(){
        int launchTimes = SpUtils.getAppLaunchTime();
        getDefaultSharedPreferences().edit().putInt(KEY_APP_LUANCH_TIMES,launchTimes + 1).commit();
    }

    public static int getAppLaunchTime(){
        return getDefaultSharedPreferences().getInt(KEY_APP_LUANCH_TIMES,0);
    }


    /**
     * Appends the color to the stored list, keeps the newest three and saves them comma-joined;
     * starting from nothing, the first call stores just that color and returns 1.
     */
    public static int saveNewColor(String color){
        ArrayList<String> oldColor = getNewColor();
        List<String> newColor;
        oldColor.add(color);
        // With stored "#111,#222,#333" and a new "#444" the size is 4, so subList(1, 4) keeps
        // "#222,#333,#444" and drops the oldest.
        if (oldColor.size() > 3){
            newColor = oldColor.subList(oldColor.size() - 3,oldColor.size());
        }else{
            newColor = oldColor;
        }
        // Joins with commas and then drops the final comma, which is always there because the list
        // holds at least the color just added.
        String finalColor= "";
        for (String s : newColor) {
            finalColor += s;
            finalColor += ",";
        }
        if (finalColor.length() > 0){
            finalColor = finalColor.substring(0, finalColor.length() - 1);
        }

        getDefaultSharedPreferences().edit().putString(KEY_USER_COLOR,finalColor).commit();
        // Returns how many colors were kept, at most 3; this counts the new color even if it lacks
        // a leading '#' and so will be filtered out on the next read.
        return newColor.size();
    }

    /**
     * Splitting an unset or empty value yields a single blank part, which the '#' check rejects,
     * so the result is an empty list rather than one empty entry.
     */
    public static ArrayList<String> getNewColor(){
        ArrayList<String> ret = new ArrayList<>();
        String color = getDefaultSharedPreferences().getString(KEY_USER_COLOR,"");
        String[] strings = color.split("[,]");
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].startsWith("#")){
                ret.add(strings[i]);
            }
        }
        return ret;
    }

    /**
     * Writes an empty string, which getNewColor turns into an empty list.
     */
    public static void clearUserColor(){
        getDefaultSharedPreferences().edit().putString(KEY_USER_COLOR,"").commit();
    }

    public static void saveVipTest(boolean isVip){
        getDefaultSharedPreferences().edit().putBoolean(KEY_TEST_VIP,isVip).commit();
    }

    /**
     * Reads false until saveVipTest(true) has been called.
     */
    public static boolean getVipTest(){
        return getDefaultSharedPreferences().getBoolean(KEY_TEST_VIP,false);
    }

    public static void saveSortType(String sortType){
        getDefaultSharedPreferences().edit().putString(KEY_SORT_TYPE,sortType).commit();
    }

    /**
     * Returns the stored order string unchanged, or "lastModified desc" when none has been saved.
     */
    public static String getSortType(){
        String defaultSort = "lastModified desc";
        return getDefaultSharedPreferences().getString(KEY_SORT_TYPE,defaultSort);
    }

    /**
     * Overwrites both the first-install version and the date each time it is called, in two
     * separate commits; the date is six digits from the device clock: two-digit year, month, then
     * day.
     */
    public static void saveFirstInstallVersion(){
        getDefaultSharedPreferences().edit().putString(KEY_FIRST_INSTALL_VERSION,Utility.getAppVersion(PdfApplication.getContext())).commit();
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        getDefaultSharedPreferences().edit().putString(KEY_FIRST_INSTALL_DATE,sdf.format(new Date())).commit();
    }

    /**
     * Both first-install getters return an empty string until saveFirstInstallVersion has run.
     */
    public static String getFirstInstallVersion(){
        return getDefaultSharedPreferences().getString(KEY_FIRST_INSTALL_VERSION,"");
    }
    public static String getFirstInstallDate(){
        return getDefaultSharedPreferences().getString(KEY_FIRST_INSTALL_DATE,"");
    }

    public static void saveCurrentVersion(){
        // apply writes to disk asynchronously, but the in-memory value is updated at once, so
        // getSaveCurrentVersion sees it right away.
        getDefaultSharedPreferences().edit().putString(KEY_CURRENT_INSTALL_VERSION,Utility.getAppVersion(PdfApplication.getContext())).apply();
    }

    public static boolean getSaveCurrentVersion(){
        // True only when the stored version matches the running app's version, so after an update
        // it reads false until saveCurrentVersion runs again.
        return getDefaultSharedPreferences().getString(KEY_CURRENT_INSTALL_VERSION,"").equals(Utility.getAppVersion(PdfApplication.getContext()));
    }

    public static void saveOcrDataSuccess(String languageType){
        // The language type string itself is the key, so it shares the key space with the
        // constants above; getOcrData reads false for a language until this has been called for
        // it.
        getDefaultSharedPreferences().edit().putBoolean(languageType,true).commit();
    }

    public static boolean getOcrData(String languageType){
        return getDefaultSharedPreferences().getBoolean(languageType,false);
    }

    /**
     * Same read-then-increment pattern as the launch counter, starting from 0.
     */
    public static void saveShareCount(){
        int shareCount = SpUtils.getShareCount();
        getDefaultSharedPreferences().edit().putInt(KEY_SHARE_COUNT,shareCount + 1).commit();
    }

    public static int getShareCount(){
        return getDefaultSharedPreferences().getInt(KEY_SHARE_COUNT,0);
    }

    /**
     * Counts camera-to-page-list transitions with the same read, add one, commit pattern.
     */
    public static void saveCameraToPageListCount(){
        int count = SpUtils.getCameraToPageListCount();
        getDefaultSharedPreferences().edit().putInt(KEY_CAMERA_TO_PAGELIST,count+1).commit();
    }

    public static int getCameraToPageListCount(){
        return getDefaultSharedPreferences().getInt(KEY_CAMERA_TO_PAGELIST,0);
    }

    public static void saveTempCheckRectPath(String path){
        getDefaultSharedPreferences().edit().putString(KEY_CHECK_EDIT_RECT_PATH,path).commit();
    }

    public static String getTempCheckRectPath(){
        return getDefaultSharedPreferences().getString(KEY_CHECK_EDIT_RECT_PATH,"");
    }

    public static void clearTempCheckRectPath(){
        // Stores an empty string, the same value getTempCheckRectPath returns when the key was
        // never set, so callers cannot tell cleared from unset.
        SpUtils.saveTempCheckRectPath("");
    }

    public static void setCameraFlashMode(String flashMode) {
        getDefaultSharedPreferences().edit().putString(KEY_CAMERA_FLASH_MODE,flashMode).apply();
    }

    public static String getCameraFlashMode() {
        // Falls back to "auto" when no flash mode has been saved.
        return getDefaultSharedPreferences().getString(KEY_CAMERA_FLASH_MODE,"auto");
    }

    /**
     * Only true can be written, so once set, nothing here clears the five-star flag.
     */
    public static void setFiveStar(){
        getDefaultSharedPreferences().edit().putBoolean(KEY_FIVE_STAR,true).commit();
    }

    public static boolean getFiveStar(){
        return getDefaultSharedPreferences().getBoolean(KEY_FIVE_STAR,false);
    }

    public static void saveImageSortType(String sortType){
        getDefaultSharedPreferences().edit().putString(KEY_IMAGE_SORT_TYPE,sortType).apply();
    }

    /**
     * Uses its own key, separate from getSortType, but with the same "lastModified desc" default.
     */
    public static String getimageSortType(){
        String defaultSort = "lastModified desc";
        return getDefaultSharedPreferences().getString(KEY_IMAGE_SORT_TYPE,defaultSort);
    }

    public static void setIsFirstMainCameraGuider(boolean isFirst){
        getDefaultSharedPreferences().edit().putBoolean(KEY_FIRST_MAIN_CAMERA_GUIDER,isFirst).commit();
    }

    /**
     * Guide flags default to true, so each guide counts as not yet shown on a fresh install; these
     * setters take a value and can turn a flag back on.
     */
    public static boolean getIsFirstMainCameraGuider(){
        return getDefaultSharedPreferences().getBoolean(KEY_FIRST_MAIN_CAMERA_GUIDER,true);
    }

    public static void setIsFirstCameraGuider(boolean isFirst){
        getDefaultSharedPreferences().edit().putBoolean(KEY_FIRST_CAMERA_GUIDER,isFirst).commit();
    }

    public static boolean getIsFirstCameraGuider(){
        return getDefaultSharedPreferences().getBoolean(KEY_FIRST_CAMERA_GUIDER,true);
    }

    public static void setIsFirstCropNextGuider(boolean isFirst){
        getDefaultSharedPreferences().edit().putBoolean(KEY_FIRST_CROP_NEXT_GUIDER,isFirst).commit();
    }

    public static boolean getIsFirstCropNextGuider(){
        return getDefaultSharedPreferences().getBoolean(KEY_FIRST_CROP_NEXT_GUIDER,true);
    }

    public static void setIsFirstEditNextGuider(boolean isFirst){
        getDefaultSharedPreferences().edit().putBoolean(KEY_FIRST_EDIT_NEXT_GUIDER,isFirst).commit();
    }

    public static boolean getIsFirstEditNextGuider(){
        return getDefaultSharedPreferences().getBoolean(KEY_FIRST_EDIT_NEXT_GUIDER,true);
    }

    public static void setIsFirstEditFilterNextGuider(boolean isFirst){
        getDefaultSharedPreferences().edit().putBoolean(KEY_FIRST_EDIT_FILTER_NEXT_GUIDER,isFirst).commit();
    }

    public static boolean getIsFirstEditFilterNextGuider(){
        return getDefaultSharedPreferences().getBoolean(KEY_FIRST_EDIT_FILTER_NEXT_GUIDER,true);
    }

    public static boolean getIsFirstPageListNextGuider(){
        return getDefaultSharedPreferences().getBoolean(KEY_FIRST_PAGELIST_NEXT_GUIDER,true);
    }

    /**
     * Unlike the setters above, this one can only write false, so nothing here restores the
     * page-list guide; the finish-share guide below works the same way.
     */
    public static void setIsNotFirstPageListNextGuider(){

        getDefaultSharedPreferences().edit().putBoolean(KEY_FIRST_PAGELIST_NEXT_GUIDER,false).commit();
    }

    public static boolean getIsFirstFinishShareGuider(){
        return getDefaultSharedPreferences().getBoolean(KEY_FIRST_FINISH_SHARE_GUIDER,true);
    }

    public static void setIsNotFirstFinishShareGuider(){
        getDefaultSharedPreferences().edit().putBoolean(KEY_FIRST_FINISH_SHARE_GUIDER,false).commit();
    }

    public static void setFileManagerSortType(String sortType){
        getDefaultSharedPreferences().edit().putString(KEY_FILE_SORT_TYPE,sortType).commit();
    }

    public static String getFileManagerSortType(){
        // The default "sort by date desc" has a different form from the "lastModified desc"
        // default of the other sort getters, so callers of this one must handle that form.
        return getDefaultSharedPreferences().getString(KEY_FILE_SORT_TYPE,"sort by date desc");
    }

}
