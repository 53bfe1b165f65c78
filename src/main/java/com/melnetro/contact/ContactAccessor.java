/*
 * Chooses, on first use, the contact-reading implementation that fits the device's SDK level and
 * then hands that same instance to every caller. Subclasses give a picker intent and lookups of
 * phone, name and photo for a contact id, with an optional cursor the caller may already hold.
 */
package com.melnetro.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

public abstract class ContactAccessor {
	private static ContactAccessor sInstance;

	public abstract int getVersion();
    public abstract Intent getContactPickerIntent();
    public abstract String getPhone(Context ctx, Cursor cursor, String id);
    public abstract String getName(Context ctx, Cursor cursor, String id);
    public abstract String getPhoto(Context ctx, Cursor cursor, String id);
    
    /**
     * Lazily builds the singleton by class name and reflection, so later calls skip the SDK check.
     */
    public static ContactAccessor getInstance() {
        if (sInstance == null) {
        	String className;
        	
            // Build.VERSION.SDK is a string, so it is parsed here; for example "4" is below ECLAIR
            // (5) and selects the base class.
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

            // ECLAIR (SDK v5) introduced new contacts API
            if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
                className = ContactAccessorBase.class.getName();
            } else {
                className = ContactAccessorEclair.class.getName();
            }

            try {
                @SuppressWarnings("rawtypes")
				Class<? extends ContactAccessor> clazz = Class.forName(className).asSubclass(ContactAccessor.class);
                sInstance = clazz.newInstance();
            } catch (Exception e) {
            	throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }
}
