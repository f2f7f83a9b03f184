/*
 * Hands out four lazily built Retrofit clients, each cached in a static field: one each for the
 * general, rooms, users and auth endpoint interfaces. Every getter is synchronized on the class,
 * so the first caller builds a client and later callers share it. All four use the same OkHttp
 * setup: a logging interceptor set to no output, a 30 s connect timeout, RxJava2 call adapting and
 * Gson conversion. When the bundled certificate loads, they also get a TLS context that trusts it.
 * All but the auth client get a ServerAuthenticator, and uploadAvatar sends a file through the
 * general client.
 */
package com.jalranex.droidtranslator.retrofit_helper;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.retrofit_helper.adapters.AbstractMessageTypeAdapter;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.AbstractMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.util_entity.ServerAuthenticator;
import com.jalranex.droidtranslator.xmpp.ConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class DrotrRestApiService {

    /**
     * Each cached client stays null until its getter first runs and is never reset afterwards.
     */
    private static IDrotrAPI drotrRestAPI;
    private static IDrotrRoomsAPI drotrRoomsRestAPI;
    private static IDrotrUsersAPI mContactsApi;
    private static IDrotrAuthAPI mAuthApi;

    /**
     * Static synchronized methods all lock the class, so the four getters also wait on one
     * another, not only on themselves.
     */
    public synchronized static IDrotrRoomsAPI getDrotrRoomsRestService() {
        if (drotrRoomsRestAPI == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder()
                    .authenticator(new ServerAuthenticator())
                    .addInterceptor(interceptor)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS);
            // A null context, from a certificate that could not be loaded, leaves OkHttp's default
            // socket factory and trust in place.
            SSLContext sslContext = getSSLContext();
            if (sslContext != null) {
                okHttpClient.sslSocketFactory(sslContext.getSocketFactory());
            }
            OkHttpClient httpClient = okHttpClient.build();

            drotrRoomsRestAPI = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(ConfigurationHelper.backend("https://rest01.service.example:443/api/", "api/"))
                    .client(httpClient)
                    .build()
                    .create(IDrotrRoomsAPI.class);
        }
        return drotrRoomsRestAPI;
    }

    public synchronized static IDrotrAPI getDrotrRestService() {
        if (drotrRestAPI == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Login URLs and answers carry passwords and tokens, so they are not logged
            interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder()
                    .authenticator(new ServerAuthenticator())
                    .addInterceptor(interceptor)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS);
            SSLContext sslContext = getSSLContext();
            if (sslContext != null) {
                okHttpClient.sslSocketFactory(sslContext.getSocketFactory());
            }
            OkHttpClient httpClient = okHttpClient.build();

            // Only this client gets a custom Gson. AbstractMessageRequest bodies, as sent by
            // sendMessage, are written by AbstractMessageTypeAdapter.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(AbstractMessageRequest.class, new AbstractMessageTypeAdapter())
                    .create();

            drotrRestAPI = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(ConfigurationHelper.backend("https://rest01.service.example:443/", ""))
                    .client(httpClient)
                    .build()
                    .create(IDrotrAPI.class);
        }
        return drotrRestAPI;
    }

    public synchronized static IDrotrUsersAPI getDrotrUsersRestService() {
        if (mContactsApi == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder()
                    .authenticator(new ServerAuthenticator())
                    .addInterceptor(interceptor)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS);
            SSLContext sslContext = getSSLContext();
            if (sslContext != null) {
                okHttpClient.sslSocketFactory(sslContext.getSocketFactory());
            }
            OkHttpClient httpClient = okHttpClient.build();
            mContactsApi = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(ConfigurationHelper.backend("https://rest01.service.example:443/", ""))
                    .client(httpClient)
                    .build()
                    .create(IDrotrUsersAPI.class);
        }
        return mContactsApi;
    }

    public synchronized static IDrotrAuthAPI getDrotrAuthRestService() {
        if (mAuthApi == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Auth requests and answers carry credentials and tokens, so they are not logged
            interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            // No authenticator is set here, so a 401 on an auth call is handed straight back to
            // the caller rather than retried.
            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS);
            SSLContext sslContext = getSSLContext();
            if (sslContext != null) {
                okHttpClient.sslSocketFactory(sslContext.getSocketFactory());
            }
            OkHttpClient httpClient = okHttpClient.build();
            mAuthApi = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(ConfigurationHelper.backend("https://rest01.service.example:443/", ""))
                    .client(httpClient)
                    .build()
                    .create(IDrotrAuthAPI.class);
        }
        return mAuthApi;
    }

    /**
     * execute() runs the request on the calling thread, so this must not be called on the main
     * thread. I/O failures surface as IOException, while HTTP error codes come back inside the
     * Response.
     */
    public static Response<ResponseBody> uploadAvatar(File file) throws IOException {
        // The part is named upload and carries the file's own name, and it is sent with the
        // wildcard image type whatever the file holds.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("upload", file.getName(), requestFile);
        return getDrotrRestService().uploadAvatar(body).execute();
    }

    // Builds a TLS context that trusts the certificate bundled in the assets
    private static SSLContext getSSLContext() {
        InputStream caInput = null;
        SSLContext sslContext = null;
        // Any failure in the steps below is printed and leaves sslContext null, which callers
        // treat as keeping the default trust.
        try {
            caInput = getCert();
            if (caInput == null) {
                return null;
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(caInput);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, which then holds only the bundled
            // certificate, under the alias ca.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The trust managers come from this store alone, so a server is accepted only if its
            // chain leads to that certificate, not to the system's usual authorities.
            tmf.init(keyStore);
            sslContext = SSLContext.getInstance("TLS");
            // With null key managers no client certificate is offered, and a null random source
            // means the default randomness is used.
            sslContext.init(null, tmf.getTrustManagers(), null);
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including when parsing throws; a failure to
            // close is only printed.
            if (caInput != null) {
                try {
                    caInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sslContext;
    }

    private static InputStream getCert() throws IOException {
        // Uses the application-wide context, so the asset can be read without any Activity.
        Context context = DROTRApp.getAppContext();

        return context.getAssets().open("drotr.cer");
    }
}
