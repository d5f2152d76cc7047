/*
 * Wraps PackageManager to describe installed or archived packages, check install state with a
 * cache, and launch apps. init must run first: it stores the Context every method uses and
 * registers a receiver that drops a package's cached check when it is added or removed; unInit
 * unregisters it. PackageInfo is a local summary whose getIcon reads the same stored context.
 */
package com.jaldatec.android.tool;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PackageTool {
	/**
	 * Set by init; every lookup dereferences it, so calls before init throw NullPointerException.
	 */
	private static Context context=null;
	private static BroadcastReceiver packageChangedReceiver=null;
	/**
	 * Package name to checkPackage result; entries persist until the package receiver removes
	 * them.
	 */
	private static HashMap<String,Integer> checkCache=new HashMap<String,Integer>();
	
	public static class PackageInfo{
		/**
		 * 程序名
		 */
		public String label;
		/**
		 * 版本号
		 */
		public int versionCode;
		/**
		 * 版本名字
		 */
		public String versionName;
		/**
		 * 包名
		 */
		public String packageName;
		/**
		 * 描述
		 */
		public String description;
		/**
		 * 分配的用户ID
		 */
		public int uid;
		/**
		 * 是否无安装
		 */
		public static final int NO_INSTALL=0x0010;
		/**
		 * 是可更新的
		 */
		public static final int NEED_UPGRADE=0x0020;
		/**
		 * 无需更新
		 */
		public static final int INSTALLED=0x0030;
		
		/**
		 * Null when the package is missing or its icon fails to load.
		 */
		public Drawable getIcon(){
			Drawable ret=null;
			PackageManager pckMan = context.getPackageManager();
			try{
			ApplicationInfo appInfo = pckMan.getApplicationInfo(this.packageName, 0);
			ret=appInfo.loadIcon(pckMan);
			}catch(Exception e){}
			 return ret;
		}
	}
	public static void init(Context context){
		PackageTool.context=context;	
		IntentFilter filter = new IntentFilter();  
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, so the filter needs this scheme to match them.
		filter.addDataScheme("package");  
		packageChangedReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent in) {  
		    	// The scheme-specific part is the bare package name; dropping its entry makes the
		    	// next checkPackage query again.
		    	String pkgname = in.getData().getSchemeSpecificPart();  
		    	if(checkCache.containsKey(pkgname))checkCache.remove(pkgname);
		    }  
		};
		// Calling init again registers a second receiver and overwrites the field, so unInit then
		// unregisters only the latest.
		context.registerReceiver(packageChangedReceiver, filter); 
	}
	public static void unInit(Context context){
		try{
			// Failures, such as no receiver registered, are ignored.
			context.unregisterReceiver(packageChangedReceiver);
		}catch(Exception e){}
	}
	public static PackageInfo[] getInstalledPackages(){
		List<PackageInfo> ret=new ArrayList<PackageInfo>();
		PackageManager pckMan = context.getPackageManager();
		List<android.content.pm.PackageInfo> packs = pckMan.getInstalledPackages(0);

		int count = packs.size();
		for (int i = 0; i < count; i++) {
			android.content.pm.PackageInfo p = packs.get(i);
			// Only non-system packages with a versionName are kept; an entry whose label or
			// description fails to load is dropped alone. uid is not filled here.
			if (p.versionName != null) {
				ApplicationInfo appInfo = p.applicationInfo;
				// 跳过系统应用
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					PackageInfo pi=new PackageInfo();
					try {
						CharSequence desc = appInfo.loadDescription(pckMan);
						pi.label=appInfo.loadLabel(pckMan).toString();
						pi.description=desc == null ? "" : desc.toString();
						pi.versionName=p.versionName;
						pi.versionCode=p.versionCode;
						pi.packageName=p.packageName;
						ret.add(pi);
					}catch(Exception e){}
				}
			}
		}
		PackageInfo[] infos=new PackageInfo[ret.size()];
		
		return ret.toArray(infos);
	}
	public static PackageInfo getMe(){		
		return getPackageInfo(context.getPackageName());
	}
	public static PackageInfo getPackageInfo(String packageName){
		PackageManager pckMan = context.getPackageManager();
		PackageInfo pi=null;
		try{
			ApplicationInfo appInfo = pckMan.getApplicationInfo(packageName, 0);
			android.content.pm.PackageInfo p=pckMan.getPackageInfo(packageName, 0);
			CharSequence desc = appInfo.loadDescription(pckMan);
			pi=new PackageInfo();
			pi.label=appInfo.loadLabel(pckMan).toString();
			pi.description=desc == null ? "" : desc.toString();
			pi.versionName=p.versionName;
			pi.versionCode=p.versionCode;
			pi.packageName=p.packageName;
			pi.uid=appInfo.uid;
		}catch(Exception e){
			pi=null;
		}
		return pi;
	}
	public static PackageInfo getPackageInfo(Uri file){
		PackageManager pckMan = context.getPackageManager();
		PackageInfo pi=null;
		try{	
			// Reads an APK file at the URI path; an unparsable file gives null here, and the
			// following NullPointerException is caught so the method returns null.
			android.content.pm.PackageInfo p=pckMan.getPackageArchiveInfo(file.getPath(), PackageManager.GET_ACTIVITIES);
			ApplicationInfo appInfo = p.applicationInfo;
			CharSequence desc = appInfo.loadDescription(pckMan);
			pi=new PackageInfo();
			pi.label=appInfo.loadLabel(pckMan).toString();
			pi.description=desc == null ? "" : desc.toString();
			pi.versionName=p.versionName;
			pi.versionCode=p.versionCode;
			pi.packageName=p.packageName;
			pi.uid=appInfo.uid;
		}catch(Exception e){
			pi=null;
		}
		return pi;
	}
	/**
	 * Results are cached per package name regardless of versionCode, so a later call with another
	 * required version returns the first answer until a broadcast clears it.
	 */
	public static int checkPackage(String packageName,int versionCode){
		int ret;
		if(checkCache.containsKey(packageName)){
			ret=checkCache.get(packageName);
		}else{
			PackageInfo info=PackageTool.getPackageInfo(packageName);					
			if(info==null){
				ret=PackageInfo.NO_INSTALL;
			}else if(versionCode > info.versionCode){
				ret=PackageInfo.NEED_UPGRADE;
			}else{
				ret=PackageInfo.INSTALLED;
			}
			checkCache.put(packageName, ret);
		}
		return ret;
	}
	public static boolean startPackage(Activity activity, String packageName){
		// The stored context supplies the PackageManager; activity only starts the launch.
		PackageManager pckMan = context.getPackageManager();
		boolean ret=false;
		   Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	       mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

	       List<ResolveInfo> resolveInfos = pckMan.queryIntentActivities(mainIntent, PackageManager.GET_INTENT_FILTERS);
	   
	       // Starts the first launcher activity of the matching package; returns false when the
	       // package has none.
	       for (ResolveInfo reInfo : resolveInfos) {
	           String pkgName = reInfo.activityInfo.packageName; 
	           String activityName = reInfo.activityInfo.name; 	
	           if (pkgName.equals(packageName)) {
	               Intent launchIntent = new Intent();
	               launchIntent.setComponent(new ComponentName(pkgName, activityName));	       
	               activity.startActivity(launchIntent);	               
				   ret=true;
	               break; 
	           } 
	       }  
	       return ret;
	}
}
