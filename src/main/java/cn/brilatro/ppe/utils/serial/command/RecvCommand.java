/*
 * Received frame type that also carries a numeric command code.
 */
package cn.brilatro.ppe.utils.serial.command;

import com.licheedev.serialworker.core.RecvData;

public interface RecvCommand extends RecvData {
    int getCmd();
}
