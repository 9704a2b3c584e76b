/*
 * Adapts BroadcastReceiver to a typed callback. onReceive casts the delivered Intent to T
 * unchecked and passes it to onReceiveIntent. This works because local delivery hands over the
 * sender's own object.
 */
package it.sellevan.app.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class LocalBroadcastReceiver<T extends Intent> extends BroadcastReceiver{

    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent intent) {

        onReceiveIntent(context, (T)intent);
    }


    public abstract void onReceiveIntent(Context context, T intent);
}
