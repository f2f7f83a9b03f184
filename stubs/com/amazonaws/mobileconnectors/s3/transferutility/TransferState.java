// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-s3, not served): working replacement.
package com.amazonaws.mobileconnectors.s3.transferutility;

/** Where a transfer stands. */
public enum TransferState {
    /** Queued, not started yet. */
    WAITING,
    /** Moving bytes. */
    IN_PROGRESS,
    /** All bytes moved and accepted by the store. */
    COMPLETED,
    /** Stopped by an error; resume starts it again. */
    FAILED,
    /** Not known. */
    UNKNOWN
}
