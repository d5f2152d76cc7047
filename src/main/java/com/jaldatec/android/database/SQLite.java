/*
 * Wraps one SQLiteDatabase per database name and builds simple SQL around it. instance() keeps
 * wrappers in a static map keyed by name and reopens the database when it is missing or closed, so
 * callers using the same name share one object. SELECT text is assembled by get and run through
 * execute, table checks read sqlite_master, and inserts, updates, deletes and version access go
 * straight to SQLiteDatabase.
 */
package com.jaldatec.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaldatec.android.tool.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SQLite {
	/**
	 * Shared by all callers; the shown code never removes an entry once a name is added.
	 */
	static HashMap<String, SQLite> dblist = new HashMap<String, SQLite>();
	SQLiteDatabase base = null;
	Context context = null;
	String[] emptyArg = new String[]{};
	
	private SQLite(){
		
	}
	
	public static SQLite instance(Context context, String dbName){
		SQLite ret;
		
		if( dblist.containsKey(dbName)){
			ret = dblist.get(dbName);
		}else{
			ret = new SQLite();
			dblist.put(dbName, ret);
		}
		
		// The context is replaced on every call, so the wrapper holds the latest caller's context.
		ret.context = context;
		if(ret.base == null || ret.base.isOpen() == false){
			ret.base = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		}

		return ret;
	}
	
	@Override
	protected void finalize(){
		// Closes the database of every cached wrapper, not only this one's.
		Iterator<Map.Entry<String, SQLite> >iterator = dblist.entrySet().iterator();
		
		while(iterator.hasNext()){
			SQLite sql = iterator.next().getValue();
			SQLiteDatabase d = sql.base;
			
			if(d.isOpen()){
				d.close();
			}
		}
	}
	
	public void execNonQuery(String query, String[] arg){
		// A null argument array becomes an empty one because SQLiteDatabase.execSQL with bind
		// arguments rejects null.
		base.execSQL(query, (arg==null)?emptyArg:arg);
	}
	
	public Cursor execute(String query){
		return execute(query, null);
	}
	
	public Cursor execute(String query, String[] arg){
		return base.rawQuery(query, arg);
	}
	
	public boolean checkTable(String tableName){
		// count(*) yields exactly one row, so moveToNext needs no check; any non-zero count means
		// the table exists.
		Cursor c = get("sqlite_master", new String[] { "count(*)" }, "type=? AND name=?", new String[] {"table", tableName}, null);
		c.moveToNext();
		boolean ret = c.getInt(0) != 0;
		c.close();
		return ret;
	}
	
	public String[] getAllTables( ) {
		ArrayList<String> ret = new ArrayList<String>();

		Cursor c = get("sqlite_master", new String[] { "name" }, "type=?", new String[] {"table"}, null);
		while(c.moveToNext()){
			ret.add(c.getString(0));
		}
		c.close();
		
		return ret.toArray(new String[ret.size()]);
	}
	
	public boolean createTable(String tableName, String[] fields){
		boolean ret = checkTable(tableName);
		
		// Returns false when the table already exists or no column definitions are given, so true
		// means this call created it.
		if( ret || fields == null || fields.length == 0){
			ret = false;
		}else {
			execNonQuery("CREATE TABLE " + tableName + "(" + StringTool.join(", ", fields) + ")", null);
			ret = true;
		}
		
		return ret;
	}
	
	public boolean dropTable(String tableName){
		boolean ret = checkTable(tableName);
		
		if(ret){
			execNonQuery("DROP TABLE " + tableName, null);
			ret = true;
		}else{
			ret = false;
			
		}

		return ret;
	}
	
	public Cursor get(String table){
		return get( table, null, null);
	}

	public Cursor get(String table, String where, String[] whereArgs){
		return get(table, null, where, whereArgs, null);
	}
	
	/**
	 * Builds SELECT fields-or-* FROM table, adding WHERE and ORDER BY only when those strings are
	 * non-blank; whereArgs bind the ? marks in where. E.g. table "t", where "id=?", orderBy "name"
	 * gives SELECT * FROM t WHERE id=? ... ORDER BY name.
	 */
	public Cursor get(String table, String[] fields, String where, String[] whereArgs, String orderBy){
		StringBuffer sql = new StringBuffer();
		
		sql.append("SELECT ");
		if( fields == null || fields.length == 0){
			sql.append("*");
		}else{
			sql.append(StringTool.join(", ", fields));
		}
		sql.append(" FROM ");
		sql.append(table);
		if(where != null && where.trim().equals("") == false){
			sql.append(" WHERE " );
			sql.append(where);
		}
		
		if(orderBy != null && orderBy.trim().equals("") == false){
			sql.append("     ORDER BY ");
			sql.append(orderBy);
		}
		
		return execute( new String(sql), whereArgs );
	}
	
	public long insert(String tableName, ContentValues values){
		return insert(tableName, null, values);
	}
	
	public long insert(String tableName, String nullColumnHack, ContentValues values){
		return base.insert(tableName, nullColumnHack, values);
	}
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs){
		return base.update(table, values, whereClause, whereArgs);
	}
	
	public int delete(String table, String whereClause, String[] whereArgs){
		return base.delete(table, whereClause, whereArgs);
	}
	
	public int getVersion(){
		return base.getVersion();
	}
	
	public void setVersion(int version){
		base.setVersion(version);
	}
}
