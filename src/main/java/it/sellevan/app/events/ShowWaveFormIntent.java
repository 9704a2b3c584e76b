/*
 * Signals inside the app that a waveform should be shown, for either a cloud item or module data.
 * The static helpers send it through LocalBroadcastManager and add or remove receivers filtered on
 * ACTION_NAME. That string must stay distinct from the other events' actions, or a receiver would
 * get an Intent of the wrong type and its cast would fail.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.sellevan.app.core.ModuleData;
import it.sellevan.app.database.models.CloudItem;

public class ShowWaveFormIntent extends Intent{
    public static final String ACTION_NAME = "it.sellevan.app.events.ShowChartIntent.ACTION_NAME";

    /**
     * Only the field matching the constructor used is assigned and the other stays null, so
     * callers of the getters must handle null.
     */
    private CloudItem cloudItem;
    private ModuleData moduleData;

    public ShowWaveFormIntent(CloudItem cloudItem) {
        super(ACTION_NAME);

        this.cloudItem = cloudItem;
    }

    public ShowWaveFormIntent(ModuleData moduleData) {
        super(ACTION_NAME);

        this.moduleData = moduleData;
    }

    public CloudItem getCloudItem() {
        return cloudItem;
    }

    public ModuleData getModuleData() {
        return moduleData;
    }

    public static boolean sendLocalBroadcast(Context context, CloudItem cloudItem){
        LocalBroadcastManager local = LocalBroadcastManager
                .getInstance(context);
        return local.sendBroadcast(new ShowWaveFormIntent(cloudItem));
    }

    public static boolean sendLocalBroadcast(Context context, ModuleData moduleData){
        LocalBroadcastManager local = LocalBroadcastManager
                .getInstance(context);
        return local.sendBroadcast(new ShowWaveFormIntent(moduleData));
    }

    public static LocalBroadcastReceiver<ShowWaveFormIntent> registerLocalReceiver(Context context,
                                                                                        LocalBroadcastReceiver<ShowWaveFormIntent> receiver){
        LocalBroadcastManager local = LocalBroadcastManager
                .getInstance(context);
        local.registerReceiver(receiver, new IntentFilter(ACTION_NAME));
        return receiver;
    }

    /**
     * Must be given the same receiver instance that registerLocalReceiver returned; a different
     * instance unregisters nothing.
     */
    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<ShowWaveFormIntent> receiver){
        LocalBroadcastManager local = LocalBroadcastManager
                .getInstance(context);
        local.unregisterReceiver(receiver);
    }
}
