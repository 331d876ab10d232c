// Stand-in for com.licheedev:serialworker (not served here; see README): opens the port on
// android.serialport.SerialPort, reads it on a thread of its own and hands each chunk read to
// onReceiveData. It does no framing: newReceiver and handleValidData are left to subclasses.
package com.licheedev.serialworker.worker;

import android.serialport.SerialPort;
import android.util.Log;

import com.licheedev.serialworker.core.Callback;
import com.licheedev.serialworker.core.DataReceiver;
import com.licheedev.serialworker.core.ValidData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BaseSerialWorker {
    private static final String TAG = "SerialWorker";

    private String mDevicePath;
    private int mBaudrate;
    private boolean mLogRecv;
    private boolean mLogSend;
    private volatile SerialPort mSerialPort;

    public void setDevice(String devicePath, int baudrate) {
        mDevicePath = devicePath;
        mBaudrate = baudrate;
    }

    /** Kept for the device; the stand-in's port applies no line settings. */
    public void setParams(int dataBits, int parity, int stopBits) {
    }

    public void enableLog(boolean logRecv, boolean logSend) {
        mLogRecv = logRecv;
        mLogSend = logSend;
    }

    public synchronized void openSerial(Callback<SerialPort> callback) {
        closeSerial();
        try {
            SerialPort port = new SerialPort(mDevicePath, mBaudrate);
            mSerialPort = port;
            Thread reader = new Thread(() -> readLoop(port), "serial-read " + mDevicePath);
            reader.setDaemon(true);
            reader.start();
            callback.onSuccess(port);
        } catch (IOException | RuntimeException e) {
            callback.onFailure(e);
        }
    }

    private void readLoop(SerialPort port) {
        byte[] buffer = new byte[1024];
        InputStream in = port.getInputStream();
        try {
            while (mSerialPort == port) {
                if (in.available() <= 0) {
                    Thread.sleep(20);
                    continue;
                }
                int n = in.read(buffer);
                if (n <= 0 || mSerialPort != port) continue;
                if (mLogRecv) Log.d(TAG, mDevicePath + " recv " + n + " bytes");
                onReceiveData(Arrays.copyOf(buffer, n), 0, n);
            }
        } catch (IOException | InterruptedException e) {
            if (mSerialPort == port) Log.e(TAG, mDevicePath + " read failed", e);
        }
    }

    public synchronized void closeSerial() {
        if (mSerialPort != null) {
            SerialPort port = mSerialPort;
            mSerialPort = null;
            port.close();
        }
    }

    public void release() {
        closeSerial();
    }

    public void send(byte[] data, Callback<Void> callback) {
        SerialPort port = mSerialPort;
        if (port == null) {
            callback.onFailure(new IOException(mDevicePath + " is not open"));
            return;
        }
        try {
            port.getOutputStream().write(data);
            port.getOutputStream().flush();
            if (mLogSend) Log.d(TAG, mDevicePath + " send " + data.length + " bytes");
            callback.onSuccess(null);
        } catch (IOException e) {
            callback.onFailure(e);
        }
    }

    public void onReceiveData(byte[] receiveBuffer, int offset, int length) {
    }

    public void handleValidData(ValidData validData, DataReceiver receiver) {
    }

    protected DataReceiver newReceiver() {
        return null;
    }
}
