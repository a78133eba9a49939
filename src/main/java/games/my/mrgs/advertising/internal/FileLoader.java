/*
 * Downloads a campaign's files on a background AsyncTask and reports one LoadingStatus to a
 * delegate on the main thread. A copy already on disk is reused when its MD5 matches the server's
 * ETag or the job's expected hash. Each Job pairs a link, either absolute or relative to the MRGS
 * host, with a target file and an expected hash. Jobs run in list order, and the first failed
 * download stops the rest. ZipLoadingTask runs the same download pass and then unpacks each .zip
 * job next to the archive.
 */
package games.my.mrgs.advertising.internal;

import android.os.AsyncTask;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FileLoader {
    /**
     * onPostExecute calls one of these per task run, and only when a non-null delegate was given.
     */
    public interface FileLoadingDelegate {
        void onContentLoaded(String campaignId);
        void onContentLoadingFailed(String campaignId, LoadingStatus status);
    }

    public static class Job {
        final File data;
        final String link;
        final String hash;
        final boolean isHashCheckDisabled;

        public Job(String aLink, File aData, String aHash) {
            link = aLink;
            data = aData;
            hash = aHash;
            isHashCheckDisabled = false;
        }

        /**
         * With aHashCheckDisabled true, an existing file counts as valid without a network
         * request, and a download is accepted without comparing hashes.
         */
        public Job(String aLink, File aData, String aHash, boolean aHashCheckDisabled) {
            link = aLink;
            data = aData;
            hash = aHash;
            isHashCheckDisabled = aHashCheckDisabled;
        }
    }

    public static class LoadingTask extends AsyncTask<Void, Void, LoadingStatus> {
        private static final String TAG = "LoadingTask";
        private static final String E_TAG = "ETag";

        protected final List<Job> _data;
        protected final String _campaignId;
        private final FileLoadingDelegate _delegate;

        public LoadingTask(String campaignId, List<Job> data, FileLoadingDelegate delegate) {
            this._data = data;
            this._campaignId = campaignId;
            this._delegate = delegate;
        }

        @Override
        protected LoadingStatus doInBackground(Void... params) {
            // Starting at OK means an empty job list finishes as OK and the delegate is told the
            // content loaded.
            LoadingStatus status = LoadingStatus.OK;

            for (Job job : _data) {
                // exists returns a non-OK status for a missing file, a hash mismatch, an HTTP
                // error or an I/O failure; each of these leads to a fresh download rather than an
                // immediate failure.
                status = exists(job.link, job.data, job.hash, job.isHashCheckDisabled);

                // already present and valid, go on with the next job
                if (status == LoadingStatus.OK) {
                    continue;
                }

                status = downloadFile(job.link, job.data, job.hash, job.isHashCheckDisabled);

                if (status != LoadingStatus.OK) {
                    // The first failing download ends the pass with its status. Example: jobs A
                    // (valid on disk), B (download gives NO_CONNECTION), C: the task returns
                    // NO_CONNECTION and C is never attempted.
                    break;
                }
            }

            return status;
        }

        private HttpURLConnection openConnection(String link) throws IOException {
            MRGServiceImpl mrgServiceImpl = (MRGServiceImpl) MRGService.getInstance();

            URL url;

            // Links that pass validateLink are used as given; any other link is appended to the
            // host string from getHost().getMRGSHost().
            if (MRGSAdvertisingUtils.validateLink(link)) {
                url = new URL(link);
            } else {
                url = new URL(mrgServiceImpl.getHost().getMRGSHost() + link);
            }

            return (HttpURLConnection) url.openConnection();
        }

        private LoadingStatus exists(String link, File file, String hash, boolean isHashCheckDisabled) {
            try {

                if (!file.exists()) {
                    String message = "file is not exist for link: " + link + " at path " + file.getAbsolutePath();

                    MRGSLog.d(TAG + "#exists failed, cause: " + message);

                    return LoadingStatus.BROKEN_FILE;
                }

                if (isHashCheckDisabled) {
                    MRGSLog.d(TAG + "#exists - checking hashes is disabled. Consider that file is correct.");
                    return LoadingStatus.OK;
                }

                HttpURLConnection connection = openConnection(link);
                // HEAD returns only the headers, so the ETag can be compared without downloading
                // the body again.
                connection.setRequestMethod("HEAD");

                MRGSLog.d(TAG + "#exists request hash by url: " + connection.getURL());

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (checkFileHash(file, hash, extractHash(connection))) {
                        MRGSLog.d(TAG + "#exists skip downloading cause, file is already downloaded and hashes are equals.");

                        return LoadingStatus.OK;
                    } else {
                        AdvertisingMetrics.localHashCheckingError(_campaignId);

                        MRGSLog.d(TAG + "#exists failed, cause: file is broken, hashes are not equals.");

                        return LoadingStatus.BROKEN_FILE;
                    }
                } else {
                    String message = "http error - " + connection.getResponseMessage();

                    MRGSLog.d(TAG + "#exists failed, cause: " + message);

                    return LoadingStatus.INVALID_REQUEST;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();

                return LoadingStatus.NO_CONNECTION;
            }
        }

        protected LoadingStatus downloadFile(String link, File file, String hash, boolean isHashCheckDisabled) {
            try {
                MRGSLog.d(TAG + "#dowload - loading content from url: " + link + " at path " + file.getAbsolutePath());

                HttpURLConnection connection = openConnection(link);

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The ETag is read before the body is streamed. Leaving it null when checks
                    // are disabled is harmless, because the comparison below is skipped in that
                    // case.
                    String extractedHash = !isHashCheckDisabled ? extractHash(connection) : null;

                    // Writes the response body over the target file, creating its parent folders
                    // if needed.
                    extractFile(connection, file);

                    MRGSLog.d(TAG + " saved content from url: " + connection.getURL() + " at path " + file.getAbsolutePath());

                    if (!isHashCheckDisabled && !checkFileHash(file, hash, extractedHash)) {
                        AdvertisingMetrics.hashCheckingError(_campaignId);

                        String message = "hashes are not equals.";

                        MRGSLog.d(TAG + "#dowload failed, cause: " + message);

                        return LoadingStatus.BROKEN_FILE;
                    } else {
                        MRGSLog.d(TAG + "#dowload success: file has been downloaded successfully.");

                        return LoadingStatus.OK;
                    }
                } else {
                    MRGSLog.d(TAG + " cannot download file cause: " + connection.getResponseMessage());

                    return LoadingStatus.INVALID_REQUEST;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();

                return LoadingStatus.NO_CONNECTION;
            }
        }

        /**
         * Returns the ETag as an MD5 string with surrounding quotes removed, or null if the header
         * is absent, malformed or not an MD5 hash.
         */
        private String extractHash(HttpURLConnection connection) {
            String eTag = connection.getHeaderField(E_TAG);

            if (MRGSStringUtils.isEmpty(eTag)) {
                MRGSLog.d(TAG + " cannot extract hash cause ETag is null");

                return null;
            }

            MRGSLog.d(TAG + " ETag: " + eTag);

            int l = eTag.length();

            // One leading and one trailing quote are stripped. For a 34-character quoted ETag this
            // gives start 1 and end 33, which leaves the inner 32 characters.
            int start = (eTag.startsWith("\"")) ? 1 : 0;
            int end = (eTag.endsWith("\"")) ? l - 1 : l;

            try {
                eTag = eTag.substring(start, end);
            } catch (IndexOutOfBoundsException e) {
                MRGSLog.d(TAG + " hash substring failed: " + eTag);

                return null;
            }

            if (MRGS.isMd5Hash(eTag)) {
                MRGSLog.d(TAG + " hash from ETag: " + eTag);

                return eTag;
            } else {
                MRGSLog.d(TAG + " ETag is broken: " + eTag);

                return null;
            }
        }

        private void extractFile(HttpURLConnection connection, File file) throws IOException {
            // The mkdirs result is ignored; if the folder still cannot be created,
            // FileOutputStream throws FileNotFoundException, which callers map to STORAGE_ERROR.
            file.getParentFile().mkdirs();

            // The nested finally blocks close the input stream and then the output stream, even
            // when the copy throws.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));

            try {
                InputStream in = connection.getInputStream();

                try {
                    MRGSStreamUtils.copy(in, out);

                    out.flush();
                } finally {
                    in.close();
                }
            } finally {
                out.close();
            }
        }

        private boolean checkFileHash(File file, String fileHash, String extractedHash) {
            String downloadedHash = MRGS.md5File(file.getAbsolutePath());

            // The server's ETag hash takes priority; the job's hash is used only when no usable
            // ETag was extracted.
            String hash = MRGSStringUtils.isNotEmpty(extractedHash) ? extractedHash : fileHash;

            // When neither hash is available, hash is null, and equals(null) is false, so the file
            // is treated as broken.
            return downloadedHash.equals(hash);
        }

        @Override
        protected void onPostExecute(LoadingStatus status) {
            if (_delegate != null) {
                if (status == LoadingStatus.OK) {
                    _delegate.onContentLoaded(_campaignId);
                } else {
                    _delegate.onContentLoadingFailed(_campaignId, status);
                }
            }
        }
    }

    public static class ZipLoadingTask extends LoadingTask {
        private static final String ZIP_EXT = ".zip";

        public ZipLoadingTask(String campaignId, List<Job> data, FileLoadingDelegate delegate) {
            super(campaignId, data, delegate);
        }

        @Override
        protected LoadingStatus doInBackground(Void... params) {
            // Archives are unpacked only after every job's file is in place; any download failure
            // is returned unchanged.
            LoadingStatus status = super.doInBackground(params);

            if (status != LoadingStatus.OK) {
                return status;
            }

            boolean isSuccess = true;

            for (Job job : _data) {
                if (job.data.getName().endsWith(ZIP_EXT)) {
                    String path = job.data.getParentFile().getAbsolutePath();
                    // The &= keeps the loop going after a failed archive, so every .zip is
                    // attempted, and any single failure makes the result BROKEN_FILE.
                    isSuccess &= ZipExtractor.unpackZip(path, job.data);
                }
            }

            if (isSuccess) {
                return LoadingStatus.OK;
            } else {
                AdvertisingMetrics.zipExtractError(_campaignId);

                return LoadingStatus.BROKEN_FILE;
            }
        }
    }

    /**
     * The tasks in this class return only OK, STORAGE_ERROR, NO_CONNECTION, INVALID_REQUEST and
     * BROKEN_FILE.
     */
    public enum LoadingStatus {
        OK,
        INCORRECT_PARAMS,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        SERVER_ERROR,
        BROKEN_FILE,
        INVALID_LINK
    }
}
