/*
 * Content provider keeping callback requests in one SQLite table, where each row is identified in
 * practice by its destination string. onCreate opens the database file on external storage when
 * the preference allows it and the storage is usable, and otherwise opens an internal one through
 * DatabaseHelper; both paths rebuild the table on a version mismatch. insert works as an upsert on
 * DEST, and every write notifies observers so cursors returned by query refresh.
 */
package com.melnetro.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.melnetro.callmeback.ViewPreference;

import java.io.File;
import java.util.HashMap;

public class RequestSQLiteStorage extends ContentProvider {

	// database 
    private static final String DATABASE_NAME = "request.db";
    /**
     * Any change to this number wipes stored requests, since an upgrade drops and recreates the
     * table.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_NAME = "request";
    
    /**
     * Set once in onCreate and shared by every other method; all of them assume it is open.
     */
    private SQLiteDatabase mDB;
    /**
     * An identity map, so the query builder accepts only these six column names in projections.
     */
    private static HashMap<String, String> PROJECTION_MAP;
    private static final UriMatcher URL_MATCHER;

    private static final String TAG = "RequetSQLiteStorage";

    public static final int MATCH_URL = 1;
    
    // match all URLS in content://com.melnetro.provider.RequestStorage 
    static {
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        //content://com.melnetro.provider.RequestStorage/[id] 
        URL_MATCHER.addURI(RequestStorage.CONTENT_STRING, "*", MATCH_URL);
        PROJECTION_MAP = new HashMap<String, String>();
        PROJECTION_MAP.put(RequestStorage.ID, RequestStorage.ID);
        PROJECTION_MAP.put(RequestStorage.DEST, RequestStorage.DEST);
        PROJECTION_MAP.put(RequestStorage.TIME, RequestStorage.TIME);
        PROJECTION_MAP.put(RequestStorage.STATE, RequestStorage.STATE);
        PROJECTION_MAP.put(RequestStorage.TITLE, RequestStorage.TITLE);
        PROJECTION_MAP.put(RequestStorage.PHOTO, RequestStorage.PHOTO);
    }

    /**
     * The order must match the F_* indexes in RequestStorage. insert reads F_ID as the row id.
     */
    public static final String[] PROJECTION_STORAGE = new String[] {
        RequestStorage.ID,	// 0
        RequestStorage.DEST,	// 1
        RequestStorage.TIME,	// 2
        RequestStorage.STATE,	// 3
        RequestStorage.TITLE,	// 4
        RequestStorage.PHOTO,	// 5
    };

