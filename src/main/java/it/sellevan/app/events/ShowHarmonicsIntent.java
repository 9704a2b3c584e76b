/*
 * Asks listeners in the same process to show harmonics from one of two sources: live ModuleData or
 * a CloudItem. Each constructor fills one field and leaves the other null. The two
 * sendLocalBroadcast overloads pick the constructor by argument type, so a receiver tells the
 * sources apart by which getter returns non-null.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.sellevan.app.core.ModuleData;
import it.sellevan.app.database.models.CloudItem;

public class ShowHarmonicsIntent extends Intent {

    public static final String ACTION_NAME = "it.sellevan.app.events.ShowHarmonicsIntent.ACTION_NAME";

    /**
     * At most one of these two is set per instance, and the other stays null.
     */
    private ModuleData moduleData;
    private CloudItem cloudItem;

    public ShowHarmonicsIntent(CloudItem cloudItem) {
        super(ACTION_NAME);
        this.cloudItem = cloudItem;
    }

    public ShowHarmonicsIntent(ModuleData moduleData) {
        super(ACTION_NAME);
        this.moduleData = moduleData;
    }

    public CloudItem getCloudItem() {
        return cloudItem;
    }

    public ModuleData getModuleData() {
        return moduleData;
    }

    /**
     * Example: sendLocalBroadcast(ctx, data) yields getModuleData() == data and getCloudItem() ==
     * null.
     */
    public static boolean sendLocalBroadcast(Context context, ModuleData moduleData) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return manager.sendBroadcast(new ShowHarmonicsIntent(moduleData));
    }

    /**
     * Picks the CloudItem constructor by overload resolution. A literal null would be ambiguous
     * between the two overloads and needs a cast.
     */
    public static boolean sendLocalBroadcast(Context context, CloudItem moduleData) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return manager.sendBroadcast(new ShowHarmonicsIntent(moduleData));
    }

    /**
     * One filter on ACTION_NAME catches both payload kinds, so the receiver must branch on them.
     */
    public static LocalBroadcastReceiver<ShowHarmonicsIntent> registerLocalReceiver(Context context, LocalBroadcastReceiver<ShowHarmonicsIntent> receiver){

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter(ACTION_NAME));

        return receiver;
    }


    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<ShowHarmonicsIntent> receiver) {
        LocalBroadcastManager manager =  LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(receiver);
    }

}
