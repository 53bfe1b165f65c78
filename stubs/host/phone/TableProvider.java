/*
 * Stand-in base for the phone's own content providers, which Robolectric lacks: one SQLite table
 * in memory, with query (narrowed to one row by a URI ending in its _id) and insert.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class TableProvider extends ContentProvider {
    private final String mTable;
    private final String mColumns;
    private SQLiteDatabase mDB;

    protected TableProvider(String table, String columns) {
        mTable = table;
        mColumns = columns;
    }

    @Override
    public boolean onCreate() {
        // The table lives only in memory, so it starts empty with each provider instance and keeps
        // nothing between runs, unlike the phone's providers, which keep their rows on disk.
        mDB = SQLiteDatabase.create(null);
        mDB.execSQL("CREATE TABLE " + mTable + " (_id INTEGER PRIMARY KEY, " + mColumns + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String id = uri.getLastPathSegment();
        if (id != null && id.matches("\\d+")) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[] {id});
        }
        return mDB.query(mTable, projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDB.insert(mTable, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deleting always throws in this stub, whereas the platform's call log and contacts
        // providers delete rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updating always throws in this stub; the platform's providers update rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI, unlike the platform's providers, which return
        // one for their calls and data URIs.
        return null;
    }
}
