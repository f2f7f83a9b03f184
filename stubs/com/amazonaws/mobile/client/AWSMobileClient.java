// Stand-in for AWSMobileClient (com.amazonaws:aws-android-sdk-mobile-client): a plain stand-in for its Cognito sign-in.
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobile.config.AWSConfiguration;

/**
 * The process-wide client that the app uses as the credentials provider of its S3 client (the served SDK's
 * AmazonS3Client). The real one signs in through Cognito Identity, the pool named in res/raw/awsconfiguration.json,
 * which cannot be had here. initialize reads that file (the SDK's AWSConfiguration) and reports a guest user, or
 * the error that reading it raised; the callback runs on the calling thread, before initialize returns. No identity
 * pool is contacted: the credentials are anonymous, so the S3 client sends unsigned requests.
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

    @Override
    public AWSCredentials getCredentials() {
        return new AnonymousAWSCredentials();
    }

    @Override
    public void refresh() {
    }
}
