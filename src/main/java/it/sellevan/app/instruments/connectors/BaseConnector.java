/*
 * Abstract base for a connector that sends queued commands to an instrument over a socket and
 * parses its framed replies. Commands from a CommandQueue go out one at a time. sendCommand resets
 * the reply parser, arms a 10-second resend timer and writes the bytes on a background task. Bytes
 * the subclass reads are fed to stream, which walks ACK, SOH, length, payload, checksum, LF and
 * EOT, hands the payload to the queue, then sends the next command or reports the end of the
 * queue. Observers get progress, finish, stop and error callbacks, and subclasses supply the
 * socket and reader through the abstract methods.
 */
package it.sellevan.app.instruments.connectors;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import it.sellevan.app.core.Utils;
import it.sellevan.app.instruments.commands.Command;
import it.sellevan.app.instruments.commands.CommandQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * T is the observer type, so subclasses can register observers with extra callbacks and call them
 * through the typed observers list.
 */
public abstract class BaseConnector<T extends BaseConnector.Observer> {
    public static byte ACK = 0x06;
    public static byte NAK = 0x15;
    public static byte DLE = 0x10;
    public static byte SOH_SS = 0x01;
    public static byte SOH_LS = 0x02;
    public static byte LF = 0x0a;
    public static byte EOT = 0x04;
    public static byte ERR = 0x31;
    public static byte BUSY = 0x32;
    public static String WELCOME_MESSAGE = "*HELLO*";
    public static String OUTPUTSTREAM_NOT_AVAILABLE_MESSAGE="OutputStream not available for ";
    /**
     * Parser state for the reply in progress, all reset by flushBuffer. flushBuffer must run
     * before stream, because these Boolean fields start as null and unboxing them would throw.
     */
    private Boolean ackreceived;
    private ArrayList<Byte> payloadbuffer;
    private int messagebufferctr;
    private byte soh;
    /**
     * Starts as {0}. Length bytes are appended after this leading zero, so BigInteger always reads
     * them as a non-negative number.
     */
    private byte[] payloadLengthBytes;
    private Boolean LFreceived;
    private Boolean EOTreceived;
    private Byte checksum;
    private int bytesToReadSpecifiedInPacket;
    /**
     * Plain list with no locking; it is iterated both from stream and from the background task in
     * sendMessage.
     */
    protected ArrayList<T> observers = new ArrayList<>();
    private CommandQueue commandQueue;
    /**
     * Pause before each follow-up command. It is clamped to zero or more when a queue is sent.
     */
    private int msDelay = 0;
    /**
     * The sleeping timer compares itself with this field before resending, so clearing or
     * replacing the field cancels it.
     */
    private Thread commandTimeoutThread;
    private Command executingCommand;

    /**
     * Closes the old socket before the reader is restarted.
     */
    public void resetConnection() {
        this.closeSocket();
        this.restartReader();
    }

    public void registerObserver(T observer) {
        this.observers.add(observer);
    }

    public void unregisterObserver(T observer) {
        this.observers.remove(observer);
    }

    public void flushBuffer() {
        this.ackreceived = false;
        this.payloadbuffer = new ArrayList();
        this.messagebufferctr = 0;
        this.soh = 0;
        this.LFreceived = false;
        this.EOTreceived = false;
        this.checksum = null;
        this.bytesToReadSpecifiedInPacket = 0;
        this.payloadLengthBytes = new byte[]{0};
    }

    /**
     * Wraps the command in a one-element queue named after it, so observers get the same progress
     * and finish callbacks as for any queue.
     */
    public void sendSingleCommand(Command cmd) {
        ArrayList<Command> q = new ArrayList<>();
        q.add(cmd);
        CommandQueue queue = CommandQueue.getInstance(cmd.getName(), q);
        sendCommandQueue(queue);
    }

    protected String byteArrayToStringInt(byte[] message) {
        return Utils.byteArrayToStringInt(message);
    }

    protected String byteArrayToStringHex(byte[] message) {
        return Utils.byteArrayToStringHex(message);
    }

