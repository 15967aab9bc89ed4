/*
 * Extends Parse's push receiver to hide notifications while the app is in the foreground, log
 * opened pushes to Mixpanel, and open HomeActivity when a notification is tapped. Parse's base
 * method runs first in each override, so a notification is posted before it is cancelled and an
 * open is handled before it is logged.
 */
package io.alrerel.Receiver;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.ParsePushBroadcastReceiver;

import io.alrerel.Activity.HomeActivity;
import io.alrerel.R;
import io.alrerel.Tracking.AppEvents;
import io.alrerel.Utils.NotificationUtils;

public class AlreRelPushReceiver extends ParsePushBroadcastReceiver {

    public MixpanelAPI mixpanel;

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        super.onPushReceive(context, intent);
        if (!NotificationUtils.isAppIsInBackground(context)){
            // app is in foreground: clear the notifications just posted
            NotificationManager notifManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll clears every notification of this app, not only the one just posted.
            notifManager.cancelAll();
            Log.d("AlreRelPushReceiver", "dismiss push");
        }
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);
    }

    @Override
    public void onPushOpen(Context context, Intent intent) {
        super.onPushOpen(context, intent);

        mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token));
        try {
            // A push with no KEY_PUSH_DATA string gives null, and length() then throws, so it is
            // counted under PUSH_OPENED in the catch instead of PARSE_PUSH_OPENED.
            String action = intent.getExtras().getString(KEY_PUSH_DATA);
            if( action.length() > 0 ){
            }

            mixpanel.track(AppEvents.PARSE_PUSH_OPENED ,null );
        } catch (Exception e) {
            e.printStackTrace();
            mixpanel.track(AppEvents.PUSH_OPENED , null);
        }

    }

    @Override
    protected Class<? extends Activity> getActivity(Context context, Intent intent){
        return HomeActivity.class;
    }
}
