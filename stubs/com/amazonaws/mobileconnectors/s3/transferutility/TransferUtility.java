// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-s3, not served): working replacement.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uploads files to and downloads files from the bucket named in the "S3TransferUtility" section
 * of awsconfiguration.json, through the given AmazonS3Client (which says where objects live).
 * Transfers run on background threads (three at a time) and report to their TransferObserver's
 * listener on the main thread: IN_PROGRESS, progress in bytes, then COMPLETED, or onError
 * followed by FAILED. Transfers are kept by id for the life of the process, across utilities.
 */
public class TransferUtility {
    private static final Map<Integer, TransferObserver> TRANSFERS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final ScheduledExecutorService EXECUTOR = createExecutor();

    private final AmazonS3Client client;
    private final String bucket;

    private TransferUtility(AmazonS3Client client, String bucket) {
        this.client = client;
        this.bucket = bucket;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Starts uploading the file as the object key of the default bucket. */
    public TransferObserver upload(String key, File file) {
        return start(new TransferObserver(NEXT_ID.getAndIncrement(), true, bucket, key, file, client));
    }

    /** Starts downloading the object key of the default bucket into the file. */
    public TransferObserver download(String key, File file) {
        return start(new TransferObserver(NEXT_ID.getAndIncrement(), false, bucket, key, file, client));
    }

    /** The transfer with this id, or null when this process has none. */
    public TransferObserver getTransferById(int id) {
        return TRANSFERS.get(id);
    }

    /**
     * Starts a stopped transfer again from its first byte. A running, queued or completed
     * transfer is left as it is. After a failure the restart waits one second per failure in a
     * row (at most 30). Returns the transfer, or null when the id is unknown.
     */
    public TransferObserver resume(int id) {
        TransferObserver observer = TRANSFERS.get(id);
        if (observer != null) {
            schedule(observer);
        }
        return observer;
    }

    private static TransferObserver start(TransferObserver observer) {
        TRANSFERS.put(observer.getId(), observer);
        schedule(observer);
        return observer;
    }

    private static void schedule(TransferObserver observer) {
        long delay = observer.claimStart();
        if (delay >= 0) {
            EXECUTOR.schedule(observer::run, delay, TimeUnit.MILLISECONDS);
        }
    }

    private static ScheduledExecutorService createExecutor() {
        AtomicInteger count = new AtomicInteger();
        return new ScheduledThreadPoolExecutor(3, runnable -> {
            Thread thread = new Thread(runnable, "TransferUtility-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public static class Builder {
        private Context context;
        private AmazonS3Client s3Client;
        private AWSConfiguration awsConfiguration;

        Builder() {
        }

        public Builder context(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            return this;
        }

        public Builder s3Client(AmazonS3Client s3Client) {
            this.s3Client = s3Client;
            return this;
        }

        public Builder awsConfiguration(AWSConfiguration awsConfiguration) {
            this.awsConfiguration = awsConfiguration;
            return this;
        }

        /** Needs a context, an S3 client and a configuration whose S3TransferUtility names the bucket. */
        public TransferUtility build() {
            if (context == null) {
                throw new IllegalArgumentException("Context is required");
            }
            if (s3Client == null) {
                throw new IllegalArgumentException("AmazonS3Client is required");
            }
            if (awsConfiguration == null) {
                throw new IllegalArgumentException("AWSConfiguration is required");
            }
            JSONObject section = awsConfiguration.optJsonObject("S3TransferUtility");
            String bucket = section != null ? section.optString("Bucket", null) : null;
            if (bucket == null || bucket.isEmpty()) {
                throw new IllegalArgumentException("awsconfiguration.json names no S3TransferUtility Bucket");
            }
            return new TransferUtility(s3Client, bucket);
        }
    }
}
