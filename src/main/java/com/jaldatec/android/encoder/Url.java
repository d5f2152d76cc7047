/*
 * Form-encodes strings with URLEncoder, UTF-8 by default; an unsupported charset name gives an
 * empty string instead of an exception.
 */
package com.jaldatec.android.encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Url {
  public static final String UTF8 = "utf-8";
  
  public static String encode(String url){
    return encode( url, UTF8 );
  }
  
  public static String encode(String url, String encode){
    String ret = "";
    
    try {
      ret = URLEncoder.encode( url, encode );
    } catch (UnsupportedEncodingException e) { }
    
    return ret;
  }
}
