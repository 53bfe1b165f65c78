/*
 * Drives ViewList the way a user would and checks the dialled USSD code, the stored request and
 * the alerts. Each test boots the host, optionally saves an operator code with PhoneOperator,
 * binds the service and launches ViewList through open. The helpers then play the other screens:
 * they build ViewDialer, ViewCode or the contact picker's result by hand and feed each result back
 * with receiveResult. answerCall acts as the phone does, handing the service an operator answer
 * before it returns the call result, so ViewList can find that answer kept.
 */
package com.melnetro.callmeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.telephony.IExtendedNetworkService;
import com.melnetro.provider.RequestStorage;
import com.melnetro.ussd.PhoneOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sending call-back requests through ViewList, as a user does. */
@RunWith(RobolectricTestRunner.class)
public class RequestFlowTest {
    /** ViewList's "Operator code" menu item id */
    private static final int GETCODE = 2;

    private IExtendedNetworkService svc;
    private ActivityController<ViewList> screen;
    private ViewList list;

    /** Boots with the SIM's operator (its code set, unless null), the service bound, and opens ViewList. */
    private void open(String operator, String code) throws Exception {
        Host.boot(operator);
        // A null code saves nothing, which leaves PhoneOperator's built-in code for a listed
        // operator and no code at all for an unlisted one.
        if (code != null) {
            PhoneOperator op = new PhoneOperator(RuntimeEnvironment.getApplication());
            op.putOperatorCallMeBackCode(code);
            op.store();
        }
        // Binding comes before launch; without a bound service, ViewList's start-up check shows
        // the reboot dialog (see ViewListTest).
        svc = Host.bindUssdService();
        screen = Host.launch();
        list = screen.get();
    }

    /** Presses bPhoneNumber, types the number into ViewDialer and presses its button; returns ViewDialer's field as it opened. */
    private String typeNumber(String number) {
        list.findViewById(R.id.bPhoneNumber).performClick();
        // The click starts ViewDialer for a result; the same intent is used both to build the
        // dialer and to route its result back.
        Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity dialer = Robolectric.buildActivity(ViewDialer.class, i).setup().get();
        EditText field = (EditText) dialer.findViewById(R.id.eDialNumber);
        String shown = field.getText().toString();
        field.setText(number);
        dialer.findViewById(R.id.bDialNumber).performClick();
        // Robolectric does not deliver the dialer's result on its own; receiveResult hands
        // ViewList the result code and intent the dialer set.
        shadowOf(list).receiveResult(i, shadowOf(dialer).getResultCode(), shadowOf(dialer).getResultIntent());
        return shown;
    }

    /** The call screen's intent that ViewList started last, or null. */
    private Intent callIntent() {
        // getNextStartedActivityForResult removes the entry it returns, so a second call with no
        // new start gives null; that is how the tests check that nothing was dialled.
        ShadowActivity.IntentForResult f = shadowOf(list).getNextStartedActivityForResult();
        return f == null ? null : f.intent;
    }

    /** Answers the call screen, after the phone has handed the service the operator's answer. */
    private void answerCall(Intent call, int result) throws Exception {
        // The answer arrives while the app has the service switched on, so it is kept; the RETVAL
        // read after the test shows this.
        svc.getUserMessage("Request accepted");
        shadowOf(list).receiveResult(call, result, null);
        // Lets anything ViewList posted to the main looper while handling the result run before
        // the test checks storage and the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor stored() {
        return list.getContentResolver().query(RequestStorage.CONTENT_URI, null, null, null, null);
    }

    /** The one stored request is 5551234's, under the title and with the photo given. */
    private void assertStored(String title, String photo) {
        Cursor c = stored();
        // moveToFirst comes before the count check; with no rows it just returns false, and the
        // count assertion then reports the failure.
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("5551234", c.getString(c.getColumnIndex(RequestStorage.DEST)));
        assertEquals(title, c.getString(c.getColumnIndex(RequestStorage.TITLE)));
        assertEquals(photo, c.getString(c.getColumnIndex(RequestStorage.PHOTO)));
        c.close();
    }

    private String alert() {
        // With no dialog yet, getLatestAlertDialog gives null and this call fails.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void typedNumberDialsTheCodeAndStoresTheRequest() throws Exception {
        // %1$s is the format placeholder for the number: the typed 555-12 34 loses its dash and
        // space to become 5551234, giving *1*5551234#.
        open(Host.OPERATOR, "*1*%1$s#");
        // The empty field shows that no number was used before this first request.
        assertEquals("", typeNumber("555-12 34"));
        Intent call = callIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Uri.encode leaves the stars as they are and escapes # as %23, so the expected string is
        // built the same way.
        assertEquals("tel:" + Uri.encode("*1*5551234#"), call.getDataString());
        answerCall(call, Activity.RESULT_OK);

        // The title keeps the number as it was typed, and a typed number stores an empty photo.
        assertStored("555-12 34", "");
        assertEquals(1, ((ListView) list.findViewById(R.id.lvResult)).getAdapter().getCount());
        // The service was stopped: an answer handed to it now is not kept.
        svc.getUserMessage("later");
        assertEquals("Request accepted", svc.getUserMessage(":RETVAL;(").toString());
        // The next typed request opens ViewDialer with the last number.
        assertEquals("555-12 34", typeNumber(""));
    }

