/*
 * Collects a phone number typed by hand, prefilled from the KEY_TEL extra of the starting intent,
 * and hands it back to the caller as a tel: URI in the result intent.
 */
package com.melnetro.callmeback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

/**
 * Form where phone number can be entered manually 
 */
public class ViewDialer extends Activity {
    /**
     * This extra key is shared with ViewCode, which uses it to return the edited operator code
     * rather than a number.
     */
    public static final String KEY_TEL = "tel";
    public static final String PROTO_TEL = "tel:";
	ImageButton mBDial;
	EditText mEDial;
	String mPreviousTel;
	/**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent i = getIntent();
        mPreviousTel = null;
        if (i != null)
        	mPreviousTel = i.getStringExtra(KEY_TEL);
        setContentView(R.layout.viewdialer);
    	mEDial = (EditText) findViewById(R.id.eDialNumber);
        if (mPreviousTel != null)
            mEDial.setText(mPreviousTel);
        mBDial = (ImageButton) findViewById(R.id.bDialNumber);
        mBDial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tel = mEDial.getText().toString().trim();
				// A blank entry returns RESULT_CANCELED with no data. Otherwise the number is
				// URI-encoded so that characters such as # survive, and ViewList reads it back
				// decoded with getSchemeSpecificPart.
				if (tel.length() > 0) {
					Intent data = new Intent(Intent.ACTION_CALL_BUTTON, 
							Uri.parse(PROTO_TEL + Uri.encode(tel)));
					setResult(RESULT_OK, data);
				} else {
					setResult(RESULT_CANCELED);
				}
	        	finish();
			}
		});
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called when you start
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

}
