/*
 * Queues message 1002 on the owning dispatcher's handler; the upload happens wherever that message
 * is processed.
 */
package com.talrezo.sdk.dplus;

/** 
 * @Description: 定时发送：每个发送间隔触发
 */
final class NextUploadTask implements Runnable {
	private EventDispatcher owner;

	NextUploadTask(EventDispatcher dispatcher) {
		owner = dispatcher;
	}

	@Override
	public final void run() {
		owner.handler.sendMessage(owner.handler.obtainMessage(1002));
	}
}
