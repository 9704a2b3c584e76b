/*
 * Notifies listeners in this process that an Instrument's showable state changed, passing the
 * Instrument object itself. Senders and receivers meet only on the ACTION_NAME string. The typed
 * receiver gets the object back through getInstrument.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.sellevan.app.database.models.Instrument;

public class InstrumentShowableChangedIntent extends Intent {

    /**
     * Both the sender and the filter read this constant, so the two sides agree as long as they
     * share it. Editing the text here changes both together.
     */
    public static final String ACTION_NAME = "it.sellevan.app.events.InstrumentShowableCangedIntent.ACTION_NAME";

    private Instrument instrument;


    public InstrumentShowableChangedIntent(Instrument instrument) {
        super(ACTION_NAME);
        this.instrument = instrument;
    }



    public Instrument getInstrument() {
        return instrument;
    }

    /**
     * The intent keeps the Instrument by reference, so receivers get the sender's own object, not
     * a snapshot.
     */
    public static boolean sendLocalBroadcast(Context context, Instrument instrument) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return manager.sendBroadcast(new InstrumentShowableChangedIntent(instrument));
    }

    public static LocalBroadcastReceiver<InstrumentShowableChangedIntent> registerLocalReceiver(Context context, LocalBroadcastReceiver<InstrumentShowableChangedIntent> receiver){

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter(ACTION_NAME));

        return receiver;
    }


    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<InstrumentShowableChangedIntent> receiver) {
        LocalBroadcastManager manager =  LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(receiver);
    }

}
