/*
 * Keeps a static reference to the application, sets the minimum heap size, and initializes
 * DataLoader and PackageTool when the app starts, releasing PackageTool on terminate.
 */
package com.lanbezo.app;

import android.app.Application;
import android.content.Context;

import com.jaldatec.android.tool.PackageTool;

import dalvik.system.VMRuntime;

public class LanbezoApplication extends Application {
	
	public static Context context;
	
	@Override
	public void onCreate() {
		VMRuntime.getRuntime().setMinimumHeapSize(12*1024*1024);
		super.onCreate();
		context = this;
		
		DataLoader.init(this);
		PackageTool.init(LanbezoApplication.this);
	}
	@Override
	public void onTerminate() {
		PackageTool.unInit(LanbezoApplication.this);
	}
}
