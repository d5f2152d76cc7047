/*
 * Wraps a single value, a list, or a string-keyed map of Data nodes, so structured data can be
 * built and read without a type check at each step. add and addRange grow the wrapped content in
 * place: null becomes a list or map, and add turns a scalar into a one-element list. get, getKeys
 * and getLength return Data.NULL, an empty array or -1 instead of throwing. The to* converters
 * return a value only when isValue holds and the stored type or string pattern fits; otherwise
 * they return the given default.
 */
package com.jaldatec.android.data;

import android.text.Html;
import android.text.Spanned;

import com.jaldatec.android.tool.TimeTool;
import com.jaldatec.android.tool.TypeTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Data implements Serializable {
	private static final long serialVersionUID = 9122734917877897461L;
	/**
	 * Accepts digit strings with no sign or leading zero. "42" matches, while "0", "-5" and "007"
	 * do not, so those convert to the default.
	 */
	private static final Pattern intPattern = Pattern.compile("[1-9]+\\d*");
	/**
	 * Starts like intPattern and allows an optional dot and fraction. "3.5" and "3." match, while
	 * "0.5" and "-1.5" do not.
	 */
	private static final Pattern doublePattern = Pattern.compile("[1-9]+\\d*\\.?\\d*");
	private static final Pattern booleanPattern = Pattern.compile("(true|false)", Pattern.CASE_INSENSITIVE);

	/**
	 * Shared sentinel that get returns for missing keys, out-of-range indexes and failed lookups.
	 * isNull compares against this exact instance.
	 */
	public static Data NULL = new Data();
	
	protected Object data = null;

	public Data() {
		data = null;
	}
	
	public Data(Object object) {
		this.data = object;
	}

	@SuppressWarnings("unchecked")
	public void addRange(Data data) {
		ArrayList<Data> buf;
		try {
			buf = (ArrayList<Data>) data.data;
			// The unchecked cast above cannot fail, so this instanceof test is what keeps non-list
			// content out. A null argument throws, and the catch swallows it.
			if (data.data instanceof ArrayList) {
				addRange(buf);
			}
		}
		catch(Exception e) {}
	}
	
	@SuppressWarnings("unchecked")
	public void addRange(ArrayList<Data> list) {
		try {
			if (data == null) {
				data = new ArrayList<Data>();
			}
			// For scalar or map content the call does nothing, whereas add wraps a scalar into a
			// list.
			if (data instanceof ArrayList) {
				ArrayList<Data> buf;

				buf = (ArrayList<Data>) data;
				for (Data value : list) {
					buf.add(value);
				}
				data = buf;
			}
		}
		catch(Exception e) {}
	}
	
	@SuppressWarnings("unchecked")
	public void add(Data data) {
		try {
			if (this.data == null) {
				this.data = new ArrayList<Object>();
			}
			// Existing non-list content, a map included, moves into a Data at index 0, so
			// Data("a").add(x) ends as [Data("a"), x].
			if (!(this.data instanceof ArrayList)) {
				ArrayList<Object> buf = new ArrayList<Object>();
				buf.add(new Data(this.data));
				this.data = buf;
			}

			ArrayList<Object> buf;

			buf = (ArrayList<Object>) this.data;
			buf.add(data);
			this.data = buf;
		}
		catch(Exception e) {}
	}	
	
	@SuppressWarnings("unchecked")
	public void add(String key, Data data) {
		try {
			if (this.data == null) {
				this.data = new HashMap<String, Data>();
			}

			// If the content is a list or a scalar, this call does nothing.
			if (this.data instanceof HashMap) {
				HashMap<String, Data> buf;

				buf = (HashMap<String, Data>) this.data;
				// A repeated key calls add on the stored node itself, so add("k", a) followed by
				// add("k", b) turns a into the list [Data(a's old value), b].
				if (buf.containsKey(key)) {
					buf.get(key).add(data);
				}
				else {
					buf.put(key, data);
				}
				this.data = buf;
			}
		}
		catch(Exception e) {}
	}
	
	@SuppressWarnings("unchecked")
	public Data SubData(int start, int count) {
		Data ret = null;
		
		if(this.data == null || !(data instanceof ArrayList)) return ret;
		ArrayList<Data> buf = (ArrayList<Data>) this.data;
		int len = this.getLength();
		
		ret = new Data();
		ArrayList<Data> trg = new ArrayList<Data>();
		// Indexes past the end are skipped. With 5 elements, start 3 and count 4, indexes 3 and 4
		// are kept and the result has 2 elements.
		for(int i=start; i<start+count; i++) {
			if(i<len) trg.add(buf.get(i));
		}
		ret.data = trg;
		
		return ret;
	}
	
	public void set(Object object) {
		this.data = object;
	}
	
	@SuppressWarnings("unchecked")
	public Data get(String key) {
		Data data;
		
		try {
			if (this.data instanceof HashMap) {
				HashMap<String, Data> obj;

				obj = (HashMap<String, Data>) this.data;
				data = obj.containsKey(key) ? obj.get(key) : Data.NULL;
			}
			else {
				data = Data.NULL;
			}
		}
		catch (Exception e) {
			data = Data.NULL;
		}
		return data;
	}
	
	@SuppressWarnings("unchecked")
	public Data get(int index) {
		Data data;
		
		try {
			if (this.data instanceof ArrayList) {
				ArrayList<Data> obj;

				obj = (ArrayList<Data>) this.data;
				// A negative index passes this test, but the list's get throws and the catch
				// returns Data.NULL.
				data = obj.size() > index ? obj.get(index) : Data.NULL;
			}
			else {
				// A scalar answers index 0 with itself, so it reads like a one-element list.
				data = index == 0 ? this : Data.NULL;
			}
		}
		catch(Exception e) {
			data = Data.NULL;
		}
		return data;
	}
	
	@SuppressWarnings("unchecked")
	public String[] getKeys() {
		String[] ss;
		if (data instanceof HashMap) {
			HashMap<String, Data> buf;

			buf = (HashMap<String, Data>) data;
			ss = buf.keySet().toArray(new String[0]);
		}
		else {
			ss = new String[0];
		}
		
		return ss;
	}
	
	@SuppressWarnings("unchecked")
	public int getLength() {
		int len;

		if (data instanceof ArrayList) {
			ArrayList<Data> buf;
			buf = (ArrayList<Data>) data;
			len = buf.size();
		}
		else len = -1;
		
		return len;
	}
	
	public int toInt() {
		return toInt(0);
	}
	
	public int toInt(int def) {
		if (isValue()) {
			String type = TypeTool.getType(data);
			if      (type.equals( "Integer") ) def = (Integer) data;
			else if (type.equals( "String" ) ) {
				// Digit strings past the int range fall back to the default.
				if (intPattern.matcher((String)data).matches()) {
					try { def = Integer.parseInt((String)data); }
					catch (NumberFormatException e) {}
				}
			}
		}
		return def;
	}
	
	public double toDouble() {
		return toDouble(0);
	}
	
	public double toDouble(double def) {
		if (isValue()) {
			String type = TypeTool.getType(this.data);
			// Only Double, Integer and matching String content convert; Float or Boolean content
			// yields the default.
			if      (type.equals("Double"  )) def = (Double)this.data;
			else if (type.equals("Integer" )) def = (Integer)this.data;
			else if (type.equals("String"  )) {
				if (doublePattern.matcher((String)this.data).matches()) def = Double.parseDouble((String)this.data);
			}
		}
		return def;
	}
	
	public float toFloat() {
		return toFloat(0f);
	}
	
	public float toFloat(float def) {
		if (isValue()) {
			String type = TypeTool.getType(data);
			if      (type.equals("Float" )) def = (Float)data;
			else if (type.equals("Integer")) def = (Integer)data;
			else if (type.equals("String" )) {
				if (doublePattern.matcher((String)data).matches()) def = Float.parseFloat((String)data);
			}
		}
		return def;
	}
	
	@Override
	public String toString() {
		return toString("");
	}
	
	public String toString(String def) {
		if (isValue()) {
			String type = TypeTool.getType(data);
			// Boolean content and any type not listed return the default, so toString() gives ""
			// for a Boolean.
			if (type.equals( "String" ) ) def = (String) data;
			else if (type.equals( "Integer" ) || type.equals( "Float" ) || type.equals( "Double" )) def = String.valueOf(data);
		}
		return def;
	}
	
	public boolean toBoolean() {
		return toBoolean(false);
	}
	
	public boolean toBoolean(boolean def) {
		if (isValue()) {
			String type = TypeTool.getType(data);
			if (type.equals("Boolean")) def = (Boolean) data;
			else if (type.equals("String")) {
				if (booleanPattern.matcher((String)data).matches()) def = Boolean.parseBoolean((String)data);
			}
		}
		return def;
	}
	
	public Spanned toSpanned() {
		return toSpanned("");
	}

	public Spanned toSpanned(String def) {
		return toSpanned(def, null, null);
	}
	
	public Spanned toSpanned(String def, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		return Html.fromHtml(toString(def), imageGetter, tagHandler);
	}
	
	public Calendar toCalendar() {
		Calendar ret = Calendar.getInstance();
		// Fallback date for content that is not a whole number.
		ret.set(1970, Calendar.FEBRUARY, 1, 0, 0, 0);
		ret.setTimeZone(TimeZone.getTimeZone("GMT0:00"));
		return toCalendar(ret);
	}
	
	public Calendar toCalendar(Calendar def) {
		if (isValue()) {
			String type = TypeTool.getType(this.data);
			if (type.equals("Integer")) def = TimeTool.get((Integer) this.data);
			else if (type.equals("String")) {
				// The round trip through toInt accepts only strings that print back the same. "0"
				// fails intPattern, but toInt's default of 0 still equals "0", so it maps to
				// TimeTool.get(0).
				int intValue = toInt();
				if (String.valueOf(intValue).equals(((String)this.data).trim())) def = TimeTool.get(intValue);
			}
		}
		return def;
	}
	
	public Data[] toDataArray() {
		int len = this.getLength();
		Data[] ret = null;
		// Non-list content gives null, not an empty array.
		if (len < 0) return ret;
		
		ret = new Data[len];
		for (int i=0; i<len; i++) ret[i] = this.get(i);
		return ret;
	}

	@SuppressWarnings("rawtypes")
	public boolean isValue() {
		// Class names are compared so that content holding another node of this same class does
		// not count as a value.
		return 
			data != null && 
			!this.getClass().getName().equals(this.data.getClass().getName()) && 
			!(this.data instanceof ArrayList) &&
			!(this.data instanceof HashMap);

	}
	
	public boolean isNull() {
		// Data inherits Object's equals, so this is an identity test: only Data.NULL itself
		// counts, not a new Data().
		return this.equals(Data.NULL);
	}
}
