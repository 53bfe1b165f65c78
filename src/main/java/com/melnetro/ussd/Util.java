/*
 * Provides two unrelated static checks with no shared state. One runs logcat once in dump mode,
 * filtered to a single tag and priority, and reports whether any output line contains or fully
 * matches a search string. The other reports whether the active network is connected.
 */
package com.melnetro.ussd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Util {
	private static final String TAG = "ussdtestlog";
	private static final String CMD_LOGCAT = "logcat";
	private static final String CMD_DUMP = "-d";
	
	/**
	 * Tell system log contains line with specified tag, priority and message
	 * @param Tag log tag
	 * @param priority log priority
	 * @param srch string to search
	 * @param regex true- string to search is regex
	 * @return true- line found 
	 */
	public static boolean syslogHasLine(
			String Tag, 
			String priority, 
			String srch,
			boolean regex
    	)
    {
		boolean r = false;
		// The filter "Tag:priority" plus "*:S" silences every other tag, so only that tag's lines
		// at that priority or above are read; for example, Tag "x" and priority "D" give "x:D".
		String filter = Tag + ":" + priority;
		String filter_term = "*:S";
		BufferedReader reader = null;
		String line;
		Process logcatProc = null;
		try
		{
			logcatProc =
				Runtime.getRuntime().exec(
					new String[] {CMD_LOGCAT, CMD_DUMP, filter, filter_term}
				);
			reader = new BufferedReader(new 
				InputStreamReader(logcatProc.getInputStream())
			);
			if (regex) {
				while ((line = reader.readLine()) != null) {
					// String.matches needs the whole line to match, so a partial pattern needs
					// ".*" at both ends.
					if (line.matches(srch)) {
						r= true;
						break;
					}
				}
			}
			else {
				while ((line = reader.readLine()) != null) {
					if (line.contains(srch)) {
						r= true;
						break;
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} finally{
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			// The process is destroyed in finally, so it ends even when reading throws.
			if (logcatProc != null)
				logcatProc.destroy();
		}
		return r;
    }
	
	
	public static  boolean isNetworkAvailable(Context ctx) {  
	    ConnectivityManager connectivitymanager = (ConnectivityManager) 
	    	ctx.getSystemService(Context.CONNECTIVITY_SERVICE);	  
	    if (connectivitymanager != null) {  
	        NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();  
	        // With no active network, getActiveNetworkInfo gives null, which counts as
	        // unavailable.
	        if (networkinfo != null)  {  
                NetworkInfo.State st = networkinfo.getState();
	            if (st== NetworkInfo.State.CONNECTED) {  
	                return true;  
	            }  
	        }
	    }  
	    return false;  
	}

}
