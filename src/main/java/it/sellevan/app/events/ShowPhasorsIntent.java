/*
 * Routes a request to show phasors to listeners in the same process, carrying either live
 * ModuleData or a CloudItem. The constructor that runs decides which field is filled; the other
 * stays null, and receivers branch on that. Register and unregister go through the local manager
 * and take the same receiver instance.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.sellevan.app.core.ModuleData;
import it.sellevan.app.database.models.CloudItem;

public class ShowPhasorsIntent extends Intent {

    public static final String ACTION_NAME = "it.sellevan.app.events.ShowPhasorsIntent.ACTION_NAME";

    /**
     * Only one of these is set by a given constructor. A receiver that reads getModuleData first
     * must fall back to getCloudItem when it is null.
     */
    private ModuleData moduleData;
    private CloudItem cloudItem;

    public ShowPhasorsIntent(CloudItem cloudItem) {
        super(ACTION_NAME);
        this.cloudItem = cloudItem;
    }

    public ShowPhasorsIntent(ModuleData moduleData) {
        super(ACTION_NAME);
        this.moduleData = moduleData;
    }

    public CloudItem getCloudItem() {
        return cloudItem;
    }

    public ModuleData getModuleData() {
        return moduleData;
    }

    public static boolean sendLocalBroadcast(Context context, ModuleData moduleData) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return manager.sendBroadcast(new ShowPhasorsIntent(moduleData));
    }

    /**
     * Example: sendLocalBroadcast(ctx, item) leaves getModuleData() null and getCloudItem() ==
     * item, so a receiver that branches on the module data takes the cloud path.
     */
    public static boolean sendLocalBroadcast(Context context, CloudItem cloudItem) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return manager.sendBroadcast(new ShowPhasorsIntent(cloudItem));
    }

    /**
     * The filter matches on ACTION_NAME only, so both kinds of payload reach the same receiver.
     */
    public static LocalBroadcastReceiver<ShowPhasorsIntent> registerLocalReceiver(Context context, LocalBroadcastReceiver<ShowPhasorsIntent> receiver){

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter(ACTION_NAME));

        return receiver;
    }


    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<ShowPhasorsIntent> receiver) {
        LocalBroadcastManager manager =  LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(receiver);
    }

}
