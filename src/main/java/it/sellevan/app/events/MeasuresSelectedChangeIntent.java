/*
 * Publishes the current selection of Measure objects to listeners in the same process by carrying
 * the ArrayList in a field of the intent. It is sent with sendLocalBroadcast and picked up by
 * LocalBroadcastReceivers registered on ACTION_NAME, which read the list through getMeasures.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.sellevan.app.core.Measure;

import java.util.ArrayList;

public class MeasuresSelectedChangeIntent extends Intent {

    public static final String ACTION_NAME = "it.sellevan.app.events.MeasuresSelectedChangeIntent.ACTION_NAME";
    /**
     * The list is kept by reference and not copied, so the sender and receivers share it and a
     * later change by either side is seen by both. An empty or null list passes through as given.
     */
    private ArrayList<Measure> measures;

    public MeasuresSelectedChangeIntent(ArrayList<Measure> measures) {
        super(ACTION_NAME);
        this.measures = measures;
    }

    public ArrayList<Measure> getMeasures() {
        return measures;
    }


    /**
     * Returns true only when some receiver matched ACTION_NAME.
     */
    public static boolean sendLocalBroadcast(Context context,ArrayList<Measure> measures){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return  manager.sendBroadcast(new MeasuresSelectedChangeIntent(measures));
    }

    public static LocalBroadcastReceiver<MeasuresSelectedChangeIntent> registerLocalReceiver(Context context, LocalBroadcastReceiver<MeasuresSelectedChangeIntent> receiver){

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter(ACTION_NAME));

        return receiver;
    }


    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<MeasuresSelectedChangeIntent> receiver) {
        LocalBroadcastManager manager =  LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(receiver);
    }

}
