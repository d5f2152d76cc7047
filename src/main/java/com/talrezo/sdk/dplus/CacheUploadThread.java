/*
 * Runs one cache upload off the handler thread: while uploading is set, EventHandler holds back
 * flushes and new uploads, and the cache file is deleted only when upload returns true.
 */
package com.talrezo.sdk.dplus;

/** 
 * @Description: 发送消息线程 
 */
final class CacheUploadThread extends Thread {
  private EventDispatcher owner;

  CacheUploadThread(EventDispatcher dispatcher) {
	owner = dispatcher;
  }

  @Override
  public final void run() {
    if (SdkUtils.canUpload(EventDispatcher.appContext)){
    	owner.uploading = true;
        if (SdkUtils.upload(owner.buildUploadPayload()))
          EventDispatcher.deleteCacheFile();
        owner.uploading = false;
     }
   }
  
}
