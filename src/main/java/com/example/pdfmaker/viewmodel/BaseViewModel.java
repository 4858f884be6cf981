/*
 * Base for request classes: a subclass fills parameters through HttpHelper under a request-type
 * key, sends them with getDataFromService or getDataFromServiceUpload, then reads the reply's data
 * field through the getters. Both senders pass the raw reply to isOK, which runs it through
 * decrypt, parses the JSON into jresult and treats code 0 or -1 as failure and any other code as
 * success. ERROR_MSG and jresult are per-instance state that each send overwrites, so results must
 * be read after a send and before the next send on the same instance.
 */
package com.example.pdfmaker.viewmodel;

import android.text.TextUtils;
import android.util.Base64;

import com.example.pdfmaker.utils.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseViewModel {
    /**
     * Outcome of getSimpleReturn; isSuccess starts false and szDesc starts null until filled.
     */
    public static class SimpleReturn {
        public boolean isSuccess;
        public String szDesc;
    }

    public static final String PV_YES = "Yes";
    public static String PV_NO = "No";

    protected void initArrayParams(String szRequestType) {
        HttpHelper.initArrayParams(szRequestType);
    }

    protected void initArrayParams(String szRequestType, String user_token) {
        HttpHelper.initArrayParams(szRequestType, user_token);
    }

    protected void addParams(String szRequestType, String fieldName, Object values) {
        HttpHelper.addParams(szRequestType, fieldName, values);
    }

    public String CL_SETTING = "Setting";
    protected <T> void addParamsEntity(String szRequestType, T t) {
        HttpHelper.addParamsEntity(szRequestType, t);
    }

    /**
     * Last parsed reply; it stays null until a reply parses, and a reply that fails to decrypt or
     * parse leaves the previous value in place.
     */
    private JSONObject jresult;

    /**
     * Rewritten on every send: first a default message, then the server's msg, a parse or
     * exception message, or another fixed message; e.getMessage() can make it null.
     */
    public String ERROR_MSG = null;

    protected boolean getDataFromServiceUpload(String szRequestType, String szApiPath, String szFilePath) {
        boolean isSuccess = false;
        // This default survives an empty reply, because isOK returns early without touching
        // ERROR_MSG.
        ERROR_MSG = "网络似乎有问题";
        try {
            String szResult = HttpHelper.sendPostRequestUpload(szRequestType, szApiPath, szFilePath);
            isSuccess = isOK(szResult);
        } catch (Exception e) {
            e.printStackTrace();
            ERROR_MSG = e.getMessage();
        }
        return isSuccess;
    }

    /**
     * Same flow as getDataFromServiceUpload, with no file attached.
     */
    protected boolean getDataFromService(String szRequestType, String szApiPath) {
        boolean isSuccess = false;
        ERROR_MSG = "网络似乎有问题";
        try {
            String szResult = HttpHelper.sendPostRequest(szRequestType, szApiPath);
            isSuccess = isOK(szResult);
        } catch (Exception e) {
            e.printStackTrace();
            ERROR_MSG = e.getMessage();
        }
        return isSuccess;
    }

    /**
     * A missing code counts as failure: optInt gives 0, and if msg is also absent ERROR_MSG
     * becomes optString's empty string, so getSimpleReturn falls back to the data string. Example:
     * {"code":1,"data":"ok"} succeeds, while {"code":-1,"msg":"m"} fails with ERROR_MSG "m".
     */
    private boolean isOK(String result) {
        boolean isOK = false;
        if (TextUtils.isEmpty(result)) {
            return isOK;
        }

        String szXor = decrypt(result);
        if (szXor != null && szXor.length() > 0) {
            try {
                JSONObject jb = new JSONObject(szXor);
                // 失败时也保留返回的 json，供 getSimpleReturn 读取 data
                jresult = jb;
                if (jb.optInt("code") == 0) {
                    ERROR_MSG = jb.optString("msg");
                } else if (jb.optInt("code") == -1) {
                    ERROR_MSG = jb.optString("msg");
                } else {
                    isOK = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ERROR_MSG = e.getMessage();
            }
        } else {
            // Reached when decrypt returned an empty string, which it does for a null argument or
            // undecodable Base64 as well as for an empty payload.
            ERROR_MSG = "请求失败";
        }

        return isOK;
    }

    public static String encrypt(String szContent) {
        return HttpHelper.encrypt(szContent);
    }

    /**
     * Reverses the transport encoding: each UTF-8 byte is XORed with 0x0D, the result is decoded
     * as URL-safe Base64 without padding, and the bytes become a String. Any exception is printed
     * and turned into an empty string instead of being thrown.
     */
    public static String decrypt(String szContent) {
        try {
            byte[] byContent = szContent.getBytes("utf-8");

            for (int i = 0; i < byContent.length; i++) {
                byContent[i] = (byte) (byContent[i] ^ 0x0D);
            }

            int iBase64Flag = Base64.URL_SAFE | Base64.NO_PADDING;

            byContent = Base64.decode(byContent, iBase64Flag);

            // Uses the platform default charset, which is UTF-8 on Android.
            String szOrgContent = new String(byContent);

            return szOrgContent;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    protected JSONObject getJsonByResultObject() {
        return jresult != null ? jresult.optJSONObject("data") : null;
    }

    protected JSONArray getJsonArrayByResultObject() {
        return jresult != null ? jresult.optJSONArray("data") : null;
    }

    protected Object getSingleValueByResult() {
        return jresult != null ? jresult.opt("data") : null;
    }

    /**
     * Returns a boxed Double: optDouble gives NaN when data is missing or not numeric, while 0.0
     * comes back only when no reply has parsed yet.
     */
    protected Object getDoubleValueByResult() {
        return jresult != null ? jresult.optDouble("data") : 0.0;
    }

    /**
     * optString turns a non-string data value into its string form and gives an empty string when
     * data is absent.
     */
    protected String getStringByResultObject() {
        return jresult != null ? jresult.optString("data") : "";
    }

    /**
     * Both arguments go, in order, to getDataFromService as szRequestType and szApiPath. On failure
     * szDesc prefers ERROR_MSG and uses the data string only when ERROR_MSG is null or empty.
     */
    protected SimpleReturn getSimpleReturn(String szRequestType, String szAPIName) {
        SimpleReturn srtRtn = new SimpleReturn();
        if (getDataFromService(szRequestType, szAPIName)) {
            srtRtn.isSuccess = true;
            // A success with no data field still yields an empty szDesc rather than null.
            srtRtn.szDesc = getStringByResultObject();
        } else {
            if (TextUtils.isEmpty(ERROR_MSG))
                srtRtn.szDesc = getStringByResultObject();
            else
                srtRtn.szDesc = ERROR_MSG;
        }
        return srtRtn;
    }
}
