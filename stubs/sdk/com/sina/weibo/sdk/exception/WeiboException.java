// Stand-in for the outside Weibo SDK: the error StatusesAPI reports to its RequestListener.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}
}
