/*
 * Holds one received command-0x5D frame and the wall-clock time the object was built, exposed
 * through the RecvCommand getters.
 */
package cn.brilatro.ppe.utils.serial.command.recv;

import cn.brilatro.ppe.utils.serial.command.RecvCommand;

/**
 * A received 0x5D frame, with the time it arrived.
 */
public class Recv5DStatus implements RecvCommand {

    private final byte[] mAllPack;
    private final long mRecvTime;

    public Recv5DStatus(byte[] allPack) {
        mAllPack = allPack;
        // This is the construction time, so it is only as close to arrival as the moment the
        // receiver builds the object.
        mRecvTime = System.currentTimeMillis();
    }

    @Override
    public int getCmd() {
        return 0x5D;
    }

    @Override
    public byte[] getAllPack() {
        return mAllPack;
    }

    @Override
    public long getRecvTime() {
        return mRecvTime;
    }
}
