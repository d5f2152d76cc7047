/*
 * Stores raw byte arrays on disk, one file per key, next to a ".inf" file that holds a serialized
 * CacheInfo with the expiry and tag. insert writes both files while locked on the context. get
 * reads the info file first and reads the bytes only if the entry is unexpired and the tag fits.
 * Both methods find their files through getCacheFilePath, so that key-to-path rule must stay
 * shared.
 */
package com.jaldatec.android.cache;

import android.content.Context;

import com.jaldatec.android.encoder.MD5;
import com.jaldatec.android.tool.FileTool;
import com.jaldatec.android.tool.TimeTool;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BinaryCache implements Cacheable<byte[]> {
	String scheme;
	Context context;
	
	public BinaryCache(Context context, String scheme) {
		this.context        = context;
		this.scheme = scheme;
	}
	
    @Override
    public void insert(String key, byte[] object, String tag, int time) {
		try {
			// Writers that share a Context take turns on it; get takes no lock.
			synchronized (context) {
				String file;
				{
					file = getCacheFilePath(key);
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(object);
					} finally {
						fos.close();
					}
				}
				// The expiry is the current timestamp plus time, in whatever unit
				// TimeTool.getCurrentTimeStamp returns.
				long expire = TimeTool.getCurrentTimeStamp();
				expire += time;
				CacheInfo info = new CacheInfo();
				info.setExpire(expire);
				info.setTag(tag);
				// A failure here is swallowed and leaves a data file with no info file, which get
				// then treats as a miss.
				try {
					FileOutputStream fos = new FileOutputStream(file + ".inf");
					try {
						ObjectOutputStream os = new ObjectOutputStream(fos);
						os.writeObject(info);
						os.flush();
						os.close();
					} finally {
						fos.close();
					}
				} catch(Exception e) {
				}
	           // OK, wrote the file
			}
		} catch (Exception e) {
			// Fail gracefully, if we can't write to disk
		}
    }
    
    @Override
    public byte[] get(String key, String tag) {
        byte[] ret = null;
		String file = getCacheFilePath(key);
        try {
        	CacheInfo info = getCacheFileInfo(file);
        	if (info == null) return null;
        	// An entry expires exactly at its stamp, so an expire equal to now is already a miss.
        	if (info.getExpire() <= TimeTool.getCurrentTimeStamp()) return null;
        	// A null tag matches any stored tag.
        	if (tag != null && !info.getTag().equals(tag)) return null;
            FileInputStream fis = new FileInputStream(file);
            try {
                // The buffer is sized from available() and filled until full.
                byte[] bs = new byte[fis.available()];
                new DataInputStream(fis).readFully(bs);
                ret = bs;
            } finally {
                fis.close();
            }
        } catch (Exception e) {
        	ret = null;
        }
        return ret;
	}
    
	public String getCacheFilePath(String key) {
		String fileName = MD5.encode(key);
		// The first two characters of the hashed name choose a subdirectory, so files are spread
		// over folders. Calling this creates that directory as a side effect, even on a read.
		String path = FileTool.getFilePath(context, "/binarycache/" + scheme + "/" + fileName.substring(0, 2) + "/");
		File p = new File(path);
		if (!p.exists()) p.mkdirs();
		return path + fileName + ".bin";
	}
	
	private CacheInfo getCacheFileInfo(String file) {
		CacheInfo ret = null;
    	try {
    		String infFile = file + ".inf";
            FileInputStream fis = new FileInputStream(infFile);
            try {
                ObjectInputStream is = new ObjectInputStream(fis);
                ret = (CacheInfo) is.readObject();
                is.close();
            } finally {
                fis.close();
            }
    	} catch (Exception e) {
    		ret = null;
    	}
    	return ret;
	}
}
