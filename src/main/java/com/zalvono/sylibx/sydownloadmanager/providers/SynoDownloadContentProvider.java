/*
 * Exposes one SQLite table of download records through a ContentProvider. query, update and delete
 * pass the caller's selection straight to that table and use the URI only for change notification.
 * insert stamps the provider's own package name and rejects duplicate URLs by returning null. The
 * schema is at version 5, and onUpgrade brings databases at version 3 or 4 up to it by adding
 * columns.
 */
package com.zalvono.sylibx.sydownloadmanager.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class SynoDownloadContentProvider extends ContentProvider {

	/**
	 * No URI matching is done, so every URI passed in reaches the same table.
	 */
	public static final Uri DOWNLOAD_URI = Uri.parse("content://com.zalvono.lib.downloads");
	
	public static final String DATABASE_TABLE = "_download";
	/**
	 * Static and set only in onCreate, which the framework runs before any query, insert, update
	 * or delete.
	 */
	private static SQLiteDatabase database;
	
	public static final String _ID = "_id";
	public static final String APP_NAME = "appname";	// The consumer should always add this values.
	public static final String FILE_NAME = "filename";	// The consumer should always add this values.
	/**
	 * Declared unique, so a second row with the same URL fails with a constraint error on insert.
	 */
	public static final String URL = "url";			// The consumer should always add this values.
	public static final String TIMESTAMP = "timestamp";	
	public static final String QUICKCONNECT_ID = "quickconnectID";
	public static final String USERINPUTADDRESS = "userInputAddress";
	public static final String HEADER_AUTH = "headerAuth";
	public static final String HEADER_ETAG = "headerETag";
	public static final String DOWNLOAD_PATH = "download_path";	
	public static final String TOTAL_SIZE = "total_size";
	public static final String STATUS = "status";			
	public static final String ERROR_CODE = "error_code";			
	public static final String EXTRA_STRING = "extra_string";
	public static final String EXTRA_BLOB = "extra_blob";
	public static final String DOWNLOAD_TYPE = "download_type";
	
	/**
	 * Stored as the enum's name() text. Rows without a value get GENERAL.
	 */
	public enum ENUM_DOWNLOAD_TYPE{
		GENERAL,
		WEBDAV
	};

	/**
	 * Raising this triggers onUpgrade, which must then handle every older version it can meet.
	 */
	private static final int DATABASE_VERSION = 5;
	/**
	 * status accepts only the five listed values and defaults to 'waiting'; error_code defaults to
	 * 0. Any value that breaks these rules, a not-null rule or the unique url makes insert return
	 * null.
	 */
	private static final String DATABASE_CREATE = "create table if not exists " 
												+ DATABASE_TABLE
												+ "("
												+ _ID + " integer primary key autoincrement, "
												+ APP_NAME + " text not null, " 
												+ FILE_NAME + " text not null, " 
												+ URL + " text not null unique, "
												+ TIMESTAMP + " timestamp, "
												+ TOTAL_SIZE + " bigint, "
												+ DOWNLOAD_PATH + " text, "
												+ DOWNLOAD_TYPE + " text default " + ENUM_DOWNLOAD_TYPE.GENERAL.name() + " , "
												+ HEADER_ETAG + " text, "
												+ HEADER_AUTH + " text, "
												+ USERINPUTADDRESS + " text, "
												+ QUICKCONNECT_ID + " text, "
												+ STATUS + " text check( " + STATUS
													    + " in ('waiting','downloading','paused','completed','failed') ) not null default 'waiting', "
												+ ERROR_CODE + " integer not null default '0', "
												+ EXTRA_STRING + " text default null, "
												+ EXTRA_BLOB + " blob defaule null "
												+ ");"; 

	public static final String TAG = "SynoDownloadContentProvider";

	private static class DownloadDatabaseHelper extends SQLiteOpenHelper {
	
		public DownloadDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion
                    + " to "
                    + newVersion);
            try{
            	
            	// Inside a transaction, a failing ALTER rolls back every column added before it,
            	// and endTransaction in the finally block always runs.
            	db.beginTransaction();

	            // Case 3 adds all five columns itself and breaks instead of falling into case 4,
	            // so no column is added twice. Any other old version changes no columns.
	            switch(oldVersion){
	            	case 3:	db.execSQL("ALTER TABLE " + DATABASE_TABLE + " add column " 
	                		   + DOWNLOAD_TYPE + " text default " + ENUM_DOWNLOAD_TYPE.GENERAL.name()); 	
	                    	db.execSQL("ALTER TABLE " + DATABASE_TABLE + " add column " 
	                    			+ HEADER_ETAG + " text "); 		// Version 3 To 4 
	             
	                    	db.execSQL("ALTER TABLE " + DATABASE_TABLE + " add column "
	                    			+ HEADER_AUTH + " text ");	// Version 3 To 4
	                    	
	                    	db.execSQL("ALTER TABLE " + DATABASE_TABLE + " add column "
	                    			+ USERINPUTADDRESS + " text "); //Version 4 to 5
	                    	
	                    	db.execSQL("ALTER TABLE " + DATABASE_TABLE + " add column "
	                    			+ QUICKCONNECT_ID + " text ");  //Version 4 to 5
	                    	
	                    	break;
	                    	
	            	case 4: db.execSQL("ALTER TABLE " + DATABASE_TABLE + " add column "
                    			+ USERINPUTADDRESS + " text "); //Version 4 to 5
                    		db.execSQL("ALTER TABLE " + DATABASE_TABLE + " add column "
                    			+ QUICKCONNECT_ID + " text ");  //Version 4 to 5
                    		break;
	            }
	            
	            
	            db.setTransactionSuccessful();
            }finally{
            	db.endTransaction(); 
            }
		}		
	}
	
	@Override
	public boolean onCreate() {
		// The database file takes the table's name, "_download", and is created or upgraded when
		// it is first opened here.
		DownloadDatabaseHelper databaseHelper = new DownloadDatabaseHelper(getContext(), DATABASE_TABLE, null, DATABASE_VERSION);
		database = databaseHelper.getReadableDatabase();
		return (database == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// No grouping is applied. A null selection returns every row.
		Cursor cursor = database.query(DATABASE_TABLE, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Lets cursors registered for this URI refresh when insert, update or delete notifies it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Overwrites any APP_NAME in the caller's ContentValues object with this provider's
		// package name.
		values.put(APP_NAME, getContext().getApplicationContext().getPackageName());
		try{
		// A positive id returns the URI with the id appended, for example /7, and notifies the
		// base URI.
		long id = database.insertOrThrow(DATABASE_TABLE, null, values);
		if (id > 0) {
			Uri _uri = ContentUris.withAppendedId(uri, id);
			getContext().getContentResolver().notifyChange(uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into " + uri);
		}catch(SQLiteConstraintException e){
			Log.i(TAG,"Ignoring constraint failure.");
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// A null selection updates every row. The notification is sent even when count is 0.
		int count = database.update(DATABASE_TABLE, values, selection,
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row and returns their count.
		int count = database.delete(DATABASE_TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
