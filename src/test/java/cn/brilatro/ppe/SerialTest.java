/*
 * Exercises the serial paths against the SerialPort stub, with serialport.root pointing device
 * paths into a temp folder where mkfifo makes the nodes, so the host needs mkfifo. The card reader
 * on ttyS7 is opened and closed from the page, and its reads reach the page as onOpenCard calls
 * carrying the card number in decimal. The lock board on ttyS4 goes through SerialManager, whose
 * frames are written, come back through the FIFO and reach the lock callback.
 */
package cn.brilatro.ppe;

import static org.junit.Assert.assertEquals;

import cn.brilatro.ppe.utils.serial.ByteUtil;
import cn.brilatro.ppe.utils.serial.SerialManager;
import cn.brilatro.ppe.utils.serial.command.send.Send28ReadTemp;
import cn.brilatro.ppe.utils.serial.command.send.Send5DPrice;
import cn.brilatro.ppe.view.MainActivity;

import com.licheedev.serialworker.core.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** FIFOs in a folder of the test's own play the serial devices. */
public class SerialTest extends KioskTestBase {
    private File root;

    @Before
    public void devices() throws Exception {
        root = tmp.newFolder("root");
        new File(root, "dev").mkdir();
        // Set before launch so every port opened in the test resolves under this folder; the
        // property is JVM-wide, and each test overwrites it.
        System.setProperty("serialport.root", root.getPath());
    }

    @After
    public void release() {
        // Closes the ports held through SerialManager.get() so that a test does not inherit ports
        // left open by the previous one.
        SerialManager.get().release();
    }

    private File fifo(String name) throws Exception {
        File node = new File(root, "dev/" + name);
        // Waiting for the process ensures the FIFO exists before anything opens it.
        new ProcessBuilder("mkfifo", node.getPath()).start().waitFor();
        return node;
    }

    private static String hex(byte[] bytes) {
        return ByteUtil.bytes2HexStr(bytes, 0, bytes.length);
    }

    @Test
    public void cardReadsReachPageAtMostEvery2Seconds() throws Exception {
        File card = fifo("ttyS7");
        MainActivity activity = launch();
        page(activity).callAndroid("openCard", null, null);
        // On Linux, opening a FIFO read-write does not block, whereas a read-only or write-only
        // open waits for the other end.
        try (RandomAccessFile reader = new RandomAccessFile(card, "rw")) {
            reader.write(new byte[]{1, 2});
            // Bytes 1, 2 come out as 513, which is 2 × 256 + 1: the low byte comes first, and a
            // short number is padded to ten digits.
            waitFor(() -> pageCall("onOpenCard", true, "0000000513").equals(lastUrl(activity)));
            // Arrives within 2 seconds of the last report, so the page must still show 513. The
            // test later expects 4 alone, not a number built from 3 and 4, so this byte is dropped
            // rather than kept.
            reader.write(3);
            Thread.sleep(300);
            idle();
            assertEquals(pageCall("onOpenCard", true, "0000000513"), lastUrl(activity));
            Thread.sleep(2000);
            reader.write(4);
            waitFor(() -> pageCall("onOpenCard", true, "0000000004").equals(lastUrl(activity)));
            Thread.sleep(2000);
            // Nine bytes give a number beyond 64 bits: 0x090807060504030201 is
            // 166599134359138271745, so the conversion is not limited to a long.
            reader.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9});
            waitFor(() -> pageCall("onOpenCard", true, "166599134359138271745").equals(lastUrl(activity)));

            // closeCard answers at once, and a byte written 2 seconds later must not produce
            // another onOpenCard.
            page(activity).callAndroid("closeCard", null, null);
            assertEquals(pageCall("onCloseCard", true, "ok"), lastUrl(activity));
            Thread.sleep(2000);
            reader.write(5);
            Thread.sleep(300);
            idle();
            assertEquals(pageCall("onCloseCard", true, "ok"), lastUrl(activity));
        }
    }

    @Test
    public void missingCardPortIsLogged() {
        MainActivity activity = launch();
        page(activity).callAndroid("openCard", null, null);
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("ttyS7 does not exist")));
    }

    @Test
    public void lockFrameGoesOutAndReceivedBytesComeBack() throws Exception {
        File lock = fifo("ttyS4");
        List<String> received = new CopyOnWriteArrayList<>();
        List<String> sent = new CopyOnWriteArrayList<>();
        Callback<Void> report = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                sent.add("ok");
            }

            @Override
            public void onFailure(Throwable throwable) {
                sent.add(throwable.getMessage());
            }
        };
        byte[] frame = new Send5DPrice(List.of(1, 258)).toBytes();
        assertEquals("AA5D05020001010268", hex(frame));
        assertEquals("AA280028", hex(new Send28ReadTemp().toBytes()));

        // The callback gets a result string and the raw bytes; for these frames both render as the
        // same hex, as the expected entries show.
        SerialManager manager = SerialManager.get().openLockSerial()
                .setLockCallback((result, bytes) -> received.add(result + " " + hex(bytes)));
        // The FIFO loops what is written to the port back to its reader, like a loopback plug.
        manager.sendLockData(frame, report);
        waitFor(() -> received.contains("AA5D05020001010268 AA5D05020001010268"));
        try (RandomAccessFile board = new RandomAccessFile(lock, "rw")) {
            board.write(new byte[]{0x5D, 0x01});
        }
        waitFor(() -> received.contains("5D01 5D01"));

        manager.closeLockSerial().sendLockData(frame, report);
        // Exactly two reports: the first send succeeded, and after the close the worker fails with
        // its own device path, without the root folder that only the stub port adds.
        assertEquals(List.of("ok", "/dev/ttyS4 is not open"), sent);
    }
}
