/*
 * Shows the about screen and refreshes its operator label from
 * PhoneOperator.readServiceProviderName on every resume.
 */
package com.melnetro.callmeback;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.melnetro.ussd.PhoneOperator;

public class ViewAbout extends Activity {
	private TextView mOperator;
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.viewabout);
        mOperator = (TextView) findViewById(R.id.about_operator);
    }

    /**
     * Called when you start
     */
    @Override
    protected void onResume() {
        super.onResume();
        // findViewById returns null if the layout lacks about_operator, so the guard skips the
        // update instead of throwing.
        if (mOperator != null)
        	mOperator.setText(PhoneOperator.readServiceProviderName(this));
    }
    
}
