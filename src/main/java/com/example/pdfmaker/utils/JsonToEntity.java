/*
 * Copies `JSONObject` values onto the public fields of a new instance, matching each field name to
 * a JSON key, and builds lists for fields whose names start with `array` from JSON arrays.
 * `jsonToArrayEntity` applies this to each element of an array, and `entityToJson` writes public
 * fields back out as JSON text.
 */
package com.example.pdfmaker.utils;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonToEntity {

	public static<E> E jsonToEntity(JSONObject _json, Class<E> _class)
	{
		return jsonToEntity(_json, _class, "");
	}
	
	/**
	 * Needs a no-argument constructor. Any value that cannot be assigned, such as one of the wrong
	 * type, leaves its field at its default without notice. Setup failures return null.
	 */
	public static<E> E jsonToEntity(JSONObject _json, Class<E> _class, String _arrayClazzName)
	{
		E result = null;
		try {
			result = _class.newInstance();
			
			Class<?> clazz = result.getClass();
			
			Field[] fieldArr = clazz.getFields();
			
			Class<?> arrayContentClass = null;
			Field[] arrayDeclaredFields = null;
			
			if(!TextUtils.isEmpty(_arrayClazzName))
			{
				arrayContentClass = Class.forName(_arrayClazzName);
				// Element fields come from `getDeclaredFields`, so non-public ones are included;
				// without `setAccessible` they cannot be set and stay at their defaults.
				arrayDeclaredFields = arrayContentClass.getDeclaredFields();				
			}
			
			for(int i = 0; i < fieldArr.length; i++)
			{
				Field field = fieldArr[i];
				
				String fieldName = field.getName();
				
				// Fields named "array..." are filled from the JSON array without that prefix
				if(fieldName.startsWith("array"))
				{
					if(arrayContentClass != null)
					{
						// Every occurrence of `array` is removed from the name, so `arrayItems`
						// reads key `Items`.
						JSONArray jsonArray = _json.optJSONArray(fieldName.replace("array",""));
						if(jsonArray != null)
						{							
							ArrayList<Object> lstContent = new ArrayList<Object>();
							
							for(int idx = 0; idx < jsonArray.length(); idx++)
							{
								// A non-object element gives null here, and each field set then
								// fails inside its own try, so the list gets an element with only
								// default values.
								JSONObject childJson = jsonArray.optJSONObject(idx);
								
								Object arrayContent = arrayContentClass.newInstance();
							
								for(int j = 0; j < arrayDeclaredFields.length; j++)
								{
									Field arrayContentField = arrayDeclaredFields[j];
									try{
										arrayContentField.set(arrayContent, childJson.get(arrayContentField.getName()));
									}catch(Exception e){
									}
								}								
								
								lstContent.add(arrayContent);
								
								try{
									// The same list is reassigned on every pass, so the field ends
									// up holding all elements. An empty JSON array leaves the
									// field untouched.
									field.set(result, lstContent);
								}catch(Exception e){
								}
								
							}
						
						}
					}
				}
				else{
					// A missing key yields null, which clears a reference field; on a primitive
					// field the set throws and is ignored.
					Object fieldValue = _json.opt(fieldName);
					
					try{
						field.set(result, fieldValue);
					}catch(Exception e){
					}
				}
			}
			
			return result;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns null for null input. Elements that fail to convert are dropped, so the list can be
	 * shorter than the array.
	 */
	public static<E> ArrayList<E> jsonToArrayEntity(JSONArray _arrayJson, Class<E> _class)
	{
		if(_arrayJson == null)
			return null;
		ArrayList<E> result = new ArrayList<E>();
		
		for(int i = 0; i < _arrayJson.length(); i++)
		{
			JSONObject jsonObj = _arrayJson.optJSONObject(i);
			E entity = jsonToEntity(jsonObj, _class);
			
			if(entity != null)
				result.add(entity);
			
		}
		return result;
		
	}
	
	private static String getSafeString(Object _value)
	{
		if(_value != null)
		{
			return _value.toString();
		}
		return "";
	}
	
	private static int getSafeInt(Object _value)
	{
		if(_value != null)
		{
			return Integer.parseInt(_value.toString());
		}
		return 0;
	}
	
	/**
	 * Skips null fields and `serialVersionUID`. Integer values are written bare and all other
	 * values as quoted strings; for example `id=5` and `name="a"` give `{"id":5,"name":"a"}`,
	 * while a Long `7` gives `"7"`.
	 */
	public static <T> String entityToJson(T entity)
	{
		String result = "{";
		
		Class<?> clazz = entity.getClass();
		
		Field[] fieldArr = clazz.getFields();
		
		try {
			
			Object tmpValue;
			for (Field field : fieldArr) {
				tmpValue = field.get(entity);
				if (!field.getName().equals("serialVersionUID") && tmpValue != null) {
					if (tmpValue instanceof Integer) {
						result += String.format("\"%s\":%d,", field.getName(), getSafeInt(field.get(entity)));
					} else
						result += String.format("\"%s\":%s,", field.getName(), JSONObject.quote(getSafeString(field.get(entity))));
				}
			}

			if (result.endsWith(","))
				result = result.substring(0, result.length() - 1);

			result += "}";
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
