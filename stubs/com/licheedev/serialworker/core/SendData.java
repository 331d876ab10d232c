// Stand-in for com.licheedev:serialworker (not served here; see README).
package com.licheedev.serialworker.core;

public interface SendData {
    /** The whole frame as it goes on the line. */
    byte[] toBytes();
}
