/*
 * Keeps super properties as a JSON object string under the superproperty key and merges them into
 * every event. Each operation reads the stored string, parses it, changes it and writes it back
 * whole, so no in-memory copy is kept. A second store, superproperty_once, is checked by register
 * to refuse keys it already holds. It is cleared or pruned alongside the first.
 */
package com.talrezo.sdk.dplus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @Description: 特变属性
 */
final class SuperPropertyStore {

	  /**
	   * Keys listed here are refused by register.
	   */
	  private static ArrayList reservedKeys = new ArrayList();
	 
	  /**
	   * 读取出已保存版本, 返回 json string
	   */
	  static String loadSuperProperties()
	  {
	    String result = null;
	    try
	    {
	      String str = SdkUtils.getString(SdkConfig.context,"superproperty", null);
	      // A blank or missing store gives null; a stored value is reparsed, so invalid JSON also
	      // yields null.
	      if ((str != null) && (!str.trim().equals("")))
	      {
	        result = new JSONObject(str).toString();
	      }
	    }
	    catch (JSONException e)
	    {
	      SdkConfig.logDebug(" ERROR: JSON CONSTRUCT ERROR");
	    }
	    return result;
	  }
	 /**
	  * 尝试将hashmap和存储的超能属性转换成json串
	  */
	  static String mergeToJson(HashMap hashMap){
		  String superStr = loadSuperProperties();
		  JSONObject json=null;
		  SdkConfig.logInfo("super"+superStr);
		  // Stored super properties are the base; entries of hashMap are put after them and
		  // override equal keys, and keys must be Strings because of the cast below.
		  if (superStr==null)
			  json = new JSONObject();
		  else{
		     try {
				json = new JSONObject(superStr);
			} catch (JSONException e) {
				e.printStackTrace();
				json = new JSONObject();
			}
		  }
		  try {
			String str;
			Iterator it =  hashMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry)it.next();
				str = (String) entry.getKey();				
				json.put(str, entry.getValue());
			}
		} catch (JSONException e) {
			SdkConfig.logDebug(" ERROR: JSON CONSTRUCT ERROR");
			// Returns null if a value cannot be stored in JSON.
			return null;
		}
		
		return json.toString();
	  }
	  
	  /**
	   * 删除超能属性
	   */
	  static void unregister(String key)
	  {   
		  // Removes the key from both stores; each store is rewritten even when the key was
		  // absent, and an empty store becomes {}.
		  removeFromStore(key,"superproperty",null);
		  removeFromStore(key,"superproperty_once",null);
	  }
	  
	/**
	   * 注册超能属性，同时将超能属性存入sharedPreference
	   */
	  static void register(String key, Object value)
	  {
	    JSONObject properties = null;
	    // A blank key, a reserved key or a key already in the once store is only logged; otherwise
	    // the value replaces any earlier value for that key.
	    boolean keyInvalid = (key == null) || (key.trim().equals(""));
	    boolean  inGuardList = keyInvalid || reservedKeys.contains(key);
	    if (keyInvalid) {
	      SdkConfig.logDebug(" ERROR: KEY is NULL");
	    }
	    if (inGuardList) {
	      SdkConfig.logDebug(key + " ERROR: PROPERTY KEY is ALI FEN XI registered");
	    } else if (hasOnceKey(key)) {
	      SdkConfig.logDebug(key + " ERROR: PROPERTY KEY is REPEAT");
	    } else {
	      try {
	        String str = SdkUtils.getString(SdkConfig.context,"superproperty", null);
	        if ((str == null) || (str.trim().equals("")))
	          properties = new JSONObject();
	        else
	          properties = new JSONObject(str);

	        properties.put(key, value);
	      }
	      catch (JSONException e) {
	        SdkConfig.logDebug(" ERROR: JSON CONSTRUCT ERROR");
	      }
	      SdkConfig.logInfo("superproperty     " + properties.toString());
	      SdkUtils.putString(SdkConfig.context,"superproperty", properties.toString());
	    }
	  }
	  
	  private static void removeFromStore(String key, String storeName, JSONObject properties)
	  {
	    try
	    {	    	
	       String str = SdkUtils.getString(SdkConfig.context,storeName, null);
	       if ((str == null) || (str.trim().equals("")))
	          properties = new JSONObject();
	       else
		      properties = new JSONObject(str);
	       properties.remove(key);
	    }
	    catch (JSONException e) {
	      SdkConfig.logDebug(" ERROR: JSON CONSTRUCT ERROR");
	    }
	    SdkUtils.putString(SdkConfig.context,storeName, properties.toString());
	  	    
	  }

	  
	  
	  /**
	   * 获得某个超能属性
	   */
	  static Object getSuperProperty(String key)
	  {
	     Object value = null;
	     JSONObject properties = null;
	     String str;
	     try {	    	   
	        str = SdkUtils.getString(SdkConfig.context,"superproperty", null);
	        if ((str != null) && (!str.trim().equals("")))
	        {
	          properties = new JSONObject(str);
	          // JSONObject.get throws for a missing key, and the catch turns that into a null
	          // result.
	          value = properties.get(key);
	        }
	      } catch (JSONException e) {
	        SdkConfig.logDebug(" ERROR: JSON CONSTRUCT ERROR");
	      } 
	      return value;
	     
	  }

	  /**
	   * 将hashmap转换成json串
	   */
	  static String toJson(HashMap hashMap)
	  {
		String str;
		// Same conversion as mergeToJson, without the stored super properties.
		JSONObject json = new JSONObject();
		try {
			Iterator it =  hashMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry)it.next();
				str = (String) entry.getKey();
				json.put(str, entry.getValue());
			}
		} catch (JSONException e) {
			SdkConfig.logDebug(" ERROR: JSON CONSTRUCT ERROR");
			return null;
		}
		return json.toString();
	  }
	  
	  static void clearAll(){
		  clearKey("superproperty");
		  clearKey("superproperty_once");
	  }
	  
	  static void clearKey(String key){
		    // Writing null clears the entry; clearAll uses this for both stores.
		    SdkUtils.putString(SdkConfig.context,key, null);
		    SdkConfig.logDebug(key+"   "+SdkUtils.getString(SdkConfig.context,key,"default"));
	  }
	  
	  /**
	   * 是否注册过相同key的超能属性
	   */
	  private static boolean hasOnceKey(String key)
	  {
	    JSONObject properties = null;
	    boolean result = false;
	    try {
	      String str = SdkUtils.getString(SdkConfig.context,"superproperty_once", null);
	      if ((str != null) && (!str.trim().equals(""))){
	        properties = new JSONObject(str);
	        // False when the once store is empty or unparsable.
	        result = properties.has(key);
	      }
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	    return result;
	  }

}