    /**
     *
     * SQLOpenHelper class to manage database creation and opening.
     *
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
        /**
         * This helper is used only for the internal-storage database; the external file is
         * versioned by hand in onCreate.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createDbObjects(db);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            upgradeDbObjects(db, oldVersion, newVersion);
        }
    }

    /**
     * ID is INTEGER PRIMARY KEY, so it aliases SQLite's rowid and is filled automatically on
     * insert.
     */
    private static void createDbObjects(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
        		RequestStorage.ID + " INTEGER PRIMARY KEY," +
        		RequestStorage.DEST + " TEXT," +
        		RequestStorage.TIME + " INTEGER," +
        		RequestStorage.STATE + " INTEGER," +
        		RequestStorage.TITLE + " TEXT," +
        		RequestStorage.PHOTO + " TEXT" +
        		");");
    }
 
    /**
     * There is no migration: whatever the old version, the table is dropped and recreated empty.
     */
    private static void upgradeDbObjects(SQLiteDatabase db, int oldVersion,
                                int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDbObjects(db);
    }
    
    /**
     * Returns true when the directory exists or could be created; a plain file at the path makes
     * mkdirs fail and gives false.
     */
    private boolean validateDir(String path) {
    	File f = new File(path);
        if (!f.exists() || !f.isDirectory())
        	return f.mkdirs();
        return true;
    }
    
    @Override
    public boolean onCreate() {
    	// When the preference turns external storage off, the external branch is skipped entirely.
    	boolean forceInternal = !ViewPreference.readUseSDCard(getContext()); // config defines where the DB is
    	if (!forceInternal) {
	        String sdRoot = null; 
	        
        	File sdRootDir = Environment.getExternalStorageDirectory();
	        if (sdRootDir != null)
	        {
	        	// External storage that is absent or lacks read or write access leaves sdRoot null
	        	// and forces the internal database.
	        	if (sdRootDir.canWrite() && sdRootDir.canRead())
	                sdRoot = sdRootDir.getAbsolutePath();
	        }
			
	    	forceInternal = (sdRoot == null);    				    	
	    	if (!forceInternal) {
	    		String new_dir = sdRoot + "/data/com.melnetro.provider"; 
	    		forceInternal = !validateDir(new_dir);
	    		if (!forceInternal) {
			        try { 
			        	File f = new File(new_dir, DATABASE_NAME);
			        	// The file is opened directly rather than through the helper, so onCreate
			        	// and onUpgrade never run for it.
			        	mDB = SQLiteDatabase.openOrCreateDatabase(f, null); 
	 	    		} catch (Exception e) { 
	 	    			Log.e(TAG, "Can not open db " + DATABASE_NAME);
	   	    			return false;
	 	    		}
			    	// A new file reports version 0, so with version 3 the table is created and the
			    	// file stamped 3.
			    	int v = mDB.getVersion();
			    	if (v != DATABASE_VERSION)
			    	{
			    		upgradeDbObjects(mDB, v, DATABASE_VERSION);
			    		mDB.setVersion(DATABASE_VERSION);
			    	}
	    		}
				
	    	}
    	}
    	// Reached when the preference, the storage check or the directory creation ruled out
    	// external storage.
    	if (forceInternal) {
	        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
	        mDB = dbHelper.getWritableDatabase();
    	}
        return mDB != null;
    } 

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        qb.setProjectionMap(PROJECTION_MAP);
        String orderBy;
        if (sort == null) {
        	// With no sort given, the newest requests come first.
        	orderBy = RequestStorage.TIME + " DESC";
        }
        else {
            orderBy = sort;
        }
 
        // Get the database and run the query
        Cursor c = qb.query(mDB, projection, selection, selectionArgs, null, null, orderBy);
        // Logs every DEST, when the projection holds it, and leaves the cursor after the last row,
        // so callers must move it before reading.
        int dest = c.getColumnIndex(RequestStorage.DEST);
        if (dest >= 0 && c.moveToFirst())
        {	
	        do {
	        	Log.i(TAG, c.getString(dest));
	        } while (c.moveToNext());
        }
        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), url);
        return c;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        ContentValues values;
        long rowID;
        // A null argument is allowed and gives a row made entirely of defaults.
        if (initialValues != null) {
            values = initialValues;
        } else {
            values = new ContentValues();
        }

        // Make sure that the fields are all set
        if (values.containsKey(RequestStorage.DEST) == false) {
            values.put(RequestStorage.DEST, "");
        }
        if (values.containsKey(RequestStorage.TIME) == false) {
            // TIME is stored in whole seconds, not milliseconds.
            values.put(RequestStorage.TIME, System.currentTimeMillis() / 1000);
        }
        
        if (values.containsKey(RequestStorage.STATE) == false) {
            values.put(RequestStorage.STATE, 0);
        }
        
        if (values.containsKey(RequestStorage.TITLE) == false) {
            values.put(RequestStorage.TITLE, "");
        }
        if (values.containsKey(RequestStorage.PHOTO) == false) {
            values.put(RequestStorage.PHOTO, "");
        }
        
        // Looks for an existing row with the same DEST, so a second insert for that destination
        // updates the row instead.
        boolean found = false;
        rowID = -1;
        {
	        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	        qb.setTables(TABLE_NAME);
	        String dest = values.getAsString(RequestStorage.DEST); 
	        // String.valueOf turns an explicitly null DEST into the text "null", which is then
	        // matched literally.
	        qb.appendWhere(RequestStorage.DEST + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(dest)));
		    qb.setProjectionMap(PROJECTION_MAP);
		    Cursor c = qb.query(mDB, PROJECTION_STORAGE, null, null, null, null, null);
		    if (c.moveToFirst()) {
		    	// F_ID is 0, the position of ID in PROJECTION_STORAGE.
		    	if (!c.isNull(RequestStorage.F_ID)) {
		    		found = true;
		    		rowID = c.getLong(RequestStorage.F_ID);
		    	}
		    }
		    c.close();    	
        }

        if (!found) {
            // Perform the insert
            rowID = mDB.insert(TABLE_NAME, RequestStorage.DEST,	values);
        }
        else {
        	// Perform the update
   	        int count = mDB.update(TABLE_NAME, values, RequestStorage.DEST + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString(RequestStorage.DEST))), null);
   	        if (count <= 0)
   	        	rowID = -1;
        }

        // If record inserted or updated, return a Uri for the row
        if (rowID > -1) {
            // Notify observers that the provider was updated
            Uri uri = ContentUris.appendId(RequestStorage.CONTENT_URI.buildUpon(), rowID).build();
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }        
        // Failure is reported by throwing rather than by returning null.
        throw new SQLException("insert " + url + " failed.");        
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count;
		// An optional "d" query parameter narrows the delete to one destination; for example
		// "?d=555" with where "s=1" deletes rows matching d='555' AND (s=1).
		String u = url.getQueryParameter(RequestStorage.DEST);
		if (u != null && u.length() > 0) {
	        count = mDB.delete(TABLE_NAME, RequestStorage.DEST + "=" + DatabaseUtils.sqlEscapeString(u) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
		}
		else
	        count = mDB.delete(TABLE_NAME, where, whereArgs);
        // Observers are notified with the caller's URI even when nothing was deleted.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
    	int count;
        // The URI does not narrow the update; only where and whereArgs select rows.
        count = mDB.update(TABLE_NAME, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

	@Override
	public String getType(Uri uri) {
        // Returns the matcher code as text, "1" for a match and "-1" otherwise, rather than a MIME
        // type.
        return String.valueOf(URL_MATCHER.match(uri));
	}

}
