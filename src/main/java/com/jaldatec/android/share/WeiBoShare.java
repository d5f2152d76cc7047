/*
 * Posts a text status with an image via the Weibo SDK's StatusesAPI, using a token string wrapped
 * at construction. The optional listener gets false for an empty message or SDK error, true on
 * completion.
 */
package com.jaldatec.android.share;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;

public class WeiBoShare extends Share {
	Context context=null;
	String appKey="";
	Oauth2AccessToken accessToken=null;
	
	public WeiBoShare(Context context,String appKey,String accessToken){
		this.context=context;
		this.appKey=appKey;
		this.accessToken=new Oauth2AccessToken();	
		this.accessToken.setToken(accessToken);
	}

	@Override
	public String getName() {
		return "新浪微博";
	}

	@Override
	public void post(String message,String pic,String url,final ShareListener listener) {		
		// message and url must be non-null; an empty message fails at once without any request.
		if(message.equals("")){
			if(listener!=null)listener.callback(false);
			return;
		}
		StatusesAPI statusesAPI = new StatusesAPI(accessToken);
		// A non-empty url follows a fixed label: message "hi", url "u" gives "hi 详情查看:u".
		statusesAPI.uploadUrlText(url.length()>0?message+" 详情查看:"+url:message, pic, "", "0.0", "0.0", new RequestListener() {			
			@Override
			public void onWeiboException(WeiboException e) {
				if(listener!=null)listener.callback(false);
			}			
			@Override
			public void onComplete(String response) {
				if(listener!=null)listener.callback(true);
			}
		});
	}

}
