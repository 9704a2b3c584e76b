/*
 * Reads framed messages on a background thread from a stream supplied by a delegate, and hands
 * each frame back to the delegate. doInBackground asks the delegate for the stream once and ends
 * at once if it is null. Otherwise it loops until cancelled, collecting a frame whenever bytes are
 * available. running reports whether that loop is active, and stop cancels the task with
 * interruption.
 */
package it.sellevan.app.instruments.connectors;

import android.os.AsyncTask;
import android.util.Log;

import it.sellevan.app.core.Utils;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamReaderTask extends AsyncTask<Void, Void, Void> {

    public interface Delegate {
        void on_InputStreamReader_bufferRead(byte[] buffer);

        InputStream get_InputStreamReader_InputStream();
    }

    private Delegate delegate;
    private volatile boolean running;

    public InputStreamReaderTask(Delegate delegate) {
        super();
        this.delegate = delegate;
        running = false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        running = true;

        try {
            InputStream inputStream = delegate.get_InputStreamReader_InputStream();
            if (null == inputStream) {
                running = false;
                return null;
            }
            while (!this.isCancelled()) {
                int c;
                // available() is checked over and over with no pause; a blocking read starts only
                // once a byte is waiting.
                if (inputStream.available() > 0) {
                    boolean endOfMessage = false;
                    boolean modeCST = false;
                    byte[] dynamicBuffer = new byte[0];
                    // Inside a frame read() blocks for each next byte, so the frame stays open
                    // until its terminator arrives or the stream ends.
                    while (!endOfMessage) {
                        if ((c = inputStream.read()) >= 0) {
                            byte b = (byte) c;
                            dynamicBuffer = Utils.appendByte(b, dynamicBuffer);
                            // An EOT ends the frame only after an LF has been seen in it; for
                            // example the bytes A, EOT, B, LF, EOT end at the last byte, not the
                            // second.
                            if (b == BaseConnector.LF)
                                modeCST = true;
                            if (modeCST && (b == BaseConnector.EOT))
                                endOfMessage = true;

                            // Check if welcome message
                            String message = Utils.byteArrayToString(dynamicBuffer);
                            // The whole buffer is converted and compared on every byte; a match
                            // ends the frame and waits 125 ms before delivering it.
                            if (message.equals(BaseConnector.WELCOME_MESSAGE)) {
                                endOfMessage = true;
                                try {
                                    Thread.sleep(125);
                                } catch (InterruptedException e) {
                                }
                            }
                        } else endOfMessage = true;
                    }
                    delegate.on_InputStreamReader_bufferRead(dynamicBuffer);
                }
            }
        } catch (IOException ex) {
            // Utilizzato al posto di Log.e(this.getClass().getName(), ...)
            StackTraceElement ste = null;
            StackTraceElement[] stes = ex.getStackTrace();
            for (StackTraceElement stack : stes) {
                if (stack.getClassName().equals(this.getClass().getName())) {
                    ste = stack;
                    break;
                }
            }
            if (ste != null)
                Log.e(this.getClass().getSimpleName(), String.format("%s [%d]: %s", new Object[]{ste.getMethodName(), ste.getLineNumber(), ex.getMessage()}));
            else
                Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
        }

        // Reached after cancellation or an IOException.
        running = false;

        return null;
    }

    public void stop() {
        this.cancel(true);
        // Cleared at once, so isRunning turns false whenever the loop itself notices the
        // cancellation.
        running = false;
    }

    public boolean isRunning() {
        return running && (!this.isCancelled());
    }

}
