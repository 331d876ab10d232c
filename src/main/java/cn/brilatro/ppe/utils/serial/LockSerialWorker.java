/*
 * Relays every chunk from the lock port to a callback, as both a hex string and a byte array,
 * after handing it to the base class and logging the hex. No filtering or debouncing happens. With
 * a Handler the callback is posted to it; otherwise it runs on the receiving thread.
 */
package cn.brilatro.ppe.utils.serial;

import android.os.Handler;

import cn.brilatro.ppe.utils.LogCat;

import com.licheedev.serialworker.worker.BaseSerialWorker;

import java.util.Arrays;

public class LockSerialWorker extends BaseSerialWorker {

    private final Handler mRecvHandler;
    private ReceiveCallback mReceiveCallback;

    public LockSerialWorker(Handler recvHandler) {
        mRecvHandler = recvHandler;
    }

    @Override
    public void onReceiveData(byte[] receiveBuffer, int offset, int length) {
        super.onReceiveData(receiveBuffer, offset, length);
        String hexStr = ByteUtil.bytes2HexStr(receiveBuffer, offset, length);
        // A separate copy lets the possibly deferred callback read bytes independent of the
        // caller's buffer and offset.
        byte[] received = Arrays.copyOfRange(receiveBuffer, offset, offset + length);
        LogCat.e("串口回调result=" + hexStr);
        if (mReceiveCallback != null) {
            if (mRecvHandler != null) {
                mRecvHandler.post(() -> mReceiveCallback.onReceive(hexStr, received));
            } else
                mReceiveCallback.onReceive(hexStr, received);
        }
    }

    public void setReceiveCallback(ReceiveCallback receiveCallback) {
        this.mReceiveCallback = receiveCallback;
    }

    public interface ReceiveCallback {
        void onReceive(String result, byte[] receiveBuffer);

    }
}
