/*
 * Static helpers over Android system services: the phone number, default display, screen density,
 * a hardware-acceleration window flag, and plain-text clipboard copy and paste. Each call fetches
 * its service from the given context, except density, whose metrics are cached in a static field
 * on first use.
 */
package com.jaldatec.android.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceTool {
	/**
	 * Filled once by getDensityDpi and never refreshed, so later contexts or configuration changes
	 * are ignored.
	 */
	private static DisplayMetrics displayMetrics=null;

	/**
	 * 获取本机号码
	 * @param context
	 * @return
	 */
	public static String getTelephoneNumber(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}  

	/**
	 * 获取默认显示屏
	 * @param context
	 * @return
	 */
	public static Display getDisplay(Context context){
		WindowManager manager=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return manager.getDefaultDisplay();
	}
	public static int getDensityDpi(Context context){
		if(displayMetrics==null){
			displayMetrics = context.getResources().getDisplayMetrics();
		}
		return displayMetrics.densityDpi;
	}	
	/**
	 * 对Activity开启硬件加速。
	 */
	public static void invokeWindowHardwareAcceleration(final Activity activity) {
		// The flag exists from API 11; older versions skip it, and failures setting it are
		// ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				activity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * 复制
	 * @param context
	 * @param text
	 */
	public static void copy(Context context,String text){
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
		cmb.setText(text); 
	}
	/**
	 * 获取剪贴板内容
	 * @return
	 */
	public static String paste(Context context){
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 		
		CharSequence text = cmb.getText();
		// Null when the clipboard holds no text.
		return text == null ? null : text.toString(); 
	}
}
