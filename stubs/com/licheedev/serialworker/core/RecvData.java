// Stand-in for com.licheedev:serialworker (not served here; see README).
package com.licheedev.serialworker.core;

public interface RecvData {
    byte[] getAllPack();

    long getRecvTime();
}
