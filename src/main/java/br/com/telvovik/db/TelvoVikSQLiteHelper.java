/*
 * Supplies the SQLiteOpenHelper that each LapTable method constructs before opening the database.
 */
package br.com.telvovik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.telvovik.db.table.LapTable;

/**
 * Opens TelvoVikApp.db and creates the laps table the first time the database is created.
 */
public class TelvoVikSQLiteHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "TelvoVikApp.db";
	private static final int DATABASE_VERSION = 1;

	public TelvoVikSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when TelvoVikApp.db does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase dataBase) {
		dataBase.execSQL(LapTable.getCreateTableSQL());
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * Both version hooks do nothing, so raising DATABASE_VERSION leaves an existing laps table
	 * unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

}
