/*
 * Receives GCM pushes first: a push whose data bundle has an action is logged to Mixpanel with its
 * alert text, and any other push is logged as a plain push and handed to Parse's
 * GcmBroadcastReceiver for normal handling.
 */
package io.alrerel.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.GcmBroadcastReceiver;

import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;

import org.json.JSONObject;

public class AlreRelGcm extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token));
		try {
			// throws when the push carries no "data" bundle or "action", which hands it to Parse below
			String action = intent.getExtras().getBundle("data").getString("action");
			if( action.length() > 0 ){
			}

            JSONObject options = new JSONObject();
            // The alert may be absent; JSONObject.put with a null value removes the key rather
            // than throwing.
            options.put("alert" ,intent.getExtras().getBundle("data").getString("alert"));

            mixpanel.track(AppEvents.PARSE_PUSH_RECEIVED, options );
		} catch (Exception e) {
			e.printStackTrace();

            mixpanel.track(AppEvents.PUSH_RECEIVED, null);
			GcmBroadcastReceiver parseGcmReceiver = new GcmBroadcastReceiver();
			parseGcmReceiver.onReceive(context, intent);
		}
	}
	
}
