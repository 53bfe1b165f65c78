/*
 * Checks ViewList's own behaviour against data put into its providers beforehand. It covers
 * listing stored requests, the reboot dialog when the USSD service was not bound, start-up upkeep
 * against the call log, which menu items are enabled, and the settings and about screens the menu
 * opens. Each test starts from a boot in @Before. Requests go in through the app's RequestStorage
 * provider and calls through the test's call log provider. ViewList is launched after this data is
 * in place, so its start-up work sees it.
 */
package com.melnetro.callmeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetro.provider.RequestSQLiteStorage;
import com.melnetro.provider.RequestStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ViewListTest {
    // ViewList's menu item ids
    private static final int REFRESH = 1, SETTINGS = 3, ABOUT = 4, SEARCH = 5;
    /**
     * Seconds, not milliseconds: request times are stored in seconds, so NOW - 60 is one minute
     * ago and NOW - 4 * 24 * 60 * 60 is four days ago.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Before
    public void boot() throws Exception {
        Host.boot(Host.OPERATOR);
    }

    private void request(String number, long time) {
        ContentValues v = new ContentValues();
        v.put(RequestStorage.DEST, number);
        v.put(RequestStorage.TITLE, "Ann");
        v.put(RequestStorage.TIME, time);
        cr.insert(RequestStorage.CONTENT_URI, v);
    }

    private void call(String number, int type) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        // The call log date is in milliseconds, unlike the request time.
        v.put(CallLog.Calls.DATE, System.currentTimeMillis());
        v.put(CallLog.Calls.TYPE, type);
        cr.insert(CallLog.Calls.CONTENT_URI, v);
    }

    /** The stored requests, "number=state" in number order. */
    private String states() {
        StringBuilder b = new StringBuilder();
        // Sorting by DEST gives the result string a fixed order, whatever order the rows were
        // inserted in.
        Cursor c = cr.query(RequestStorage.CONTENT_URI, null, null, null, RequestStorage.DEST);
        // The provider leaves the cursor after its last row.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            b.append(c.getString(c.getColumnIndex(RequestStorage.DEST))).append('=')
                    .append(c.getInt(c.getColumnIndex(RequestStorage.STATE))).append(' ');
        c.close();
        return b.toString().trim();
    }

    @Test
    public void listsStoredRequests() {
        request("5551234", NOW);
        Host.bindUssdService();

        ListView lv = (ListView) Host.launch().get().findViewById(R.id.lvResult);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals("5551234", ((TextView) row.findViewById(R.id.item_description)).getText().toString());
    }

    @Test
    public void noRebootDialogWithTheServiceBound() {
        Host.bindUssdService();
        Host.launch();
        // With the binder registered, the start-up check passes, so no dialog is created at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rebootDialogOkClosesTheApp() {
        // Nothing is bound in this test, so ViewList shows msgNeedReboot.
        ViewList a = Host.launch().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msgNeedReboot), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button click is handled through the main looper, so idle must run before
        // the activity shows as finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void upkeepDeletesOldRequestsAndMarksAnsweredOnes() {
        request("111", NOW - 60);
        request("222", NOW - 60);
        request("333", NOW - 60);
        request("444", NOW - 4 * 24 * 60 * 60);
        call("111", CallLog.Calls.INCOMING_TYPE);
        call("22-2", CallLog.Calls.MISSED_TYPE);
        call("333", CallLog.Calls.OUTGOING_TYPE);
        Host.launch();
        // 111 had an incoming call and 222 a missed one; 22-2 still matches 222 once its dash is
        // dropped. 333's only call was outgoing, so it stays 0. 444, four days old, has been
        // deleted.
        assertEquals("111=1 222=1 333=0", states());
    }

    @Test
    public void refreshMarksACallThatCameAfterTheListOpened() {
        request("111", NOW - 60);
        ViewList a = Host.launch().get();
        call("111", CallLog.Calls.INCOMING_TYPE);
        // The call came after launch, so the state stays 0 until the refresh runs the upkeep
        // again.
        assertEquals("111=0", states());
        shadowOf(a).clickMenuItem(REFRESH);
        assertEquals("111=1", states());
    }

    @Test
    public void refreshIsEnabledOnlyWithAConnectedNetworkAndSearchNever() {
        ViewList a = Host.launch().get();
        RoboMenu menu = new RoboMenu(a);
        // The menu is filled by hand so that onPrepareOptionsMenu can be called again after the
        // network changes.
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        // Robolectric starts with a connected active network, which is why refresh is enabled
        // here.
        assertTrue(menu.findItem(REFRESH).isEnabled());
        assertFalse(menu.findItem(SEARCH).isEnabled());

        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(REFRESH).isEnabled());
    }

    @Test
    public void sdCardSettingChoosesWhereTheProviderKeepsItsDatabase() {
        ViewList a = Host.launch().get();
        File external = new File(Environment.getExternalStorageDirectory(), "data/com.melnetro.provider/request.db");
        // The provider created at launch used the default setting, so its database sits in the
        // app's databases directory and not on external storage.
        assertTrue(app.getDatabasePath("request.db").exists());
        assertFalse(external.exists());

        shadowOf(a).clickMenuItem(SETTINGS);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewPreference.class.getName(), i.getComponent().getClassName());
        ViewPreference settings = Robolectric.buildActivity(ViewPreference.class, i).setup().get();
        ((CheckBoxPreference) settings.findPreference(ViewPreference.KEY_USE_SDCARD)).setChecked(true);
        // Checking the box does not move an existing database; the provider reads the setting only
        // when it is created, so a new provider is set up here, and it creates its database on
        // external storage.
        Robolectric.setupContentProvider(RequestSQLiteStorage.class, RequestStorage.CONTENT_URI.getAuthority());
        assertTrue(external.exists());
    }

    @Test
    public void aboutShowsTheOperatorOnEachResume() {
        ViewList a = Host.launch().get();
        shadowOf(a).clickMenuItem(ABOUT);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewAbout.class.getName(), i.getComponent().getClassName());
        ActivityController<ViewAbout> about = Robolectric.buildActivity(ViewAbout.class, i).setup();
        TextView op = (TextView) about.get().findViewById(R.id.about_operator);
        assertEquals(Host.OPERATOR, op.getText().toString());

        about.pause();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Sample Telecom");
        // The operator name changes while the screen is paused; after resume the new name is
        // shown, so ViewAbout reads it on every resume and not once at creation.
        about.resume();
        assertEquals("Sample Telecom", op.getText().toString());
    }
}
