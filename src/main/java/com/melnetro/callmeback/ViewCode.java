/*
 * Lets the user edit the operator's call-me-back code as a prefix and a suffix around the
 * PhoneOperator.FMT_DEST placeholder, which marks where the phone number goes. onCreate splits the
 * stored code into the two parts, and onResume copies them into the fields. onPause reads the
 * fields back and saves the joined code through PhoneOperator.store. The Done button also returns
 * the joined code to the caller in the ViewDialer.KEY_TEL extra.
 */
package com.melnetro.callmeback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melnetro.ussd.PhoneOperator;

public class ViewCode extends Activity 
{
	private Button mDone;
	private TextView mOperatorName;
	private TextView mPrefix;
	private TextView mSuffix;
	private String prefix;
	private String suffix;
	private PhoneOperator op;
	/**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.viewcode);
        mOperatorName = (TextView) findViewById(R.id.tvOperator);
    	mPrefix = (TextView) findViewById(R.id.etPrefix);
        mSuffix = (TextView) findViewById(R.id.etSuffix);
        op = new PhoneOperator(this);
        String s = op.getOperatorCallMeBackCode();
        // With no stored code the defaults give "*1*", the placeholder, then "#". A number such as
        // 5551234 then ends up as *1*5551234#.
        if (s == null) {
        	prefix = "*1*"; 
        	suffix = "#";
        } else {
	        int p = s.indexOf(PhoneOperator.FMT_DEST);
	        if (p >= 0) {
	        	prefix = s.substring(0, p);
	        	suffix = s.substring(p + PhoneOperator.FMT_DEST.length());
	        } else {
	        	// A code without the placeholder is kept whole as the prefix, so the next save
	        	// appends FMT_DEST to it.
	        	prefix = s; suffix = "";
	        }
        }
        mDone = (Button) findViewById(R.id.bDone);
        mDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	Intent data = new Intent();
	        	data.putExtra(ViewDialer.KEY_TEL, mPrefix.getText().toString().trim() + PhoneOperator.FMT_DEST + mSuffix.getText().toString().trim());
	        	setResult(RESULT_OK, data);
	        	finish();
			}
		});
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        String fmt = getString(R.string.code_operator);
        mOperatorName.setText(String.format(fmt, op.getServiceProviderName()));
        mPrefix.setText(prefix);
        mSuffix.setText(suffix);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the fields here keeps edits across a pause, because onResume rewrites both fields
        // from prefix and suffix.
        prefix = mPrefix.getText().toString().trim();
        suffix = mSuffix.getText().toString().trim();
        // store operator call me back code
        op.putOperatorCallMeBackCode(prefix + PhoneOperator.FMT_DEST + suffix);
        op.store();
    }
}
