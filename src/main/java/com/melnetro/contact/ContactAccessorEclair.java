/*
 * Reads contacts through ContactsContract. Each lookup reads from the cursor the caller passes
 * when it is non-null, and that cursor must already sit on a row holding the needed column. With a
 * null cursor, phone and name fall back to their own query by contact id, while photo has no
 * fallback and returns null.
 */
package com.melnetro.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

/**
 * Implementation of contact accessing using the ContactsContract API,
 * introduced in Eclair (SDK 2.0, or API level 5.)
 *
 */
public class ContactAccessorEclair extends ContactAccessor {
	
	/**
	 * Version 2 marks the ContactsContract API; the base class reports 1.
	 */
	public int getVersion() { return 2; }
	
    @Override
    public Intent getContactPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // setType clears the contacts URI given to the constructor, so the pick is resolved by the
        // phone-number type alone and the result points at a phone row.
        intent.setType(CommonDataKinds.Phone.CONTENT_TYPE);

        return intent;
    }

    @Override
    public String getPhone(Context context, Cursor cursor, String id) {
        String phoneNumber = null;

        if (cursor != null) {
            // The caller's cursor is read at its current position and is neither moved nor closed
            // here.
            phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
        }
        else {
        	// Phone rows are matched by CONTACT_ID; when a contact has several numbers, only the
        	// first row returned is used.
        	Cursor query = context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{ id }, null);
            if (query.moveToFirst()) {
                phoneNumber = query.getString(query.getColumnIndex(Phone.NUMBER));
            }
            query.close();
        }

        return phoneNumber;
    }

    @Override
    public String getName(Context context, Cursor cursor, String id) {
        String name = null;

        if (cursor != null) {
            name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
        }
        else {
        	// Without a cursor the contact row is found by its _id, passed as a bound argument.
        	Cursor query = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "_id=?", new String[]{ id }, null);
                        
            if (query.moveToFirst()) {
                name = query.getString(query.getColumnIndex(Contacts.DISPLAY_NAME));
            }
            query.close();
        }
        return name;
    }

	@Override
	public String getPhoto(Context context, Cursor cursor, String id) {
    	String r = null;
    	
    	if (cursor != null) {
    		// getColumnIndex gives -1 when the cursor has no PHOTO_ID column, and then null is
    		// returned.
    		int i = cursor.getColumnIndex(Contacts.PHOTO_ID);
    		if (i >= 0) {
	    		r = cursor.getString(i);
    		}    		
    	}
		return r;
	}
 
}
