/*
 * Reports instrument discovery and connection progress to listeners in the same process. A Status
 * names the stage reached, and for ERROR an ErrorCode and an optional message say why. The four
 * sendLocalBroadcast overloads each fill a different subset of the fields and leave the rest null.
 * A receiver should therefore switch on getStatus before it reads the instrument or the error
 * fields.
 */
package it.sellevan.app.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.sellevan.app.database.models.Instrument;

public class InstrumentConnectorIntent extends Intent {

    public static final String ACTION_NAME = "it.sellevan.app.events.InstrumentConnectorIntent.ACTION_NAME";

    /**
     * These fields hold object references rather than extras. They reach receivers because the
     * local manager passes this very object along.
     */
    private Status status;
    private Instrument instrument;
    private String message;
    private ErrorCode errorCode;

    public InstrumentConnectorIntent(Status status, Instrument instrument, ErrorCode errorCode, String message) {
        super(ACTION_NAME);
        this.status = status;
        this.instrument = instrument;
        this.errorCode = errorCode;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public String getMessage() {
        return message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public enum Status {
        DISCOVERY_STARTED,
        DISCOVERY_FINISHED,
        FOUND,
        ERROR
    }

    public enum ErrorCode {
        INSTRUMENT_NOT_FOUND,
        DISCOVERY_TIMEOUT,
        SOCKET_ERROR,
        UNREACHABLE_ADDRESS,
        GENERIC_ERROR,
        WIFI_NOT_ENABLED
    }



    /**
     * Leaves errorCode and message null whatever status is given. Example: sendLocalBroadcast(ctx,
     * Status.FOUND, inst) gives a receiver status FOUND, instrument inst and errorCode null.
     * Sending Status.ERROR this way carries no reason.
     */
    public static boolean sendLocalBroadcast(Context context, Status status, Instrument instrument){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return  manager.sendBroadcast(new InstrumentConnectorIntent(status, instrument, null, null));
    }


    /**
     * Forces Status.ERROR and a null instrument, so a receiver cannot tell from this intent alone
     * which instrument failed.
     */
    public static boolean sendLocalBroadcast(Context context, ErrorCode errorCode, String message){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return manager.sendBroadcast(new InstrumentConnectorIntent(Status.ERROR, null, errorCode, message));
    }

    /**
     * Same as the overload above, except the message is also null. A receiver that needs text must
     * derive it from the ErrorCode.
     */
    public static boolean sendLocalBroadcast(Context context, ErrorCode errorCode){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return manager.sendBroadcast(new InstrumentConnectorIntent(Status.ERROR, null, errorCode, null));
    }

    /**
     * Sets every field directly, so this overload alone can pair an instrument with an error code.
     */
    public static boolean sendLocalBroadcast(Context context, Status status, Instrument instrument, ErrorCode errorCode, String message){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        return manager.sendBroadcast(new InstrumentConnectorIntent(status, instrument, errorCode, message));
    }



    /**
     * Every intent built by the send overloads shares ACTION_NAME, so one receiver gets all four
     * statuses.
     */
    public static LocalBroadcastReceiver<InstrumentConnectorIntent> registerLocalReceiver(Context context, LocalBroadcastReceiver<InstrumentConnectorIntent> receiver){

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, new IntentFilter(ACTION_NAME));

        return receiver;
    }


    public static void unregisterLocalReceiver(Context context, LocalBroadcastReceiver<InstrumentConnectorIntent> receiver) {
        LocalBroadcastManager manager =  LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(receiver);
    }




}
