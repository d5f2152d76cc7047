/*
 * No-op adapter: subclasses override only the Task events they care about.
 */
package com.jaldatec.android.task;

public class TaskListener {
	public void onStart(){
		
	}
	public void onResume(){
		
	}
	public void onCancel(){
		
	}
	public void onPause(){
		
	}
	public void onDone(){
		
	}
	public void onError(){
		
	}
}
