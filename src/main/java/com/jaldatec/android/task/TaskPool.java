/*
 * Holds a private task list and a static ok returning a constant.
 */
package com.jaldatec.android.task;

import java.util.ArrayList;

public class TaskPool {
	private ArrayList<Task> tasks=new ArrayList<Task>();
	public static int ok(){
		return 23;
	}
}
