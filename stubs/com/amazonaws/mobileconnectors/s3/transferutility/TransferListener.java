// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-s3, not served): working replacement.
package com.amazonaws.mobileconnectors.s3.transferutility;

/** Receives a transfer's events, on the main thread. */
public interface TransferListener {
    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
