/*
 * Defines the laps table and static helpers to create, fill, read and empty it. The Colunms enum
 * holds each column's name, SQL type and constraints, and getCreateTableSQL turns them into the
 * DDL that TelvoVikSQLiteHelper runs on first creation. Each data method opens its own helper and
 * database, runs one operation and closes the database. Rows travel as maps keyed by column name,
 * and selectAll returns maps in the same shape that insertLote reads.
 */
package br.com.telvovik.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.telvovik.db.TelvoVikSQLiteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LapTable {

	public final static String TABLE_NAME = "laps";
	
	/**
	 * Each constant carries the column name, SQL type, primary-key flag and not-null flag, which
	 * getCreateColumnSQL reads.
	 */
	public static enum Colunms {
		LAP_NUMBER("lap_number", "INTEGER", true, true),
		TOTAL_TIME("total_time", "INTEGER", false, true),
		TIME("lap_time", "INTEGER", false, true),
		AVG("avg_speed", "REAL", false, false),
		TOP_SPEED("top_speed", "INTEGER", false, false);
		
		private String columnName;
		private String type;
		private boolean isPk;
		private boolean isNotNull;
		
		private Colunms(String columnName, String type, boolean isPk, boolean isNotNull) {
			this.columnName = columnName;
			this.type = type;
			this.isPk = isPk;
			this.isNotNull = isNotNull;
		}
		
		public String getColumnName() {
			return columnName;
		}
		
		public String getType() {
			return type;
		}
		
		public boolean isPk() {
			return isPk;
		}
		
		public boolean isNotNull() {
			return isNotNull;
		}
	}

	/**
	 * Columns are listed explicitly in this order, giving CREATE TABLE laps(lap_number INTEGER NOT
	 * NULL PRIMARY KEY,total_time INTEGER NOT NULL,lap_time INTEGER NOT NULL,avg_speed
	 * REAL,top_speed INTEGER);
	 */
	public static String getCreateTableSQL() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("CREATE TABLE ");
		builder.append(TABLE_NAME);
		builder.append("(");
		builder.append(getCreateColumnSQL(Colunms.LAP_NUMBER));
		builder.append(",");
		builder.append(getCreateColumnSQL(Colunms.TOTAL_TIME));
		builder.append(",");
		builder.append(getCreateColumnSQL(Colunms.TIME));
		builder.append(",");
		builder.append(getCreateColumnSQL(Colunms.AVG));
		builder.append(",");
		builder.append(getCreateColumnSQL(Colunms.TOP_SPEED));
		builder.append(");");
		
		return builder.toString();
	}
	
	@SuppressWarnings("unused")
	private static String getDropTableSQL() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("DROP TABLE ");
		builder.append(TABLE_NAME);
		builder.append(";");
		
		return builder.toString();
	}
	
	/**
	 * NOT NULL is appended before PRIMARY KEY, so LAP_NUMBER yields "lap_number INTEGER NOT NULL
	 * PRIMARY KEY" and AVG yields "avg_speed REAL".
	 */
	private static String getCreateColumnSQL(Colunms colunm){
		StringBuilder builder = new StringBuilder();
		
		builder.append(colunm.getColumnName());
		builder.append(" ");
		builder.append(colunm.getType());
		
		if(colunm.isNotNull())
			builder.append(" NOT NULL");
		
		if(colunm.isPk())
			builder.append(" PRIMARY KEY");
		
		return builder.toString();
	}
	
	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example on a lap number
	 * already stored, since lap_number is the primary key.
	 */
	public static long insert(Context ctx, Integer number, Long totalTime, Long time, Float avg, Float top) {
		TelvoVikSQLiteHelper db = new TelvoVikSQLiteHelper(ctx);
		
		SQLiteDatabase dataBase = db.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(Colunms.LAP_NUMBER.getColumnName(), number);
		values.put(Colunms.TOTAL_TIME.getColumnName(), totalTime);
		values.put(Colunms.TIME.getColumnName(), time);		
		// A null avg or top leaves that column out, so it is stored as NULL.
		if(avg != null)
			values.put(Colunms.AVG.getColumnName(), avg);
		if(top != null)
			values.put(Colunms.TOP_SPEED.getColumnName(), top);
		
		long id = dataBase.insert(TABLE_NAME, null, values);

		dataBase.close();
		
		return id;
	}
	
	/**
	 * Each map must hold lap_number as Integer and both times as Long, or the casts throw;
	 * avg_speed and top_speed are optional Float entries. A null or empty list only opens and
	 * closes the database.
	 */
	public static void insertLote(Context ctx, List<Map<String, Object>> laps) {
		TelvoVikSQLiteHelper db = new TelvoVikSQLiteHelper(ctx);
		
		SQLiteDatabase dataBase = db.getWritableDatabase();
		
		if(laps != null && !laps.isEmpty()) {
			ContentValues values = null;
			
			// All rows commit together; an individual insert that fails, such as one with a
			// duplicate lap number, returns -1 without stopping the loop.
			dataBase.beginTransaction();
			
			for (Map<String, Object> map : laps) {
				values = new ContentValues();
				values.put(Colunms.LAP_NUMBER.getColumnName(), (Integer) map.get(Colunms.LAP_NUMBER.getColumnName()));
				values.put(Colunms.TOTAL_TIME.getColumnName(), (Long) map.get(Colunms.TOTAL_TIME.getColumnName()));
				values.put(Colunms.TIME.getColumnName(), (Long) map.get(Colunms.TIME.getColumnName()));
				if(map.containsKey(Colunms.AVG.getColumnName()))
					values.put(Colunms.AVG.getColumnName(), (Float) map.get(Colunms.AVG.getColumnName()));
				if(map.containsKey(Colunms.TOP_SPEED.getColumnName()))
					values.put(Colunms.TOP_SPEED.getColumnName(), (Float) map.get(Colunms.TOP_SPEED.getColumnName()));

				dataBase.insert(TABLE_NAME, null, values);
			}
			
			dataBase.setTransactionSuccessful();
			dataBase.endTransaction();
		}
		
		dataBase.close();
	}
	
	
	public static List<Map<String, Object>> selectAll(Context ctx) {
		TelvoVikSQLiteHelper helper = new TelvoVikSQLiteHelper(ctx);
		
		SQLiteDatabase dataBase = helper.getReadableDatabase();
		String[] columns = {
				Colunms.LAP_NUMBER.getColumnName(), 
				Colunms.TOTAL_TIME.getColumnName(),
				Colunms.TIME.getColumnName(),
				Colunms.AVG.getColumnName(),
				Colunms.TOP_SPEED.getColumnName()
		};
		// Orders rows by lap_number ascending.
		Cursor c = dataBase.query(TABLE_NAME, columns, null, null, null, null, Colunms.LAP_NUMBER.getColumnName());
		
		// Stays null when the table has no rows, so callers must check for null rather than for an
		// empty list.
		List<Map<String, Object>> laps = null;
		Map<String, Object> map = null;
		
		if(c != null && c.moveToFirst()) {
			laps = new ArrayList<Map<String,Object>>();
			do {
				map = new HashMap<String, Object>();
				map.put(Colunms.LAP_NUMBER.getColumnName(), c.getInt(c.getColumnIndex(Colunms.LAP_NUMBER.getColumnName())));
				map.put(Colunms.TOTAL_TIME.getColumnName(), c.getLong(c.getColumnIndex(Colunms.TOTAL_TIME.getColumnName())));
				map.put(Colunms.TIME.getColumnName(), c.getLong(c.getColumnIndex(Colunms.TIME.getColumnName())));
				map.put(Colunms.AVG.getColumnName(), c.getFloat(c.getColumnIndex(Colunms.AVG.getColumnName())));
				map.put(Colunms.TOP_SPEED.getColumnName(), c.getFloat(c.getColumnIndex(Colunms.TOP_SPEED.getColumnName())));
				
				laps.add(map);
			}while(c.moveToNext());
		}
		
		if(c != null)
			c.close();
		
		dataBase.close();
		
		return laps;
	}
	
	/**
	 * A null where clause deletes every row, and the return value is the number of rows removed.
	 */
	public static int deleteAll(Context ctx) {
		TelvoVikSQLiteHelper db = new TelvoVikSQLiteHelper(ctx);
		
		SQLiteDatabase dataBase = db.getWritableDatabase();
		
		int i = dataBase.delete(TABLE_NAME, null,null);
		
		dataBase.close();
		
		return i;
	}
}
