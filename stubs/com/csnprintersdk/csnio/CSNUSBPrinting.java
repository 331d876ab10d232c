// Stand-in for the CSN USB printer SDK (see README): each command or drawing is a line kept by CSNUSBPrinting.
package com.csnprintersdk.csnio;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.csnprintersdk.csnio.csnbase.CSNIOCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CSNUSBPrinting {
    private final List<String> mPrinted = new CopyOnWriteArrayList<>();
    private CSNIOCallBack mCallBack;
    private volatile UsbDevice mDevice;

    public void SetCallBack(CSNIOCallBack callBack) {
        mCallBack = callBack;
    }

    public void Open(UsbManager usbManager, UsbDevice device, Context context) {
        mDevice = device;
        if (mCallBack == null) return;
        if (device != null) mCallBack.OnOpen();
        else mCallBack.OnOpenFailed();
    }

    public boolean IsOpened() {
        return mDevice != null;
    }

    public void Close() {
        mDevice = null;
        if (mCallBack != null) mCallBack.OnClose();
    }

    /** What reached the paper, a line a command or drawing. */
    public List<String> getPrinted() {
        return mPrinted;
    }

    void print(String line) {
        if (IsOpened()) mPrinted.add(line);
    }
}
