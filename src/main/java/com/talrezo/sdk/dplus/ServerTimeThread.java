package com.talrezo.sdk.dplus;

final class ServerTimeThread extends Thread {
	@Override
	public final void run() {
	    	String time_init = SdkUtils.request("http://a.talrezo.com/getServerTime/","");
	    	// A nonnumeric, zero or empty reply stores nothing, and the next setToken asks again.
	    	try{
		    	if(time_init.length()>0&&Long.parseLong(time_init)>0){
		    		SdkUtils.putString(SdkConfig.context, DplusConfig.INITIAL_VIEW_TIME, time_init);
				    SdkConfig.logDebug("time_init++++"+time_init);
		    	}
	    	}catch(NumberFormatException e){
	    	}
	}
}
