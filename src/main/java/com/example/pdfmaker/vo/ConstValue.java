/*
 * Static constants shared across the app: bundle keys, source tags, action names, request codes,
 * capture modes and numeric tuning values, with no behaviour. Most are final, but several static
 * fields, among them PN_PURCHASED_INFO, RQ_SIGNATURE and the numeric values near the end, are not,
 * so any code can reassign them at runtime and every later reader sees the change.
 */
package com.example.pdfmaker.vo;

/**
 * 常量
 */
public class ConstValue {
    //profile name
    public static String PN_PURCHASED_INFO = "purchase_info";   //使用sp记录 购买信息

    ///////////////////////budle keys//////////////////////
    public static final String KEY_IS_EDIT = "isEdit";
    /**
     * Each key value is distinct, so none of these overwrite one another when stored in the same
     * Bundle.
     */
    public static final String KEY_IMAGE_FILE = "imageFile";
    public static final String KEY_SUB_FROM = "subFrom";
    public static final String KEY_ARRAY_IMAGE_FILES = "arrayImages";
    public static final String KEY_PDF_FILE = "pdfFile";
    public static final String KEY_ARRAY_PDF_FILES = "arrayPdfFiles";
    public static final String KEY_FROM = "from";
    public static final String KEY_INTERFACE_TYPE = "interfaceType";
    public static final String KEY_SELECT_INDEX = "selectIndex";

    /**
     * FROM_ADD_EDIT is a separate value from FROM_ADD and FROM_EDIT, so string equality tells all
     * three apart.
     */
    public static final String FROM_ADD = "add";
    public static final String FROM_EDIT = "edit";
    public static final String FROM_REPLACE = "replace";
    public static final String FROM_ADD_EDIT = "addEdit";

    /**
     * FROM_TOOL_DOC's value doc is also the start of FROM_TOOL_DOC_SORT's value docSort, so these
     * tags should be compared by equality rather than by prefix.
     */
    public static final String FROM_TOOL_DOC = "doc";
    public static final String FROM_TOOL_PDF_MERGE = "pdfMerge";
    public static final String FROM_TOOL_PDF_ADJUSTMENT = "pdfAdjustment";
    public static final String FROM_TOOL_PDF_EXTRACT = "pdfExtract";
    public static final String FROM_TOOL_IMAGE_TO_TEXT = "imageToText";
    public static final String FROM_TOOL_IMPORT_FILES = "importFiles";
    public static final String FROM_TOOL_PDF_PASSWORD = "pdfPassword";
    public static final String FROM_TOOL_PDF_UNLOCK = "pdfUnlock";
    public static final String FROM_TOOL_PDF_TO_IMAGE = "pdfToImage";
    public static final String FROM_TOOL_PDF_TO_LONG_IMAGE = "pdfToLongImage";
    public static final String FROM_PAGE_LIST = "pageList";
    public static final String FROM_EDIT_PDF = "editPdf";  //列表拍照转换、列表从相册添加、列表添加空白页
    public static final String FROM_TOOL_PDF_ANTI_WATERMARK = "pdfAntiWatermark";  //Pdf 配置防盗图

    //从工具页 的 获取图片
    public static final String FROM_TOOL_NO_SHADOW = "noShadow";  //去阴影
    public static final String FROM_TOOL_IMPORT_PICTURE = "importPicture";  //导入图片
    public static final String FROM_TOOLS_SMART_SCAN = "smartScan";    //智能扫描
    public static final String FROM_TOOL_DOC_SORT = "docSort";//工具二级页-> 排序界面 发起二级页，预览界面返回要关闭二级页
    public static final String FROM_DOC_SUBFOLDER = "subFolder";
    public static final String FROM_TOOLS_SCAD_ID_CARD = "scanIdCard";
    public static final String FROM_TOOLS_SCAN_ID_CARD_EDIT = "scanIdCardEdit"; //证件扫描-> 预览界面 + 裁剪界面 + 列表界面



    ////////以下是某个业务的唯一id，避免发生问题////////
    public static final String ACTION_DOWNLOAD_OCR = "ACTION_DOWNLOAD_OCR";
    /**
     * Each action string equals its own constant name, which keeps every action value distinct.
     */
    public static final String ACTION_DOWNLOAD_FINISHED = "ACTION_DOWNLOAD_FINISHED";
    public static final String ACTION_SUBSCRIBE_SUCCESS = "ACTION_SUBSCRIBE_SUCCESS";
    public static final String ACTION_UPDATE_PDF_PASSWORD = "ACTION_UPDATE_PDF_PASSWORD";
    public static final String ACTION_UPDATE_PROGRESS = "ACTION_UPDATE_PROGRESS";
    //1.通过初始化获取
    public static final String ACTION_LOAD_NATIVE_SUCCESS = "ACTION_LOAD_NATIVE_SUCCESS";

