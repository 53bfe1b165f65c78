/*
 * Sets up the phone side for Robolectric tests. boot installs the call log and contacts providers
 * and the SIM state. bindUssdService creates the USSD service and registers its binder, so a later
 * bindService by the app gets that same object. launch starts ViewList and runs the work it
 * posted. Tests call boot first so the providers exist before the app queries them, then
 * optionally bind, then launch; launching without binding leaves no binder registered for the app
 * to find.
 */
package com.melnetro.callmeback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IExtendedNetworkService;
import com.melnetro.ussd.USSDTestExtendedNetworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import phone.CallLogProvider;
import phone.ContactsProvider;

/**
 * The host's part, as the phone does it: the start and the tests run the app through it.
 */
public final class Host {
    /** An operator that operator_names lists. */
    public static final String OPERATOR = "Example Mobile";

    private Host() {
    }

    /**
     * The phone at boot: a new log (the file that stubs/logcat reads), the call log and contacts
     * stand-ins, and the SIM ready with the operator given (none when null).
     */
    public static void boot(String operator) throws IOException {
        // Only when the robolectric.logging property names a file is log output sent there; the
        // file is truncated on each boot, and autoflush writes each line at once.
        String log = System.getProperty("robolectric.logging");
        if (log != null)
            ShadowLog.stream = new PrintStream(new FileOutputStream(log), true);
        // Each provider gets its own empty in-memory table on every boot.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        if (operator != null) {
            Application app = RuntimeEnvironment.getApplication();
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
            shadowOf(tm).setSimOperatorName(operator);
        }
    }

    /**
     * What the phone app does at boot: binds the app's USSD service, and hands its binder to
     * whoever binds it after.
     */
    public static IExtendedNetworkService bindUssdService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs before onBind, in the order the system uses; the binder is the service's
        // single Stub field, so every caller shares its state.
        USSDTestExtendedNetworkService svc = Robolectric.buildService(USSDTestExtendedNetworkService.class).create().get();
        IBinder binder = svc.onBind(new Intent("com.android.ussd.IExtendedNetworkService"));
        // Robolectric hands this binder to any bindService call naming that component, so the app
        // and the interface returned here reach the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, USSDTestExtendedNetworkService.class), binder);
        // asInterface finds the local Stub, so calls run directly on the service in the caller's
        // thread.
        return IExtendedNetworkService.Stub.asInterface(binder);
    }

    /** Opens ViewList as the launcher does. */
    public static ActivityController<ViewList> launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ViewList.class);
        ActivityController<ViewList> c = Robolectric.buildActivity(ViewList.class, i).setup();
        // Runs the tasks the activity posted to the main looper during setup, so any dialog or
        // list it queued is in place before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }
}
