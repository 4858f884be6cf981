package com.example.pdfmaker;

public final class BuildConfig
{
    public static final String APPLICATION_ID = "pdfconverter.imagetopdf.jpgtopdf.jpg2pdf";
    public static final String BANNER_ADS_FINISH_DEFAULT = "";
    public static final String BANNER_ADS_FINISH_HIGH = "";
    public static final String BANNER_ADS_FINISH_TOP = "";
    public static final String BANNER_ADS_HOME_DEFAULT = "ca-app-pub-0000000000000000/0000000001";
    public static final String BANNER_ADS_HOME_HIGH = "ca-app-pub-0000000000000000/0000000002";
    public static final String BANNER_ADS_HOME_TOP = "ca-app-pub-0000000000000000/0000000003";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "maker";
    public static final String NATIVE_ADS_FOR_EXIT = "";
    public static final String NATIVE_ADS_HIGH_FOR_EXIT = "";
    public static final String NATIVE_ADS_START_DEFAULT = "ca-app-pub-0000000000000000/0000000004";
    public static final String NATIVE_ADS_START_HIGHT = "ca-app-pub-0000000000000000/0000000005";
    public static final String NATIVE_ADS_START_TOP = "ca-app-pub-0000000000000000/0000000006";
    public static final String NATIVE_ADS_TOP_FOR_EXIT = "";
    public static final int VERSION_CODE = 33;
    public static final String VERSION_NAME = "1.2.5";

}
