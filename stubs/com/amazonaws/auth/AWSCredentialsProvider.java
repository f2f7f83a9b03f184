// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-*, not served): working replacement.
package com.amazonaws.auth;

/**
 * What supplies credentials to an S3 client. The app only passes AWSMobileClient through this type;
 * the stand-in object store signs nothing, so no member is needed.
 */
public interface AWSCredentialsProvider {
}
