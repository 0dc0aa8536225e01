/*
 * Shows the agent's current settings read from Config: the server host, the inventory frequency in
 * hours, the send method and the SSID list. The views must be looked up before setConfigData and
 * setTextFont run, because both of them write to those views.
 */
package com.rendara.proactivanet.androidagent;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.rendara.proactivanet.androidagent.settings.Config;
import com.rendara.proactivanet.androidagent.utils.Log;

import org.json.JSONArray;

public class ConfigActivity extends Activity{
	
	private TextView mConfigMsg;
	private TextView mFrecuencyTitle;
	private TextView mURLTitle;
    private TextView mSendMethodTitle;
	private TextView mSsidsTitle;
	private TextView mURL;
	private TextView mFrequency;
	private TextView mSendMethod;
	private TextView mSsids;
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config);
        
        mConfigMsg = (TextView)findViewById(R.id.config_msg);
        mURLTitle = (TextView)findViewById(R.id.url_title);
        mFrecuencyTitle = (TextView)findViewById(R.id.frequency_title);
        mSendMethodTitle = (TextView)findViewById(R.id.send_method_title);
        mSsidsTitle = (TextView)findViewById(R.id.ssids_title);
        mURL = (TextView)findViewById(R.id.url);
        mFrequency = (TextView)findViewById(R.id.frequency);
        mSendMethod = (TextView)findViewById(R.id.send_method);
        mSsids = (TextView)findViewById(R.id.ssids);
        
        setConfigData();
        setTextFont();
	}
	
	public void setTextFont(){
	    // Both fonts are loaded from the app's assets each time this runs, and a missing asset
	    // makes createFromAsset throw.
	    Typeface face = Typeface.createFromAsset(getAssets(), "arial.ttf");
	    Typeface faceBold = Typeface.createFromAsset(getAssets(), "arialbd.ttf");
	    
	    mConfigMsg.setTypeface(face);
	    mURLTitle.setTypeface(face);
	    mFrecuencyTitle.setTypeface(face);
	    mSendMethodTitle.setTypeface(face);
	    mSsidsTitle.setTypeface(face);
	    
	    mURL.setTypeface(faceBold);
	    mFrequency.setTypeface(faceBold);
	    mSendMethod.setTypeface(faceBold);
	    mSsids.setTypeface(faceBold);
	}
	
	private void setConfigData(){
		Config config = Config.getInstance();
		mURL.setText(config.getHost());
		// A frequency of 24 shows as "24 h.".
		mFrequency.setText(config.getFrecuency()+" h.");
		mSendMethod.setText(config.getSendMethod());
		StringBuffer buffSsids = new StringBuffer();
		// With no SSIDs stored, the field keeps whatever text the layout gives it.
		if (config.getSSIDS() != null && config.getSSIDS().length() > 0) {
			try {
				JSONArray ssids = new JSONArray(config.getSSIDS());
				for (int i=0;i<ssids.length();i++) {
					buffSsids.append(ssids.get(i));
					buffSsids.append(", ");
				}
				// Each entry is followed by ", ", which is dropped after the last one, so
				// ["a","b"] shows "a, b".
				if (buffSsids.length() > 0) {
					mSsids.setText(buffSsids.substring(0, buffSsids.length() - 2));
				}else {
					// An empty JSON array "[]" appends nothing, so the empty-field string is
					// shown.
					mSsids.setText(getResources().getString(R.string.empty_field));
				}
			} catch (Exception e) {
				// A value that isn't a JSON array is logged here and leaves the SSID field
				// unchanged.
				Log.e(AppProactivanetInfo.LOG_TAG, this.getClass().getSimpleName(), e);
			}
		}
	}

}