    @Test
    public void contactDialsTheCodeAndStoresTheRequestUnderItsName() throws Exception {
        open(Host.OPERATOR, "*1*%1$s#");
        ContentValues v = new ContentValues();
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "555-12 34");
        v.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann");
        v.put(ContactsContract.Contacts.PHOTO_ID, 7);
        // The returned URI ends in the row's _id, which is what the phone's contact picker would
        // hand back.
        Uri picked = list.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);

        list.findViewById(R.id.bContact).performClick();
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked row's URI comes back as the picker's data; the number, name and photo id are
        // then read from that row.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent call = callIntent();
        assertEquals("tel:" + Uri.encode("*1*5551234#"), call.getDataString());
        answerCall(call, Activity.RESULT_OK);

        // The title is the contact's display name, and the photo is photo id 7 stored as text.
        assertStored("Ann", "7");
        // The user leaves the app and comes back: no managed cursor is left closed for the requery.
        screen.pause().stop().restart().start().resume();
        for (Cursor m : shadowOf(list).getManagedCursors())
            assertFalse(m.isClosed());
    }

    @Test
    public void errorPaths() throws Exception {
        open(Host.OPERATOR, "*1*%1$s#");
        // A blank number cancels: nothing is dialled or stored.
        typeNumber("  ");
        // Null means no call screen was started after the dialer returned.
        assertNull(callIntent());
        assertEquals(0, stored().getCount());

        // A contact without a number.
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Contacts.DISPLAY_NAME, "Bob");
        // This row has no number column value (data1), so ViewList alerts errNoPhone instead of
        // dialling.
        Uri picked = list.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        list.findViewById(R.id.bContact).performClick();
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        assertNull(callIntent());
        assertEquals(list.getString(R.string.errNoPhone), alert());

        // A call that fails is stored all the same.
        typeNumber("555-12 34");
        // RESULT_CANCELED plays a call that did not go through; ViewList alerts errCallFailed.
        answerCall(callIntent(), Activity.RESULT_CANCELED);
        assertEquals(list.getString(R.string.errCallFailed), alert());
        assertEquals(1, stored().getCount());
    }

    @Test
    public void operatorWithoutCodeAlerts() throws Exception {
        // This operator name matches no listed entry and no code is saved, so there is no code to
        // dial and ViewList alerts instead of calling.
        open("Unlisted Operator", null);
        typeNumber("555-12 34");
        assertNull(callIntent());
        assertEquals(list.getString(R.string.msgNoCodeAssigned), alert());
    }

    /** Chooses "Operator code", checks the fields that ViewCode shows, types *7* and # and presses Done. */
    private void editCode(String prefix, String suffix) {
        // clickMenuItem calls the activity's item handler with this id, so no real menu needs to
        // be shown.
        shadowOf(list).clickMenuItem(GETCODE);
        Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<ViewCode> code = Robolectric.buildActivity(ViewCode.class, i).setup();
        EditText p = (EditText) code.get().findViewById(R.id.etPrefix);
        EditText s = (EditText) code.get().findViewById(R.id.etSuffix);
        // ViewCode splits the code around %1$s, so a saved *5*%1$s# shows *5* and #; joining the
        // two fields with | checks both in one assertion.
        assertEquals(prefix + "|" + suffix, p.getText() + "|" + s.getText());
        p.setText("*7*");
        s.setText("#");
        code.get().findViewById(R.id.bDone).performClick();
        // ViewCode is closed before its result is delivered, in the order the system would use.
        code.pause().stop().destroy();
        shadowOf(list).receiveResult(i, shadowOf(code.get()).getResultCode(), shadowOf(code.get()).getResultIntent());
        typeNumber("555-12 34");
        assertEquals("tel:" + Uri.encode("*7*5551234#"), callIntent().getDataString());
        // A new PhoneOperator reads the saved code, which shows the edit was stored and not only
        // used for this one call.
        assertEquals("*7*%1$s#", new PhoneOperator(list).getOperatorCallMeBackCode());
    }

    @Test
    public void editedCodeIsDialledAndSaved() throws Exception {
        open(Host.OPERATOR, "*5*%1$s#");
        editCode("*5*", "#");
    }

    @Test
    public void operatorWithoutCodeGetsTheEditedOne() throws Exception {
        open("Unlisted Operator", null);
        // For an operator with no code, ViewCode opens with *1* and # filled in.
        editCode("*1*", "#");
    }

    @Test
    public void listedOperatorsHaveBuiltInCodesThatSavedOnesReplace() throws Exception {
        Host.boot(Host.OPERATOR);
        PhoneOperator op = new PhoneOperator(RuntimeEnvironment.getApplication());
        // Host.OPERATOR is a listed operator, so its built-in code is returned before anything is
        // saved.
        assertEquals("*100*%1$s#", op.getOperatorCallMeBackCode());
        op.putOperatorCallMeBackCode("*9*%1$s#");
        op.store();
        // A new instance created after store() returns the saved code, so a saved code takes
        // precedence over the built-in one.
        assertEquals("*9*%1$s#", new PhoneOperator(RuntimeEnvironment.getApplication()).getOperatorCallMeBackCode());
    }
}
