/*
 * Builds service URLs from a base address read from the `pdfmaker.server` system property and
 * sends requests to them. Callers first reset a named parameter list with `initArrayParams`, then
 * fill it with `addParams` or `addParamsEntity`. A send method then serialises that list into one
 * JSON-style `params` value and posts it, either as a form body over `HttpURLConnection` or as a
 * multipart form over OkHttp. All functions share the static `dctParams` map, keyed by function
 * name. The class also streams a remote file to disk.
 */
package com.example.pdfmaker.utils;

import com.example.pdfmaker.PdfApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpHelper {
	
	public static String getPerfixUrl(){
      return System.getProperty("pdfmaker.server", "http://api.service.example/");
	}
	
	public static String getPerfixAdminUrl(){
			return "http://203.0.113.10:8086/";
	}
	
	public static String getServerUploadPath(){
		return getPerfixUrl();
	}
	public static String getUploadURL(){
		return getPerfixUrl() + "Upload_Files.aspx";
	}
	
	public static String getUploadCrashURL(){
		return getPerfixUrl() + "Upload_Crash.aspx";
	}
	
	public static String GetUrl(String url){
		return getPerfixUrl() + url;
	}
	
	/**
	 * Maps each function name to its ordered parameter list. The lists are reused across requests,
	 * so each one holds whatever was added since its last init.
	 */
	public static HashMap<String,ArrayList<NameValuePair>> dctParams = new HashMap<String, ArrayList<NameValuePair>>();
	
	/**
	 * Empties an existing list or creates a new one; `addParams` and `addParamsEntity` need this
	 * call first, because `dctParams.get` returns null for an unknown name and the add would throw
	 * a NullPointerException.
	 */
	public static void initArrayParams(String functionName){
		if(dctParams.containsKey(functionName)){
			dctParams.get(functionName).clear();
		}
		else{
			dctParams.put(functionName, new ArrayList<NameValuePair>());
		}
	}
	
	/**
	 * Same reset, but the list then starts with an `Action` pair, so it serialises before any
	 * later parameter.
	 */
	public static void initArrayParams(String functionName, String action){
		if(dctParams.containsKey(functionName)){
			dctParams.get(functionName).clear();
		}
		else{
			dctParams.put(functionName, new ArrayList<NameValuePair>());
		}
		
		addParams(functionName, "Action", action);
	}

	public static void addParams(String functionName, String key, Object value){
		NameValuePair dataPair = new NameValuePair(key, value);
		dctParams.get(functionName).add(dataPair);
	}
	
	/**
	 * Adds one pair per public field, inherited public fields included, in the order reflection
	 * returns them; a field that cannot be read is logged and skipped.
	 */
	public static<T> void addParamsEntity(String functionName, T entity){
		ArrayList<NameValuePair> lstParams = dctParams.get(functionName);
		
		for (Field field : entity.getClass().getFields()) {
			try {
				Object value = field.get(entity);
				
				lstParams.add(new NameValuePair(field.getName(), value));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}

	public static String sendPostRequest(String functionName, String url) throws Exception {
		
		// Uses a 10000 ms connect timeout.
		return sendPostRequest(functionName, url, 10000);
	}
	
	
   public static String getStringParams(String functionName) {
	   
	   return "params=" + getEncryptStringParams(functionName);
   }
   
	/**
	 * Serialises the list in insertion order. For example, pairs `("Action","list")` and
	 * `("page",2)` become `{"Action":"list","page":2,"packageName":"…","langCode":"…"}`. Values
	 * that are null or of any type not tested below are left out without notice.
	 */
	public static String getEncryptStringParams(String functionName)
	{
		StringBuffer jsonParams = new StringBuffer();
		ArrayList<NameValuePair> lstParams = dctParams.get(functionName);
		boolean bHasUid = false;
		
		for(NameValuePair params : lstParams)
		{
			if(params.getName().equals("uid"))
			{		
				bHasUid = true;
				break;
			}
		}
		
		{
			// These pairs are appended to the stored list itself, so calling this twice without a
			// new init writes `packageName` and `langCode` twice.
			lstParams.add(new NameValuePair("packageName", PdfApplication.getContext().getPackageName()));
			lstParams.add(new NameValuePair("langCode", Utility.getNativeLangCode()));
		}
		
		jsonParams.append("{");
		
		for(NameValuePair params : lstParams)
		{
			// Whole numbers are written bare through `%d`, for example `"page":2`.
			if(params.getValue() instanceof Integer || params.getValue() instanceof Long)
			{				
				    jsonParams.append(String.format("\"%s\":%d,", params.getName(), params.getValue()));		
			}
			else if(params.getValue() instanceof Double || params.getValue() instanceof Float)
			{
				jsonParams.append(String.format("\"%s\":%s,", params.getName(), String.valueOf(params.getValue())));	
			}
			else if(params.getValue() instanceof String)
			{
				// Backslashes are escaped before quotes, so the backslash added in front of a
				// quote is not doubled. Newlines become the `{{#}}` marker instead of a JSON
				// escape.
				jsonParams.append(String.format("\"%s\":\"%s\",", params.getName(), Utility.getSafeString(params.getValue()).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "{{#}}")));
			}
			else if(params.getValue() instanceof Boolean)
			{
				jsonParams.append(String.format("\"%s\":%s,", params.getName(), params.getValue()));
			}
     		
		}
		
		// A length of 1 means only `{` was written because no pair matched a handled type, and
		// then the result is an empty string.
		if(jsonParams.length() == 1)
			return "";
		
		// Drops the trailing comma left by the last pair.
		jsonParams.deleteCharAt(jsonParams.length() - 1);
		jsonParams.append("}");
		
		return encrypt(jsonParams.toString());
	}
	
	/**
	 * Returns its argument unchanged, so the `params` value is the plain JSON text.
	 */
	public static String encrypt(String szSourceString) {

		return szSourceString;

	}
	
	/**
	 * Takes a complete URL without the base prefix, sets the method to GET, and decodes the body
	 * with the charset named in `encode`.
	 */
	public static String sendPostRequestFullURL(String _url, String encode, int _timeout) throws Exception 
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
		conn.setDoOutput(true);
		conn.setConnectTimeout(_timeout);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader bis = null;

		StringBuffer sb = new StringBuffer();
		try
		{
			conn.connect();
			
			// Any status of 300 or more raises an exception before the body is read.
			if (conn.getResponseCode() >= 300) {
				throw new Exception("cannot connection server");
			}
			is = conn.getInputStream();
			
			isr = new InputStreamReader(is, encode);
			bis = new BufferedReader(isr);
			String inputLine;
			while ((inputLine = bis.readLine()) != null) {
				sb.append(inputLine);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The failure is logged and rethrown; the finally block still closes whichever readers
			// were opened.
			throw e;
		}
		finally
		{
			if(bis != null)
				bis.close();
			if(isr != null)
				isr.close();
			if(is != null)
				is.close();
		}
		

		return sb.toString();
	}
	
	 /**
	  * Posts a multipart form whose `params` field holds the serialised parameter list, plus a
	  * `file` part when a local path is given.
	  */
	 public static String sendPostRequestUpload(String functionName, String szApiPath, String szLocalFilePath ) throws Exception{

		    String url = GetUrl(szApiPath);
		    URL server = new URL(url);
		    File localFile = null;
		    if(!Utility.isNullOrEmpty(szLocalFilePath))
		    {
		    	localFile = new File(szLocalFilePath);
		    }
		    // A null or empty path sends only the `params` field.
		    boolean uploadFile = localFile != null;

		    OkHttpClient client = new OkHttpClient();
		    MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
		    multipartBodyBuilder.setType(MultipartBody.FORM);

		    multipartBodyBuilder.addFormDataPart("params", HttpHelper.getEncryptStringParams(functionName));
		    if (uploadFile) {
		        RequestBody fileBody = RequestBody.create(MediaType.parse("text/plain"), localFile);
		        multipartBodyBuilder.addFormDataPart("file", com.blankj.utilcode.util.FileUtils.getFileName(localFile), fileBody);
		    }

		    Request request = new Request.Builder()
		            .url(server)
		            .post(multipartBodyBuilder.build())
		            .build();

		    Response response = client.newCall(request).execute();
		    return response.body().string();
		}
	
	/**
	 * Sends `params=<json>` as a UTF-8 form body to the base URL plus `url` and returns the
	 * response lines joined without separators.
	 */
	public static String sendPostRequest(String functionName, String url, int _timeout) throws Exception {
		
		url = GetUrl(url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		
		conn.setDoOutput(true);
		conn.setConnectTimeout(_timeout);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Accept-Charset", "utf-8");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		
		InputStream is = null;
		InputStreamReader isr = null;
		OutputStreamWriter wout = null;
		BufferedReader bis = null;
		OutputStream os = null;
		StringBuffer sb = new StringBuffer();

		try {

			conn.connect();
			os = conn.getOutputStream();

			wout = new OutputStreamWriter(os, "utf-8");
			// The body must be written and flushed before `getResponseCode`, because that call
			// completes the request.
			wout.write(HttpHelper.getStringParams(functionName));
			
			wout.flush();
					
			if (conn.getResponseCode() >= 300) {
				throw new Exception("cannot connection server");
			}

			is = conn.getInputStream();
			
			isr = new InputStreamReader(is);
			bis = new BufferedReader(isr);
			String inputLine;
			while ((inputLine = bis.readLine()) != null) {
				sb.append(inputLine);
			}

		} catch (Exception e) {

			e.printStackTrace();
			throw e;
			
		}finally {

			
			if(wout != null)
				wout.close();
			if(os != null)
				os.close();	
			if(bis != null)
				bis.close();
			if(isr != null)
				isr.close();
			if(is != null)
				is.close();
			
		}
		
		return sb.toString();
	}
	
	/**
	 * Copies the response stream to `_to` in 4096-byte chunks. Errors are only printed, so the
	 * caller learns of a failure only from the file being absent: no file is created if the
	 * connection fails, and a partial file is deleted if the copy fails.
	 */
	public static void downloadFileFromServer(String _url,String _to) 
	{
		URL httpurl;
		try {
			httpurl = new URL(_url);
			java.net.URLConnection connection;
			InputStream is;


			connection = httpurl.openConnection();
			is = connection.getInputStream();

			File tofile = new File(_to);
			FileOutputStream fout = null;
			boolean done = false;
			try {
			fout = new FileOutputStream(tofile);

			byte[] bytes = new byte[4096];  
			int len;

			while((len = is.read(bytes)) != -1)
			{
				fout.write(bytes, 0, len);
			}

			fout.flush();
			fout.close();
			// `done` is set only after a full copy, so the finally block closes and deletes the
			// file only on failure.
			done = true;
			} finally {
				try {
					is.close();
				} finally {
					if(!done && fout != null) {
						fout.close();
						tofile.delete();
					}
				}
			}


		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Mutable name/value holder. The runtime type of `value` decides how `getEncryptStringParams`
	 * formats it.
	 */
	static class NameValuePair{
		
		private String name;
		private Object value;
		public NameValuePair(String _name, Object _value){
			
			this.name = _name;
			this.value = _value;
		}
		public void setName(String name) {
			
			this.name = name;
		}
		public String getName() {
			return name;
		}
		public void setValue(Object value) {
			this.value = value;
		}
		public Object getValue() {
			return value;
		}
		
	}
	
}
