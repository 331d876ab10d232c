/*
 * Shared sentinel standing for a receive that timed out: command 0, an empty packet and receive
 * time 0, printed as RECV_TIMEOUT.
 */
package cn.brilatro.ppe.utils.serial.command.recv;

import cn.brilatro.ppe.utils.serial.command.RecvCommand;

public class RecvTimeout implements RecvCommand {

    public static final RecvTimeout INST = new RecvTimeout();

    @Override
    public int getCmd() {
        return 0;
    }

    @Override
    public byte[] getAllPack() {
        return new byte[0];
    }

    @Override
    public long getRecvTime() {
        return 0;
    }

    @Override
    public String toString() {
        return "RECV_TIMEOUT";
    }
}
