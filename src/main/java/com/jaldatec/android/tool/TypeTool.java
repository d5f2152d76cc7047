package com.jaldatec.android.tool;

public class TypeTool {
	/**
	 * Simple class name of the value, e.g. "Integer", "String".
	 */
	public static String getType(Object o) {
		return o.getClass().getSimpleName();
	}

	public static boolean instanceOf(Object o, Class<?> c) {
		return c.isInstance(o);
	}
}
