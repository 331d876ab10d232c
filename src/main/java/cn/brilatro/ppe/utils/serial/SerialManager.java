/*
 * Lazily builds one shared manager that owns the card reader worker on /dev/ttyS7 and the lock
 * worker on /dev/ttyS4. Both run at 9600 baud with params 8, 0, 1, and both post their callbacks
 * to one dispatch HandlerThread. Callers open ports, register callbacks and send lock data through
 * chained methods. release tears everything down and clears the singleton, so the next get builds
 * a fresh manager with a new thread.
 */
package cn.brilatro.ppe.utils.serial;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.serialport.SerialPort;

import cn.brilatro.ppe.utils.LogCat;
import cn.brilatro.ppe.utils.serial.command.recv.Recv5DStatus;

import com.licheedev.serialworker.core.Callback;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class SerialManager {

    /**
     * volatile is what makes the double-checked locking in get publish a fully constructed
     * instance to other threads.
     */
    private static volatile SerialManager sManager;
    private final CardSerialWorker mCardWorker;
    private final LockSerialWorker mLockWorker;
    /**
     * toSerialized lets onNext and onComplete come from different threads without overlapping.
     */
    private final Subject<Recv5DStatus> mStateSubject = PublishSubject.<Recv5DStatus>create().toSerialized();
    /**
     * hide gives callers a plain Observable that cannot be cast back to the Subject to emit.
     */
    private final Observable<Recv5DStatus> mRxState = mStateSubject.hide();
    private final HandlerThread mDispatchThread;
    private final Handler mDispatchThreadHandler;

    public static SerialManager get() {
        if (sManager == null) {
            synchronized (SerialManager.class) {
                if (sManager == null) {
                    sManager = new SerialManager();
                }
            }
        }
        return sManager;
    }

    private SerialManager() {
        // The thread is started before getLooper, since a HandlerThread has a Looper only once it
        // is running.
        mDispatchThread = new HandlerThread("serial-dispatch-thread");
        mDispatchThread.start();
        mDispatchThreadHandler = new Handler(mDispatchThread.getLooper());

        mCardWorker = new CardSerialWorker(mDispatchThreadHandler);


        mCardWorker.setDevice("/dev/ttyS7", 9600);
        mCardWorker.setParams(8, 0, 1);
        mCardWorker.enableLog(true, true);

        mLockWorker = new LockSerialWorker(mDispatchThreadHandler);
        mLockWorker.setDevice("/dev/ttyS4", 9600);
        mLockWorker.setParams(8, 0, 1);
        mLockWorker.enableLog(true, true);
    }


    public SerialManager openCardSerial() {
        // The open result is only logged by logOpen; a failure does not reach the caller, and this
        // is returned for chaining either way.
        mCardWorker.openSerial(logOpen("CardReaderWorker"));
        return this;
    }


    private static Callback<SerialPort> logOpen(String worker) {
        return new Callback<SerialPort>() {
            @Override
            public void onSuccess(SerialPort data) {
                LogCat.e(worker + " open success");
            }

            @Override
            public void onFailure(Throwable throwable) {
                LogCat.eException(throwable);
            }
        };
    }

    public SerialManager closeCardSerial() {
        mCardWorker.closeSerial();
        return this;
    }

    public void setCardCallback(CardSerialWorker.ReceiveCallback receiveCallback) {
        mCardWorker.setCardCallback(receiveCallback);
    }

    public Observable<Recv5DStatus> getRxState() {
        return mRxState;
    }

    /**
     * Synchronized so concurrent releases do not interleave. After this the instance is finished:
     * the state stream has completed and its dispatch thread is gone.
     */
    public synchronized void release() {
        mCardWorker.release();
        mLockWorker.release();
        mStateSubject.onComplete();

        // quitSafely exists from API 18; it lets messages already due run, while quit drops all
        // pending posts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mDispatchThread.quitSafely();
        } else {
            mDispatchThread.quit();
        }
        sManager = null;
    }


    public void initDevice() {

    }

    public SerialManager openLockSerial() {
        mLockWorker.openSerial(logOpen("LockWorker"));
        return this;
    }


    public SerialManager closeLockSerial() {
        mLockWorker.closeSerial();
        return this;
    }


    public SerialManager setLockCallback(LockSerialWorker.ReceiveCallback receiveCallback) {
        mLockWorker.setReceiveCallback(receiveCallback);
        return this;
    }

    public SerialManager sendLockData(byte[] data, Callback<Void> callback) {
        // The outcome of the send is reported only through callback.
        mLockWorker.send(data, callback);
        return this;
    }


}
