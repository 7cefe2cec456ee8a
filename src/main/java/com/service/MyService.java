/*
 * Owns one Bluetooth RFCOMM connection at a time. connect() stops whatever is running and starts a
 * ConnectThread. When that thread connects, it hands the socket to connected(), which starts a
 * ConnectedThread that reads until the stream fails. Instance fields are guarded by the service's
 * own lock, and the static connectedThread by the MyService.class lock. Methods that need both
 * locks always take the service lock first. Every state change, read, device name and error toast
 * is posted as a Message to the application's handler, so they are handled on that handler's
 * thread.
 */
package com.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.application.MyApplication;
import com.helper.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth SPP link to the leak tester. Bound by the activities; connect() opens the RFCOMM
 * socket off the main thread and a thread of its own reads it. Everything received and every
 * change goes to the handler of MyApplication.
 */
public class MyService extends Service {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Verbindungszustaende
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // static, because writeBytes is static
    private static ConnectedThread connectedThread;

    private final IBinder binder = new LocalBinder();
    private ConnectThread connectThread;
    /**
     * Holds one of the STATE_ values and is changed only while the service lock is held.
     */
    private int state = STATE_NONE;

    public class LocalBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
        // The new state is sent as arg1 of MESSAGE_STATE_CHANGE.
        getHandler().obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    private Handler getHandler() {
        return ((MyApplication) getApplication()).getHandler();
    }

    /**
     * Opens the connection to the device; a running connection is closed first.
     */
    public synchronized void connect(BluetoothDevice device) {
        // stop() resets the state to STATE_NONE without posting a message, so listeners see only
        // the STATE_CONNECTING that follows.
        stop();
        connectThread = new ConnectThread(device);
        connectThread.start();
        // This is posted after start(), but connected() and connectionFailed() both need this
        // lock, so CONNECTING always reaches the handler first.
        setState(STATE_CONNECTING);
    }

    /**
     * Writes to the connected socket; false when there is none or the write fails.
     */
    public static boolean writeBytes(byte[] bytes) {
        ConnectedThread thread;
        synchronized (MyService.class) {
            // Only the reference is read under the lock. The write itself runs outside it, so a
            // blocking write never holds up stop() or connected().
            thread = connectedThread;
        }
        return thread != null && thread.write(bytes);
    }

    private synchronized void stop() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        synchronized (MyService.class) {
            if (connectedThread != null) {
                connectedThread.cancel();
                connectedThread = null;
            }
        }
        state = STATE_NONE;
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) throws IOException {
        // This is cleared first because the ConnectedThread constructor can throw. Its IOException
        // then lands in ConnectThread.run, which closes the socket and reports connectionFailed().
        connectThread = null;
        ConnectedThread thread = new ConnectedThread(socket);
        synchronized (MyService.class) {
            connectedThread = thread;
        }
        thread.start();
        setState(STATE_CONNECTED);

        Message msg = getHandler().obtainMessage(Constants.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private void sendToast(String text) {
        Message msg = getHandler().obtainMessage(Constants.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TOAST, text);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private synchronized void connectionFailed() {
        connectThread = null;
        setState(STATE_NONE);
        sendToast("Verbindung zum Gerät Unmöglich");
    }

    private synchronized void connectionLost(ConnectedThread thread) {
        synchronized (MyService.class) {
            // A thread that stop() or a newer connection has already replaced ends silently, so a
            // deliberate stop posts no state change and no toast.
            if (connectedThread != thread) {
                return;
            }
            connectedThread = null;
        }
        setState(STATE_NONE);
        sendToast("Verbindung zum Gerät Verloren");
    }

    /**
     * Opens the socket; connect() blocks until it succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;
        private volatile boolean canceled;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            // Any running discovery is stopped before the blocking connect.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                // cancel() is called only from stop(), which holds this same lock. Either cancel
                // came first and the new socket is closed here, or connected() runs first and
                // stop() then closes the new ConnectedThread.
                synchronized (MyService.this) {
                    if (canceled) {
                        socket.close();
                        return;
                    }
                    connected(socket, device);
                }
            } catch (IOException e) {
                close();
                // After cancel(), the closed socket makes connect() throw. That exception is not
                // reported as a failure.
                if (!canceled) {
                    connectionFailed();
                }
            }
        }

        void cancel() {
            canceled = true;
            close();
        }

        private void close() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // schon geschlossen
            }
        }
    }

    /**
     * Reads the connected socket and hands every read to the handler.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    int bytes = in.read(buffer);
                    if (bytes < 0) {
                        // End of stream is treated like a read error, so both end in
                        // connectionLost.
                        throw new IOException("end of stream");
                    }
                    // buffer is reused by the next read, so each message carries its own copy of
                    // the bytes received.
                    getHandler().obtainMessage(Constants.MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                connectionLost(this);
            }
        }

        boolean write(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void cancel() {
            try {
                // Closing the socket makes the blocked read in run() throw, which ends the thread.
                socket.close();
            } catch (IOException e) {
                // schon geschlossen
            }
        }
    }
}
