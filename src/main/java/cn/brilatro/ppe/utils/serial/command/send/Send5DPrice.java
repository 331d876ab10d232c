/*
 * Builds command 0x5D whose data holds a count byte followed by two bytes per price, written by
 * ByteUtil.long2bytes.
 */
package cn.brilatro.ppe.utils.serial.command.send;

import cn.brilatro.ppe.utils.serial.ByteUtil;

import java.util.List;

public class Send5DPrice extends SendBase {

    private final byte[] mData;

    public Send5DPrice(List<Integer> prices) {
        super(0x5D);
        // Example: three prices give 1 + 3 * 2 = 7 bytes; the (byte) cast keeps only the low 8
        // bits of the count.
        this.mData = new byte[prices.size() * 2 + 1];
        this.mData[0] = (byte) prices.size();
        for (int i = 0; i < prices.size(); i++) {
            ByteUtil.long2bytes(prices.get(i), mData, 1 + i * 2, 2);
        }
    }

    @Override
    protected byte[] getDataN() {
        return mData;
    }
}
