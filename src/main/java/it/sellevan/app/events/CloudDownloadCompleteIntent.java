/*
 * Carries an Instrument from the code that finishes a cloud download to listeners in the same
 * process, with ACTION_NAME as the only match key. The instrument is held in a plain field rather
 * than in extras. Receivers read it with getInstrument after LocalBroadcastReceiver casts the
 * delivered Intent back to this class.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.sellevan.app.database.models.Instrument;

public class CloudDownloadCompleteIntent extends Intent {

    public static final String ACTION_NAME = "it.sellevan.app.events.CloudDownloadCompleteIntent.ACTION_NAME";

    /**
     * Stored as a field rather than an extra, so it reaches receivers because the local manager
     * delivers this same object. A null instrument is passed through unchanged.
     */
    private Instrument instrument;

    public CloudDownloadCompleteIntent(Instrument instrument) {
        super(ACTION_NAME);
        this.instrument = instrument;
    }



    public Instrument getInstrument() {
        return instrument;
    }

    /**
     * The result is true if any receiver was registered for ACTION_NAME when the broadcast was
     * sent.
     */
    public static boolean sendLocalBroadcast(Context context, Instrument instrument) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return manager.sendBroadcast(new CloudDownloadCompleteIntent(instrument));
    }



    public static LocalBroadcastReceiver<CloudDownloadCompleteIntent> registerLocalReceiver(Context context, LocalBroadcastReceiver<CloudDownloadCompleteIntent> receiver){

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter(ACTION_NAME));

        return receiver;
    }


    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<CloudDownloadCompleteIntent> receiver) {
        LocalBroadcastManager manager =  LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(receiver);
    }

}
