/*
 * Shows the app's settings from an XML preference screen, which Android saves in the default
 * shared preferences, and reads the SD-card choice back from there for any caller that has a
 * Context.
 */
package com.melnetro.callmeback;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen. The request provider reads the SD-card setting when it starts.
 */
public class ViewPreference extends PreferenceActivity {
    /** Key of the "use SD card" checkbox in R.xml.preferences. */
    public static final String KEY_USE_SDCARD = "use_sdcard";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * @return true when the requests are to be kept on the SD card; off by default
     */
    public static boolean readUseSDCard(Context ctx) {
        // With nothing saved yet, as before the checkbox is first changed, this gives false.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_USE_SDCARD, false);
    }
}
