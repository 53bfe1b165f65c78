/*
 * Main screen: sends a call-me-back USSD request for a number picked from contacts or typed in
 * ViewDialer, and lists stored requests from RequestStorage. The number is formatted into the
 * PhoneOperator code and dialled. Before the call the bound IExtendedNetworkService gets a start
 * message. When the call returns, the service is asked for its reply text and then sent a stop
 * message. Fields carry the pending number, title and photo from the pick to the call result,
 * where the request row is added. updateRequests, run on resume and after inserts, deletes expired
 * rows and marks answered requests.
 */
package com.melnetro.callmeback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.android.internal.telephony.IExtendedNetworkService;
import com.melnetro.contact.ContactAccessor;
import com.melnetro.provider.RequestSQLiteStorage;
import com.melnetro.provider.RequestStorage;
import com.melnetro.ussd.PhoneOperator;
import com.melnetro.ussd.Util;

import java.util.HashMap;
import java.util.HashSet;

public class ViewList extends Activity 
{
    private static final String TAG = "ActivityCallMeBack";
    ContactAccessor mContactAccessor = ContactAccessor.getInstance();
    private ContentResolver mContentResolver;
	private ListView lvResult;
    private SimpleCursorAdapter mRequestAdapter;
    private Cursor mRequestCursor;
    /**
     * The product 259,200,000 ms is computed in int arithmetic and still fits below
     * Integer.MAX_VALUE.
     */
    private final static long TIME_WAIT = 24 * 60 * 60 * 1000 * 3; // 3 days
    
    /**
     * These three fields are set when a number is chosen. They are read back when the call result
     * arrives, because that result carries no number of its own.
     */
    private String mLastRequestPhoneNumber;
    private String mLastRequestTitle;
    private String mLastPhotoUri;

    private PhoneOperator op;
    /**
     * Stays null until onServiceConnected runs and again after a disconnect, so every use is
     * guarded by a null check.
     */
    private IExtendedNetworkService svc = null;
	private final static String SVC = "com.android.ussd.IExtendedNetworkService";
	private ServiceConnection sc = null;
	
	private static final int MENU_REFRESH = Menu.FIRST;
    private static final int MENU_GETCODE = Menu.FIRST + 1;
    private static final int MENU_PREFERENCES = Menu.FIRST + 2;
    private static final int MENU_ABOUT = Menu.FIRST + 3;
    private static final int MENU_SEARCH = Menu.FIRST + 4;
	
	/** pick any contact from contact list */
    private static final int RET_PICK_CONTACT_FROM_LIST = 2;
    /** get result information from call me back caller form */
    private static final int RET_SEND_REQUEST = 1;
    /** get result information from dialer form */
    private static final int RET_DIAL_NUMBER = 3;
    /** get result information from edit code form */
    private static final int RET_CHANGE_CODE = 4;
    
