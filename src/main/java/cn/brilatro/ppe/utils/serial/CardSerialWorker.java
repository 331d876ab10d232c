/*
 * Turns raw reads from the card reader port into card numbers for a callback, delivering at most
 * one read every two seconds. When a Handler is given, the hex of each read is byte-reversed,
 * parsed as one number, zero-padded to ten decimal digits and posted to that Handler. Without a
 * Handler, the raw hex string goes straight to the callback on the receiving thread. Both paths
 * share the receiveTime debounce. Reads that arrive before setCardCallback is called are dropped
 * and do not start a debounce window.
 */
package cn.brilatro.ppe.utils.serial;

import android.os.Handler;

import com.licheedev.serialworker.core.DataReceiver;
import com.licheedev.serialworker.core.ValidData;
import com.licheedev.serialworker.worker.BaseSerialWorker;

import java.math.BigInteger;

public class CardSerialWorker extends BaseSerialWorker {

    /**
     * Time in milliseconds of the last delivered read; 0 means nothing has been delivered yet, so
     * the first read always passes.
     */
    private long receiveTime = 0;

    private final Handler mRecvHandler;
    private ReceiveCallback mReceiveCallback;

    public CardSerialWorker(Handler recvHandler) {
        mRecvHandler = recvHandler;
    }

    @Override
    public void onReceiveData(byte[] receiveBuffer, int offset, int length) {
        String hexStr = ByteUtil.bytes2HexStr(receiveBuffer, offset, length);
        if(null!=mReceiveCallback){
            if(null!=mRecvHandler){
                // The reversal loop steps two characters at a time down from length-2, so an odd
                // length would stop at index 1 and never emit the first character.
                if (hexStr.length() % 2 != 0) {
                    hexStr = "0" + hexStr;
                }
                // reverse the byte order of the hex string
                StringBuilder stringBuilder = new StringBuilder();
                // Example: "0102" yields "01" at i=2 is skipped first? No: i=2 gives "02", then
                // i=0 gives "01", so the result is "0201".
                for (int i = hexStr.length() - 2; i >= 0; i = i - 2) {
                    stringBuilder.append(hexStr.substring(i, i + 2));
                }
                String value = stringBuilder.toString();
                // Reversed hex is read as one number and zero-padded to 10 digits: "0201" is 513,
                // giving "0000000513". An empty read carries no card number and is dropped.
                if (value.isEmpty()) return;
                String cardNo = String.format("%010d", new BigInteger(value,16));
                // ignore repeated reads within 2 seconds
                if(receiveTime==0){
                    receiveTime = System.currentTimeMillis();
                    // cardNo is captured by the lambda, so the callback runs on the Handler's
                    // thread with the value computed here.
                    mRecvHandler.post(() -> mReceiveCallback.onReadCard(cardNo));
                }
                else if(System.currentTimeMillis()>receiveTime+2000){
                    receiveTime = System.currentTimeMillis();
                    mRecvHandler.post(() -> mReceiveCallback.onReadCard(cardNo));

                }
            }
            else{
                // This path skips reversal and decimal conversion and passes the raw hex, on the
                // thread that called onReceiveData.
                if(receiveTime==0){
                    receiveTime = System.currentTimeMillis();
                    mReceiveCallback.onReadCard(hexStr);
                }
                else if(System.currentTimeMillis()>receiveTime+2000){
                    receiveTime = System.currentTimeMillis();
                    mReceiveCallback.onReadCard(hexStr);
                }
            }
        }
    }

    @Override
    public void handleValidData(ValidData validData, DataReceiver receiver) {

    }

    @Override
    protected DataReceiver newReceiver() {
        return null;
    }

    public void setCardCallback(ReceiveCallback receiveCallback) {
        this.mReceiveCallback = receiveCallback;
    }

    public interface ReceiveCallback {
        void onReadCard(String result);
    }
}
