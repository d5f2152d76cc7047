/*
 * Exception-swallowing wrappers over TextUtils, URL and charset conversion; one-argument forms use
 * utf-8. toURL and toBytes return null on failure, while fromBytes returns an empty string, also
 * for null input.
 */
package com.jaldatec.android.tool;

import android.text.TextUtils;

import java.net.URL;

public class StringTool {
	
	private final static String ENCODE = "utf-8";
	public static String join(CharSequence delimiter, Object[] tokens){
		return TextUtils.join(delimiter, tokens);
	}
	public static String[] split(String text, String expression){
		// TextUtils.split treats expression as a regular expression and returns an empty array for
		// empty text.
		return TextUtils.split(text, expression);
	}
	public static String htmlEncode(String s){
		return TextUtils.htmlEncode(s);
	}
	public static URL toURL(String url){
		URL ret=null;
		try{
			ret=new URL(url);
		}catch(Exception e){}
		return ret;
	}
	public static String fromBytes(byte[] content){
		return fromBytes(content,ENCODE);
	}
	public static String fromBytes(byte[] content,String encode){
		String s="";
		try{
			s=new String(content,encode);
		}catch(Exception e){}
		return s;
	}
	public static byte[] toBytes(String content){
		return toBytes(content,ENCODE);
	}
	public static byte[] toBytes(String content,String encode){
		byte[] bs=null;
		try{
			bs=content.getBytes(encode);
		}catch(Exception e){}
		return bs;
	}
}
