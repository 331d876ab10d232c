// Stand-in for com.licheedev:serialworker (not served here; see README).
package com.licheedev.serialworker.core;

public interface Callback<T> {
    void onSuccess(T data);

    void onFailure(Throwable throwable);
}
