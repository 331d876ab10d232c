/*
 * Outgoing frame type that also carries a numeric command code.
 */
package cn.brilatro.ppe.utils.serial.command;

import com.licheedev.serialworker.core.SendData;

public interface SendCommand extends SendData {

    int getCmd();
}
