/*
 * Downloads a list of files one after another on an AsyncTask and reports one result per campaign
 * through OnLoadingCallback on the main thread. doInBackground walks the jobs in order: a file
 * that already exists is checked with a HEAD request against the server's hash, and a missing or
 * mismatched file is fetched with a GET. The first status other than OK stops the loop. The
 * expected hash is the ETag header when it is an MD5, otherwise the job's own hash. Progress
 * fields are volatile so another thread can read them while the download runs.
 */
package games.my.mrgs.showcase.internal.data

import android.os.AsyncTask
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.showcase.internal.metrics.AdsMetrics
import games.my.mrgs.showcase.internal.utils.LinkUtils
import games.my.mrgs.utils.MRGSFileManager
import games.my.mrgs.utils.MRGSStreamUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * @suppress
 */
class FileLoader {

    /**
     * hash is the expected MD5, used only when the server sends no usable ETag; it may be null.
     */
    class Job(val url: String, val file: File, val hash: String?)

    /**
     * downloadFile maps outcomes to these values: a non-200 response gives INVALID_REQUEST, a hash
     * mismatch gives BROKEN_FILE, FileNotFoundException gives STORAGE_ERROR and any other
     * IOException, including cancellation, gives NO_CONNECTION.
     */
    enum class LoadingStatus {
        OK,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        BROKEN_FILE
    }

    /**
     * One of these is invoked per task, from onPostExecute or onCancelled, with the campaignId the
     * task was created with.
     */
    interface OnLoadingCallback {
        fun onContentLoaded(campaignId: String)
        fun onContentLoadingFailed(campaignId: String, error: LoadingStatus)
        fun onContentLoadingCanceled(campaignId: String)
    }

    /**
     * sslSocketFactory is applied only to HTTPS connections; the companion factory methods never
     * pass one.
     */
    class LoadingTask(
        private val campaignId: String,
        private val jobs: List<Job>,
        private val callback: OnLoadingCallback,
        private val sslSocketFactory: SSLSocketFactory? = null
    ) : AsyncTask<Unit, Unit, LoadingStatus>() {

        /**
         * Shared by all jobs of the task; extractHash clears it first so one job's hash is never
         * compared with another file.
         */
        private var eTag: String? = null

        /**
         * Size of the file currently downloading, from the content-length header; -1 before any
         * download or when the header is missing or not a number.
         */
        @Volatile
        var contentLength: Long = -1
            private set

        /**
         * Bytes written so far for the current file; reset to 0 at the start of each download.
         */
        @Volatile
        var contentLoadedLength: Long = -1
            private set

        /**
         * Zero-based index of the job being processed, -1 before start; with jobSize it gives
         * overall progress, e.g. index 1 of 3 means the second file.
         */
        @Volatile
        var jobIndex: Int = -1
            private set

        val jobSize = jobs.size

        override fun doInBackground(vararg params: Unit): LoadingStatus {
            for (index in jobs.indices) {
                jobIndex = index
                val job = jobs[index]
                // existsAndValid returns false on any doubt (missing file, non-200 HEAD, mismatch
                // or I/O error), so the file is then downloaded again.
                if (!existsAndValid(job)) {
                    val status = downloadFile(job)
                    if (status != LoadingStatus.OK) {
                        return status
                    }
                }
            }
            return LoadingStatus.OK
        }

        private fun existsAndValid(job: Job): Boolean {
            var connection: HttpURLConnection? = null
            try {
                if (!job.file.exists()) {
                    MRGSLog.d("$TAG advert is not exist for ${job.url} at path ${job.file.absolutePath}")
                    return false
                }

                // The method must be set before responseCode is read, because reading it opens the
                // connection.
                connection = openConnection(job.url)
                connection.requestMethod = "HEAD"
                MRGSLog.d("$TAG request hash by url: ${connection.url}")
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    extractHash(connection)

                    val localHash = MRGS.md5File(job.file.absolutePath)
                    // For example, an ETag header of "\"abc\"" yields the remote hash abc if it
                    // passes the MD5 check; with no ETag, job.hash is used.
                    val remoteHash = if (eTag.isNullOrEmpty()) job.hash else eTag
                    if (localHash == remoteHash) {
                        MRGSLog.d("$TAG skip download advert cause it's already downloaded and hash file equals")
                        return true
                    }

                    MRGSLog.d("$TAG advert file is broken cause: local hash file not equals")
                    AdsMetrics.localHashCheckingError(campaignId)
                    // The mismatched file is removed here; after a non-200 HEAD the file is kept
                    // but still overwritten by the download that follows.
                    MRGSFileManager.deleteFileSilently(job.file)
                } else {
                    MRGSLog.d("$TAG couldn't request hash ${job.url}, cause: code - ${connection.responseCode}, message - ${connection.responseMessage}")
                }
            } catch (ex: FileNotFoundException) {
                MRGSLog.d("$TAG existsAndValid failed, cause: ${ex.message}")
            } catch (ex: IOException) {
                MRGSLog.d("$TAG existsAndValid failed, cause: ${ex.message}")
            } finally {
                connection?.disconnect()
            }
            return false
        }

