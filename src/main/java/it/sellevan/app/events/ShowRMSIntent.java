/*
 * Announces inside the app process a request to show RMS data, taken either from a cloud item or
 * from module data. Whichever constructor builds an instance decides which source it carries.
 * Senders pick a sendLocalBroadcast overload, and listeners are added and removed through the
 * static helpers on the shared LocalBroadcastManager.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.sellevan.app.core.ModuleData;
import it.sellevan.app.database.models.CloudItem;

public class ShowRMSIntent extends Intent{
    public static final String ACTION_NAME = "it.sellevan.app.events.ShowMultimeterIntent.ACTION_NAME";

    /**
     * Each constructor sets only one of these two fields and leaves the other null, so a receiver
     * must check both getters to learn which source was sent.
     */
    private CloudItem cloudItem;
    private ModuleData moduleData;

    public ShowRMSIntent(CloudItem cloudItem) {
        super(ACTION_NAME);

        this.cloudItem = cloudItem;
    }

    public ShowRMSIntent(ModuleData moduleData) {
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
        // Returns false when no receiver is registered for the action; the request is then simply
        // dropped.
        return local.sendBroadcast(new ShowRMSIntent(cloudItem));
    }

    public static boolean sendLocalBroadcast(Context context, ModuleData moduleData){
        LocalBroadcastManager local = LocalBroadcastManager
                .getInstance(context);
        return local.sendBroadcast(new ShowRMSIntent(moduleData));
    }

    public static LocalBroadcastReceiver<ShowRMSIntent> registerLocalReceiver(Context context,
                                                                                        LocalBroadcastReceiver<ShowRMSIntent> receiver){
        LocalBroadcastManager local = LocalBroadcastManager
                .getInstance(context);
        local.registerReceiver(receiver, new IntentFilter(ACTION_NAME));
        return receiver;
    }

    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<ShowRMSIntent> receiver){
        LocalBroadcastManager local = LocalBroadcastManager
                .getInstance(context);
        local.unregisterReceiver(receiver);
    }
}
