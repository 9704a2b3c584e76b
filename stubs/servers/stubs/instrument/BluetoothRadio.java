/*
 * Stand-in (tests only): the Bluetooth side of the host the app runs on, with instruments in
 * range. Robolectric's shadows of BluetoothAdapter, BluetoothDevice and BluetoothSocket are the
 * host's Bluetooth; these subclasses add what the host's Bluetooth stack and a serial-port (SPP)
 * instrument would do and Robolectric leaves out: discovery broadcasts (started, one "found" per
 * instrument in range, finished when cancelled), the adapter's own address, a new RFCOMM socket
 * per connection, and the instrument's firmware (the protocol engine over its model) answering on
 * the socket's streams once connected (which takes a second of device time), with no
 * "*HELLO*" (that is the WiFi module's). Tests name the three shadows in
 * @Config(shadows = ...), put instruments in range, and clear() after each test.
 */
package stubs.instrument;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;

public final class BluetoothRadio {

    /** The serial-port profile, the only service the instruments offer. */
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** How long an RFCOMM connection takes to set up (paging, service discovery, channel), in device ms. */
    public static final long CONNECT_MS = 1000;

    /** The local adapter's address (a real adapter always has one). */
    public static final String LOCAL_ADDRESS = "02:00:00:00:00:01";

    private static final class Instrument {
        final String name;
        final ProtocolEngine.Model model;

        Instrument(String name, ProtocolEngine.Model model) {
            this.name = name;
            this.model = model;
        }
    }

    private static final Map<String, Instrument> IN_RANGE = new ConcurrentHashMap<>();
    private static final List<BluetoothSocket> OPEN = new CopyOnWriteArrayList<>();

    private BluetoothRadio() {
    }

    /** Puts an instrument in range: its Bluetooth name and address, and the model answering on its serial port. */
    public static void inRange(String name, String address, ProtocolEngine.Model model) {
        IN_RANGE.put(address, new Instrument(name, model));
    }

    /** Takes every instrument out of range and drops their connections. */
    public static void clear() throws IOException {
        IN_RANGE.clear();
        for (BluetoothSocket socket : OPEN) socket.close();
        OPEN.clear();
    }

    private static void broadcast(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {

        @Implementation
        @Override
        protected String getAddress() {
            String address = super.getAddress();
            return address != null ? address : LOCAL_ADDRESS;
        }

        /** An inquiry: started, then every instrument in range found at once; it lasts until cancelled. */
        @Implementation
        @Override
        protected boolean startDiscovery() {
            if (!isEnabled()) return false;
            super.startDiscovery();
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (Map.Entry<String, Instrument> e : IN_RANGE.entrySet()) {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(e.getKey());
                ((ShadowBluetoothDevice) Shadow.extract(device)).setName(e.getValue().name);
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, e.getValue().name));
            }
            return true;
        }

        @Implementation
        @Override
        protected boolean cancelDiscovery() {
            boolean wasDiscovering = isDiscovering();
            super.cancelDiscovery();
            if (wasDiscovering) broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            return true;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice realDevice;

        /** A new, unconnected socket each time, as Android gives. */
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            Socket shadow = Shadow.extract(socket);
            shadow.address = realDevice.getAddress();
            shadow.uuid = uuid;
            return socket;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {

        @RealObject
        private BluetoothSocket realSocket;
        private String address;
        private UUID uuid;

        /** Connects to the instrument's serial port, whose firmware then answers on the streams. */
        @Implementation
        @Override
        protected void connect() throws IOException {
            connectTime();
            Instrument instrument = address == null ? null : IN_RANGE.get(address);
            if (instrument == null || !SERIAL_PORT.equals(uuid)) {
                close();
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            super.connect();
            OPEN.add(realSocket);
            Thread t = new Thread(() -> serve(new ProtocolEngine(instrument.model)), "stand-in Bluetooth instrument");
            t.setDaemon(true);
            t.start();
        }

        /**
         * The set-up time passes on the device's clock (Robolectric's, which the tests run on):
         * on the main thread, which connect() blocks meanwhile, it moves on by itself; on another
         * thread, connect() waits until it has moved on (as the test runs the main looper).
         */
        private static void connectTime() throws IOException {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(CONNECT_MS));
                return;
            }
            long until = SystemClock.uptimeMillis() + CONNECT_MS;
            long giveUp = System.currentTimeMillis() + 20000;
            try {
                while (SystemClock.uptimeMillis() < until && System.currentTimeMillis() < giveUp) Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IOException("connect interrupted", e);
            }
        }

        /**
         * Closing the socket ends its input stream, as on Android, so the app's reader stops. A
         * write already under way when it closes still goes into the pipe (unread).
         */
        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            getInputStream().close();
            OPEN.remove(realSocket);
        }

        /**
         * Reads what the app writes and writes the answers back while the socket is connected.
         * It polls instead of blocking: a pipe's blocking read fails once the thread that last
         * wrote to it has ended, and the app writes from short-lived threads.
         */
        private void serve(ProtocolEngine engine) {
            InputStream fromApp = getOutputStreamSink();
            OutputStream toApp = getInputStreamFeeder();
            byte[] buf = new byte[4096];
            try {
                while (realSocket.isConnected()) {
                    int n = Math.min(fromApp.available(), buf.length);
                    if (n == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    n = fromApp.read(buf, 0, n);
                    for (byte[] answer : engine.feed(buf, 0, n)) {
                        toApp.write(answer);
                        toApp.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the app stopped reading: the connection is over
            }
        }
    }
}
