/*
 * Reads contacts through the pre-Eclair Contacts.People provider, finding each field by appending
 * the contact id to the people URI and running a one-column query. The cursor argument is ignored
 * throughout, and no photo is offered.
 */
package com.melnetro.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

/**
 * Implementation of contact accessing using the previous API (Contacts)
 *
 */
public class ContactAccessorBase extends ContactAccessor {
	/**
	 * Version 1 marks the old Contacts API; the Eclair class reports 2.
	 */
	public int getVersion() { return 1; }
	
	
    @Override
    public Intent getContactPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK,
              Contacts.People.CONTENT_URI);
        // setDataAndType keeps the people URI, which setType alone would clear, and gives the
        // people list's type, which the old picker answers.
        intent.setDataAndType(Contacts.People.CONTENT_URI, Contacts.People.CONTENT_TYPE);

        return intent;
    }

    @Override
    public String getPhone(Context context, Cursor cursor, String id) {
        String phoneNumber = null;
        // For id "7" this is the people URI with "/7" appended, which addresses a single person
        // row.
        Uri uri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, id);
        // Only one column is projected, so index 0 below is always NUMBER.
        Cursor query = context.getContentResolver().query(uri, new String[]{ Contacts.People.NUMBER }, null, null, null);
        // An unknown id gives an empty cursor and the method returns null.
        if (query.moveToFirst()) {
            phoneNumber = query.getString(0);
        }
        query.close();
  
        return phoneNumber;
    }

    @Override
    public String getName(Context context, Cursor cursor, String id) {
        String name = null;
        Uri uri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, id);
        Cursor query = context.getContentResolver().query(uri, new String[]{ Contacts.PeopleColumns.DISPLAY_NAME }, null, null, null);
        if (query.moveToFirst()) {
            name = query.getString(0);
        }
        // The cursor is closed here because it was opened by this method, not by the caller.
        query.close();
  
        return name;
    }

    @Override
    public String getPhoto(Context context, Cursor cursor, String id) {
    	// The old API path offers no photo, so this is always null.
    	return null;
    }
}
