/*
 * Turns each phone-state broadcast into one of TelephonyManager's call-state constants. It passes
 * that state, with the incoming-number extra, to a single static listener; without a listener the
 * broadcast is dropped.
 */
package io.alrerel.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Phone-state receiver: hands each call state change to the listener set by the screen in front.
 */
public class CallReceiver extends BroadcastReceiver {

    /**
     * Static because the system may build a new receiver for each broadcast; the last setListener
     * call wins.
     */
    private static OnCallListener listener;

    public static void setListener(OnCallListener onCallListener) {
        listener = onCallListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Any state other than ringing or off-hook, including a missing extra, counts as idle.
        int callState = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            callState = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            callState = TelephonyManager.CALL_STATE_OFFHOOK;
        }
        if (listener != null) {
            listener.OnCall(context, callState, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        }
    }

    public interface OnCallListener {
        void OnCall(Context context, int callState, String incomingNumber);
    }
}
