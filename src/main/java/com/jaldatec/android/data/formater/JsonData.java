/*
 * Turns JSON text into a tree of Data nodes by reading the first value with JSONTokener and
 * walking it recursively: objects become keyed children, arrays ordered children, JSON null
 * becomes Data.NULL and any other value is stored as a scalar.
 */
package com.jaldatec.android.data.formater;

import com.jaldatec.android.data.Data;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonData {
	
	//JSON data형태의 String을 입력받고 Data타입을 반환한다.
	public static Data Load(String json) {
		Data ret = null;
		
		// Any failure leaves ret null, so callers get null instead of an exception.
		try{
			JSONTokener jsonParser = new JSONTokener(json);
			ret = parser(jsonParser.nextValue() );
		}catch(Exception e){}

		return ret;
	}
	
	private static Data parser(Object object){
		Data ret = null;
		
		if(object == null || object == JSONObject.NULL){
			ret = Data.NULL;
		}else{
			ret = new Data();
			
			try{
				if(object instanceof JSONObject ) {
					JSONObject obj = (JSONObject)object;
					
					for(Iterator<String> it = obj.keys(); it.hasNext();){
						String key = it.next();
						ret.add(key, parser(obj.get(key) ) );
					}
					
				} else if(object instanceof JSONArray ) {
					JSONArray obj = (JSONArray)object;
					
					int len = obj.length();
					for(int i=0; i<len; i++){
						ret.add(parser(obj.get(i) ) );
					}
					
				}else{
					ret.set(object);
				}
			}catch(Exception e){
				
			}
		}
		
		return ret;
	}
	
	
}
