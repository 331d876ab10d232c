// Stand-in for android.serialport.SerialPort (com.licheedev:android-serialport), whose native part only
// runs on a device: it opens the device node as a file, read and write, so that a pty or a FIFO can play
// the device. Line settings are not applied. The system property serialport.root is put before every
// device path, so tests can keep their nodes in a folder of their own.
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    private final RandomAccessFile mFile;
    private final FileInputStream mInput;
    private final FileOutputStream mOutput;

    public SerialPort(String devicePath, int baudrate) throws IOException {
        File device = new File(System.getProperty("serialport.root", "") + devicePath);
        if (!device.exists()) throw new FileNotFoundException(device + " does not exist");
        mFile = new RandomAccessFile(device, "rw");
        mInput = new FileInputStream(mFile.getFD());
        mOutput = new FileOutputStream(mFile.getFD());
    }

    public InputStream getInputStream() {
        return mInput;
    }

    public OutputStream getOutputStream() {
        return mOutput;
    }

    public void close() {
        try {
            mFile.close();
        } catch (IOException ignored) {
        }
    }
}
