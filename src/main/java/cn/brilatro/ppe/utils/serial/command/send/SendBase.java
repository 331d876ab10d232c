package cn.brilatro.ppe.utils.serial.command.send;

import cn.brilatro.ppe.utils.serial.command.SendCommand;

/**
 * A frame to the lock board: start byte 0xAA, the command, the payload length, the payload, and a
 * checksum, the low byte of the sum of the command, length and payload bytes.
 */
public abstract class SendBase implements SendCommand {
    public static final byte START = (byte) 0xAA;

    private final int mCmd;

    protected SendBase(int cmd) {
        mCmd = cmd;
    }

    @Override
    public int getCmd() {
        return mCmd;
    }

    protected abstract byte[] getDataN();

    @Override
    public byte[] toBytes() {
        byte[] data = getDataN();
        byte[] frame = new byte[data.length + 4];
        frame[0] = START;
        frame[1] = (byte) mCmd;
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }
}
