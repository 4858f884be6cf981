/*
 * Thirteen public String fields with no behaviour: APPID, plus twelve named by kind (full, open,
 * native) and variant (default, high, top, exit).
 */
package com.example.pdfmaker.vo;

/**
 * 1.包名管理整理
 */
public class PackageConfigModel {
    public String FULL_ADS_HIGH;
    public String FULL_ADS_DEFAULT;
    public String OPEN_ADS_HIGH;
    public String OPEN_ADS_DEFAULT;
    public String NATIVE_ADS_DEFAULT;
    public String NATIVE_ADS_HIGH;
    public String NATIVE_ADS_FOR_EXIT;
    public String NATIVE_ADS_HIGH_FOR_EXIT;
    public String APPID;
    public String NATIVE_ADS_TOP_FOR_EXIT;

    public String OPEN_ADS_TOP;
    public String FULL_TOP_ADS;
    public String NATIVE_TOP_ADS;
}
