/*
 * Builds command 0x28 with an empty data section, which SendBase obtains through getDataN.
 */
package cn.brilatro.ppe.utils.serial.command.send;

public class Send28ReadTemp extends SendBase {

    private final byte[] mData;

    public Send28ReadTemp() {
        super(0x28);
        this.mData = new byte[0];
    }

    @Override
    protected byte[] getDataN() {
        return mData;
    }
}
