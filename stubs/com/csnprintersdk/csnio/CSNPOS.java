// Stand-in for the CSN USB printer SDK (see README): each command or drawing is a line kept by CSNUSBPrinting.
package com.csnprintersdk.csnio;

public class CSNPOS {
    private CSNUSBPrinting mIO;

    public void Set(CSNUSBPrinting io) {
        mIO = io;
    }

    public void POS_Reset() {
        mIO.print("reset");
    }

    public void POS_S_Align(int align) {
        mIO.print("align " + align);
    }

    public void POS_FeedLine() {
        mIO.print("feed");
    }

    public void POS_FullCutPaper() {
        mIO.print("cut");
    }
}