        private fun downloadFile(job: Job): LoadingStatus {
            MRGSLog.d("$TAG started loading file from ${job.url} at ${job.file.absolutePath}")
            var connection: HttpURLConnection? = null
            try {
                connection = openConnection(job.url)
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    extractHash(connection)
                    // Cancellation during extractFile arrives as an IOException, so the partial
                    // file is deleted and NO_CONNECTION is returned.
                    extractFile(connection, job.file)

                    val localHash = MRGS.md5File(job.file.absolutePath)
                    val remoteHash = if (eTag.isNullOrEmpty()) job.hash else eTag
                    if (localHash != remoteHash) {
                        MRGSLog.d("$TAG advert file broken cause: hash file not equals")
                        AdsMetrics.hashCheckingError(campaignId)
                        MRGSFileManager.deleteFileSilently(job.file)
                        return LoadingStatus.BROKEN_FILE
                    }
                    if (!remoteHash.isNullOrEmpty()) {
                        // The hash is stored beside the file, e.g. banner.png gets banner.png.md5
                        // in the same directory, only when a hash is known.
                        File(job.file.parent, "${job.file.name}.md5").writeText(remoteHash)
                    }
                    return LoadingStatus.OK
                }
                MRGSLog.d("$TAG couldn't download ${job.url}, cause: code - ${connection.responseCode}, message - ${connection.responseMessage}")
                return LoadingStatus.INVALID_REQUEST
            } catch (ex: FileNotFoundException) {
                MRGSLog.d("$TAG downloadFile failed, cause: ${ex.message}")
                return LoadingStatus.STORAGE_ERROR
            } catch (ex: IOException) {
                MRGSLog.d("$TAG downloadFile failed, cause: ${ex.message}")
                MRGSFileManager.deleteFileSilently(job.file)
                return LoadingStatus.NO_CONNECTION
            } finally {
                connection?.disconnect()
            }
        }

        /**
         * A link that fails validation is treated as relative and prefixed with the service host,
         * e.g. "/ads/a.png" becomes mrgsHost + "/ads/a.png".
         */
        private fun openConnection(link: String): HttpURLConnection {
            val mrgService = MRGService.getInstance() as MRGServiceImpl
            val url = if (LinkUtils.validateLink(link)) {
                URL(link)
            } else {
                URL(mrgService.getHost().mrgsHost + link)
            }
            // openConnection does not connect yet, so the socket factory set here takes effect for
            // the request.
            return url.openConnection().also {
                sslSocketFactory?.let { socketFactory ->
                    if (it is HttpsURLConnection) {
                        it.sslSocketFactory = socketFactory
                    }
                }
            } as HttpURLConnection
        }

        private fun extractHash(connection: HttpURLConnection) {
            // A hash taken from a previous job must not be compared with this one
            eTag = null
            // removeSurrounding strips the quotes only when both ends have one, turning "\"abc\""
            // into abc.
            val hashLink = connection.getHeaderField("ETag")?.removeSurrounding("\"")
            MRGSLog.d("$TAG ETag: $hashLink")

            if (hashLink.isNullOrEmpty()) {
                MRGSLog.d("$TAG couldn't extract hash cause ETag is null")
                return
            }

            if (!MRGS.isMd5Hash(hashLink)) {
                MRGSLog.d("$TAG ETag is not an md5 and won't be used")
                return
            }

            eTag = hashLink
        }

        private fun extractFile(connection: HttpURLConnection, toFile: File) {
            val parent = toFile.parentFile
            parent?.mkdirs()

            contentLoadedLength = 0L
            // For example, a header value of "2048" gives 2048, while a missing or non-numeric
            // value gives -1.
            contentLength = connection.getHeaderField("content-length")?.toLongOrNull() ?: -1L
            // Cancellation is checked once per 1024-byte chunk.
            val buffer = ByteArray(1024)
            var outputStream: FileOutputStream? = null
            var inputStream: InputStream? = null
            try {
                inputStream = connection.inputStream
                outputStream = FileOutputStream(toFile)
                var readByteCount = inputStream.read(buffer)

                while (readByteCount != -1) {
                    // Throwing makes downloadFile delete the partial file; AsyncTask then calls
                    // onCancelled instead of onPostExecute.
                    if (isCancelled) {
                        throw IOException("Task was canceled")
                    }
                    contentLoadedLength += readByteCount
                    outputStream.write(buffer, 0, readByteCount)
                    readByteCount = inputStream.read(buffer)
                }
                outputStream.flush()
            } finally {
                MRGSStreamUtils.closeSilently(outputStream)
                MRGSStreamUtils.closeSilently(inputStream)
            }
        }

        override fun onPostExecute(status: LoadingStatus) {
            // A cancelled task is reported as canceled even if the returned status is OK.
            if (isCancelled) {
                callback.onContentLoadingCanceled(campaignId)
            } else if (status == LoadingStatus.OK) {
                callback.onContentLoaded(campaignId)
            } else {
                callback.onContentLoadingFailed(campaignId, status)
            }
        }

        override fun onCancelled(result: LoadingStatus?) {
            // The partial result is ignored; cancellation is reported without a status.
            callback.onContentLoadingCanceled(campaignId)
        }
    }

    companion object {

        private val TAG: String = FileLoader::class.java.name

        /**
         * Creates a task that downloads a file from url and saves it at the path of the job.
         * @param campaignId id of campaign to easily determine what file was downloaded after receiving callback
         * @param job job file that should be downloaded
         * @param callback callback for loading
         */
        @JvmStatic
        fun loadFile(campaignId: String, job: Job, callback: OnLoadingCallback): LoadingTask {
            // Wraps the single job in a one-element list so both overloads share the same task.
            return loadFile(campaignId, listOf(job), callback)
        }

        /**
         * Creates a task that downloads files from url and saves them at the paths of the jobs.
         * @param campaignId id of campaign to easily determine what file was downloaded after receiving callback
         * @param jobs job files that should be downloaded one by one
         * @param callback callback for loading
         */
        @JvmStatic
        fun loadFile(campaignId: String, jobs: List<Job>, callback: OnLoadingCallback): LoadingTask {
            // The task is only created; the caller must execute it and may cancel it.
            return LoadingTask(campaignId, jobs, callback)
        }
    }
}
