/*
 * Drives the USSD service's binder through the same call the phone uses. It steps the service
 * through off, ON and OFF, reading RETVAL after each step to see which answers were kept.
 */
package com.melnetro.ussd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.android.internal.telephony.IExtendedNetworkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class USSDTestExtendedNetworkServiceTest {
    @Test
    public void keepsTheOperatorsAnswerOnlyWhileOn() throws Exception {
        IExtendedNetworkService svc = IExtendedNetworkService.Stub.asInterface(
                Robolectric.buildService(USSDTestExtendedNetworkService.class).create().get().onBind(new Intent()));
        // Before ":ON;)" an answer is shown but not kept.
        assertEquals("early", svc.getUserMessage("early"));
        assertNull(svc.getUserMessage(":RETVAL;("));

        svc.getUserMessage(":ON;)");
        assertEquals("Request sent", svc.getUserMessage("Request sent"));
        assertEquals("Request sent", svc.getUserMessage(":RETVAL;(").toString());

        svc.getUserMessage(":OFF;(");
        svc.getUserMessage("later");
        // OFF stops keeping answers but does not clear the one already kept, so the answer from
        // before OFF is still returned.
        assertEquals("Request sent", svc.getUserMessage(":RETVAL;(").toString());
    }
}
