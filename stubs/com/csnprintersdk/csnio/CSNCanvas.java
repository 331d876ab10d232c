// Stand-in for the CSN USB printer SDK (see README): each command or drawing is a line kept by CSNUSBPrinting.
// A coordinate of -2 stands for centred.
package com.csnprintersdk.csnio;

import android.graphics.Typeface;

public class CSNCanvas {
    private CSNUSBPrinting mIO;

    public void Set(CSNUSBPrinting io) {
        mIO = io;
    }

    public void CanvasBegin(int width, int height) {
        mIO.print("canvas " + width + "x" + height);
    }

    public void DrawText(String text, float x, float y, float width, Typeface typeface, float size, int angle) {
        mIO.print("text " + (int) x + "," + (int) y + " " + (int) size + " " + text);
    }

    public void DrawLine(float startX, float startY, float stopX, float stopY) {
        mIO.print("line " + (int) startX + "," + (int) startY + " " + (int) stopX + "," + (int) stopY);
    }

    public void DrawBarcode(String text, float x, float y, int orientation, int font, int height, int type) {
        mIO.print("barcode " + (int) x + "," + (int) y + " " + height + " " + text + " "
                + (type == 73 ? "CODE128" : "type" + type));
    }

    public void CanvasEnd() {
        mIO.print("canvas end");
    }

    public void CanvasPrint(int copies, int mode) {
        mIO.print("print " + copies);
    }
}
