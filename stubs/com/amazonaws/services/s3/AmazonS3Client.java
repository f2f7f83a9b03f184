// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-*, not served): working replacement.
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The S3 client a TransferUtility moves objects with. It resolves where an object lives:
 * with the Java system property "drotr.backend" set to the base URL of the stand-in backend
 * (e.g. "http://localhost:8089/"), an object is at &lt;base&gt;s3/&lt;bucket&gt;/&lt;key&gt;;
 * without it, at the real endpoint https://&lt;bucket&gt;.s3.&lt;region&gt;.amazonaws.com/&lt;key&gt;.
 */
public class AmazonS3Client {
    /** The setting that points object transfers at the stand-in backend. */
    public static final String BACKEND_PROPERTY = "drotr.backend";

    private final AWSCredentialsProvider credentialsProvider;
    private volatile Region region = Region.getRegion("us-east-1");

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    /** The address of one object. */
    public URL getUrl(String bucketName, String key) {
        String path = encodePath(key);
        String base = System.getProperty(BACKEND_PROPERTY);
        try {
            if (base != null && !base.trim().isEmpty()) {
                base = base.trim();
                if (!base.endsWith("/")) {
                    base = base + "/";
                }
                return new URL(base + "s3/" + encodePath(bucketName) + "/" + path);
            }
            return new URL("https://" + bucketName + ".s3." + region.getName() + ".amazonaws.com/" + path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Bad object address for " + bucketName + "/" + key, e);
        }
    }

    /** Percent-encodes each segment of a key, keeping its slashes. */
    private static String encodePath(String key) {
        StringBuilder out = new StringBuilder();
        String[] segments = key.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                out.append('/');
            }
            try {
                out.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return out.toString();
    }
}
