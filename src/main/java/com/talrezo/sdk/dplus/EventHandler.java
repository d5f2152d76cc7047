/*
 * Processes dispatcher messages on the handler thread. Message 1001 buffers an event under
 * event_info and flushes the buffer to the alifenxi_predata file once event_count reaches the
 * threshold. Message 1002 starts an upload thread and posts the next upload task.
 */
package com.talrezo.sdk.dplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONObject;

/** 
 * @Description: 消息处理 
 */
final class EventHandler extends Handler {

	private EventDispatcher owner;

	EventHandler(EventDispatcher dispatcher, Looper looper) {
		super(looper);
		owner = dispatcher;
	}
	
	@Override
	/** 处理消息*/
	public final void handleMessage(Message msg) {
		 try {
		    JSONObject event;	
		    switch (msg.what) {
		      case 1001:
		    	event = (JSONObject) msg.obj;
		        // Each event is followed by a comma, the separator buildUploadPayload expects when
		        // it brackets the file.
		        SdkUtils.putString(EventDispatcher.appContext,"event_info", SdkUtils.getString(EventDispatcher.appContext,"event_info","") +event.toString() + ",");
		        SdkUtils.putInt(EventDispatcher.appContext, "event_count", 1 + SdkUtils.getInt(EventDispatcher.appContext, "event_count", 0));
		        SdkConfig.logInfo(SdkUtils.getString(EventDispatcher.appContext,"event_info",""));
		        // With threshold 2, the first event leaves count 1 and waits, and the second makes
		        // count 2 and flushes both; during an upload, events keep buffering.
		        if (owner.uploading || SdkUtils.getInt(EventDispatcher.appContext,"event_count", 0) <SdkConfig.eventCountThreshold){
		          break;
		        }     
		        try{
		      		//判断一下，密点信息是否大于200k
		      		FileInputStream fis =null;  
		      		boolean isExist=false;  
		      		try {  
		      			fis= EventDispatcher.appContext.openFileInput("alifenxi_predata");  
		      			isExist=true;  
		      		} catch (FileNotFoundException e) {  
		      		}  
		      		if(isExist){  
		      			SdkConfig.logInfo("sdk pre file size: " + fis.available());
		      			// A file over 200*1024 bytes is deleted along with its unsent events
		      			// before the new batch is appended.
		      			if(fis.available() > 200*1024){  
		      				EventDispatcher.appContext.deleteFile("alifenxi_predata");
		      				SdkConfig.logDebug("sdk pre file size is too large,delete the pre file!");
		      			}  
		      			fis.close();
		      		}  
		      				
		      	    FileOutputStream out = EventDispatcher.appContext.openFileOutput("alifenxi_predata", Context.MODE_APPEND);
		      	    try{
		      	    	out.write(SdkUtils.getString(EventDispatcher.appContext,"event_info","").getBytes());
		      	    }finally{
		      	    	out.close();
		      	    }
		        }catch (Exception e){
		      	   e.printStackTrace();
		        }
		        // Buffer and count reset after every flush attempt.
		        SdkUtils.putString(EventDispatcher.appContext, "event_info", "");
		        SdkUtils.putInt(EventDispatcher.appContext, "event_count", 0);
		        break;
		        
		      case 1002:
		        if (!owner.uploading){
		        	new CacheUploadThread(owner).start(); 
		        }
		         // The next task is posted on every 1002, even while an upload is running.
		         owner.handler.postDelayed(new NextUploadTask(owner), SdkConfig.sendIntervalMs);
		        break;
		    }
			super.handleMessage(msg);
		 }
		 catch (Exception e) {
			 e.printStackTrace();
		 }
	
	}
	
}