    protected void stopCommandTimeoutThread() {
        if (this.commandTimeoutThread != null) {
            this.commandTimeoutThread.interrupt();
            this.commandTimeoutThread = null;
        }
    }

    /**
     * Fails every remaining command by giving it a one-byte ERR payload, reporting progress for
     * each, then reports the queue as finished. The loop can only end if each assignment moves the
     * queue on to its next command.
     */
    private void setCurrentQueueInError() {
        if (this.commandQueue != null) {
            while (commandQueue.hasCommandsToExecute()) {
                Command command = commandQueue.assignRXPayloadToCurrentCommand(new byte[]{ERR});
                this.onQueueProgress(this.commandQueue, command, this.commandQueue.count());
            }
            this.onQueueFinished(this.commandQueue);
        }
    }

    /**
     * Writes on an AsyncTask so socket I/O stays off the calling thread. Any write failure fails
     * the whole current queue rather than just the one command.
     */
    public void sendMessage(byte[] messageData) {
        BaseConnector connector = this;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ISocket socket = getSocket();
                OutputStream os = null;
                if (socket != null && socket.isAvailable()) {
                    os = socket.getOutputStream();
                }
                if (os != null) {
                    try {
                        os.write(messageData);
                        // A failed flush is only printed; it does not fail the queue or close the
                        // socket.
                        try {
                            os.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        // The resend timer is stopped so a dead socket is not retried, then the
                        // queue is failed and each observer gets the exception.
                        closeSocket();
                        connector.stopCommandTimeoutThread();
                        connector.setCurrentQueueInError();
                        for (T observer : observers) {
                            observer.on_Connector_AnswerError(e);
                        }
                    }
                } else {
                    // With no usable stream the queue is failed the same way, but the socket is
                    // left as is and the error is an OutputStreamNotAvailableException.
                    connector.stopCommandTimeoutThread();
                    connector.setCurrentQueueInError();
                    for (T observer : observers) {
                        observer.on_Connector_AnswerError(new OutputStreamNotAvailableException(this));
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * The timer is armed before sending, so a reply that is lost or never comes leads to a resend.
     * The parser is reset first, so a partial frame left from an earlier command cannot mix with
     * the new reply.
     */
    private void sendCommand(Command cmd) {
        if (!cmd.isResendCommandDisabled()) {
            this.activateCommandTimeout(cmd);
        }
        this.flushBuffer();
        this.sendMessage(cmd.getPayloadTX());
    }

    public void sendCommandQueue(CommandQueue queue) {
        sendCommandQueueWithDelayBetweenCommandsInMilliseconds(queue, 0);
    }

    /**
     * The new queue replaces any previous one. An empty queue sends nothing and triggers no
     * callback.
     */
    public void sendCommandQueueWithDelayBetweenCommandsInMilliseconds(CommandQueue queue, int msDelay) {
        this.msDelay = msDelay < 0 ? 0 : msDelay;
        this.commandQueue = queue;
        if (queue.hasCommandsToExecute()) {
            Command nextCommand = queue.nextCommand();
            sendCommand(nextCommand);
        }
    }

    /**
     * Hook run on every complete reply. An override that skips this stop would let the answered
     * command be resent after 10 seconds.
     */
    protected void onAnswer(Command c) {
        this.stopCommandTimeoutThread();
    }

    /**
     * Returns whatever nextCommand gives, even for an empty queue; getTheCommand below returns
     * null in that case.
     */
    public Command getCurrentCommand() {
        return (this.commandQueue == null) ? null : this.commandQueue.nextCommand();
    }

    public Command getTheCommand() {
        return (this.commandQueue != null && this.commandQueue.count() != 0) ? this.commandQueue.nextCommand() : null;
    }

    /**
     * Each observer call is caught and logged, so one failing observer does not keep the others
     * from being told.
     */
    protected void onQueueProgress(CommandQueue commandQueue, Command command, int count) {
        for (T observer : observers) {
            try {
                observer.on_Connector_QueueProgress(commandQueue, command, count);
            } catch (Exception e) {
                Log.e(this.getClass().getName(),Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Single-byte acknowledgement, sent through the same path as commands.
     */
    public void sendACK() {
        byte[] ackMessage = {ACK};
        this.sendMessage(ackMessage);
    }

    public void onQueueFinished(CommandQueue queue) {
        for (T observer : observers) {
            try {
                observer.on_Connector_QueueFinished(queue);
            } catch (Exception e) {
                Log.e(this.getClass().getName(),Log.getStackTraceString(e));
            }
        }
    }

    public void onQueueStopped(CommandQueue queue) {
        for (T observer : observers) {
            try {
                observer.on_Connector_QueueStopped(queue);
            } catch (Exception e) {
                Log.e(this.getClass().getName(),Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Only one timer lives at a time: the previous one is interrupted first. The new thread waits
     * 10000 ms and then resends the command.
     */
    public void activateCommandTimeout(Command command) {
        this.stopCommandTimeoutThread();
        BaseConnector connector = this;
        this.commandTimeoutThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(10000);
                    synchronized (connector) {
                        // The check runs under the connector lock, the same lock stream holds. If
                        // the reply arrived or another command was armed in the meantime, this
                        // thread is no longer current and does nothing.
                        if (connector.commandTimeoutThread == Thread.currentThread()) {
                            connector.resendCommand(command);
                        }
                    }

                } catch (InterruptedException e) {
                }
            }
        });
        this.commandTimeoutThread.start();
    }

    /**
     * Resends unless the command is still current and its queue has been stopped. Since
     * sendCommand arms a new timer, an unanswered command is resent every 10 seconds until it is
     * answered, its queue stops, or resending is disabled for it.
     */
    public void resendCommand(Command command) {
        if (this.getCurrentCommand() == command && this.commandQueue != null && this.commandQueue.isStopped()) {
            this.stopCommandTimeoutThread();
        } else {
            this.sendCommand(command);
        }
    }

    /**
     * Parses one chunk of received bytes. Parser state persists across calls, so one frame may
     * arrive split over several chunks.
     */
    protected synchronized void stream(byte[] inputstream) {
        boolean showLog = false;
        if (showLog)
            Log.w(this.getClass().getSimpleName(), String.format("inputstream[%d]: %s", inputstream.length, Utils.byteArrayToStringHex(inputstream)));


        for (int i = 0; i < inputstream.length; i++) {

            //Se ACK non e' ancora stato ricevuto
            if (!this.ackreceived) {

                //Se l'elemento nella posizione 0 è un ACK
                if (inputstream[0] == this.ACK) {
                    // The byte that sets this flag is consumed and never reaches the SOH check.
                    this.ackreceived = true;
                }

            }

            //Se l'ACK è stato ricevuto
            else {

                //Se non e' stato trovato il SOH
                if (this.soh == 0) {
                    // Bytes other than the two SOH values are logged and skipped, and the parser
                    // keeps waiting for a valid SOH.
                    byte sohByte = inputstream[i];
                    if (sohByte == this.SOH_SS) {
                        this.soh = this.SOH_SS;
                        if (showLog)
                            Log.w(this.getClass().getSimpleName(), String.format("SOH ricevuto SS %s", byteArrayToStringHex(new byte[]{sohByte})));
                    } else if (sohByte == this.SOH_LS) {
                        this.soh = this.SOH_LS;
                        if (showLog)
                            Log.w(this.getClass().getSimpleName(), String.format("SOH ricevuto LS %s", byteArrayToStringHex(new byte[]{sohByte})));
                    } else {
                        Log.e(this.getClass().getSimpleName(), String.format("Wrong SOH %s", byteArrayToStringHex(new byte[]{sohByte})));
                    }
                }
                //Se è stato trovato
                else {
                    //Prepara i bytes di lunghezza del payload
                    if (this.payloadLengthBytes.length == 1) {
                        // First length byte. With SOH_SS and a length byte of 0x0A the array
                        // becomes {0x00, 0x0A}, which reads as 10.
                        this.payloadLengthBytes = Utils.appendByte(inputstream[i], this.payloadLengthBytes);
                    }
                    //Se è live stream
                    else if (this.soh == this.SOH_LS && this.payloadLengthBytes.length < 3) {
                        // Live stream frames carry a second length byte. Bytes 0x01 and 0x2C give
                        // {0x00, 0x01, 0x2C}, which reads as 300.
                        this.payloadLengthBytes = Utils.appendByte(inputstream[i], this.payloadLengthBytes);
                    }

                    //Prosegui la lettura
                    else {

                        //Se non ho ancora il numero di byte da leggere
                        if (this.bytesToReadSpecifiedInPacket == 0) {
                            // Computed on the first byte after the length bytes; that same byte is
                            // then counted and handled below.
                            this.bytesToReadSpecifiedInPacket = new BigInteger(this.payloadLengthBytes).intValue();

                            if (showLog) {
                                Command command = this.getCurrentCommand();
                                Log.w(this.getClass().getSimpleName(), String.format("Command %s[%d/%d]: %s", command.getName(), commandQueue.getExecutedCommands().size() + 1, commandQueue.getTotal(), Utils.byteArrayToStringHex(command.getPayloadTX())));
                                Log.w(this.getClass().getSimpleName(), String.format("Bytes to read %d", bytesToReadSpecifiedInPacket));
                            }
                        }

                        //Leggi se sono arrivato al fondo
                        this.messagebufferctr++;
                        if (showLog)
                            Log.w(this.getClass().getSimpleName(), String.format("Payload byte %3d Posizione:%03d %s", messagebufferctr, i, byteArrayToStringHex(new byte[]{inputstream[i]})));

                        // Bytes in the frame's length that are not payload. For SOH_SS and a
                        // length of 10, counter values 1 to 6 are payload, so 6 payload bytes,
                        // then checksum, LF and EOT follow. For SOH_LS and 300, 295 bytes are
                        // payload.
                        int noPayloadByteCount = 4;
                        if (this.soh == this.SOH_LS) {
                            noPayloadByteCount++;
                        } //devo aggiungere un byte se livestream
                        //Se non sono arrivato al fondo leggi il payload
                        if (messagebufferctr <= this.bytesToReadSpecifiedInPacket - noPayloadByteCount) {
                            payloadbuffer.add(inputstream[i]);
                        }
                        //Se sono in fondo al messaggio
                        else {
                            //cerca il checksum
                            if (checksum == null) {
                                // The first byte after the payload is recorded in the checksum
                                // field.
                                checksum = inputstream[i];
                                if (showLog)
                                    Log.w(this.getClass().getSimpleName(), String.format("Checksum: %s", byteArrayToStringHex(new byte[]{inputstream[i]})));
                            }
                            //cerca il LF subito dopo il checksum
                            else if (!LFreceived) {
                                if (inputstream[i] == this.LF) {
                                    LFreceived = true;
                                    if (showLog)
                                        Log.w(this.getClass().getSimpleName(), String.format("LF Received: %s", byteArrayToStringHex(new byte[]{inputstream[i]})));
                                } else {
                                    Log.e(this.getClass().getSimpleName(), String.format("ERRORE! Non mi e' arrivato LF ma %s", byteArrayToStringHex(new byte[]{inputstream[i]})));
                                    // Leaving here drops the rest of the chunk without resetting
                                    // the parser; the state stays as it is until the next
                                    // flushBuffer.
                                    return;
                                }
                            }
                            //se e' gia' stato ricevuto il LF cerca l'EOT
                            else {
                                if (!EOTreceived) {
                                    if (inputstream[i] == this.EOT) {
                                        EOTreceived = true;
                                        if (showLog)
                                            Log.w(this.getClass().getSimpleName(), "* * * End of transmission! * * * ");

                                        byte[] payloadRX = new byte[payloadbuffer.size()];
                                        for (int j = 0; j < payloadbuffer.size(); j++) {
                                            payloadRX[j] = payloadbuffer.get(j);
                                        }
                                        // Read before the payload is assigned, so the command
                                        // passed to onAnswer and to observers is the one this
                                        // reply answers.
                                        Command command = this.getCurrentCommand();
                                        commandQueue.assignRXPayloadToCurrentCommand(payloadRX);

                                        /**
                                         * Risposta a I
                                         */
                                        if (command.getName().equals("I")) {
                                            this.sendACK();
                                        }

                                        /**
                                         * On Answer(c)
                                         */
                                        this.onAnswer(command);

                                        //Se la coda e' stata fermata
                                        if (commandQueue.isStopped()) {
                                            // A stopped queue sends nothing more; the timer was
                                            // already stopped by onAnswer.
                                            onQueueStopped(commandQueue);
                                            return;
                                        }
                                        //Se ci sono ancora comandi da eseguire
                                        else if (commandQueue.hasCommandsToExecute()) {
                                            if (showLog)
                                                Log.w(this.getClass().getSimpleName(), "trovo comandi incoda");
                                            if (showLog) Log.w(this.getClass().getSimpleName(), ".");
                                            //se non c'è un delay imposto
                                            if (msDelay <= 0) {
                                                // With no delay, progress is reported and the next
                                                // command is sent from inside this call, still under
                                                // the stream lock.
                                                onQueueProgress(commandQueue, command, commandQueue.count());
                                                this.sendCommand(commandQueue.nextCommand());
                                            }
                                            //Se il delay e' piu' di 0
                                            else {
                                                BaseConnector connector = this;
                                                new AsyncTask<Void, Void, Void>() {

                                                    @Override
                                                    protected Void doInBackground(Void... params) {
                                                        return null;
                                                    }

                                                    @Override
                                                    protected void onPostExecute(Void aVoid) {
                                                        // onPostExecute runs on the main thread, so this
                                                        // Handler posts there and the next command goes out
                                                        // msDelay milliseconds later, outside the stream
                                                        // lock.
                                                        Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The queue field is read when the delayed task
                                                                // runs, so a queue sent in the meantime is the one
                                                                // advanced.
                                                                connector.onQueueProgress(connector.commandQueue, command, connector.commandQueue.count());
                                                                connector.sendCommand(connector.commandQueue.nextCommand());
                                                            }
                                                        }, connector.msDelay);
                                                    }
                                                }.execute();
                                            }
                                        }
                                        //Se non ci sono piu' comandi
                                        else {
                                            if (showLog)
                                                Log.w(this.getClass().getSimpleName(), "non trovo comandi incoda");
                                            if (showLog) Log.w(this.getClass().getSimpleName(), ".");
                                            // The final progress call comes before the finished
                                            // call, so observers see the last answered command
                                            // first.
                                            onQueueProgress(commandQueue, command, commandQueue.count());
                                            onQueueFinished(commandQueue);
                                        }
                                        // Ends parsing of this chunk; any bytes after EOT in the
                                        // same chunk are dropped.
                                        break;
                                    } else {
                                        Log.e(this.getClass().getSimpleName(), String.format("ERRORE! Non mi e' arrivato EOT ma %s", byteArrayToStringHex(new byte[]{inputstream[i]})));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Callbacks for queue progress, the end of a queue, a stopped queue, and send failures.
     */
    public interface Observer {
        public void on_Connector_QueueProgress(CommandQueue queue, Command lastexecuted, int commandqueue_size);

        public void on_Connector_QueueFinished(CommandQueue queue);

        public void on_Connector_QueueStopped(CommandQueue queue);

        public void on_Connector_AnswerError(Exception e);
    }

    abstract protected void resetSocket();

    abstract public void closeSocket();

    /**
     * May return null; sendMessage treats a null or unavailable socket as a missing output stream.
     */
    abstract public ISocket getSocket();

    /**
     * Raised to observers when there is no output stream to write to. Its message is the fixed
     * prefix followed by the simple class name of the caller.
     */
    public static class OutputStreamNotAvailableException extends Exception {

        public OutputStreamNotAvailableException(Object caller) {
            super(OUTPUTSTREAM_NOT_AVAILABLE_MESSAGE + caller.getClass().getSimpleName());
        }
    }

    abstract public void restartReader();

    /**
     * Minimal socket view used by the connector: the two streams and an availability check that is
     * tested before writing.
     */
    public interface ISocket {

        InputStream getInputStream();

        OutputStream getOutputStream();

        boolean isAvailable();
    }

    abstract public void disconnect();
}
