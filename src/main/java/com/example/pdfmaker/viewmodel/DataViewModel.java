/*
 * Concrete requests built on BaseViewModel: feedback sends user text plus device and app details
 * as parameters and uploads one image with them, and downloadOcr fetches a list of path and md5
 * records. Each method initialises the parameter set for its own key, adds fields under that same
 * key, sends, and then reads any result from the same instance.
 */
package com.example.pdfmaker.viewmodel;

import android.os.Build;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.utils.JsonToEntity;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.OcrDataModel;

import org.json.JSONArray;

import java.util.List;
import java.util.Locale;

public class DataViewModel extends BaseViewModel {
    /**
     * FEEDBACK_1 and FEEDBACK_RATE_US_2 hold the same values, 1 and 2, as
     * ConstValue.FEEDBACK_SOURCE_HOME_1 and FEEDBACK_SOURCE_RATEUS_2; 9 has no counterpart there.
     */
    public static final int FEEDBACK_1 = 0x001;
    public static final int FEEDBACK_RATE_US_2 = 0x002;
    public static final int FEEDBACK_UPLOAD_IMAGE = 0x009;

    static DataViewModel _this;

    /**
     * Creates a fresh instance on every call and overwrites _this, so callers never share
     * ERROR_MSG or jresult through it.
     */
    public static DataViewModel sharedInstance() {
        _this = new DataViewModel();
        return _this;
    }

    /**
     * Returns only the success flag; on false the reason is left in ERROR_MSG.
     */
    public boolean feedback(String content, String fileName, int feedbackSource, String imageFileP) {
        String api = "feedback/feedback1";
        String szAPIName = "feedback";

        initArrayParams(szAPIName);
        // Null or empty content is sent as a single space instead.
        addParams(szAPIName, "content", Utility.isNullOrEmpty(content) ? " " : content);
        addParams(szAPIName, "phoneBrand", Build.BRAND);
        addParams(szAPIName, "phoneModel", Build.MODEL);
        addParams(szAPIName, "deviceName", Build.DEVICE);
        addParams(szAPIName, "osPlatform", "android");
        addParams(szAPIName, "systemVersion", Build.VERSION.RELEASE);
        addParams(szAPIName, "appVersion", Utility.getAppVersion(PdfApplication.getContext()));
        addParams(szAPIName, "systemLanguageCode", Locale.getDefault().getLanguage());
        addParams(szAPIName, "deviceUniqueId", Utility.getDeviceUniqueId());
        addParams(szAPIName, "feedSource", feedbackSource);
        addParams(szAPIName, "feedIndexs", fileName);

        // api goes in as the upload's API path, and imageFileP is the file to attach.
        boolean isSuccess = getDataFromServiceUpload(szAPIName, api, imageFileP);
        return isSuccess;
    }

    public List<OcrDataModel> downloadOcr() {
        String api = "download/downloadOcr";
        String szAPIName = "downloadOcr";

        initArrayParams(szAPIName);

        // On failure the list stays null rather than empty, and ERROR_MSG holds the reason.
        boolean isSuccess = getDataFromService(szAPIName, api);
        List<OcrDataModel> mOcrDataModel = null;
        if (isSuccess == true) {
            JSONArray arrayData = getJsonArrayByResultObject();
            mOcrDataModel = JsonToEntity.jsonToArrayEntity(arrayData, OcrDataModel.class);
        }
        return mOcrDataModel;
    }
}
