/*
 * Manages the SQLite database "infosolatmalaysia" at schema version 6. The waktusolat table holds
 * prayer times as text, one row per kawasan and tarikh. Three side tables hold tazkirah, a log and
 * a GPS location mapping. onCreate builds the current schema directly, while onUpgrade runs the
 * one block that matches the old version number. onOpen sets the journal mode on each open.
 * SolatWidget reads waktusolat through this helper.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SolatDB extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 6;
	private static final String TABLE_CREATE = 
		"CREATE TABLE waktusolat " +
		"( _id INTEGER PRIMARY KEY," +
		"  kawasan Text," +
		" tarikh Text, " +
		" imsak Text,"  +
		" subuh Text," +
		" syuruk Text,"  +
		" zohor Text," +
		" asar Text," +
		" maghrib Text," +
		" isya Text, " +
		" direction Text )" ;

	
	/**
	 * Current waktusolat layout, with dhuha between syuruk and zohor. SolatWidget selects dhuha as
	 * the tenth column of its query.
	 */
	private static final String TABLE_CREATE_NEW = 
			"CREATE TABLE waktusolat " +
			"( _id INTEGER PRIMARY KEY," +
			"  kawasan Text," +
			" tarikh Text, " +
			" imsak Text,"  +
			" subuh Text," +
			" syuruk Text,"  +
			" dhuha Text," +
			" zohor Text," +
			" asar Text," +
			" maghrib Text," +
			" isya Text , " +
			" direction Text )"; 
		
	/**
	 * Snapshot of the old waktusolat rows, used by the version-1 upgrade to carry data across the
	 * table rebuild.
	 */
	private static final String TABLE_CREATE_TEMP = "CREATE TABLE waktusolattemp as SELECT * FROM waktusolat" ;
	/**
	 * Copies every old column back by name; dhuha is not listed, so migrated rows have no dhuha
	 * value.
	 */
	private static final String TABLE_INSERT = "INSERT INTO waktusolat ( _id,kawasan,tarikh,imsak,subuh," +
			"syuruk,zohor,asar,maghrib,isya,direction) SELECT _id, kawasan,tarikh,imsak,subuh," +
			"syuruk,zohor,asar,maghrib,isya,direction FROM waktusolattemp";

			
	private static final String TABLE_CREATE_TAZKIRAH = 
		"CREATE TABLE IF NOT EXISTS tazkirah " + 
		"( id INTEGER PRIMARY KEY, " + 
		" title text, " +
		" description text," +
		" tarikh text )";
	
	private static final String TABLE_CREATE_LOG = 
			"CREATE TABLE IF NOT EXISTS waktusolatlog " + 
			" ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + 
			" masa Text," +
			" location Text )";
	
	private static final String TABLE_CREATE_GPS_MAPPING = 
			"CREATE TABLE IF NOT EXISTS  gpsmapping " + 
			" ( _id INTEGER PRIMARY KEY NOT NULL, " + 
			"  location Text," +
			" maplocation Text )";


	public static final String TABLE_NAME = "waktusolat";
	
	private static final String DATABASE_NAME = "infosolatmalaysia";

	public SolatDB(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		
		  // Keeps a rollback journal (Android's default TRUNCATE mode) on every open, so a write
		  // that is interrupted is rolled back on the next open.
		  Cursor cc = db.rawQuery("PRAGMA journal_mode=TRUNCATE", null);
		  Log.i("WSM", "--- cursor count " + cc.getCount());
		  cc.close();
		  
	  super.onOpen(db);
	  }
	
	@Override
	public void onCreate(SQLiteDatabase dbase) {
		
		// A fresh install gets all four tables at once, so onUpgrade is not involved.
		dbase.execSQL(TABLE_CREATE_NEW);
		dbase.execSQL(TABLE_CREATE_TAZKIRAH);
		dbase.execSQL(TABLE_CREATE_LOG);
		dbase.execSQL(TABLE_CREATE_GPS_MAPPING);

	}

	@Override
	public void onUpgrade(SQLiteDatabase dbase, int prevv, int newv) {
		
		// Version 1 lacked the dhuha column, so the table is rebuilt by copy, drop, recreate and
		// reinsert before the side tables are created. The kawasan filter then keeps only rows
		// whose kawasan is '1'.
		if (prevv== 1 && (newv == 2 || newv==3 || newv==4 || newv==5 || newv==6)) {
			dbase.execSQL(TABLE_CREATE_TEMP);
			dbase.execSQL("DROP TABLE IF EXISTS waktusolat");
			dbase.execSQL(TABLE_CREATE_NEW);
			dbase.execSQL(TABLE_INSERT);
			dbase.execSQL("DROP TABLE IF EXISTS waktusolattemp");
			dbase.execSQL(TABLE_CREATE_TAZKIRAH);
			dbase.execSQL(TABLE_CREATE_LOG);
			dbase.execSQL(TABLE_CREATE_GPS_MAPPING);
			dbase.execSQL("delete from waktusolat where kawasan != '1'");
		} 
	
		// Versions 2 and 3 already have dhuha, so they only apply the same kawasan filter and add
		// the side tables. IF NOT EXISTS makes each CREATE a no-op when a table is already there.
		if (prevv== 2 && (newv==3 || newv==4 || newv==5 || newv==6)) {
			dbase.execSQL("delete from waktusolat where kawasan != '1'");
			dbase.execSQL(TABLE_CREATE_TAZKIRAH);
			dbase.execSQL(TABLE_CREATE_LOG);
			dbase.execSQL(TABLE_CREATE_GPS_MAPPING);
		} 
		
		if (prevv== 3 && (newv==4|| newv == 5 || newv == 6)) {
			dbase.execSQL("delete from waktusolat where kawasan != '1'");
			dbase.execSQL(TABLE_CREATE_TAZKIRAH);
			dbase.execSQL(TABLE_CREATE_LOG);
			dbase.execSQL(TABLE_CREATE_GPS_MAPPING);
		} 
		
		// Each later version adds only what it may lack. An old version outside 1..5 matches no
		// block and changes nothing.
		if (prevv == 4 && (newv==5 || newv==6)) {
			dbase.execSQL(TABLE_CREATE_TAZKIRAH);
			dbase.execSQL(TABLE_CREATE_LOG);
			dbase.execSQL(TABLE_CREATE_GPS_MAPPING);
		}
		
		if (prevv == 5 && newv==6) {
			dbase.execSQL(TABLE_CREATE_GPS_MAPPING);
		}
	
	}

}
