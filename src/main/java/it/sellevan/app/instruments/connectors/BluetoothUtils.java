/*
 * Creates an RFCOMM client socket to a given device for the service UUID in SERIAL_UUID.
 * getInstance binds a new helper to the device, and getBluetoothSocket builds the socket without
 * connecting it, logging and returning null if creation throws.
 */
package it.sellevan.app.instruments.connectors;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothUtils {

    public static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice device;

    public static BluetoothUtils getInstance(BluetoothDevice device) {
        BluetoothUtils btu = new BluetoothUtils();
        btu.device = device;
        return btu;
    }

    public BluetoothSocket getBluetoothSocket() {
        BluetoothSocket socket;
        try {
            socket = createBluetoothSocket(device);
        } catch (IOException e) {
            Log.e(this.getClass().getName(), Log.getStackTraceString(e));
            socket = null;
        }
        return socket;
    }

    private BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
        // The socket is not connected here; the caller has to call connect on it.
        return device.createRfcommSocketToServiceRecord(SERIAL_UUID);
    }

}
