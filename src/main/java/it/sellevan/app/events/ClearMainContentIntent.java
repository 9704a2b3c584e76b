/*
 * Sends a signal with no payload to receivers in the same process through LocalBroadcastManager,
 * and ACTION_NAME is the only key it matches on. Senders call sendLocalBroadcast. Listeners pass a
 * LocalBroadcastReceiver to registerLocalReceiver and must later give that same instance to
 * unregisterLocalReceiver.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class ClearMainContentIntent extends Intent {

    public static final String ACTION_NAME = "it.sellevan.app.events.ClearMainContentIntent.ACTION_NAME";


    public ClearMainContentIntent() {
        super(ACTION_NAME);
    }



    /**
     * Returns true only when at least one registered receiver matched the action. False means
     * nobody was listening, and the signal is not kept for later.
     */
    public static boolean sendLocalBroadcast(Context context){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return  manager.sendBroadcast(new ClearMainContentIntent());
    }

    /**
     * Returns the receiver it was given, so a caller can create, register and store it in one
     * expression.
     */
    public static LocalBroadcastReceiver<ClearMainContentIntent> registerLocalReceiver(Context context, LocalBroadcastReceiver<ClearMainContentIntent> receiver){

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter(ACTION_NAME));

        return receiver;
    }


    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<ClearMainContentIntent> receiver) {
        LocalBroadcastManager manager =  LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(receiver);
    }

}
