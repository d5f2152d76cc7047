/*
 * Queues downloads per manager name and runs them one at a time, each split into five byte ranges
 * fetched in parallel into one file. Progress for each URL is kept in a table inside one shared
 * database: total size, the five range starts and the bytes written per range. A later add of the
 * same URL can resume from that saved progress. The flow is as follows: add creates an item that
 * loads its saved row and queues it, and next starts the first READY item. start probes size and
 * file name on a background thread, and download launches the range threads. count waits until all
 * five have ended, then onDone or onError calls done, which dequeues the item and starts the next.
 */
package com.jaldatec.android.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.jaldatec.android.database.SQLite;
import com.jaldatec.android.encoder.MD5;
import com.jaldatec.android.serialize.ByteSerialize;
import com.jaldatec.android.tool.FileTool;
import com.jaldatec.android.tool.TimeTool;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadManager {
	static HashMap<String,DownloadManager> instances = new HashMap<String,DownloadManager>();
	/**
	 * Creates and registers a manager the first time a name is seen. Later calls with that name
	 * return the same object and ignore the context passed, so each name shares one queue and one
	 * table.
	 */
	public static DownloadManager instance(Context context, String name) {
		DownloadManager manager = null;
		if (instances.containsKey(name)) {
			manager = instances.get(name);
		} else {
			manager = new DownloadManager(context,name);
			instances.put(name, manager);
		}
		return manager;
	}
	
	Context context = null;
	SQLite sql = null;
	static final String DATABASENAME = "NETWORK_DOWNLOADMANAGER";
	/**
	 * Any change to this value makes initSql drop every table in the shared database on the next
	 * start, wiping saved progress for all manager names.
	 */
	static final int DATABASEVERSION = 6;
	/**
	 * Set in the constructor to download_ plus the name exactly as given, so an empty name gives
	 * the table download_ while files go to the default folder.
	 */
	String DATABASETABLE = "";
	String filePath = "";
	/**
	 * Items not yet finished; an item leaves this list only through done(). cur is the one item
	 * downloading, or null when idle.
	 */
	ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
	DownloadItem cur = null;
	
	/**
	 * Builds and creates the storage folder under download/, then opens the shared database and
	 * makes sure this manager's table exists.
	 */
	private DownloadManager(Context context,String name) {
		this.context = context;
		//获得存储路径
		filePath = FileTool.getFilePath(
			this.context,
			"/download/"+(name.equals("")?"default":name) + "/"
		);
		File p = new File(filePath);
		p.mkdirs();
		//加载数据表
		DATABASETABLE = "download_"+name;
		sql = SQLite.instance(context, DATABASENAME);
		initSql();
	}
        
	private synchronized void initSql() {
		// A version mismatch drops all tables, not only this manager's, before the new version is
		// stored; the check below then recreates this table empty.
		if (sql.getVersion() != DATABASEVERSION) {
			String[] tables = sql.getAllTables();
			for (int i = 0; i < tables.length; i++) {
				sql.dropTable(tables[i]);
			}
			sql.setVersion(DATABASEVERSION);
		}
		if (!sql.checkTable(DATABASETABLE)) {
			// Pos and Length hold comma-joined lists of five numbers, written by save and parsed
			// by load and getInfo.
			sql.createTable(DATABASETABLE, new String[] {
				"Url string primary key",
				"Tag blob",
				"Size long",
				"Pos string",
				"Length string",
				"CreateTime long",
				"SaveTime long"
			});
		}
	}	
	
	/**
	 * Gives false for a malformed URL; otherwise compares it as a URL against each queued item, so
	 * a URL already queued is not added twice.
	 */
	private boolean exist(String url) {
		boolean ret = false;
		URL _url = null;
		try {
			_url = new URL(url);
		} catch (Exception ex) {
			return ret;
		}
		for (int i = 0; i < items.size(); i++) {
			DownloadItem _item = items.get(i);
			if (_item.url.equals(_url)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Does nothing while an item is current; otherwise starts the first item still in READY state.
	 */
	private void next() {
		if (cur == null && items.size() > 0) {
			for (int i = 0; i<items.size(); i++) {
				DownloadItem item = items.get(i);
				if (item.getStatus() == DownloadItem.STATUS_READY) {
					item.start();
					cur = item;
					break;
				}
			}
		}
	}

	/**
	 * Called by an item once it has finished or failed: removes it from the queue, clears cur and
	 * starts the next ready item.
	 */
	private synchronized void done() {
		items.remove(cur);
		cur = null;
		next();
	}
	
	/**
	 * Silently ignores malformed or already queued URLs. A new item restores any progress saved
	 * for the same URL, and next starts it at once if nothing else is running.
	 */
	public synchronized void add(String url,Serializable tag,StateChangedListener stateListener,ProgressChangedListener progressListener) {
		URL _url = null;
		try {
			_url = new URL(url);
		} catch (Exception ex) {
			return;
		}
		//判断列队
		if (!exist(url)) {
			DownloadItem item = new DownloadItem(_url,tag,stateListener,progressListener);
			items.add(item);
			next();			
		}
	}
	
	/**
	 * Snapshot of one download for progress listeners and getInfo; now is bytes received so far,
	 * the sum of the five per-range counts.
	 */
	public class DownloadInfo {
		String url = null;
		Serializable tag = null;
		long size = 0;
		long now = 0;
		
		public String getUrl() {
			return url;
		}
		public Serializable getTag() {
			return tag;
		}
		public long getSize() {
			return size;
		}
		public long getNow() {
			return now;
		}
	}
	
	/**
	 * Reads the saved row, not the live item, so while downloading the values trail by up to the
	 * one-second save interval. Gives null when no row exists, including after completion deletes
	 * it, or when the row fails to parse; Length 10,10,10,10,0 gives now 40.
	 */
	public DownloadInfo getInfo(String url) {
		DownloadInfo ret = new DownloadInfo();
		String[] field = new String[] {
			"Tag",
			"Size",
			"Pos",
			"Length"
		};
		String where = "Url=?";
		String[] whereValue = new String[] {
			url
		};
		Cursor c = sql.get(DATABASETABLE, field, where, whereValue, "");
		try {
			if (c.moveToNext()) {
				ret.url = url;
				ret.tag = ByteSerialize.unSerialize(Serializable.class,c.getBlob(0));
				ret.size = c.getLong(1);
				String[] temp = c.getString(3).split(",");
				long[] length = new long[]{
					Integer.parseInt(temp[0]),
					Integer.parseInt(temp[1]),
					Integer.parseInt(temp[2]),
					Integer.parseInt(temp[3]),
					Integer.parseInt(temp[4])
				};
				ret.now = length[0]+length[1]+length[2]+length[3]+length[4];
			} else {
				ret = null;
			}
		} catch (Exception ex) {
			ret = null;
		}
		c.close();
		
		return ret;
	}
	
	/**
	 * States of an item: READY until started, DOWNLOADING during transfer, then ERROR or DONE.
	 * STOP, set by stop(), makes running range threads leave their read loop.
	 */
	interface DownloadStatus {
		int STATUS_READY = 0;
		int STATUS_DOWNLOADING = 1;
		int STATUS_ERROR = 2;
		int STATUS_STOP = 3;
		int STATUS_DONE = 4;
	}

	/**
	 * Called from background download threads, not the caller's thread; any exception a callback
	 * throws is swallowed. errCode is 0 on every call made here.
	 */
	public interface StateChangedListener {
		void OnStart(String url,Serializable tag);
		void OnError(String url,Serializable tag,int errCode);
		void OnDone(String url,Serializable tag,String filePath);
	};
	public interface ProgressChangedListener {
		void OnChanged(DownloadInfo info);
	};
	
	/**
	 * One URL's transfer. pos[i] is the first byte of range i, length[i] the bytes already written
	 * into it, and size the total; all three are persisted by save.
	 */
	class DownloadItem implements DownloadStatus {
		//变量
		private URL url;
		/**
		 * The range count of five is fixed here, in pos and length, and in the five-element lists
		 * stored in the table; they must change together.
		 */
		private Thread[] threads = new Thread[5];
		/**
		 * Number of range threads that have ended; count() compares it with threads.length.
		 */
		private int finished = 0;
		private int status = STATUS_READY;
		private String fileName = "";
		private Serializable tag = null;
		private byte[] tagBytes = null;
		/**
		 * -1 means not yet known; start() fills it from Content-Length.
		 */
		private long size = -1;
		private long[] pos = new long[5];
		private long[] length = new long[5];
		/**
		 * Earliest time of the next progress callback and save, shared by all range threads.
		 */
		private long actionTime = 0;
		StateChangedListener stateListener = null;
		ProgressChangedListener progressListener = null;
		//方法
		public DownloadItem(URL url,Serializable tag,StateChangedListener stateListener,ProgressChangedListener progressListener) {
			this.url = url;
			this.stateListener = stateListener;
			this.progressListener = progressListener;
			this.load();
			this.tag = tag;
			this.tagBytes = ByteSerialize.serialize(tag);
			this.save();
		}
		
		public int getStatus() {
			return status;
		}
		
		/**
		 * On a new thread, opens a connection to read Content-Length and the URL after redirects.
		 * A size that differs from the saved one, or saved progress beyond it, clears ranges and
		 * counts so the file is fetched again from zero.
		 */
		public void start() {
			final DownloadItem item = this;
			Thread thread = new Thread(new Runnable(){
				public void run() {
					try {
						//获取连接的SIZE和URL
						HttpURLConnection conn = (HttpURLConnection) item.url.openConnection();
						long size = conn.getContentLength();
						if (item.size == -1) {
							item.size = size;
						} else if (item.size != size || now() > size){
							pos = new long[5];
							length = new long[5];
							item.size = size;
						}
						//获取文件名
						String urlString = conn.getURL().toString();
						String filename = conn.getHeaderField("Content-Disposition");
						conn.disconnect();
						// The name comes from Content-Disposition past filename= plus one more
						// character, dropping the last character, so filename="a.pdf" gives a.pdf.
						// Otherwise it is the last path segment of the final URL.
						if (filename != null && filename.indexOf("filename") > -1) {
							//处理头中有filename的情况
							filename = filename.substring(filename.indexOf("filename")
									+ 10, filename.length() - 1);
						} else {
							filename = urlString.substring(urlString.lastIndexOf("/") + 1);
						}
						// Only the extension from the last dot is kept, e.g. report.v2.pdf gives
						// .pdf; a name without a dot gives no extension.
						if (filename.indexOf(".") > -1) {
							filename = filename.substring(filename.lastIndexOf("."));
						} else {
							filename = "";
						}
						// The stored file is named from MD5.encode of the requested URL plus that
						// extension.
						item.fileName = new StringBuilder().append(MD5.encode(item.url.toString())).append(filename).toString();
						download();
					} catch (Exception ex) {
						onError(0);
					}
				}
			});
			thread.start();
		}
		
		public void stop() {
			status = STATUS_STOP;
		}
		
		//下载文件
		private void download() {
			// Content-Length is -1 when unknown, and a size below 1 cannot be split into ranges,
			// so the item fails.
			if (size < 1) {
				onError(0);
			} else {
				final String _url = url.toString();
				
				status = STATUS_DOWNLOADING;
				try {
					if (stateListener != null) {
						stateListener.OnStart(_url,tag);
					}
				} catch (Exception ex) {}
				File file = new File(new StringBuilder().append(filePath).append(fileName).toString());
				// A file that already has the full length, with no saved ranges left to fetch, is
				// treated as finished without downloading again.
				if (file.exists() && file.length() == size && (pos[1] == 0 || now() == size)) {
					onDone();
				} else {
					// A zero pos[1] means ranges were never laid out. len is size over five
					// rounded up: size 1000 gives starts 0,200,400,600,800, while 1001 gives
					// 0,201,402,603,804.
					if (pos[1] == 0) {
						//初始化节点
						long len = ((size-1)/pos.length)+1;
						pos[1] = pos[0]+len;
						pos[2] = pos[1]+len;
						pos[3] = pos[2]+len;
						pos[4] = pos[3]+len;
						// Persists the layout so a restart reuses the same ranges.
						save();
					}						
					//下载
					try {
						for (int i = 0; i < threads.length; i++) {
							final int p = i;
							threads[i] = new Thread(new Runnable(){
								public void run() {
									InputStream req = null;
									RandomAccessFile raf = null;
									try {
										//获取下载参数
										long start = pos[p] + length[p];
										long end;
										if (p+1 < pos.length) {
											end = pos[p+1]-1;
										} else {
											end = size;
										}
										//获取下载流
										req = start < (p+1 < pos.length ? pos[p+1] : size) ? HttpClient.request(url, null, null, false, start, end) : null;
										if (req != null) {
											raf = new RandomAccessFile(new StringBuilder().append(filePath).append(fileName).toString(), "rw");
											raf.seek(start);
											//写入文件
											int bytesRead = 0;
											int bufferSize = 16*1024;
											byte[] buffer = new byte[bufferSize];
											// Leaves the loop at end of stream or once status is
											// no longer DOWNLOADING, e.g. after stop(); bytes
											// already written stay counted in length.
											while ((bytesRead = req.read(buffer)) > 0 && status == STATUS_DOWNLOADING) {
												raf.write(buffer, 0, bytesRead);
												length[p] += bytesRead;
												//回调百分比
												if (System.currentTimeMillis() > actionTime) {
													actionTime = System.currentTimeMillis() + 1000;
													DownloadInfo info = new DownloadInfo();
													info.url = _url;
													info.tag = tag;
													info.size = size;
													info.now = now();
													if (progressListener != null) {
														progressListener.OnChanged(info);
													}
													save();
												}
											}
											//关闭连接
											raf.close();
											req.close();
										}
									} catch (Exception e) {
										try {
											if (raf != null) {
												raf.close();
											}
											if (req != null) {
												req.close();
											}
										} catch (Exception ex) {}
									}
									// Reached whether the range finished, was skipped or failed;
									// the fifth call decides the item's outcome.
									count();
								}
							});
							threads[i].start();
						}
					} catch (Exception ex) {
					}
				}
			}
		}
		
		private synchronized long now() {
			return length[0]+length[1]+length[2]+length[3]+length[4]; 
		}
		
		//统计线程
		private synchronized void count() {
			// The outcome depends only on total bytes: a total equal to size gives onDone,
			// anything else onError.
			if (++finished == threads.length) {
				if (size != now()) {
					onError(0);
				} else {
					onDone();
				}
			}
		}
		
		//触发错误
		private void onError(int errCode) {
			// The saved row stays, so adding the URL again resumes from the recorded counts.
			status = STATUS_ERROR;
			try {
				if (stateListener != null) {
					stateListener.OnError(url.toString(), tag, errCode);
				}
			} catch (Exception ex) {}
			done();
		}
		
		//报告下载完成
		private void onDone() {
			status = STATUS_DONE;
			try {
				if (stateListener != null) {
					stateListener.OnDone(url.toString(), tag, new StringBuilder().append(filePath).append(fileName).toString());
				}
			} catch (Exception ex) {}
			delete();
			done();
		}
		
		//保存数据
		private synchronized void save() {
			//准备数据
			String url = this.url.toString();
			long time = TimeTool.getCurrentTimeStamp();
			ContentValues record = new ContentValues(); 
			record.put("Url", url);
			record.put("Tag", this.tagBytes);
			record.put("Size", this.size);
			record.put("Pos", new StringBuilder().append(pos[0]).append(",").append(pos[1]).append(",").append(pos[2]).append(",").append(pos[3]).append(",").append(pos[4]).toString());
			record.put("Length", new StringBuilder().append(length[0]).append(",").append(length[1]).append(",").append(length[2]).append(",").append(length[3]).append(",").append(length[4]).toString());
			record.put("SaveTime", time);
			String[] field = new String[] {"Url"};
			String where = "Url=?";
			String[] whereValue = new String[] {url};			
			Cursor c = sql.get(DATABASETABLE, field, where, whereValue, "");
			if (c.moveToNext()) {  
				sql.update(DATABASETABLE, record, where, whereValue);
			} else {  
				record.put("CreateTime", time); 
				sql.insert(DATABASETABLE, record);
			}  
			c.close();
		}
		
		//加载数据
		private synchronized void load() {
			String url = this.url.toString();
			String[] field = new String[] {
				"Tag",
				"Size",
				"Pos",
				"Length"
			};
			String where = "Url=?";
			String[] whereValue = new String[] {
				url
			};
			Cursor c = sql.get(DATABASETABLE, field, where, whereValue, "");
			try {
				if (c.moveToNext()) {
					tagBytes = c.getBlob(0);
					tag = ByteSerialize.unSerialize(Serializable.class,tagBytes);
					size = c.getLong(1);
					String[] temp = c.getString(2).split(",");
					this.pos = new long[]{
						Integer.parseInt(temp[0]),
						Integer.parseInt(temp[1]),
						Integer.parseInt(temp[2]),
						Integer.parseInt(temp[3]),
						Integer.parseInt(temp[4])
					};
					temp = c.getString(3).split(",");
					this.length = new long[]{
						Integer.parseInt(temp[0]),
						Integer.parseInt(temp[1]),
						Integer.parseInt(temp[2]),
						Integer.parseInt(temp[3]),
						Integer.parseInt(temp[4])
					};
				} 
			} catch (Exception ex) {
				Log.d("DownloadManager", ex.getMessage());
			}
			c.close();
		}
		
		//删除数据
		private synchronized void delete() {
			String url = this.url.toString();
			sql.delete(DATABASETABLE, "Url=?", new String[] { url });
		}
	}	
}
