// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-*, not served): working replacement.
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;

/**
 * The process-wide client that the app uses as the credentials provider of its S3 client.
 * initialize reads res/raw/awsconfiguration.json and reports a guest (unauthenticated) user, or
 * the error that reading the configuration raised. The callback runs on the calling thread, before
 * initialize returns. No identity pool is contacted: the stand-in object store needs no credentials.
 */
public class AWSMobileClient implements AWSCredentialsProvider {
    private static final AWSMobileClient INSTANCE = new AWSMobileClient();

    private volatile AWSConfiguration configuration;

    private AWSMobileClient() {
    }

    public static AWSMobileClient getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Callback<UserStateDetails> callback) {
        UserStateDetails details;
        try {
            if (configuration == null) {
                configuration = new AWSConfiguration(context);
            }
            details = new UserStateDetails(UserState.GUEST);
        } catch (RuntimeException e) {
            callback.onError(e);
            return;
        }
        callback.onResult(details);
    }
}
