/*
 * Uploads and downloads files through the AWS TransferUtility, resuming unfinished transfers when
 * it can. Every public call builds a new S3 client and TransferUtility. AWSMobileClient is
 * initialized the first time credentials are needed, and the calling thread is blocked until that
 * finishes. Transfer ids are saved in AppPreferences under the file id, so a later call with the
 * same file id attaches to the saved transfer and resumes it instead of starting a new one. The
 * listener removes the saved id once the transfer completes. When
 * ConfigurationHelper.usesBackend() is true, the client is pointed at the backend with path-style
 * access.
 */
package com.jalranex.droidtranslator.retrofit_helper

import android.Manifest
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import com.amazonaws.mobile.config.AWSConfiguration
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.jalranex.droidtranslator.DROTRApp
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.retrofit_helper.util_entity.FileTransferListener
import com.jalranex.droidtranslator.util.AppPreferences
import com.jalranex.droidtranslator.util.PermissionChecker
import com.jalranex.droidtranslator.xmpp.ConfigurationHelper
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch

object S3TransferHelper {
    private val TAG = "a"

    /**
     * Cached after the first successful wait. It stays null if the wait is interrupted, so the
     * next call runs initialization again.
     */
    private var credentialsProvider: AWSCredentialsProvider? = null

    /**
     * Reads the region from the "S3TransferUtility" section of the AWS configuration. If a
     * JSONException is thrown, it is printed and the client keeps its default region.
     */
    private fun createS3Client(): AmazonS3Client {
        val context: Context = DROTRApp.getAppContext()
        val provider = getCredentialsProvider(context)
        val client = AmazonS3Client(provider)

        try {
            client.setRegion(Region.getRegion(AWSConfiguration(context).optJsonObject("S3TransferUtility")
                .getString("Region")))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return client
    }

    /**
     * The latch releases on either callback, so an initialization error still ends the wait and
     * the AWSMobileClient instance is cached as the provider.
     */
    private fun getCredentialsProvider(context: Context): AWSCredentialsProvider? {
        if (credentialsProvider == null) {
            val latch = CountDownLatch(1)
        AWSMobileClient.getInstance().initialize(context, object : Callback<UserStateDetails> {
            override fun onResult(result: UserStateDetails) {
                latch.countDown()
            }

            override fun onError(e: Exception) {
                Log.e(TAG, "onError: ", e)
                latch.countDown()
            }
        })
        try {
            latch.await()
            credentialsProvider = AWSMobileClient.getInstance() as AWSCredentialsProvider?
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }
    return credentialsProvider
    }

    /**
     * The endpoint override has to come after build(), because build() sets the region and
     * endpoint on the client and would replace an endpoint set earlier.
     */
    private fun createTransferUtility(): TransferUtility {
        val client = createS3Client()
        return TransferUtility.builder()
            .context(DROTRApp.getAppContext())
            .s3Client(client)
            .awsConfiguration(AWSConfiguration(DROTRApp.getAppContext()))
            .build()
            .also {
                // build() sets the configuration's region, and with it the endpoint, on the client. With the
                // drotr.backend setting, objects are at <backend>s3/BUCKET/KEY.
                if (ConfigurationHelper.usesBackend()) {
                    client.setEndpoint(ConfigurationHelper.backend(null, "s3"))
                    client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
                }
            }
    }

    /**
     * -1 means no saved transfer, so nothing is resumed.
     */
    fun resumeTransfer(transferId: Int) {
        if (transferId != -1) {
            createTransferUtility().resume(transferId)
        }    }

    /**
     * Without write permission it shows a toast and throws an IOException. Any existing target
     * file is deleted before the transfer starts.
     */
    fun download2(fileId: String, file: File, listener: FileTransferListener) {
        if (!PermissionChecker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(DROTRApp.getAppContext(), R.string.no_permission_storage, Toast.LENGTH_LONG).show()
            throw IOException("Permission denied")
        }

        if (file.exists()) {
            file.delete()
        }

        var observer: TransferObserver? = null
        val utility = createTransferUtility()
        //check if there was unfinished transfer
        val transferId = AppPreferences.getAwsValue(fileId)
        if (transferId != -1) {
            // getTransferById can return null when the utility no longer knows the saved id; in
            // that case a fresh download starts.
            observer = utility.getTransferById(transferId)
        }
        if (observer != null) {
            // Clears listeners left from an earlier attach, so only the new listener receives
            // events.
            observer.cleanTransferListener()
            attachListener(observer, fileId, listener)
            utility.resume(transferId)
        } else {
            //AWS File Transfer
            val newObserver = createTransferUtility().download(
                    fileId,  //this is the bucket file path
                    file)
            attachListener(newObserver, fileId, listener)
        }
    }

    /**
     * Unlike download2, a missing source file is reported as onError(-1, IOException) instead of
     * being thrown, and no permission check is made.
     */
    fun upload2(fileId: String, file: File, listener: FileTransferListener) {
        if (file.exists()) {
            var observer: TransferObserver? = null
            val utility = createTransferUtility()
            //check if there was unfinished transfer
            val transferId = AppPreferences.getAwsValue(fileId)
            if (transferId != -1) {
                observer = utility.getTransferById(transferId)
            }
            if (observer != null) {
                observer.cleanTransferListener()
                attachListener(observer, fileId, listener)
                utility.resume(transferId)
            } else {
                val newObserver = createTransferUtility().upload(
                        fileId,  //this is the bucket file path
                        file)
                attachListener(newObserver, fileId, listener)
            }
        } else {
            listener.onError(-1, IOException("File doesn't exist!"))
        }
    }

    private fun attachListener(observer: TransferObserver, fileId: String, listener: FileTransferListener) {
        observer.setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState?) {
                // Every state other than COMPLETED saves the id, including FAILED, so a later call
                // with the same file id tries to resume the transfer.
                if (TransferState.COMPLETED == state) {
                    listener.onCompleted()
                    AppPreferences.removeAwsValue(fileId)
                } else {
                    AppPreferences.setAwsValue(fileId, id)
                }
                // FAILED and UNKNOWN also save the id through the branch above; the error is
                // reported with a null exception.
                if (state === TransferState.FAILED || state === TransferState.UNKNOWN) {
                    listener.onError(id, null)
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                // Fraction between 0 and 1, for example 512 of 2048 bytes gives 0.25. When both
                // values are zero the result is NaN and is not reported.
                val progress = bytesCurrent.toFloat() / bytesTotal.toFloat()
                if (!progress.isNaN()) {
                    listener.onProgress(progress)
                }
            }

            override fun onError(id: Int, ex: Exception) {
                listener.onError(id, ex)
                // The id is kept after an error so that the next call resumes the transfer.
                AppPreferences.setAwsValue(fileId, id)
            }
        })
    }
}
