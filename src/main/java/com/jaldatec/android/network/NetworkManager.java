/*
 * Answers whether a network is available and which kind, Wi-Fi or mobile, is active, using
 * Android's ConnectivityManager. It also forwards connectivity change broadcasts to a listener.
 * Every check gives false or None when the context is null. setOnConnectionChanged replaces any
 * earlier receiver, and destroy unregisters the current one.
 */
package com.jaldatec.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkManager {
	
	Context context = null;
	BroadcastReceiver connectionReceiver = null;
	
	public NetworkManager(Context context) {
		this.context = context;
	}
	
	/**
	 * True only when an active network exists and reports itself available.
	 */
	public boolean isConnected() {
		boolean ret = false;
	    if (context != null) {
	    	ConnectivityManager mConnectivityManager = (ConnectivityManager) context
	        		.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	        if (mNetworkInfo != null) {
	            ret = mNetworkInfo.isAvailable();
	        }
	    }
	    return ret;
	}

	/**
	 * Queries the NetworkInfo for one type directly, so it can be true while another type is
	 * active; None or null maps to no type and gives false.
	 */
	public boolean isConnected(NetworkType manualType) {
		boolean ret = false;
	    if (context != null) {
	    	ConnectivityManager mConnectivityManager = (ConnectivityManager) context
	        		.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	int mType = -1;
	    	if (manualType == NetworkType.Wifi) {
	    		mType = ConnectivityManager.TYPE_WIFI;
	    	} else if (manualType == NetworkType.Mobile) {
	    		mType = ConnectivityManager.TYPE_MOBILE;
	    	}
	        if (mType >= 0) {
	            NetworkInfo mNetworkInfo = mConnectivityManager.getNetworkInfo(mType);
	            if (mNetworkInfo != null) {
	                ret = mNetworkInfo.isAvailable();
	            }
	        }
	    }
	    return ret;
	}
	
	/**
	 * Active types other than Wi-Fi or mobile give None, as does having no available active
	 * network.
	 */
	public NetworkType currentConnection() {
		NetworkType ret = NetworkType.None;
	    if (context != null) {
	    	ConnectivityManager mConnectivityManager = (ConnectivityManager) context
	        		.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
	        	int type = mNetworkInfo.getType();
	        	if (type == ConnectivityManager.TYPE_WIFI) {
	        		ret = NetworkType.Wifi;
	        	} else if (type == ConnectivityManager.TYPE_MOBILE) {
	        		ret = NetworkType.Mobile;
	        	}
	        }
	    }
	    return ret;
	}
	
	/**
	 * Unregisters the earlier receiver first, ignoring failures, so each manager keeps one
	 * registered listener. On each broadcast the listener gets the stored context and the type
	 * read at that moment.
	 */
	public void setOnConnectionChanged(NetworkConnectionChangedListener listener) {
		final Context _context = context;
		final NetworkConnectionChangedListener _listener = listener;
		final NetworkManager manager = this;
		try {
			if (connectionReceiver != null) {
				context.unregisterReceiver(connectionReceiver);
			}
		} catch(Exception ex) {
		}
		connectionReceiver = new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            _listener.callback(_context,manager.currentConnection());
	        }
	    };
	    IntentFilter intentFilter = new IntentFilter();  
	    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    _context.registerReceiver(connectionReceiver, intentFilter);
	}
    
    public interface NetworkConnectionChangedListener {
    	void callback(Context context,NetworkType current);
    }
    
    /**
     * Failures, such as a receiver already unregistered, are swallowed.
     */
    public void destroy() {
		try {
			if (connectionReceiver != null && context != null) {
				context.unregisterReceiver(connectionReceiver);
			}
		} catch(Exception ex) {
		}
	} 
}
