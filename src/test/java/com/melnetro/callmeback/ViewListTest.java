package com.melnetro.callmeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import android.content.ContentValues;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetro.provider.RequestStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewListTest {
    @Before
    public void boot() throws Exception {
        Host.boot(Host.OPERATOR);
    }

    @Test
    public void listsStoredRequests() {
        ContentValues v = new ContentValues();
        v.put(RequestStorage.DEST, "5551234");
        v.put(RequestStorage.TITLE, "Ann");
        RuntimeEnvironment.getApplication().getContentResolver().insert(RequestStorage.CONTENT_URI, v);
        Host.bindUssdService();

        ListView lv = (ListView) Host.launch().get().findViewById(R.id.lvResult);
        assertEquals(1, lv.getAdapter().getCount());
        android.view.View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals("5551234", ((TextView) row.findViewById(R.id.item_description)).getText().toString());
    }

    @Test
    public void noRebootDialogWithTheServiceBound() {
        Host.bindUssdService();
        Host.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rebootDialogOkClosesTheApp() {
        ViewList a = Host.launch().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msgNeedReboot), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
