/*
 * String, time and resource helpers, plus a private preferences file named "word". The time
 * formatters split a duration into units by repeated division and subtraction. match is paired
 * with the EMAIL pattern, and the three preference methods share one file, so values set here are
 * read back by getSharedPreferences.
 */
package com.example.pdfmaker.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {
	/**
	 * match() compiles this case-insensitively, so the [a-z] classes also accept uppercase
	 * letters.
	 */
	public static final String EMAIL = "^\\w+([-+.]*\\w+)*@([\\da-z](-[\\da-z])?)+(\\.{1,2}[a-z]+)+$";

	
	/**
	 * 将时分秒格式化
	 * @param seconds
	 * @return
	 */
	public static String timeFormat(long seconds){
		if(seconds<=0){
			return "00:00:00";
		}
		StringBuffer timeFormat = new StringBuffer();
		// The input is treated as milliseconds. The hour part is left out when zero, and minutes
		// and seconds are always two digits; e.g. 3725000 gives hour 1, then 125000 is left,
		// giving minute 2 and second 5: "01:02:05"; 125000 alone gives "02:05".
		int hour=(int)seconds/1000/60/60;
		if(hour>9){
			timeFormat.append(hour+":");
		}else{
			if(hour>0&&hour<10){
				timeFormat.append("0"+hour+":");
			}
		}
		seconds=seconds-hour*1000*60*60;
		
		int minute=(int)seconds/1000/60;
		if(minute>9){
			timeFormat.append(minute+":");
		}else{
			if(minute>0&&minute<10){
				timeFormat.append("0"+minute+":");
			}else{
				timeFormat.append("00:");
			}
		}
		seconds=seconds-minute*1000*60;
		
		int second=(int)seconds/1000;
		if(second>9){
			timeFormat.append(second+"");
		}else{
			if(second>0&&second<10){
				timeFormat.append("0"+second);
			}else{
				timeFormat.append("00");
			}
		}
		
		return timeFormat.toString();
	}
	
	/**
	 * 将分秒格式化
	 * @param seconds
	 * @return
	 */
	public static String timeFormat2(long seconds){
		if(seconds<=0){
			return "";
		}
		StringBuffer timeFormat = new StringBuffer();
		
		// There is no hour part, so minutes run past 59: 3725000 gives 62 minutes and "62:05".
		int minute=(int)seconds/1000/60;
		if(minute>9){
			timeFormat.append(minute+":");
		}else{
			if(minute>0&&minute<10){
				timeFormat.append("0"+minute+":");
			}else{
				timeFormat.append("00:");
			}
		}
		seconds=seconds-minute*1000*60;
		
		int second=(int)seconds/1000;
		if(second>9){
			timeFormat.append(second+"");
		}else{
			if(second>0&&second<10){
				timeFormat.append("0"+second);
			}else{
				timeFormat.append("00");
			}
		}
		
		return timeFormat.toString();
	}
	
	/**
	 * 格式化时间部分
	 * @param second
	 * @return
	 */
	public static  String getTotalTime(long second){
		 // Unlike the two formatters above, the input here is in seconds, and a negative value
		 // counts as its magnitude.
		 second = Math.abs(second) ;
		 StringBuffer timeFormatAll=new StringBuffer();
		 //1天86400秒
		 int Day=(int) (second/86400);
		 if(Day>0){
			 timeFormatAll.append(Day+" days ");
		 }
		 second=second-Day*24*60*60;

		 //1小时小时3600秒
		 int hour=(int) (second/3600);
		 if(hour>0){
			 timeFormatAll.append(hour+" hours "); 
		 }
		 second=second-hour*60*60;

		 //1分钟有60秒
		 int minute=(int)second/60;
		 if(minute>0){
			 timeFormatAll.append(minute+" minutes");
		 }
		 
		 // Each nonzero unit except minutes is appended with a trailing space, and leftover
		 // seconds are dropped: 90061 gives "1 days 1 hours 1 minutes", and 3600 gives "1 hours ".
		 // Seconds matter only when every unit is zero, where 1 to 59 gives "1 minutes".
		 if(timeFormatAll.length() == 0){
			 if(second > 0){
				 timeFormatAll.append("1 minutes");
			 }else{
				 timeFormatAll.append("0 minutes");
			 }
		 }
		 return timeFormatAll.toString();
	 }
	
	
	public static  String getTotalTime2(long second){
		 second = Math.abs(second) ;
		 StringBuffer timeFormatAll=new StringBuffer();
		 //1小时小时3600秒
		 int hour=(int) (second/3600);
		 if(hour>0){
			 timeFormatAll.append(hour+"h "); 
		 }
		 second=second-hour*60*60;

		 //1分钟有60秒
		 int minute=(int)second/60;
		 if(minute>0){
			 timeFormatAll.append(minute+"m");
		 }
		 
		 // Same rounding as getTotalTime: 3725 gives "1h 2m", 3600 gives "1h " and 30 gives "1m".
		 if(timeFormatAll.length() == 0){
			 if(second > 0){
				 timeFormatAll.append("1m");
			 }else{
				 timeFormatAll.append("0m");
			 }
		 }
		 return timeFormatAll.toString();
	 }
	
	
	public static String DateFormat(String fmt, long date) {
		// A new formatter per call avoids sharing a SimpleDateFormat across threads;
		// Locale.ENGLISH keeps month and day names in English, while the device time zone still
		// applies.
		SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.ENGLISH);
		Date date_ = new Date();
		date_.setTime(date);
		return sdf.format(date_);
	}

	public static boolean isEmpty(String str) {
		if (str == null || str.length() <= 0) {
			return true;
		}
		return false;
	}

	public static String char2Big(String str) {
		if (str == null || str.length() <= 0) {
			return "";
		}
		char[] chars = str.toCharArray();
		// Only an ASCII a-z in the first position is uppercased, by subtracting 32: "abc" becomes
		// "Abc", and every other character stays as it is.
		if (chars[0] >= 97 && chars[0] <= 122) {
			chars[0] -= (97 - 65);
		}
		return new String(chars);
	}

	/**
	 * 获取String（srt）资源
	 * @param context
	 * @param strName
	 * @return
	 */
	public static String getRsString(Context context, String strName) {
		String valueString = "";
		try {
			int id = context.getResources().getIdentifier(strName, "string",
					context.getPackageName());
			// getIdentifier returns 0 for an unknown name; getString(0) then throws, and the catch
			// returns "".
			valueString = context.getResources().getString(id);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("no string " + strName);
		}
		return valueString;
	}

	/**
	 * 获取图片资源
	 * @param context
	 * @param strName
	 * @return
	 */
	public static int getRsDrawable(Context context, String strName) {
		int id = 0;
		try {
			// A result of 0 means no drawable has that name.
			id = context.getResources().getIdentifier(strName, "drawable",
					context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * 获取字符串中指定字符的索引
	 * @param targed
	 * @param obj
	 * @return
	 */
	public static Integer[] getIndices(String targed, char obj) {
		int pos = targed.indexOf(obj, 0);
		List<Integer> list = new ArrayList<Integer>();
		while (pos != -1) {
			list.add(Integer.valueOf(pos));
			// The search resumes one past each hit, so ("a,b,c", ',') yields [1, 3]; no hits give
			// an empty array.
			pos = targed.indexOf(obj, ++pos);
		}
		return list.toArray(new Integer[0]);
	}

	/**
	 * 设置shared preferences
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setSharedPreferences(Context context, String key,
			String value) {
		// commit() writes synchronously. This "word" file is separate from the "pdfmaker" file
		// used by BaseFragment, so keys don't cross between them.
		SharedPreferences preferences = context.getSharedPreferences("word",
				context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 移出指定的shared preferences
	 * @param context
	 * @param key
	 */
	public static void removeSharedPreferences(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences("word",
				context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * 获取指定的shared preferences
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getSharedPreferences(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences("word",
				context.MODE_PRIVATE);
		// Returns null when the key was never set or has been removed.
		return preferences.getString(key, null);
	}
	
	public static boolean jsonHasValue(JSONObject json,String param){
		try {
			// The has check comes first because get throws on a missing key. getString turns any
			// value into text, so a JSON null reads as "null" and is rejected, while 0 or false
			// count as present.
			if(json!=null&&json.has(param)&&json.get(param)!=null&&!"null".equals(json.getString(param))&&!"".equals(json.getString(param))){
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 验证
	 */
    public static boolean match(String regex, String str) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher matcher = pattern.matcher(str);
        // matches() requires the whole string to match, not just a part of it.
        return matcher.matches();
    }

	public static String listToString(List list) {
		StringBuilder strBuilder=new StringBuilder();
		if(list != null && list.size()>0) {
			for(int i=0;i<list.size();i++) {
				// Elements are joined with commas and no trailing comma: [a, b] gives "a,b"; a
				// null or empty list gives "".
				if(i<list.size()-1) {
					strBuilder.append(list.get(i)+",");
				}else {
					strBuilder.append(list.get(i));
				}
			}
		}
		return strBuilder.toString();
	}
}
