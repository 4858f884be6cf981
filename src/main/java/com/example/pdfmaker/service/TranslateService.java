/*
 * Sends one text to a translation endpoint as an asynchronous GET through xUtils and turns the
 * first entry of the JSON data.translations array into a Translation for the caller's callback. A
 * single lazily created instance is shared through getInstance. Empty results and parse failures
 * reach the callback as onError with a null throwable.
 */
package com.example.pdfmaker.service;

import android.net.Uri;

import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.Translation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class TranslateService {
    private static final String API_URL = "https://www.googleapis.com/language/translate/v2";
    private static final String API_KEY = "YOUR_API_KEY";

    private static TranslateService instance;
    private TranslateService(){

    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static TranslateService getInstance(){
        if(instance == null){
            synchronized (TranslateService.class){
                if(instance == null){
                    instance = new TranslateService();
                }
            }
        }
        return instance;
    }

    public Callback.Cancelable tranlate(String text, String szSourceLangCode, String szTargetLangCode, Callback.CommonCallback<Translation> callback) {
        // When the pdfmaker.translate system property is set, it replaces the base URL. Only the
        // text is URI-encoded, so the language codes go in as given.
        String url = System.getProperty("pdfmaker.translate", API_URL)
                + "?key=" + API_KEY
                + "&target=" + szTargetLangCode
                + "&q=" + Uri.encode(text);

        // A null or empty source code leaves the source parameter out of the query.
        if(!Utility.isNullOrEmpty(szSourceLangCode)){
            url += "&source=" + szSourceLangCode;
        }

        RequestParams params = new RequestParams(url);
        params.setMethod(HttpMethod.GET);
        // Only the connect timeout is set here: 5 * 1000 = 5000 ms.
        params.setConnectTimeout(5 * 1000);

        // The returned handle lets the caller cancel the request. Cancel and finish events are not
        // passed on to the caller's callback.
        return x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try{
                    JSONObject rootJsonObject = new JSONObject(result);
                    JSONObject dataJsonObject = rootJsonObject.getJSONObject("data");
                    JSONArray translations = dataJsonObject.getJSONArray("translations");
                    // Only the first translation is used. An empty array is reported as
                    // onError(null, true).
                    if(translations != null && translations.length() > 0){
                        JSONObject trans = translations.getJSONObject(0);
                        Translation tran = new Translation();
                        tran.originalText = text;
                        tran.sourceLanguage = trans.getString("detectedSourceLanguage");
                        tran.translatedText = trans.getString("translatedText");
                        tran.targetLanguage = szTargetLangCode;
                        callback.onSuccess(tran);
                    }else{
                        callback.onError(null, true);
                    }
                }catch (Exception err){
                    // A missing key or malformed JSON ends up here and is reported the same way as
                    // an empty result.
                    err.printStackTrace();
                    callback.onError(null, true);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                callback.onError(ex, isOnCallback);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
}
