/*
 * Asks listeners in the same process to show anomalies for a given ModuleConfigurator, carrying
 * that object as the intent's payload. The flow matches ModuleConfigReadyIntent, but under its own
 * ACTION_NAME. A receiver registered for one therefore never sees the other, even though both
 * carry a configurator.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.sellevan.app.core.ModuleConfigurator;

public class ShowAnomaliesIntent extends Intent {

    public static final String ACTION_NAME = "it.sellevan.app.events.ShowAnomaliesIntent.ACTION_NAME";

    /**
     * Null is accepted and delivered unchanged, so receivers must check it before use.
     */
    private ModuleConfigurator moduleConfigurator;

    public ShowAnomaliesIntent(ModuleConfigurator moduleConfigurator) {
        super(ACTION_NAME);
        this.moduleConfigurator = moduleConfigurator;
    }

    public ModuleConfigurator getModuleConfigurator() {
        return moduleConfigurator;
    }

    public static boolean sendLocalBroadcast(Context context, ModuleConfigurator moduleConfigurator) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return manager.sendBroadcast(new ShowAnomaliesIntent(moduleConfigurator));
    }

    public static LocalBroadcastReceiver<ShowAnomaliesIntent> registerLocalReceiver(Context context, LocalBroadcastReceiver<ShowAnomaliesIntent> receiver){

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter(ACTION_NAME));

        return receiver;
    }


    /**
     * Must be given the instance returned by registerLocalReceiver, or that registration stays
     * live and keeps receiving.
     */
    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<ShowAnomaliesIntent> receiver) {
        LocalBroadcastManager manager =  LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(receiver);
    }

}
