/*
 * Converts Serializable objects to and from byte arrays through in-memory object streams; any
 * exception is swallowed, so either direction returns null on failure rather than throwing.
 */
package com.jaldatec.android.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ByteSerialize {
	public static byte[] serialize(Serializable object) {
		byte[] ret = null;
		try{
			ByteArrayOutputStream os=new ByteArrayOutputStream();
			ObjectOutputStream out=new ObjectOutputStream(os);
			out.writeObject(object);
			// Closing flushes the stream's buffered data, so toByteArray must come after it.
			out.close();
			ret=os.toByteArray();
		}
		catch(Exception e){}
		return ret;
	}
	public static <T extends Serializable> T unSerialize(Class<T> c,byte[] val) {
		T ret = null;
		try{
			ByteArrayInputStream is=new ByteArrayInputStream(val);
			ObjectInputStream in=new ObjectInputStream(is);
			ret = (T)in.readObject();
		}
		catch(Exception e){}
		return ret;
	}
}
