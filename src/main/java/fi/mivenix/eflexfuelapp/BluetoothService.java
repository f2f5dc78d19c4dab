/*
 * Runs one serial (RFCOMM) connection at a time on a worker thread and reports everything to the
 * handler as messages: state changes, the device name, each chunk read and each write. connect()
 * replaces any earlier connection and stores its new thread in _thread. A worker whose thread no
 * longer matches _thread, because close(), fail() or a newer connect() ran, closes its own socket
 * and posts nothing more. The state, socket and thread fields are guarded by the object's monitor,
 * and write() holds it only long enough to take a snapshot.
 */
package fi.mivenix.eflexfuelapp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothService {
    // serial port profile
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // 0 = idle, 2 = connecting, 3 = connected
    private int _state = 0;
    private final Handler _handler;
    private BluetoothSocket _socket;
    private Thread _thread;

    public BluetoothService(Context context, Handler handler) {
        _handler = handler;
    }

    public synchronized int getState() {
        return _state;
    }

    private synchronized void setState(int state) {
        _state = state;
        // Each change is posted with the new state as arg1, so a connect that succeeds shows 2
        // then 3, and one that fails shows 2 then 0.
        _handler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized void start() {
        // Only drops any current connection: the state is not reset to 0 and no message is posted.
        close();
    }

    public synchronized void connect(final BluetoothDevice device, final boolean secure) {
        close();
        // Connecting is announced before the worker starts, so the handler sees state 2 even when
        // the attempt fails at once.
        setState(2);
        _thread = new Thread() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                            : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    // Blocks on the worker without holding the monitor, so getState, write and
                    // close still answer while connecting.
                    socket.connect();
                } catch (IOException e) {
                    closeQuietly(socket);
                    fail(this, MainActivity.CONNECTION_UNAVAILABLE);
                    return;
                }
                // If close() or another connect() ran during the blocking connect, this socket
                // belongs to no one and is closed instead of being published.
                synchronized (BluetoothService.this) {
                    if (_thread != this) {
                        closeQuietly(socket);
                        return;
                    }
                    _socket = socket;
                    Message msg = _handler.obtainMessage(MainActivity.MESSAGE_DEVICE_NAME);
                    Bundle bundle = new Bundle();
                    bundle.putString(MainActivity.DEVICE_NAME, device.getName());
                    msg.setData(bundle);
                    // The device name is sent before state 3, so the handler already has the name
                    // when it reacts to being connected.
                    _handler.sendMessage(msg);
                    setState(3);
                }
                byte[] buffer = new byte[1024];
                try {
                    InputStream in = socket.getInputStream();
                    while (true) {
                        // Returns between 1 and 1024 bytes, so a chunk may hold part of a frame or
                        // several frames; the receiver must reassemble them.
                        int count = in.read(buffer);
                        if (count < 0) {
                            throw new IOException("stream closed");
                        }
                        // The chunk is copied because the buffer is reused by the next read while
                        // the handler works on another thread.
                        _handler.obtainMessage(MainActivity.MESSAGE_READ, count, -1,
                                Arrays.copyOf(buffer, count)).sendToTarget();
                    }
                } catch (IOException e) {
                    // A read that throws because close() shut the socket lands here too, but
                    // fail() ignores it since _thread was already cleared.
                    fail(this, MainActivity.CONNECTION_LOST);
                }
            }
        };
        _thread.start();
    }

    public void write(byte[] out) {
        BluetoothSocket socket;
        Thread thread;
        synchronized (this) {
            // Writes made while idle or connecting are dropped without any message.
            if (_state != 3) {
                return;
            }
            socket = _socket;
            thread = _thread;
        }
        // The stream write runs outside the lock. A failure is charged to the thread that owned
        // the socket at snapshot time, so it cannot tear down a newer connection.
        try {
            socket.getOutputStream().write(out);
            _handler.obtainMessage(MainActivity.MESSAGE_WRITE, -1, -1, out).sendToTarget();
        } catch (IOException e) {
            fail(thread, MainActivity.CONNECTION_LOST);
        }
    }

    // Ends the connection of the given thread, unless a newer one has taken its place, and tells the handler why.
    private synchronized void fail(Thread thread, int reason) {
        if (_thread != thread) {
            return;
        }
        close();
        setState(0);
        _handler.obtainMessage(reason).sendToTarget();
    }

    private synchronized void close() {
        // Clearing _thread first marks the worker as stale; closing the socket then ends its
        // blocked read, and its fail() call returns without posting.
        _thread = null;
        closeQuietly(_socket);
        _socket = null;
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
