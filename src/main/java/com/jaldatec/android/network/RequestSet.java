/*
 * Bundles arguments for HttpClient's RequestSet overloads; start and end of -1 send no Range
 * header.
 */
package com.jaldatec.android.network;

import java.net.URL;
import java.util.HashMap;

public class RequestSet {
	public URL url = null;
	public HashMap<String,String> post = null;
	public HashMap<String,String> cookie = null;
	public boolean useCache = false;
	public long start = -1;
	public long end = -1;
}
