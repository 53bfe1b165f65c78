/*
 * Lets the phone pass every USSD text through getUserMessage, and keeps the latest one while the
 * app has switched keeping on, so the app can fetch it later through that same call. The three
 * command strings share the one method with real answers: each is matched first, and only text
 * that matches none of them can be kept.
 */
package com.melnetro.ussd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.internal.telephony.IExtendedNetworkService;

/**
 * The extended network service that the phone app binds at boot and hands the operator's USSD
 * answers. ViewList sends it ":ON;)" before a request, ":RETVAL;(" for the answer kept since, and
 * ":OFF;(" when done.
 */
public class USSDTestExtendedNetworkService extends Service {
    private static final String TAG = "MelnetroUSSDExtNetSvc";
    private static final String CMD_ON = ":ON;)";
    private static final String CMD_OFF = ":OFF;(";
    private static final String CMD_RETVAL = ":RETVAL;(";

    /**
     * Both fields belong to the one binder object, so every caller sees the same on/off state and
     * the same kept answer.
     */
    private boolean mActive = false;
    /**
     * Stays null until an answer arrives while on; OFF leaves it in place, so RETVAL still returns
     * the last kept answer afterwards.
     */
    private CharSequence mRetVal = null;

    private final IExtendedNetworkService.Stub mBinder = new IExtendedNetworkService.Stub() {
        public CharSequence getUserMessage(CharSequence text) {
            String s = String.valueOf(text);
            if (CMD_ON.equals(s)) {
                mActive = true;
            } else if (CMD_OFF.equals(s)) {
                mActive = false;
            } else if (CMD_RETVAL.equals(s)) {
                return mRetVal;
            } else if (mActive) {
                // An operator's answer: kept for the app, and shown by the phone as it is.
                mRetVal = text;
            }
            // ON, OFF and every answer are handed back as given, so the phone's display is never
            // altered.
            return text;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // ViewList's start-up check searches the log for this line.
        Log.i(TAG, "*USSDTestExtendedNetworkService bind successfully*");
        return mBinder;
    }
}
