/*
 * Exercises the request provider through a ContentResolver. Inserting a number that is already
 * stored updates that row and returns its URI. Columns left out get defaults. A delete URI that
 * carries the number as a query parameter removes only that number's row. Rows are read with
 * PROJECTION_STORAGE sorted by ID, so the F_ column indexes apply and rows come back in insert
 * order.
 */
package com.melnetro.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestSQLiteStorageTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insert(String dest, String title) {
        ContentValues v = new ContentValues();
        v.put(RequestStorage.DEST, dest);
        if (title != null)
            v.put(RequestStorage.TITLE, title);
        return cr.insert(RequestStorage.CONTENT_URI, v);
    }

    private Cursor rows() {
        return cr.query(RequestStorage.CONTENT_URI, RequestSQLiteStorage.PROJECTION_STORAGE, null, null,
                RequestStorage.ID);
    }

    @Test
    public void insertUpdatesTheRowWithTheSameNumberAndFillsDefaults() {
        // Times are in seconds; the stored time must fall between this value and the time read
        // after the inserts.
        long before = System.currentTimeMillis() / 1000;
        Uri first = insert("111", "Ann");
        insert("222", null);
        // Inserting 111 again returns the same URI and replaces the title with Ann B, so the table
        // still has two rows.
        assertEquals(first, insert("111", "Ann B"));

        Cursor c = rows();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("111", c.getString(RequestStorage.F_DEST));
        assertEquals("Ann B", c.getString(RequestStorage.F_TITLE));
        c.moveToNext();
        assertEquals("222", c.getString(RequestStorage.F_DEST));
        // 222 was inserted with no title, so its title and photo come back empty and its state is
        // 0.
        assertEquals("", c.getString(RequestStorage.F_TITLE));
        assertEquals("", c.getString(RequestStorage.F_PHOTO));
        assertEquals(0, c.getInt(RequestStorage.F_STATE));
        long t = c.getLong(RequestStorage.F_TIME);
        assertEquals(true, t >= before && t <= System.currentTimeMillis() / 1000);
        c.close();
        // A projection without the number column still returns the rows.
        c = cr.query(RequestStorage.CONTENT_URI, new String[] {RequestStorage.TITLE}, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void deleteWithNumberParameterRemovesOnlyThatNumber() {
        insert("111", "Ann");
        insert("222", "Bob");
        // The number travels as a DEST query parameter with no selection, and the count of deleted
        // rows is returned.
        Uri u = RequestStorage.CONTENT_URI.buildUpon().appendQueryParameter(RequestStorage.DEST, "111").build();
        assertEquals(1, cr.delete(u, null, null));

        Cursor c = rows();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("222", c.getString(RequestStorage.F_DEST));
        c.close();
    }
}
