// Stand-in for com.licheedev:serialworker (not served here; see README).
package com.licheedev.serialworker.core;

/** A whole frame found by a DataReceiver. */
public interface ValidData {
}
