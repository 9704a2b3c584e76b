/*
 * Finds an instrument over Bluetooth, opens a socket to it and identifies it against the database.
 * startDiscovery sets discoveringMode and starts adapter discovery. The broadcast receiver built
 * in the constructor keeps the first device whose upper-cased name contains one of two fixed
 * substrings and cancels discovery. When discovery then ends, or that device's link drops, the
 * receiver resets the socket and restarts the reader. startReader runs an InputStreamReaderTask
 * that pulls its stream from get_InputStreamReader_InputStream, pushes bytes back through
 * on_InputStreamReader_bufferRead, and sends CommandInfo; onAnswer looks up the reply and notifies
 * observers. The receiver is unregistered while the activity is paused and registered again on
 * resume.
 */
package it.sellevan.app.instruments.connectors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import it.sellevan.app.MainActivity;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.helpers.InstrumentsHelper;
import it.sellevan.app.instruments.commands.Command;
import it.sellevan.app.instruments.commands.CommandInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class BluetoothConnector extends BaseConnector<BluetoothConnector.Observer> implements InputStreamReaderTask.Delegate {
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket btSocket;
    /**
     * The device kept by the receiver during discovery. startDiscovery clears it to null.
     * openSocket and onAnswer dereference it, so they need a device to have been picked first.
     */
    private BluetoothDevice device;
    private InputStreamReaderTask inputReaderTask;
    /**
     * Gates the receiver: while false every broadcast is ignored, including disconnects, so the
     * link dropping after discovery has ended never reopens the socket.
     */
    private boolean discoveringMode = false;
    /**
     * Can be set by openSocket on the reader's worker thread while startReader polls it on the
     * calling thread, hence volatile.
     */
    private volatile boolean socketFailed = false;
    private InstrumentsHelper dbHelper;
    /**
     * Both maps are keyed by the device address and filled together in onAnswer; a repeated
     * address overwrites the earlier entry.
     */
    private HashMap<String, BluetoothDevice> deviceMap = new HashMap<>();
    private HashMap<String, Instrument> instrumentMap = new HashMap<>();

    public interface Observer extends BaseConnector.Observer {
        enum ERRORS {INSTRUMENT_NOT_FOUND, BT_DISCOVERY_TIMEOUT, SOCKET_ERROR}

        void on_BlueToothConnector_discoveryStarted();

        void on_BlueToothConnector_discoveryFinished();

        void on_BlueToothConnector_instrumentFound(Instrument instrument);

        void on_BlueToothConnector_error(ERRORS error, String message);

        void on_BlueToothConnector_bluetoothNotEnabled();
    }


    public BluetoothConnector(final Context context, InstrumentsHelper dbHelper) {
        super();

        this.context = context;
        this.dbHelper = dbHelper;


        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        final BluetoothConnector connector = this;
        final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (discoveringMode) {
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            String deviceName = device.getName();
                            if (deviceName != null) {
                                deviceName = deviceName.toUpperCase();
                                // The first matching name wins: the device is kept and discovery
                                // is cancelled, and the adapter then broadcasts
                                // ACTION_DISCOVERY_FINISHED, which the branch below handles.
                                if (deviceName.contains("9022") ||
                                        deviceName.contains("2303")) {
                                    connector.device = device;
                                    bluetoothAdapter.cancelDiscovery();
                                }
                            }
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                        for (BluetoothConnector.Observer observer : observers)
                            observer.on_BlueToothConnector_discoveryStarted();
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) ||
                            ((BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ||
                            BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) &&
                            (null != device) &&
                            device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)))) {
                        // This branch runs when discovery ends, or when the ACL link to the kept
                        // device drops or is asked to drop; a disconnect of any other device, or
                        // one before a device is kept, falls through. Clearing the flag first
                        // makes every later broadcast ignored.
                        discoveringMode = false;

                        for (BluetoothConnector.Observer observer : observers)
                            observer.on_BlueToothConnector_discoveryFinished();

                        // With no device kept, discovery ended without a match and observers only
                        // hear discoveryFinished.
                        if (null != device) {
                            // Waits in 500 ms steps so the socket is opened only once the adapter
                            // no longer reports discovering; interrupts are swallowed and the wait
                            // goes on.
                            while (bluetoothAdapter.isDiscovering()) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                            // Opens a fresh socket to the kept device, then restarts the reader,
                            // whose startReader sends CommandInfo once the socket is connected.
                            resetSocket();
                            restartReader();
                        }
                    }
                }
            }

        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        // The context must be a MainActivity, because the listener registrations below cast it.
        this.context.registerReceiver(bluetoothReceiver, filter);

        ((MainActivity) this.context).registerOnPauseListener(new Runnable() {
            @Override
            public void run() {
                // Paired with the resume listener, so the receiver is registered only while the
                // activity is resumed.
                connector.context.unregisterReceiver(bluetoothReceiver);
            }
        });
        ((MainActivity) this.context).registerOnResumeListener(new Runnable() {
            @Override
            public void run() {
                connector.context.registerReceiver(bluetoothReceiver, filter);
            }
        });

    }

    /**
     * Starts the background reader, which opens the socket through
     * get_InputStreamReader_InputStream. It then blocks the calling thread, polling every 250 ms
     * until the socket is connected or opening it fails. Finally it sends CommandInfo so the
     * instrument identifies itself, and the answer arrives in onAnswer.
     */
    private void startReader() {
        // Cleared before each start; otherwise a failure left from an earlier attempt would end
        // the wait below at once.
        socketFailed = false;
        inputReaderTask = new InputStreamReaderTask(this);
        inputReaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        BluetoothSocket socket;
        while (((null == (socket = btSocket)) || (!socket.isConnected())) && !socketFailed)
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        // openSocket sets socketFailed together with btSocket = null, so this is the
        // failed-connect path; sendError also disconnects and stops discovery.
        if (socketFailed && (null == btSocket)) {
            sendError(BluetoothConnector.Observer.ERRORS.SOCKET_ERROR, "connection failed");
            return;
        }
        sendSingleCommand(new CommandInfo());
    }

    private void stopReader() {
        // Only a running task is stopped and dropped; a task that has already finished stays
        // referenced until the next start replaces it.
        if ((null != inputReaderTask) && inputReaderTask.isRunning()) {
            inputReaderTask.stop();
            inputReaderTask = null;
        }
    }

    public void startDiscovery() {
        // Does nothing when there is no adapter or it reports no address.
        if ((null != bluetoothAdapter) && (null != bluetoothAdapter.getAddress())) {
            // Clearing device and disconnecting first means the receiver can reconnect only to a
            // device kept in this run.
            device = null;
            this.disconnect();
            if (bluetoothAdapter.isEnabled()) {
                // Discovery
                if (bluetoothAdapter.isDiscovering() == false) {
                    discoveringMode = true;
                    bluetoothAdapter.startDiscovery();
                }
            } else {
                for (BluetoothConnector.Observer observer : observers)
                    observer.on_BlueToothConnector_bluetoothNotEnabled();
            }
        }
    }

    public void stopDiscovery() {
        if ((null != bluetoothAdapter) && (null != bluetoothAdapter.getAddress())) {
            // Discovery
            if (bluetoothAdapter.isEnabled() && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            } else {
                discoveringMode = false;
            }

            for (BluetoothConnector.Observer observer : observers)
                observer.on_BlueToothConnector_discoveryFinished();

        } else
            discoveringMode = false;
    }

    public boolean isDiscovering() {
        return discoveringMode;
    }

    @Override
    public ISocket getSocket() {
        // Returns null unless a connected socket exists; each call wraps it in a new
        // SocketWrapper.
        ISocket socket = null;
        if ((null != btSocket) && (btSocket.isConnected()))
            socket = new SocketWrapper(btSocket);
        return socket;
    }

    @Override
    public void disconnect() {
        stopReader();
        closeSocket();
    }

    @Override
    protected void resetSocket() {
        closeSocket();
        openSocket();
    }

    private void openSocket() {
        // Looks the device up again by address through the adapter before building the socket.
        device = bluetoothAdapter.getRemoteDevice(device.getAddress());
        BluetoothUtils btUtils = BluetoothUtils.getInstance(device);
        btSocket = btUtils.getBluetoothSocket();
        try {
            btSocket.connect();
        } catch (IOException e) {
            // Utilizzato al posto di Log.e(this.getClass().getName(), ...)
            StackTraceElement ste = null;
            // Logs the method and line of the first stack frame belonging to this class, falling
            // back to the whole exception when no frame does.
            StackTraceElement[] stes = e.getStackTrace();
            for (StackTraceElement stack : stes) {
                if (stack.getClassName().equals(this.getClass().getName())) {
                    ste = stack;
                    break;
                }
            }
            if (ste != null)
                Log.e(this.getClass().getSimpleName(), String.format("%s [%d]: %s", new Object[]{ste.getMethodName(), ste.getLineNumber(), e.getMessage()}));
            else
                Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            // Dropping the socket and setting socketFailed ends startReader's wait with
            // SOCKET_ERROR.
            btSocket = null;
            socketFailed = true;
        }
    }

    @Override
    public void closeSocket() {
        try {
            if (null != btSocket) {
                btSocket.close();
            }
        } catch (IOException e) {
            Log.e(this.getClass().getName(), Log.getStackTraceString(e));
        } finally {
            // btSocket is cleared even when close throws, so the next
            // get_InputStreamReader_InputStream opens a new socket.
            btSocket = null;
        }
    }

    @Override
    public void restartReader() {
        stopReader();
        startReader();
    }

    private void sendError(BluetoothConnector.Observer.ERRORS error, String message) {
        // Connection and discovery are torn down before observers are told, so they see a
        // connector that has already stopped.
        this.disconnect();
        this.stopDiscovery();

        for (BluetoothConnector.Observer observer : observers)
            observer.on_BlueToothConnector_error(error, message);
    }

    @Override
    protected void onAnswer(Command command) {
        super.onAnswer(command);

        // The base class handles every answer first; only CommandInfo replies are treated as
        // identification.
        if (command instanceof CommandInfo) {
            String name = ((CommandInfo) command).getInstrumentName();
            String firmware = ((CommandInfo) command).getInstrumentFirmware();
            String serial = ((CommandInfo) command).getInstrumentSerial();

            // The reported name is the lookup key; a null result means no stored instrument
            // matches it.
            Instrument foundInstrument = dbHelper.getByAnswerKey(context, name);

            // Cleared on any identification reply, so later disconnect broadcasts no longer
            // reconnect.
            discoveringMode = false;

            if (null == foundInstrument) {
                sendError(BluetoothConnector.Observer.ERRORS.INSTRUMENT_NOT_FOUND, String.format("name: %s, firmware: %s", name, firmware));
            } else {
                // Stores the address of the device kept during discovery, and the reported serial,
                // on the instrument record.
                foundInstrument.setAddress(device.getAddress());
                foundInstrument.setSerialNumber(serial);

                deviceMap.put(device.getAddress(), device);
                instrumentMap.put(device.getAddress(), foundInstrument);

                for (BluetoothConnector.Observer observer : observers)
                    observer.on_BlueToothConnector_instrumentFound(foundInstrument);
            }
        }
    }

    @Override
    public void on_InputStreamReader_bufferRead(byte[] buffer) {
        stream(buffer);
    }

    @Override
    public InputStream get_InputStreamReader_InputStream() {
        // Runs on the reader's worker thread. With no socket it opens one there; if the socket is
        // still missing or the stream cannot be got, it returns null, and the reader ends at once.
        if (btSocket == null)
            resetSocket();

        try {
            return btSocket.getInputStream();
        } catch (Exception ex) {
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
        return null;
    }

    /**
     * Holds the socket as it was when wrapped: the output stream is given only while it is
     * connected, the input stream whenever it is non-null.
     */
    private class SocketWrapper implements BaseConnector.ISocket {
        private BluetoothSocket socket;

        public SocketWrapper(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public OutputStream getOutputStream() {
            OutputStream os = null;
            if ((null != socket) && socket.isConnected())
                try {
                    os = socket.getOutputStream();
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
                    os = null;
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
