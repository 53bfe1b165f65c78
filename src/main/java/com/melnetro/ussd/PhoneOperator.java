package com.melnetro.ussd;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.melnetro.callmeback.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds the SIM operator name and a map from operator name to call-me-back USSD code, built from
 * string resources and then overlaid by saved preferences.
 */
public class PhoneOperator {
    /**
     * Placeholder for the destination in a USSD code format
     */
    public static final String FMT_DEST = "%1$s";

    private final static String TAG = "phoneoperator";
	private final static Character LIST_DELIMITER = '|';

	private static final String PREF_NAME = "ussdcode";
	private static final String PREF_NAMES = "opnames";
	private static final String PREF_CODES = "opcodes";

    private Context mContext;

    private String mServiceProviderName;
    private Map<String, String> mOperatorCodes;
	
	public PhoneOperator(Context ctx) {
		super();
        mContext = ctx;
        // Read once here, so a SIM change later is not seen by this instance.
        mServiceProviderName = readServiceProviderName(mContext);
        // Resources are read before preferences, so a saved code replaces the built-in default for
        // the same operator.
        mOperatorCodes = getCodesMap(mContext);
	}

    public boolean store() {
        return storeCodesMap(mContext, mOperatorCodes);
    }

    /**
     * Get accumulated Service Provider name
     * @return name previously calculated by the readServiceProviderName
     */
    public String getServiceProviderName()
	{
		return mServiceProviderName;
	}
	
	/**
	 * Reads name of the Service Provider from telephony manager
	 * @param ctx Context to determine Telephony service
	 * @return service provider name
	 */
    public static String readServiceProviderName(Context ctx)
	{
		String r = null;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// The name is read only when the SIM is ready; otherwise null is returned.
		int simState = tm.getSimState();
		if (simState == TelephonyManager.SIM_STATE_READY)
		{
			r = tm.getSimOperatorName();
			Log.d(PhoneOperator.TAG, "Operator name: " + r);
		}
		return r;
	}

    /**
     * Get call me back USSD code from the operator database
     * @return call me back USSD code
     */
    public String getOperatorCallMeBackCode() {
        // Null when the SIM was not ready or the operator has no entry.
        return mServiceProviderName == null ? null : mOperatorCodes.get(mServiceProviderName);
    }

    /**
     * Put call me back USSD code to the operator database
     * @param code call me back USSD code
     * @return true- success, false- error
     */
    public boolean putOperatorCallMeBackCode(String code)
    {
        if (mServiceProviderName == null)
            return false;
        // Replaces any existing code, in memory only until store() is called.
        mOperatorCodes.put(mServiceProviderName, code);
        return true;
    }

	/**
	 * Clear codes map
	 * @return always true
	 */
    public boolean clearCodes() {
        // This also drops the resource defaults from memory. After store() and a reload they
        // return, because resources are read first.
        mOperatorCodes.clear();
        return true;
    }

	/**
	 * Split strings
	 * @param ctx	context
	 * @param dlmt delimiter
	 * @param names delimited names
	 * @param values delimited values
	 * @param result resulting map key-names, value- values
	 */
    private static void splitStrings(
			Context ctx, 
			Character dlmt, 
			String names, 
			String values, 
			Map<String, String> result
		) {
		if ((names == null) || (values == null)) return;
		TextUtils.SimpleStringSplitter splittern = new TextUtils.SimpleStringSplitter(LIST_DELIMITER);
		TextUtils.SimpleStringSplitter splitterv = new TextUtils.SimpleStringSplitter(LIST_DELIMITER);
		splittern.setString(names);
		splitterv.setString(values);
		try {
			// Names and values pair by position. Any exception ends the pairing, and pairs already
			// put are kept.
			for (String sn : splittern) {
				String sv = splitterv.next();
				if (sv != null)
				result.put(sn, sv);
				else
					break;
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Get phone operator code map
	 * @param ctx	context
	 * @return phone operator codes
	 */
    private static Map<String, String> getCodesMap(Context ctx)
	{
        Map<String, String> r = new HashMap<String, String>();
		String n = ctx.getResources().getString(R.string.operator_names);
		String v = ctx.getResources().getString(R.string.operator_codes);
		splitStrings(ctx, LIST_DELIMITER, n, v, r);
		SharedPreferences p = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Null before the first store(), leaving only resource codes.
		n = p.getString(PREF_NAMES, null);
		v = p.getString(PREF_CODES, null);
		splitStrings(ctx, LIST_DELIMITER, n, v, r);
		return r;
	}
	
	/**
	 * Store map to the SharedPreferences
	 * <br>Note: The key and value strings must not contain LIST_DELIMITER character 
	 * @param ctx context
	 * @param values values 
	 * @return the result of the commit() method of the android.content.SharedPreferences.Editor
	 */
    private boolean storeCodesMap(Context ctx, Map<String, String> values)
	{
		// key
		StringBuilder bn = new StringBuilder();
		// value
		StringBuilder bv = new StringBuilder();
		
		Set<String> keys = values.keySet();
		// Both lists follow the same key order, so the n-th name matches the n-th code. For
		// example, {A=*1#, B=*2#} gives "A|B|" and "*1#|*2#|".
		for (String k : keys) {
			bn.append(k); bn.append(LIST_DELIMITER);
			bv.append(values.get(k)); bv.append(LIST_DELIMITER);
		}
		SharedPreferences p = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putString(PREF_NAMES, bn.toString());
		e.putString(PREF_CODES, bv.toString());
		// commit() writes synchronously and returns false if the write failed.
		return e.commit();
	}
	

}
