/*
 * Connects over TCP to the host and port in WIFI_ADDRESS and WIFI_PORT and identifies the
 * instrument there against the database. startDiscovery notifies observers, starts a 15 s timeout
 * thread and calls resetConnection. The reader task gets its stream from
 * get_InputStreamReader_InputStream, which opens the socket when needed. A welcome frame makes
 * on_InputStreamReader_bufferRead send CommandInfo, and onAnswer reports the matched Instrument or
 * an error. Every error path stops the reader, closes the socket and ends discovery before
 * notifying.
 */
package it.sellevan.app.instruments.connectors;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.helpers.InstrumentsHelper;
import it.sellevan.app.instruments.commands.Command;
import it.sellevan.app.instruments.commands.CommandInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class WiFiConnector extends BaseConnector<WiFiConnector.Observer> implements InputStreamReaderTask.Delegate {

    /**
     * Public and not final, so other code can change the target; resetSocket and onAnswer read the
     * values current at the time of the call.
     */
    public static String WIFI_ADDRESS = "1.2.3.4";
    public static int WIFI_PORT = 2000;

    private Context context;
    private Socket socket;
    private InputStreamReaderTask inputReaderTask;
    private volatile boolean discovering;
    /**
     * Written by startDiscovery and read by timeout threads, hence volatile.
     */
    private volatile int discoveryGeneration;
    private InstrumentsHelper dbHelper;

    public interface Observer extends BaseConnector.Observer {
        enum ERRORS {INSTRUMENT_NOT_FOUND, WIFI_DISCOVERY_TIMEOUT, SOCKET_ERROR}

        void on_WiFiConnector_discoveryStarted();

        void on_WiFiConnector_discoveryFinished();

        void on_WiFiConnector_instrumentFound(Instrument instrument);

        void on_WiFiConnector_error(ERRORS error, String message);

        void on_WiFiConnector_unreachableAddress();

        void on_WiFiConnector_wifiNotEnabled();
    }

    public WiFiConnector(Context context, InstrumentsHelper dbHelper) {
        super();
        this.context = context;
        this.dbHelper = dbHelper;

        socket = null;
        discovering = false;
    }

    private void startReader() {
        inputReaderTask = new InputStreamReaderTask(this);
        inputReaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void stopReader() {
        if ((null != inputReaderTask) && inputReaderTask.isRunning()) {
            inputReaderTask.stop();
            inputReaderTask = null;
        }
    }

    public boolean isDiscovering() {
        return discovering;
    }

    public void startDiscovery() {
        discovering = true;

        for (Observer observer : observers)
            observer.on_WiFiConnector_discoveryStarted();

        final WiFiConnector connector = this;
        // For example, two calls in a row give generations 1 and 2; when the first timer wakes it
        // sees 2 and does nothing.
        final int generation = ++discoveryGeneration;

        Thread timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // After 15000 ms (1000 * 15), tears down the connection and reports a timeout
                    // if isDiscovering() is still true and no newer discovery has started.
                    // stopDiscovery does not stop this thread; the thread just finds the flag false.
                    Thread.sleep(1000 * 15);

                    if (connector.isDiscovering() && generation == discoveryGeneration) {
                        connector.disconnect();
                        connector.sendError(Observer.ERRORS.WIFI_DISCOVERY_TIMEOUT, "");
                    }
                } catch (InterruptedException e) {
                }
            }
        });
        timeoutThread.start();

        resetConnection();
    }

    public void stopDiscovery() {
        discovering = false;

        for (Observer observer : observers)
            observer.on_WiFiConnector_discoveryFinished();
    }

    private void sendUnreachableAddressError() {
        // Same teardown order as sendError, with a different observer callback.
        stopReader();
        closeSocket();
        stopDiscovery();

        for (Observer observer : observers)
            observer.on_WiFiConnector_unreachableAddress();
    }

    private void sendError(Observer.ERRORS error, String message) {
        stopReader();
        closeSocket();
        stopDiscovery();

        for (Observer observer : observers)
            observer.on_WiFiConnector_error(error, message);
    }

    @Override
    protected void resetSocket() {
        closeSocket();

        try {
            InetAddress inet = InetAddress.getByName(WIFI_ADDRESS);

            // Reachability is checked with a 1000 ms timeout before connecting; an unreachable
            // host is torn down and reported, leaving socket null.
            if (!inet.isReachable(1000))
                sendUnreachableAddressError();
            else
                socket = new Socket(inet, WIFI_PORT);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), Log.getStackTraceString(e));
            // Any failure, such as a failed lookup or connect, is reported as SOCKET_ERROR with
            // the exception message.
            sendError(Observer.ERRORS.SOCKET_ERROR, e.getMessage());
        }
    }

    @Override
    public void closeSocket() {
        try {
            if (socket != null && !socket.isClosed())
                socket.close();
        } catch (IOException e) {
            Log.e(this.getClass().getName(), Log.getStackTraceString(e));
        } finally {
            // Cleared even when close throws, so the next stream request reconnects.
            socket = null;
        }
    }

    @Override
    public void restartReader() {
        stopReader();
        startReader();
    }

    @Override
    public void on_InputStreamReader_bufferRead(byte[] buffer) {
        // A welcome frame starts identification: after a 1000 ms pause on the reader thread,
        // CommandInfo is sent, and the frame itself never reaches stream.
        String message = Command.byteArrayToString(buffer);
        if (message.equals(WELCOME_MESSAGE)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            sendSingleCommand(new CommandInfo());
        } else
            stream(buffer);
    }

    @Override
    public InputStream get_InputStreamReader_InputStream() {
        // If the socket is null, or is suddenly closed, try to connect
        if (socket == null || socket.isClosed())
            resetSocket();
        // If resetSocket left socket null, the NullPointerException below is swallowed, the method
        // returns null, and the reader task ends.
        InputStream is = null;
        try {
            is = new BufferedInputStream(socket.getInputStream());
        } catch (NullPointerException e) // if the input stream could not be retrieved, return null
        {
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), Log.getStackTraceString(ex));
        }
        return is;
    }

    @Override
    protected void onAnswer(Command command) {
        super.onAnswer(command);

        if (command instanceof CommandInfo) {
            String name = ((CommandInfo) command).getInstrumentName();
            String firmware = ((CommandInfo) command).getInstrumentFirmware();
            String serial = ((CommandInfo) command).getInstrumentSerial();

            Instrument foundInstrument = dbHelper.getByAnswerKey(context, name);

            // discovering is not cleared here, so the pending timeout still disconnects and
            // reports WIFI_DISCOVERY_TIMEOUT unless stopDiscovery is called first.
            if (null == foundInstrument)
                sendError(Observer.ERRORS.INSTRUMENT_NOT_FOUND, String.format("name: %s, firmware: %s", name, firmware));
            else {
                // Stored as host:port; for example, WIFI_PORT 2000 gives an address ending in
                // ":2000".
                foundInstrument.setAddress(String.format("%s:%d", WIFI_ADDRESS, WIFI_PORT));
                foundInstrument.setCurrentFirmwareVersion(firmware);
                foundInstrument.setSerialNumber(serial);

                for (Observer observer : observers)
                    observer.on_WiFiConnector_instrumentFound(foundInstrument);
            }
        }
    }


    @Override
    public ISocket getSocket() {
        // Reconnects when needed and always returns a wrapper, whose socket is null if
        // reconnecting failed.
        if (socket == null || socket.isClosed())
            resetSocket();
        return new SocketWrapper(socket);
    }

    @Override
    public void disconnect() {
        stopReader();
        closeSocket();
    }

    private class SocketWrapper implements ISocket {
        private Socket socket;

        public SocketWrapper(Socket socket) {
            this.socket = socket;
        }

        @Override
        public OutputStream getOutputStream() {
            OutputStream os = null;
            // The output stream here needs only a non-null socket, not a connected one.
            if (null != socket)
                try {
                    os = socket.getOutputStream();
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
                        Log.e(this.getClass().getSimpleName(), String.format("%s [%d]: %s", ste.getMethodName(), ste.getLineNumber(), ex.getMessage()));
                    else
                        Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
                }
            return os;
        }

        @Override
        public InputStream getInputStream() {
            InputStream is = null;
            if (null != socket) {
                try {
                    is = socket.getInputStream();
                } catch (IOException e) {
                }
            }
            return is;
        }

        public boolean isAvailable() {
            return (null != socket) && socket.isConnected();
        }
    }
}
