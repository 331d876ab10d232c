// Stand-in for the CSN USB receipt printer SDK (a device vendor's SDK, not served; see README): each
// printer command and each drawing becomes one readable line of the print job that CSNUSBPrinting keeps.
package com.csnprintersdk.csnio.csnbase;

public interface CSNIOCallBack {
    void OnOpen();

    void OnOpenFailed();

    void OnClose();
}
