/*
 * Carries the settings of one image-to-PDF run as private fields with matching accessors. No
 * setter validates or derives anything, so unset fields keep Java defaults: null, false or 0.
 * Margins are set as one group through setMargins and the page size through setSize, while every
 * other field has its own setter except the watermark, which has only a getter.
 */
package com.example.pdfmaker.service.createpdf.model;

import java.util.ArrayList;

/**
 * Options for CreatePdf: the images, one per page, and how the document is written. A width and
 * height of 0 keep the named page size.
 */
public class ImageToPDFOptions {

    private ArrayList<String> mImagesUri;
    private String mOutFileName;
    private String mPassword;
    private boolean mPasswordProtected;
    private String mMasterPwd;
    private String mQualityString;
    private String mPageSize;
    private int mBorderWidth;
    private boolean mWatermarkAdded;
    private Watermark mWatermark;
    private int mMarginTop;
    private int mMarginBottom;
    private int mMarginRight;
    private int mMarginLeft;
    private String mImageScaleType;
    private String mPageNumStyle;
    private int mPageColor;
    /**
     * Both stay 0 until setSize is called.
     */
    private int mWidth;
    private int mHeight;

    public ArrayList<String> getImagesUri() {
        return mImagesUri;
    }

    public void setImagesUri(ArrayList<String> imagesUri) {
        // The caller's list is stored by reference, so later changes the caller makes to it show
        // through getImagesUri.
        mImagesUri = imagesUri;
    }

    public String getOutFileName() {
        return mOutFileName;
    }

    public void setOutFileName(String outFileName) {
        mOutFileName = outFileName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public boolean isPasswordProtected() {
        return mPasswordProtected;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        mPasswordProtected = passwordProtected;
    }

    public String getMasterPwd() {
        return mMasterPwd;
    }

    public void setMasterPwd(String masterPwd) {
        mMasterPwd = masterPwd;
    }

    public String getQualityString() {
        return mQualityString;
    }

    public void setQualityString(String qualityString) {
        mQualityString = qualityString;
    }

    public String getPageSize() {
        return mPageSize;
    }

    public void setPageSize(String pageSize) {
        mPageSize = pageSize;
    }

    public int getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        mBorderWidth = borderWidth;
    }

    public boolean isWatermarkAdded() {
        return mWatermarkAdded;
    }

    public void setWatermarkAdded(boolean watermarkAdded) {
        mWatermarkAdded = watermarkAdded;
    }

    public Watermark getWatermark() {
        return mWatermark;
    }

    /**
     * The argument order is top, bottom, right, left, so a call written in top, right, bottom,
     * left order puts margins on the wrong sides.
     */
    public void setMargins(int top, int bottom, int right, int left) {
        mMarginTop = top;
        mMarginBottom = bottom;
        mMarginRight = right;
        mMarginLeft = left;
    }

    public int getMarginTop() {
        return mMarginTop;
    }

    public int getMarginBottom() {
        return mMarginBottom;
    }

    public int getMarginRight() {
        return mMarginRight;
    }

    public int getMarginLeft() {
        return mMarginLeft;
    }

    public String getImageScaleType() {
        return mImageScaleType;
    }

    public void setImageScaleType(String imageScaleType) {
        mImageScaleType = imageScaleType;
    }

    public String getPageNumStyle() {
        return mPageNumStyle;
    }

    public void setPageNumStyle(String pageNumStyle) {
        mPageNumStyle = pageNumStyle;
    }

    public int getPageColor() {
        return mPageColor;
    }

    public void setPageColor(int pageColor) {
        mPageColor = pageColor;
    }

    /**
     * Width and height can only be set together; there is no setter for one alone.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
