/*
 * Posting target: display name plus a post reporting its outcome through ShareListener.callback.
 */
package com.jaldatec.android.share;

public abstract class Share {
	
	public abstract String getName();
	public abstract void post(String message,String pic,String url,ShareListener listener);

	public interface ShareListener{
		public void callback(boolean ok);
	}

}
