// Stand-in for the outside Weibo SDK: holds the access token that StatusesAPI sends.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
	private String token = "";

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
