/*
 * Shared constants: the provider's content URI, its short column names, and each column's position
 * in the provider's fixed projection.
 */
package com.melnetro.provider;

import android.net.Uri;

public class RequestStorage {
	public static final String CONTENT_STRING = "com.melnetro.provider.RequestStorage/";
	public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_STRING);

	public static final String ID = "_id";
	public static final String DEST = "d";
	public static final String TIME = "t";
	public static final String STATE = "s";
	public static final String TITLE = "n";
	public static final String PHOTO = "p";
	
	/**
	 * These positions hold only for cursors built with PROJECTION_STORAGE, whose column order they
	 * follow.
	 */
	public static final int F_ID = 0;
	public static final int F_DEST = 1;
	public static final int F_TIME = 2;
	public static final int F_STATE = 3;
	public static final int F_TITLE = 4;
	public static final int F_PHOTO = 5;
}
