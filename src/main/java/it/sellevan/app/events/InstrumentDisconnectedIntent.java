/*
 * Tells listeners in the same process that the instrument link ended. It carries a flag saying
 * whether the disconnection is silent and an int that the receiver reads back through
 * getDisconnectionMessageRes. Both values are set once by the constructor. The intent is sent and
 * received through the local broadcast manager, filtered on ACTION_NAME.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class InstrumentDisconnectedIntent extends Intent {

    public static final String ACTION_NAME = "it.sellevan.app.events.InstrumentDisconnectedIntent.ACTION_NAME";

    /**
     * Unlike the other field it is not final, but nothing here changes it after construction.
     */
    private boolean _isSilent;
    private final int _disconnectionMessageRes;

    public InstrumentDisconnectedIntent(boolean isSilent, int disconnectionMessageRes){
        super(ACTION_NAME);
        _isSilent = isSilent;
        _disconnectionMessageRes = disconnectionMessageRes;
    }

    public boolean isSilent() {
        return _isSilent;
    }

    public int getDisconnectionMessageRes() {
        return _disconnectionMessageRes;
    }

    /**
     * Returns false when no receiver is registered. In that case the disconnection notice is lost,
     * not queued.
     */
    public static boolean sendLocalBroadcast(Context context, boolean silentDisconnection,  int disconnectionMessageRes){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return  manager.sendBroadcast(new InstrumentDisconnectedIntent(silentDisconnection, disconnectionMessageRes));
    }


    public static LocalBroadcastReceiver<InstrumentDisconnectedIntent> registerLocalReceiver(Context context, LocalBroadcastReceiver<InstrumentDisconnectedIntent> receiver){

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter(ACTION_NAME));

        return receiver;
    }


    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<InstrumentDisconnectedIntent> receiver) {
        LocalBroadcastManager manager =  LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(receiver);
    }

}
