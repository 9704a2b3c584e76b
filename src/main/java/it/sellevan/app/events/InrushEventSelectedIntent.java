/*
 * Tells listeners in the same process which inrush event was picked, as an int index. Senders use
 * sendLocalBroadcast. A receiver registered through registerLocalReceiver gets the typed intent
 * and reads getEventIndex. It stays active until unregisterLocalReceiver is called with that same
 * receiver.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class InrushEventSelectedIntent extends Intent {

    public static final String ACTION_NAME = "it.sellevan.app.events.InrushEventSelectedIntent.ACTION_NAME";

    /**
     * Passed through without any check, so no range test is done here. A receiver that indexes a
     * list with it must validate it.
     */
    private int eventIndex;



    public InrushEventSelectedIntent(int eventIndex){
        super(ACTION_NAME);
        this.eventIndex = eventIndex;
    }

    public int getEventIndex() {
        return eventIndex;
    }


    public static boolean sendLocalBroadcast(Context context, int eventIndex){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return  manager.sendBroadcast(new InrushEventSelectedIntent(eventIndex));
    }

    /**
     * The filter matches only the action string, so every intent sent with ACTION_NAME reaches
     * this receiver whatever its payload.
     */
    public static LocalBroadcastReceiver<InrushEventSelectedIntent> registerLocalReceiver(Context context, LocalBroadcastReceiver<InrushEventSelectedIntent> receiver){

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter(ACTION_NAME));

        return receiver;
    }


    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<InrushEventSelectedIntent> receiver) {
        LocalBroadcastManager manager =  LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(receiver);
    }

}
