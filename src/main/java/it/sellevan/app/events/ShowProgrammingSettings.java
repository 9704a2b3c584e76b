/*
 * Carries a request to show programming settings for an instrument and recording header, sent only
 * inside the app process. Senders use sendLocalBroadcast; listeners register with
 * registerLocalReceiver and later pass the same receiver to unregisterLocalReceiver. Both sides
 * reach the one LocalBroadcastManager that the Context resolves to.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.sellevan.app.core.RecordingHeader;
import it.sellevan.app.database.models.Instrument;

/**
 * Intent di broadcast per segnalare la volontà di vedere i programming setting
 */
public class ShowProgrammingSettings extends Intent {
    /**
     * Receivers are matched on this action string alone, so the filter built in
     * registerLocalReceiver lets only these broadcasts through.
     */
    public static final String ACTION_NAME = "it.sellevan.app.events.ShowProgrammingSettings.ACTION_NAME";

    /**
     * The payload is kept in plain fields, not extras, so a receiver must cast the delivered
     * Intent to this type instead of reading extras.
     */
    private Instrument instrument;
    private RecordingHeader recordingHeader;
    private boolean readOnly;

    /**
     * Stores each argument as given, with no null checks.
     */
    public ShowProgrammingSettings(Instrument instrument,
                                   RecordingHeader recordingHeader,
                                   boolean readOnly){
        super(ACTION_NAME);
        this.instrument = instrument;
        this.recordingHeader = recordingHeader;
        this.readOnly = readOnly;
    }

    public Instrument getInstrument(){
        return this.instrument;
    }

    public RecordingHeader getRecordingHeader(){
        return this.recordingHeader;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public static boolean sendLocalBroadcast(
            Context context,
            Instrument instrument,
            RecordingHeader recordingHeader,
            boolean readOnly){
        LocalBroadcastManager local = LocalBroadcastManager
                .getInstance(context);
        // Returns true when at least one registered receiver matched the action, false when nobody
        // was listening.
        return local.sendBroadcast(new ShowProgrammingSettings(
                instrument,
                recordingHeader,
                readOnly));
    }

    public static LocalBroadcastReceiver<ShowProgrammingSettings> registerLocalReceiver(Context context,
                                                                                        LocalBroadcastReceiver<ShowProgrammingSettings> receiver){
        LocalBroadcastManager local = LocalBroadcastManager
                .getInstance(context);
        local.registerReceiver(receiver, new IntentFilter(ACTION_NAME));
        // Returned so the caller can keep it for the matching unregister call.
        return receiver;
    }

    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<ShowProgrammingSettings> receiver){
        LocalBroadcastManager local = LocalBroadcastManager
                .getInstance(context);
        local.unregisterReceiver(receiver);
    }
}
