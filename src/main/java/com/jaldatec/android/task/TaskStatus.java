package com.jaldatec.android.task;

public enum TaskStatus {
	/**
	 * 工作中
	 */
	WORKING,
	/**
	 * 暂停
	 */
	PAUSED,
	/**
	 * 准备开始
	 */
	READY,
	/**
	 * 结束
	 */
	DONE,
	/**
	 * 取消
	 */
	CANCELED,
	/**
	 * 错误
	 */
	ERROR
}
