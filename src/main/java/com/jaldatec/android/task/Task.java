/*
 * Lifecycle base for a job: run moves READY or PAUSED to WORKING, pause and cancel act only from
 * WORKING, and subclasses call done or error to finish. Allowed transitions notify the optional
 * TaskListener and return true; refused ones return false silently.
 */
package com.jaldatec.android.task;

public abstract class Task {
	TaskStatus status=TaskStatus.READY;
	TaskListener listener=null;
	public Task(TaskListener listener){
		this.listener=listener;
	}
	public boolean run(){
		if(status.equals(TaskStatus.PAUSED)||status.equals(TaskStatus.READY)){
			if(this.listener!=null){
				// A first start fires onStart, a run after pause fires onResume; both fire before
				// the status changes.
				if(status.equals(TaskStatus.READY))this.listener.onStart();
				else this.listener.onResume();
			}
			this.status=TaskStatus.WORKING;
			return true;
		}else{
			return false;
		}
	}
	public boolean cancel(){
		if(status.equals(TaskStatus.WORKING)){
			this.status=TaskStatus.CANCELED;
			if(this.listener!=null)this.listener.onCancel();
			return true;
		}else{
			return false;
		}
	}
	public boolean pause(){
		if(status.equals(TaskStatus.WORKING)){
			this.status=TaskStatus.PAUSED;
			if(this.listener!=null)this.listener.onPause();
			return true;
		}else{
			return false;
		}
	}
	protected void error(){
		this.status=TaskStatus.ERROR;
		if(this.listener!=null){
			this.listener.onError();
		}
	}
	protected void done(){
		this.status=TaskStatus.DONE;
		if(this.listener!=null){
			this.listener.onDone();
		}
	}
	public TaskStatus getStatus(){
		return this.status;
	}
	public void setTaskListener(TaskListener listener){
		this.listener=listener;
	}
}
