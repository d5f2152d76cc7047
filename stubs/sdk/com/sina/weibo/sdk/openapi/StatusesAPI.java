// Stand-in for the outside Weibo SDK: posts a status with the token to the Weibo endpoint on a
// background thread; onComplete with the body on HTTP 200, onWeiboException otherwise.
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class StatusesAPI {
	private static final String UPLOAD_URL_TEXT = "https://api.weibo.com/2/statuses/upload_url_text.json";
	private Oauth2AccessToken accessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void uploadUrlText(final String status, final String imageUrl, final String picId,
			final String lat, final String lon, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				String response = null;
				WeiboException error = null;
				try {
					String body = "access_token=" + encode(accessToken.getToken()) + "&status=" + encode(status)
							+ "&url=" + encode(imageUrl) + "&pic_id=" + encode(picId)
							+ "&lat=" + encode(lat) + "&long=" + encode(lon);
					HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL_TEXT).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					int code = conn.getResponseCode();
					InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int len;
					while (in != null && (len = in.read(buf)) != -1)
						text.write(buf, 0, len);
					if (code == 200)
						response = text.toString("UTF-8");
					else
						error = new WeiboException("HTTP " + code + " " + text.toString("UTF-8"));
				} catch (Exception e) {
					error = new WeiboException(e.toString());
				}
				if (error == null)
					listener.onComplete(response);
				else
					listener.onWeiboException(error);
			}
		}.start();
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