    //2.同步订阅通知
    public static final String ACTION_SUBSCRIPT_RESTORE_FAIL = "ACTION_SUBSCRIPT_RESTORE_FAIL";//不是订阅会员提示恢复失败用
    /**
     * ACTION_DELETE_IMAGE and ACTION_DELETE_IMAGEFILE differ only by a suffix and are separate
     * actions.
     */
    public static final String ACTION_DELETE_IMAGE="ACTION_DELETE_IMAGE";
    //3.本地通知语言变化
    public static final String ACTION_RECREATE = "ACTION_RECREATE";

    //从图片列表选择图片页面发送的消息
    public static final String ACTION_DELETE_IMAGEFILE = "ACTION_DELETE_IMAGEFILE";
    public static final String ACTION_ADD_IMAGEFILE = "ACTION_ADD_IMAGEFILE";

    /**
     * Unlike the other request codes, RQ_SIGNATURE is not final. All request codes here stay below
     * 65536, the 16-bit limit FragmentActivity places on request codes for startActivityForResult.
     */
    public static int RQ_SIGNATURE = 256;  // 签名的 request code
    public static final int RQ_DOODLE = 257;  // 涂鸦的 request code:
    public static final int RQ_SELECTED_IMAGE = 258;  // 选择图片 request code:
    public static final int RQ_REQUEST_APP_ALL_FILE = 259;  // 文件选择 request code:
    public static final int RQ_SHARE = 260;         // 分享的 request code
    public static final int RQ_ANTI_THEFT = 261;    // 防盗印
    public static final int RQ_BROWSE_FILE = 262; // 浏览文件
    public static final int RQ_EDIT_PAGE = 263;   // 修改页码
    public static final int RQ_SELECT_DOC_FILE = 264;   // 工具-文档 选择文件
    public static final int RQ_SORT = 265;   // 文件排列
    /**
     * The sequence jumps from 265 to 272, so 266 to 271 are unused in this class and a new code
     * placed there stays distinct.
     */
    public static final int RQ_PDF_SIZE = 272; // PDF尺寸设置 的 request code

    public static final int RQ_PDF_SETTING = 273;
    public static final int RQ_PDF_PREVIEW = 274;

    public static final int RQ_FILE_LIST_SELECT = 275; //文件列表点击了

    /**
     * Kept far from the 256 to 275 block so it cannot collide with those codes.
     */
    public static final int RQ_SELECT_IMAGE_PREVIEW = 1001;

    /**
     * 拍摄类型
     */
    public static final String CAPTURE_MODE_DOCS = "docs";// 文档模式
    /**
     * Capture mode values are distinct strings, compared as written, including the underscore and
     * case.
     */
    public static final String CAPTURE_MODE_TO_TEXT_WORD = "toTextWord";//OCR
    public static final String CAPTURE_MODE_ID_CARD_SINGLE = "idCard_Single";// 证件模式 - 单页
    public static final String CAPTURE_MODE_ID_CARD_PASSPORT = "idCard_Passport";//证件模式 - 护照
    public static final String CAPTURE_MODE_ID_CARD_DOUBLE = "idCard_Double";// 证件模式 - 双面

    /**
     * idCard is the common prefix of the three ID-card mode values above, so only an equality
     * check tells it apart from them.
     */
    public static final String CAPTURE_MODE_ID_CARD = "idCard";// 证件模式

    /**
     * Values 1 to 3 are written in hex; the first two match DataViewModel.FEEDBACK_1 and
     * FEEDBACK_RATE_US_2.
     */
    public static final int FEEDBACK_SOURCE_HOME_1 = 0x001;    //首页发送过来的
    public static final int FEEDBACK_SOURCE_RATEUS_2 = 0x002;    //评分下面发送过来的
    public static final int FEEDBACK_SOURCE_CAMERA_3 = 0x003;    //相机页发送过来的

    //相机编辑界面 边缘检测的默认宽高比(恒定不能改变不能删)
    public static float DEFAULT_DISTANCE_ASPECT_VALUE = 0.2f;



    public static int ANIMATE_DURATION_FILTE = 1400; // 相机滤镜

    //// 图片压缩率################ //
    public static int BITMAP_COMPRESS_QUALITY = 60;
    public static int MAX_FILE_FOLDER_NUM = 2000;
    /**
     * 1024 * 1024 is computed in int arithmetic as 1,048,576 and then widened to long.
     */
    public static long MAX_BITMAP_SIZE = 1024 * 1024;


    /// 相机裁剪相关################ //
    public static float BITMAP_RECT_OFFSET_VALUE = -0.03f;

    public static final int DB_STATUS_DELETED = 1;  // page marked for deletion

}
