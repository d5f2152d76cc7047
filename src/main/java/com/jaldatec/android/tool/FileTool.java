/*
 * Builds app storage paths and reads or writes whole files as bytes or as text encoded through
 * StringTool, utf-8 by default. Paths sit under external storage when mounted, else the internal
 * files dir; failures return null, empty or false rather than throwing.
 */
package com.jaldatec.android.tool;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileTool {
	private final static String CATALOG = "files";
	private final static String ENCODE = "utf-8";
	public static String getFilePath(Context context, String path) {
		return getFilePath(context, CATALOG, path);
	}
	public static String getFilePath(Context context, String catalog,
			String path) {
		// path must be non-empty; a leading slash is added when missing, so "a.txt" becomes root +
		// "/a.txt".
		if (!path.substring(0, 1).equals("/"))
			path = "/" + path;
		return getRootPath(context, catalog) + path;
	}
	public static String getRootPath(Context context) {
		return getRootPath(context, CATALOG);
	}
	public static String getRootPath(Context context, String catalog) {
		String root;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			root = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// On API 7 and below the bare external root is used; the internal fallback ignores
			// catalog too.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				root += "/Android/data/" + context.getPackageName() + "/"
						+ catalog;
			}
		} else {
			root = context.getFilesDir().getAbsolutePath();
		}
		return root;
	}
	public static byte[] readAllBytes(String filename){
		byte[] bs=null;
		try{
			FileInputStream fin = new FileInputStream(filename);  
			try{
				// available() is taken as the full file size; if fewer bytes arrive readFully
				// throws and the catch returns null.
				int length = fin.available();  
				bs  = new byte[length];  
				new DataInputStream(fin).readFully(bs);  
			}finally{
				fin.close(); 
			}
		}catch(Exception ex){ bs=null; }
		return bs;
	}
	public static boolean writeAllBytes(String filename,byte[] content){
		try{
			File f=new File(filename);
			File fp=new File(f.getParent());	
			if(!fp.exists())fp.mkdirs();
			FileOutputStream fou = new FileOutputStream(filename,false);
			try{
				fou.write(content);
				fou.flush();
			}finally{
				fou.close();
			}
			return true;
		}catch(Exception e){
			Log.d("FileTool", e.getMessage());
			return false;
		}
	}
	public static String readAllText(String filename){
		return readAllText(filename, ENCODE);
	}
	public static String readAllText(String filename,String encode){
		String ret=null;
		try{
			byte[] bytes=readAllBytes(filename);	
			// A failed read gives null bytes; fromBytes then catches the error and returns "", so
			// a missing file reads as an empty string, not null.
			ret=StringTool.fromBytes(bytes,encode);
		}catch(Exception e){
			ret=null;
		}
		return ret;
	}
	public static boolean writeAllText(String filename,String content){
		return writeAllText(filename, content,ENCODE);
	}
	public static boolean writeAllText(String filename,String content,String encode){
		byte[] buf=StringTool.toBytes(content,encode);		
		return buf!=null&&writeAllBytes(filename, buf);
	}
}
