package com.jaldatec.android.tool;

import java.util.Calendar;
import java.util.Date;

public class TimeTool {

	/**
	 * 根据时间戳获取一个日历
	 * @param timeStamp
	 * @return
	 */
	public static Calendar get(int timeStamp){
		Calendar ret=Calendar.getInstance();
		ret.setTime(new Date(timeStamp*1000L));
		return ret;
	}
	
	/**
	 * 得到当前时间日期
	 * @return
	 */
	public static Calendar getCurrent(){
		Calendar ret=Calendar.getInstance();
		ret.setTime(new Date());
		return ret;
	}
	
	/**
	 * 将日期转换为时间戳
	 * @param date
	 * @return
	 */
	public static long getTimeStamp(Calendar date){
		return date.getTime().getTime()/1000;
	}
	
	/**
	 * 获得当前时间戳
	 * @return
	 */
	public static long getCurrentTimeStamp(){
		return getTimeStamp(getCurrent());
	}
	/**
	 * 判断两个日历的年份是否相同
	 * @param d1
	 * @param d2
	 * @return
	 */
	public static boolean SameYear(Calendar d1,Calendar d2){
		return d1.get(Calendar.YEAR)==d2.get(Calendar.YEAR);
	}
	
	public static boolean SameYear(int d1,int d2){
		return SameYear(get(d1), get(d2));
	}
	
	/**
	 * 判断两个日历是否同一年中的同一天
	 * @param d1
	 * @param d2
	 * @return
	 */
	public static boolean SameDay(Calendar d1,Calendar d2){
		return SameYear(d1, d2) && d1.get(Calendar.DAY_OF_YEAR)==d2.get(Calendar.DAY_OF_YEAR);
		
	}
	
	public static boolean SameDay(int d1,int d2){
		return SameDay(get(d1), get(d2));
	}
}
