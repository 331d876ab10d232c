// Stand-in for com.licheedev:serialworker (not served here; see README).
package com.licheedev.serialworker.core;

/** Splits received bytes into frames; the stand-in hands raw chunks on and calls none. */
public interface DataReceiver {
}
