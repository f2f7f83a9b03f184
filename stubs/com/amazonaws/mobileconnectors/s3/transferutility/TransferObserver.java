// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-s3, not served): working replacement.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One transfer (an upload or a download of one object) and the handle the app watches it by.
 * There is one observer per transfer id, kept for the life of the process, so a TransferUtility
 * built later finds it again by id. It holds one listener: setTransferListener replaces it and
 * cleanTransferListener removes it. Events are posted to the main thread in the order they happen;
 * the listener set at the time of delivery receives them.
 */
public class TransferObserver {
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    private final int id;
    private final boolean upload;
    private final String bucket;
    private final String key;
    private final File file;
    private final AmazonS3Client client;

    private volatile TransferListener listener;
    private volatile TransferState state = TransferState.WAITING;
    private volatile long bytesTransferred;
    private volatile long bytesTotal;
    /** Failures since the last completion; a restart after a failure waits this many seconds (at most 30). */
    private int consecutiveFailures;
    private boolean active;

    TransferObserver(int id, boolean upload, String bucket, String key, File file, AmazonS3Client client) {
        this.id = id;
        this.upload = upload;
        this.bucket = bucket;
        this.key = key;
        this.file = file;
        this.client = client;
    }

    public int getId() {
        return id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    public void cleanTransferListener() {
        this.listener = null;
    }

    /**
     * Queues the transfer unless it is running, queued or completed. Returns the delay in
     * milliseconds before it starts, or -1 when nothing was queued.
     */
    synchronized long claimStart() {
        if (active || state == TransferState.COMPLETED) {
            return -1;
        }
        active = true;
        state = TransferState.WAITING;
        return Math.min(consecutiveFailures, 30) * 1000L;
    }

    /** Runs the transfer on the calling (background) thread. */
    void run() {
        state = TransferState.IN_PROGRESS;
        bytesTransferred = 0;
        postState(TransferState.IN_PROGRESS);
        try {
            URL url = client.getUrl(bucket, key);
            if (upload) {
                put(url);
            } else {
                get(url);
            }
            synchronized (this) {
                consecutiveFailures = 0;
                state = TransferState.COMPLETED;
                active = false;
            }
            postState(TransferState.COMPLETED);
        } catch (Exception e) {
            synchronized (this) {
                consecutiveFailures++;
                state = TransferState.FAILED;
                active = false;
            }
            postError(e);
            postState(TransferState.FAILED);
        }
    }

    private void put(URL url) throws IOException {
        if (!file.isFile()) {
            throw new IOException("No file to upload: " + file);
        }
        long total = file.length();
        bytesTotal = total;
        HttpURLConnection connection = open(url);
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(total);
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = connection.getOutputStream()) {
                copy(in, out, total);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("Upload of " + key + " refused: HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void get(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new IOException("No object " + bucket + "/" + key + " (HTTP 404)");
            }
            if (code / 100 != 2) {
                throw new IOException("Download of " + key + " refused: HTTP " + code);
            }
            long total = connection.getContentLengthLong();
            bytesTotal = Math.max(total, 0);
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                copy(in, out, total);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Copies all bytes, reporting progress about every 64 KiB and at the end. When the total is
     * unknown (-1), progress is reported once, at the end, with the count as the total.
     */
    private void copy(InputStream in, OutputStream out, long total) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long done = 0;
        long reported = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            bytesTransferred = done;
            if (total > 0 && done - reported >= PROGRESS_STEP_BYTES && done < total) {
                reported = done;
                postProgress(done, total);
            }
        }
        out.flush();
        if (total >= 0 && done != total) {
            throw new IOException("Transfer of " + key + " ended after " + done + " of " + total + " bytes");
        }
        bytesTotal = done;
        postProgress(done, done);
    }

    private void postState(final TransferState newState) {
        post(() -> {
            TransferListener l = listener;
            if (l != null) {
                l.onStateChanged(id, newState);
            }
        });
    }

    private void postProgress(final long current, final long total) {
        post(() -> {
            TransferListener l = listener;
            if (l != null) {
                l.onProgressChanged(id, current, total);
            }
        });
    }

    private void postError(final Exception e) {
        post(() -> {
            TransferListener l = listener;
            if (l != null) {
                l.onError(id, e);
            }
        });
    }

    private static void post(Runnable event) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            event.run();
        } else {
            new Handler(main).post(event);
        }
    }
}
