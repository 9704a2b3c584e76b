/*
 * Signals that a ModuleConfigurator is ready by handing that object to every receiver in the
 * process registered on ACTION_NAME. The configurator is held in a field, sent with
 * sendLocalBroadcast and read by receivers through getModuleConfigurator. Registering and
 * unregistering go through the same local manager and must use the same receiver instance.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.sellevan.app.core.ModuleConfigurator;

public class ModuleConfigReadyIntent extends Intent {

    public static final String ACTION_NAME = "it.sellevan.app.events.ModuleConfigReadyIntent.ACTION_NAME";

    private ModuleConfigurator moduleConfigurator;

    public ModuleConfigReadyIntent(ModuleConfigurator moduleConfigurator) {
        super(ACTION_NAME);
        this.moduleConfigurator = moduleConfigurator;
    }

    public ModuleConfigurator getModuleConfigurator() {
        return moduleConfigurator;
    }

    /**
     * If no receiver is registered when this runs, it returns false, and the configurator is not
     * delivered later.
     */
    public static boolean sendLocalBroadcast(Context context, ModuleConfigurator moduleConfigurator) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return manager.sendBroadcast(new ModuleConfigReadyIntent(moduleConfigurator));
    }

    /**
     * Returns its argument, so a caller can create, register and store a receiver in one line.
     */
    public static LocalBroadcastReceiver<ModuleConfigReadyIntent> registerLocalReceiver(Context context, LocalBroadcastReceiver<ModuleConfigReadyIntent> receiver){

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter(ACTION_NAME));

        return receiver;
    }


    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<ModuleConfigReadyIntent> receiver) {
        LocalBroadcastManager manager =  LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(receiver);
    }

}
