/*
 * Posts message 1002 to the dispatcher's handler, so the send runs there and not on the calling
 * thread.
 */
package com.talrezo.sdk.dplus;

/** 
 * @Description: 首次发送：创建后一个发送间隔时触发
 */
final class FirstUploadTask implements Runnable {
	private EventDispatcher owner;

	FirstUploadTask(EventDispatcher dispatcher) {
		owner = dispatcher;
	}

	@Override
	public final void run() {
		owner.handler.sendMessage(owner.handler.obtainMessage(1002));
	}
}
