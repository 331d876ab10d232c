// Stand-in for the CSN USB printer SDK (see README): each command or drawing is a line kept by CSNUSBPrinting.
package com.csnprintersdk.csnio.csnbase;

public interface CSNIOCallBack {
    void OnOpen();

    void OnOpenFailed();

    void OnClose();
}
