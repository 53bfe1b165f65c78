/*
 * Runs the app once without asserting anything. It boots the host, binds the service, adds one
 * stored request and launches ViewList. It then prints the title, each list row as title |
 * description, and the message of any dialog still showing. Because the service is bound before
 * launch, the reboot dialog does not appear, so any dialog in the output comes from some other
 * alert.
 */
package com.melnetro.callmeback;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetro.provider.RequestStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on the Robolectric host (see README): the phone boots with the SIM ready, binds
 * the USSD service, and the launcher opens ViewList; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.boot(Host.OPERATOR);
        Host.bindUssdService();
        // Robolectric's storage is new on every run: one request, as an earlier run left it.
        ContentValues v = new ContentValues();
        v.put(RequestStorage.DEST, "5551234");
        v.put(RequestStorage.TITLE, "555-12 34");
        // The request goes through the app's own provider, so ViewList reads it exactly as it
        // would read a real one.
        RuntimeEnvironment.getApplication().getContentResolver().insert(RequestStorage.CONTENT_URI, v);

        ViewList a = Host.launch().get();
        System.out.println("== " + a.getTitle() + " ==");
        ListView lv = (ListView) a.findViewById(R.id.lvResult);
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // A null convertView makes the adapter build each row fresh, as the list itself would.
            View row = ad.getView(i, null, lv);
            System.out.println("row " + (i + 1) + ": " + text(row, R.id.item_title) + " | " + text(row, R.id.item_description));
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing is printed; one already dismissed is skipped.
        if (d != null && d.isShowing())
            System.out.println("dialog: " + shadowOf(d).getMessage());
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
