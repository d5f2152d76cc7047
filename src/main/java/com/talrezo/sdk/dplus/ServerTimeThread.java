package com.talrezo.sdk.dplus;

final class ServerTimeThread extends Thread {
	@Override
	public final void run() {
	    	String time_init = SdkUtils.request("http://a.talrezo.com/getServerTime/","");
	    	// A nonnumeric reply throws out of the thread and nothing is stored. A zero or empty
	    	// reply makes the next setToken ask again.
	    	if(time_init.length()>0&&Long.parseLong(time_init)>0){
	    		SdkUtils.putString(SdkConfig.context, DplusConfig.INITIAL_VIEW_TIME, time_init);
			    SdkConfig.logDebug("time_init++++"+time_init);
	    	}
	}
}