    /**
     * Used by the reboot warning in onCreate: choosing OK closes this activity.
     */
    DialogInterface.OnClickListener dlgfinish = new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		finish();
    	}
    };

    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewlist);
        ImageButton bContact = (ImageButton) findViewById(R.id.bContact);
        ImageButton bDial = (ImageButton) findViewById(R.id.bPhoneNumber);
    	lvResult = (ListView) findViewById(R.id.lvResult);

    	// check that the extended network service has been bound
    	if (!Util.syslogHasLine("MelnetroUSSDExtNetSvc", "I", "*USSDTestExtendedNetworkService bind successfully*", false)) {
    		new AlertDialog.Builder(this)
    		.setTitle(getString(R.string.app_name))
    		.setMessage(getString(R.string.msgNeedReboot))
    		.setPositiveButton(android.R.string.ok, dlgfinish)
    		.setNegativeButton(R.string.continueanyway, null)
    		.show();
    	}

    	bContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestPerson();
			}
		});

    	bDial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestNumber();
			}
		});
    	
    	sc = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
				svc = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				svc = IExtendedNetworkService.Stub.asInterface(service);
			}
    	};
    	// setPackage limits the action intent to a service in this app's own package.
    	// BIND_AUTO_CREATE starts the service if needed. The binding is released in onDestroy.
    	bindService(new Intent(SVC).setPackage(getPackageName()), sc, BIND_AUTO_CREATE);

        mContentResolver = getContentResolver();
        // Passing null selection, arguments and sort order loads every stored request in the
        // provider's default order. The cursor is kept in mRequestCursor so updateRequests can
        // requery it.
        mRequestCursor = mContentResolver.query(RequestStorage.CONTENT_URI, 
        		RequestSQLiteStorage.PROJECTION_STORAGE, 
        		null, null, null);
        mRequestAdapter = new SimpleCursorAdapter(this, R.layout.listitem, mRequestCursor, 
        		new String[]{RequestStorage.TITLE, RequestStorage.DEST, RequestStorage.PHOTO},
        		new int[]{R.id.item_title, R.id.item_description, R.id.item_photo});
        lvResult.setAdapter(mRequestAdapter);
        
        op = new PhoneOperator(this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.menu_search)
			.setShortcut('9', 'S')
			.setIcon(android.R.drawable.ic_menu_search);

        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.menu_refresh)
			.setShortcut('1', 'R')
			.setIcon(android.R.drawable.ic_menu_agenda);

        menu.add(Menu.NONE, MENU_GETCODE, Menu.NONE, R.string.menu_getussdcode)
        	.setShortcut('2', 'N')
        	.setIcon(android.R.drawable.ic_menu_preferences);

		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.menu_settings)
        	.setShortcut('3', 'O')
        	.setIcon(android.R.drawable.ic_menu_more);

        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menu_about)
        	.setShortcut('9', 'A')
			.setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem mi = menu.findItem(MENU_REFRESH);
		// Refresh is enabled only while Util.isNetworkAvailable reports a network. Search stays
		// disabled, and selecting it does nothing.
		if (mi != null)
			mi.setEnabled(Util.isNetworkAvailable(this));
		// search is not available
		mi = menu.findItem(MENU_SEARCH);
		if (mi != null) 
			mi.setEnabled(false);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case MENU_REFRESH:
			updateRequests();
			break;
		case MENU_GETCODE:
            // The result comes back in onActivityResult under RET_CHANGE_CODE, carrying the code
            // in the KEY_TEL extra.
            startActivityForResult(new Intent(this, ViewCode.class), RET_CHANGE_CODE);
			break;
		case MENU_PREFERENCES:
			startActivity(new Intent(this, ViewPreference.class));
			break;
		case MENU_SEARCH:
			break;
		case MENU_ABOUT:
			startActivity(new Intent(this, ViewAbout.class));
			break;
		}
		return true;
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unbindService(sc);
        super.onDestroy();
    }

    /**
     * Called when you start
     */
    @Override
    protected void onResume() {
        super.onResume();
    	// update list
        updateRequests();
    }

    /************************************************************
     * request phone number form contacts or enter manually
     ************************************************************/
    
	public void requestPerson() {
        startActivityForResult(mContactAccessor.getContactPickerIntent(), RET_PICK_CONTACT_FROM_LIST);
	}

	public void requestNumber() {
        Intent launchDialer = new Intent(this, ViewDialer.class);
        // After a previous request, the dialer opens prefilled with that number.
        if (mLastRequestPhoneNumber != null) 
        	launchDialer.putExtra(ViewDialer.KEY_TEL, mLastRequestPhoneNumber);
        startActivityForResult(launchDialer, RET_DIAL_NUMBER);
	}
	
	public void alert(String msg) {
    	new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.app_name))
    	.setMessage(msg)
    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
         })
    	.show();
    }

	public void sendUSSD2PhoneNumber(String ussdcode) {
		if (svc != null) {
			try {
				// The service is told the USSD reply should be captured before the call starts.
				// When the service is unbound, the call is still placed.
				svc.getUserMessage(":ON;)");
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		// Encoding keeps # and * in the code as part of the number; unencoded, # would begin a URI
		// fragment.
		Intent launchCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(ussdcode)));
		startActivityForResult(launchCall, RET_SEND_REQUEST);
	}

	public void sendStop() {
		if (svc != null) {
			try {
					svc.getUserMessage(":OFF;(");
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
	
    /**
     * the function called in case the sub activity exit
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CharSequence r;
    	switch (requestCode) {
            // OUTGOING
        case (RET_SEND_REQUEST):// result from call
            // A failed or cancelled call is recorded with the text "failed". A successful call is
            // recorded only while the service is bound, using its reply as the result text.
            if (resultCode != RESULT_OK) { 
                // Error or cancelled
                addRequest(mLastRequestPhoneNumber, mLastRequestTitle, mLastPhotoUri, "failed");
        		alert(getString(R.string.errCallFailed));
            } else {
            	if (svc != null) {
	            	try {
	                    r = svc.getUserMessage(":RETVAL;(");
	                    addRequest(mLastRequestPhoneNumber, mLastRequestTitle, mLastPhotoUri, r);
					} catch (RemoteException e) {
						Log.e(TAG, e.getMessage());
					} 
            	}
            }
            // The stop message is sent in every case, whether the call failed or succeeded.
            sendStop();
            break;
            
            // get number from contact
        case RET_PICK_CONTACT_FROM_LIST:
            // The fields are cleared first, so a cancelled pick or a contact with no row cannot
            // reuse an earlier request's number.
            mLastRequestPhoneNumber = null;
            mLastRequestTitle = null;
            mLastPhotoUri = null;
            if (resultCode == RESULT_OK) {
                Uri u = data.getData();
                if (u != null)
                {
                    Cursor cursor = managedQuery(u, null, null, null, null);
                    long id = -1;
                    if (cursor.moveToFirst()) {
                    	id = cursor.getInt(cursor.getColumnIndex("_id"));
                    }
                	// If the contact query returns no row, the method leaves without any alert.
                	if (id == -1)
                		break;
                	String ids = String.valueOf(id);
                    mLastRequestPhoneNumber = mContactAccessor.getPhone(this, cursor, ids);
                    mLastRequestTitle = mContactAccessor.getName(this, cursor, ids);
                    mLastPhotoUri = mContactAccessor.getPhoto(this, cursor, ids);
                    stopManagingCursor(cursor);
                    cursor.close();
                }
                // This check is also reached when the picker returned no URI; the field is still
                // null then, so the no-phone alert is shown.
                if (mLastRequestPhoneNumber == null || mLastRequestPhoneNumber.length() == 0) {
            		alert(getString(R.string.errNoPhone));
                } else {
                	String number = PhoneNumberUtils.stripSeparators(mLastRequestPhoneNumber);
                	// call me back code for operator
                	String code = op.getOperatorCallMeBackCode();
                	if (code != null) {
                		// The code holds the FMT_DEST placeholder, so format puts the
                		// separator-free number between prefix and suffix. For example, "*1*" with
                		// "#" and 555-1234 gives *1*5551234#.
                		String ussdcode = String.format(code, number);
            			sendUSSD2PhoneNumber(ussdcode);
                	} else
                		alert(getString(R.string.msgNoCodeAssigned));
                }
            }
            break;
            
            // get number from dialer
        case RET_DIAL_NUMBER:
            mLastRequestPhoneNumber = null;
            mLastRequestTitle = null;
            mLastPhotoUri = null;
            if (resultCode == RESULT_OK) {
                Uri u = data.getData();
                if (u != null) {
                	// getSchemeSpecificPart decodes the tel: URI that ViewDialer encoded, which
                	// restores the typed number.
                	mLastRequestPhoneNumber = u.getSchemeSpecificPart();
	                if (mLastRequestPhoneNumber == null || mLastRequestPhoneNumber.length() == 0) {
	            		alert(getString(R.string.errNoPhone));
	                } else {
	                	String number = PhoneNumberUtils.stripSeparators(mLastRequestPhoneNumber);
	                	// call me back code for operator
	                	String code = op.getOperatorCallMeBackCode();
	                	if (code != null) {
	                		String ussdcode = String.format(code, number);
	            			sendUSSD2PhoneNumber(ussdcode);
	                	} else
	                		alert(getString(R.string.msgNoCodeAssigned));
	                }
                }
            }
            break;
            
            // get changed call me back code
        case RET_CHANGE_CODE:
        	if (resultCode == RESULT_OK) {
        		// Only this instance's in-memory code is updated here; ViewCode already stored the
        		// same code in its onPause.
        		String code = data.getStringExtra(ViewDialer.KEY_TEL);
        		if (code != null)
        			op.putOperatorCallMeBackCode(code);
        	}
            break;
    	}        
    }

    /**
     * Get time of expired requests
     * @return expiration time in seconds
     */
    private long getExpired() 
    {
        // Example: with now at 1,000,000,000,000 ms, subtracting 259,200,000 and dividing by 1000
        // gives 999,740,800 seconds.
        return (System.currentTimeMillis() - TIME_WAIT) / 1000;
    }
    
    /**
     * Update list 
     * 1. Delete expired requests 
     */
    private void updateRequests() 
    {
        long exp = getExpired();
        
    	// delete expired requests
        mContentResolver.delete(RequestStorage.CONTENT_URI, RequestStorage.TIME + "<?", new String[] {String.valueOf(exp)});
        
        // update requests
    	String WHERE = CallLog.Calls.DATE + ">? AND " + CallLog.Calls.TYPE + " IN (?, ?)";
    	// Only incoming and missed calls dated after exp are read, so outgoing calls never mark a
    	// request as answered.
    	String[] ARGS = new String[] {String.valueOf(exp), 
    			String.valueOf(CallLog.Calls.INCOMING_TYPE),
    			String.valueOf(CallLog.Calls.MISSED_TYPE)};
    	Cursor c = mContentResolver.query(CallLog.Calls.CONTENT_URI, 
    			null, WHERE, ARGS, CallLog.Calls.DEFAULT_SORT_ORDER);	
    	startManagingCursor(c);
    	int numberColumn = c.getColumnIndex(CallLog.Calls.NUMBER);
    	int dateColumn = c.getColumnIndex(CallLog.Calls.DATE);
    	HashSet<String> numbers = new HashSet<String>();
    	HashMap<String, Long> times = new HashMap<String, Long>();
    	String n;
    	if (c.moveToFirst()) 
        {
            do {
    			n = PhoneNumberUtils.stripSeparators(c.getString(numberColumn));
    			// DEFAULT_SORT_ORDER is newest first, so the first row for a stripped number
    			// carries its latest call. Its date in seconds goes into times, and later
    			// duplicates are skipped.
    			if (numbers.add(n))
    			{
    				times.put(n, c.getLong(dateColumn) / 1000);
    			}
            }
            while (c.moveToNext());
        }
        stopManagingCursor(c);
        c.close();
        if (numbers.size() > 0) {
	        ContentValues values = new ContentValues(); 
	        values.put(RequestStorage.STATE, Integer.valueOf(1));
	        // update success
	        for (String n2 : numbers) {
	        	// Each request to that number made before its latest incoming or missed call gets
	        	// STATE 1. Requests made after the call keep their state.
	        	mContentResolver.update(RequestStorage.CONTENT_URI, values, RequestStorage.DEST + "=? AND " + RequestStorage.TIME + "<?",
	        			new String[] {n2, String.valueOf(times.get(n2))});
	        }
        }
        // refresh
        mRequestCursor.requery();
    }
    
    /**
     * User requested phone number and the result
     * @param number phone number
     * @param title phone number title
     * @param photoUri contact photo URI
     * @param resultMessage response message from network operator
     * 
     */
    private Uri addRequest(String number, String title, String photoUri, CharSequence resultMessage) {
    	Uri r;
        // An empty or null number inserts nothing and returns null. Otherwise the inserted row's
        // URI is returned, and the list is refreshed at once.
        if (number == null || number.length() == 0)
        	r = null;
        else {
        	ContentValues values = new ContentValues(); 
        	values.put(RequestStorage.DEST, PhoneNumberUtils.stripSeparators(number));
        	// is title specified?
        	values.put(RequestStorage.TITLE, (title == null || title.length() == 0) ? number : title);
        	if (photoUri != null)
        		values.put(RequestStorage.PHOTO, photoUri);
	        r = mContentResolver.insert(RequestStorage.CONTENT_URI, values);
	        updateRequests();
        }
    	return r;
    }
        
}
