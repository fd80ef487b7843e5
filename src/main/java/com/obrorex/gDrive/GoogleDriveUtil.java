/*
 * Uploads, downloads and deletes Google Drive files over the Drive v3 REST API from an Android
 * app, fetching a new access token before each operation by posting a fixed refresh token to the
 * token endpoint. The public upload, download and delete methods let an instance run one operation
 * at a time, tracked in curState. Each does its HTTP work on a new thread and posts progress and
 * the result to the main looper, where the state goes back to IDLE. Uploads of at most 256 KiB use
 * two requests: create the file, then PATCH its content. Larger files open a resumable session and
 * PUT 512 KiB chunks. cancel sets a flag that the download read loop and the chunk loop poll, and
 * outcomes are int codes with 0 for success and negative values for failures.
 */
package com.obrorex.gDrive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.log.LogSystem;
import com.obrorex.support.http.HttpUtil;
import com.obrorex.util.StrUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResultCodes to use its ERR_CANCELLED_BY_USER constant; the other result codes here
 * are literal negatives. accessToken and the URL constants are static, so every instance and the
 * static download share them.
 */
public class GoogleDriveUtil implements ResultCodes {
    private final static String TAG = "GoogleDriveUtil";
    /**
     * IDLE admits a new call. The other three values are set on the caller's thread by the
     * starting method and cleared back to IDLE only by a Runnable posted to the main looper.
     */
    private enum GD_STATE {
        IDLE, DOWNLOAD, UPLOAD, DELETE
    }

    private Context context;
    /**
     * Bound to the main looper so listener callbacks and the return to IDLE run on the UI thread,
     * even though the HTTP work runs on a worker thread.
     */
    private Handler mainHandler;

    private GD_STATE curState;
    /**
     * Set by cancel on the caller's thread and read by worker threads. It is polled only between
     * download reads and before each upload chunk, so a small-file upload goes on to the end after
     * cancel.
     */
    private boolean isCancelAction;

    /**
     * These three values form the body of the token refresh request in renewAccessToken.
     */
    private final static String OBROREX_CLIENT_ID = "YOUR_CLIENT_ID";
    private final static String OBROREX_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private final static String OBROREX_REFRESH_TOKEN = "YOUR_REFRESH_TOKEN";

    /**
     * Both endpoints can be replaced through JVM system properties, read once when the class
     * loads; API paths are appended to GOOGLE_API_URL.
     */
    private final static String GOOGLE_API_URL = System.getProperty("omi.googleApiUrl", "https://www.googleapis.com");
    private final static String GOOGLE_TOKEN_URL = System.getProperty("omi.googleTokenUrl", "https://accounts.google.com/o/oauth2/token");

    /**
     * Size of the chunk buffer for the resumable upload, 524288 bytes, so no single PUT carries
     * more than this.
     */
    private final static int MAX_UPLOAD_LENGTH = 512 * 1024;

    /**
     * Overwritten by each renewAccessToken call and read by the requests that follow it;
     * operations from different instances, or the static download, all use whichever value was
     * written last.
     */
    private static String accessToken = null;

    /**
     * The handler targets the main looper explicitly, so construction does not depend on the
     * calling thread's looper.
     */
    public GoogleDriveUtil(Context context) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        curState = GD_STATE.IDLE;
        isCancelAction = false;
    }

    /**
     * Drops the stored Context reference; state, handler and any running worker thread are left as
     * they are.
     */
    public void releaseResource() {
        context = null;
    }

    /**
     * Returns at once and reports the outcome through listener.uploadResult on the main thread. A
     * call made while another operation is running is only logged and gets no callback; listener
     * may be null.
     */
    public void upload(final File file, final String fileName, final GDUploadListener listener) {
        if (curState != GD_STATE.IDLE) {
            LogSystem.e(TAG, "Can not upload, state not correct, current state:" + curState);
            return;
        }

        // Set before the thread starts, so a second call made right after this one is already
        // rejected.
        curState = GD_STATE.UPLOAD;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 262144 bytes or fewer take the two-request path. For example, a 262144-byte file
                // goes small, while a 262145-byte file goes through the resumable chunk loop.
                if (file.length() <= 256 * 1024) {
                    _uploadSmallFile(file, fileName, listener);
                } else {
                    _uploadLargeFile(file, fileName, listener);
                }

                // Cleared on the worker thread once the upload method returns, separately from the
                // main-thread Runnable in handleUploadResult that resets curState.
                isCancelAction = false;
            }
        }).start();
    }

    /**
     * fileId is placed in the URL path as given. Result 0, a negative error code or
     * ERR_CANCELLED_BY_USER reaches listener.downloadResult on the main thread.
     */
    public void download(final String fileId, final String savePath, final GDDownloadListener listener) {
        if (curState != GD_STATE.IDLE) {
            LogSystem.e(TAG, "Can not download, state not correct, current state:" + curState);
            return;
        }

        curState = GD_STATE.DOWNLOAD;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int ret = _download(fileId, savePath, listener);
                // The result travels to the main thread so the callback and the state reset happen
                // together.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reset before the callback, so a listener that starts a new operation
                        // inside downloadResult finds the instance IDLE.
                        curState = GD_STATE.IDLE;
                        if (listener != null) {
                            listener.downloadResult(ret);
                        }

                        isCancelAction = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Only raises the flag; it does nothing while IDLE or DELETE, and the running operation
     * reports the cancellation through its own result callback.
     */
    public void cancel() {
        if (curState == GD_STATE.DOWNLOAD || curState == GD_STATE.UPLOAD) {
            isCancelAction = true;
        }
    }

    /**
     * Result 0 means the server answered 200 or 204. Unlike upload and download, this path never
     * clears isCancelAction.
     */
    public void delete(final String fileId, final GDDeleteListener listener) {
        if (curState != GD_STATE.IDLE) {
            LogSystem.e(TAG, "Can not delete, state not correct, current state:" + curState);
            return;
        }

        curState = GD_STATE.DELETE;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int ret = _delete(fileId);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same ordering as download: the state is IDLE before deleteResult runs.
                        curState = GD_STATE.IDLE;
                        if (listener != null) {
                            listener.deleteResult(ret);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * First a POST of JSON metadata creates an empty file and returns its id. Then a PATCH to the
     * media upload endpoint sends the whole file as one body. Each handled outcome posts one
     * result through handleUploadResult, which also returns the state to IDLE.
     */
    private void _uploadSmallFile(File file, String fileName, final GDUploadListener listener) {
        String sUrl;
        String fileId;
        int result;

        // A fresh token for this upload; a failure code is passed straight to the listener as the
        // upload result.
        result = renewAccessToken();
        if (result < 0) {
            handleUploadResult(listener, result, null);
            return;
        }

        HttpsURLConnection connection = null;

        // Create file first
        try {
            sUrl = GOOGLE_API_URL + "/drive/v3/files";
            URL url = new URL(sUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            JSONObject jsonObject = new JSONObject();
            // The name is URL-encoded before going into the JSON, so for example "a b.txt" is sent
            // as "a+b.txt".
            jsonObject.put("name", URLEncoder.encode(fileName, "UTF-8"));

            OutputStream out;
            out = connection.getOutputStream();
            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android, matching
                // the declared Content-Type.
                out.write(jsonObject.toString().getBytes());
            } catch (FileNotFoundException e) {
                handleUploadResult(listener, -40, null);
                return;
            }
            out.close();

            // Parse json
            int responseCode = connection.getResponseCode();
            // Any status other than 200 gives -20000001. A 403 differs only in its log line, and
            // the error body is read just for logging.
            if (responseCode != 200) {
                if (responseCode == 403) {
                    LogSystem.e(TAG, "HTTP error 403.");
                    String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                    LogSystem.e(TAG, errorResponse);

                    handleUploadResult(listener, -20000001, null);
                    return;
                } else{
                    LogSystem.e(TAG, "HTTP rsponse code error, error code = " + responseCode + "!");
                    String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                    LogSystem.e(TAG, errorResponse);

                    handleUploadResult(listener, -20000001, null);
                    return;
                }
            }

            // The creation reply must contain an "id"; a missing id or unparseable JSON gives -2.
            String httpResponse = HttpUtil.readAllResult(connection.getInputStream());
            try {
                JSONObject fileCreated = new JSONObject(httpResponse);
                if (!fileCreated.has("id")) {
                    handleUploadResult(listener, -2, null);
                    return;
                }

                fileId = fileCreated.get("id").toString();
            } catch (JSONException e) {
                LogSystem.e(TAG, "Cannot JSON parse to get albums information!", e);
                handleUploadResult(listener, -2, null);
                return;
            }
        } catch (MalformedURLException e) {
            // Real shouldn't be happen
            handleUploadResult(listener, -2, null);
            return;
        } catch (UnsupportedEncodingException e) {
            // Real shouldn't be happen
            LogSystem.e(TAG, "Cannot URL encode, no idea why!", e);
            handleUploadResult(listener, -2, null);
            return;
        } catch (JSONException e) {
            // Real shouldn't be happen
            LogSystem.e(TAG, "Cannot JSON parse to get albums information!", e);
            handleUploadResult(listener, -2, null);
            return;
        } catch (ConnectException e) {
            handleUploadResult(listener, -20000002, null);
            return;
        } catch (IOException e) {
            LogSystem.e(TAG, e.toString());
            LogSystem.e(TAG, e.getMessage());

            handleUploadResult(listener, -3, null);
            return;
        } finally {
            // Runs on every exit from the creation step, including the early returns, so the
            // content step always opens a new connection.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Upload file content
        try {
            // The id from the creation step selects the file whose content this PATCH fills in.
            sUrl = GOOGLE_API_URL + "/upload/drive/v3/files/" + fileId + "?uploadType=media";

            URL url = new URL(sUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);

            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("content-type", "application/octet-stream");

            connection.setRequestMethod("PATCH");

            FileInputStream fileReader = new FileInputStream(file);

            OutputStream out;
            out = connection.getOutputStream();

            // Copies the file in reads of up to 10000 bytes; the loop ends when read returns 0 or
            // -1.
            byte[] buffer = new byte[10000];
            try {
                BufferedInputStream fileIn = new BufferedInputStream(fileReader);
                int n;
                while ((n = fileIn.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                fileIn.close();
            } catch (FileNotFoundException e) {
                handleUploadResult(listener, -40, null);
                return;
            }
            out.close();

            // The connection is already open from getOutputStream; getResponseCode then waits for
            // the server's reply.
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; any other status gives -20000001, with the error body
            // logged.
            if (responseCode != 200) {
                if (responseCode == 403) {
                    LogSystem.e(TAG, "HTTP error 403.");
                    String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                    LogSystem.e(TAG, errorResponse);

                    handleUploadResult(listener, -20000001, null);
                } else{
                    LogSystem.e(TAG, "HTTP rsponse code error, error code = " + responseCode + "!");
                    String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                    LogSystem.e(TAG, errorResponse);

                    handleUploadResult(listener, -20000001, null);
                }
                return;
            }

            // Finally complete
            handleUploadResult(listener, 0, fileId);
        } catch (MalformedURLException e) {
            // Real shouldn't be happen
            handleUploadResult(listener, -2, null);
        } catch (UnsupportedEncodingException e) {
            // Real shouldn't be happen
            LogSystem.e(TAG, "Cannot URL encode, no idea why!", e);
            handleUploadResult(listener, -2, null);
        } catch (ConnectException e) {
            handleUploadResult(listener, -20000002, null);
        } catch (IOException e) {
            LogSystem.e(TAG, e.toString());
            LogSystem.e(TAG, e.getMessage());

            handleUploadResult(listener, -3, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Works in three stages. A POST with uploadType=resumable creates the file and returns its id.
     * A bodyless PATCH to the upload endpoint for that id then opens a session, whose address
     * comes back in the Location header. Finally the file goes out in PUTs of up to
     * MAX_UPLOAD_LENGTH bytes, each with a Content-Range, until the server answers 200.
     * Cancellation is polled before each chunk.
     */
    private void _uploadLargeFile(File file, String fileName, final GDUploadListener listener) {
        String sUrl;
        String fileId;
        String uploadPath;
        int result;

        result = renewAccessToken();
        // renewAccessToken returns only 0 or a negative code, so this test matches the < 0 checks
        // in the other methods.
        if (result != 0) {
            handleUploadResult(listener, result, null);
            return;
        }

        HttpsURLConnection connection = null;

        // Create file first
        try {
            sUrl = GOOGLE_API_URL + "/drive/v3/files?uploadType=resumable";
            URL url = new URL(sUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", URLEncoder.encode(fileName, "UTF-8"));

            OutputStream out;
            out = connection.getOutputStream();
            try {
                out.write(jsonObject.toString().getBytes());
            } catch (FileNotFoundException e) {
                handleUploadResult(listener, -40, null);
                return;
            }
            out.close();

            // Parse json
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Unlike the small path, 403 has no separate branch here; any non-200 status gives
            // -20000001.
            if (responseCode != 200) {
                LogSystem.e(TAG, "HTTP rsponse code error, error code = " + responseCode + "!");
                String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                LogSystem.e(TAG, errorResponse);

                handleUploadResult(listener, -20000001, null);
                return;
            }

            String httpResponse = HttpUtil.readAllResult(connection.getInputStream());
            try {
                JSONObject fileCreated = new JSONObject(httpResponse);
                if (!fileCreated.has("id")) {
                    handleUploadResult(listener, -2, null);
                    return;
                }

                fileId = fileCreated.get("id").toString();

                // Disconnect first
                connection.disconnect();
            } catch (JSONException e) {
                LogSystem.e(TAG, "Cannot JSON parse to get albums information!", e);
                handleUploadResult(listener, -2, null);
                return;
            }
        } catch (MalformedURLException e) {
            handleUploadResult(listener, -2, null);
            return;
        } catch (UnsupportedEncodingException e) {
            // Real shouldn't be happen
            LogSystem.e(TAG, "Cannot URL encode, no idea why!", e);
            handleUploadResult(listener, -2, null);
            return;
        } catch (JSONException e) {
            // Real shouldn't be happen
            LogSystem.e(TAG, "Cannot JSON parse to get albums information!", e);
            handleUploadResult(listener, -2, null);
            return;
        } catch (ConnectException e) {
            handleUploadResult(listener, -20000002, null);
            return;
        } catch (IOException e) {
            LogSystem.e(TAG, e.toString());
            LogSystem.e(TAG, e.getMessage());

            handleUploadResult(listener, -3, null);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Prepare to upload
        try {
            // Sends no body; it only starts a resumable session for the file id created above.
            sUrl = GOOGLE_API_URL + "/upload/drive/v3/files/" + fileId + "?uploadType=resumable";
            URL url = new URL(sUrl);

            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);

            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("content-type", "application/json; charset=UTF-8");
            connection.setRequestMethod("PATCH");

            // Finalize connection
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                LogSystem.e(TAG, "HTTP rsponse code error, error code = " + responseCode + "!");
                String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                LogSystem.e(TAG, errorResponse);

                handleUploadResult(listener, -20000001, null);
                return;
            }

            // The session address. Every chunk PUT is sent to it, and without it the upload stops
            // with -7.
            uploadPath = connection.getHeaderField("Location");
            if (!StrUtil.isValid(uploadPath)) {
                LogSystem.e(TAG, "Can not find uploadPath?");
                handleUploadResult(listener, -7, null);
                return;
            }

            // Disconnect first
            connection.disconnect();
        } catch (MalformedURLException e) {
            handleUploadResult(listener, -2, null);
            return;
        } catch (UnsupportedEncodingException e) {
            // Real shouldn't be happen
            LogSystem.e(TAG, "Cannot URL encode, no idea why!", e);
            handleUploadResult(listener, -2, null);
            return;
        } catch (ConnectException e) {
            handleUploadResult(listener, -20000002, null);
            return;
        } catch (IOException e) {
            LogSystem.e(TAG, e.toString());
            LogSystem.e(TAG, e.getMessage());

            handleUploadResult(listener, -3, null);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Try to upload the file
        BufferedInputStream inputStream = null;
        // offset is the index of the next byte to send and contentLength is the number of bytes
        // still unsent; both move by bytesRead after each 308 reply.
        long offset = 0;
        long contentLength = file.length();
        // One buffer is reused for every chunk, so memory use stays fixed whatever the file size.
        byte[] buffer = new byte[MAX_UPLOAD_LENGTH];

        try {
            // A missing file at this point reports -3, not the -40 used when writing to a
            // connection fails.
            inputStream = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            LogSystem.e(TAG, e.toString());
            LogSystem.e(TAG, e.getMessage());

            handleUploadResult(listener, -3, null);
            return;
        }

        try {
            // For a 1200000-byte file the chunks are 524288, 524288 and 151424 bytes, with ranges
            // 0-524287, 524288-1048575 and 1048576-1199999. The first two are answered 308 and the
            // last 200.
            while (contentLength > 0) {
                // Check whether cancelled
                if (isCancelAction) {
                    // Posted before the delete below, and the main looper runs posts in order. So
                    // curState is already IDLE when delete checks it, and the partly uploaded file
                    // is removed with no listener.
                    handleUploadResult(listener, ERR_CANCELLED_BY_USER, null);

                    // Delete it and ignore delete result.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            delete(fileId, null);
                        }
                    });

                    return;
                }

                // Read part of data from file and then upload
                try {
                    int bytesRead = inputStream.read(buffer);
                    // A read of zero or fewer bytes while contentLength is still positive is
                    // treated as a read error and ends the upload with -7.
                    if (bytesRead <= 0) {
                        LogSystem.e(TAG, "Read file error?");
                        handleUploadResult(listener, -7, null);
                        return;
                    }

                    // Upload it
                    URL url = new URL(uploadPath);
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    // Each chunk opens its own connection to the session address.
                    connection.setRequestProperty("Content-Length", String.valueOf(bytesRead));
                    // Ranges are inclusive: a 524288-byte chunk at offset 0 is sent as "bytes
                    // 0-524287/1200000". These PUTs carry no Authorization header; the session
                    // address alone identifies the upload.
                    connection.setRequestProperty("Content-Range", String.format("bytes %d-%d/%d",
                                                                                 offset,
                                                                                 offset + bytesRead - 1,
                                                                                 file.length()));

                    connection.setRequestMethod("PUT");

                    OutputStream out;
                    out = connection.getOutputStream();
                    try {
                        out.write(buffer, 0, bytesRead);
                    } catch (FileNotFoundException e) {
                        handleUploadResult(listener, -40, null);
                        return;
                    }
                    out.close();

                    // Finalize uploads
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    connection.disconnect();

                    // A 308 reply means the server kept the chunk and expects more. Progress is
                    // offset over file length, for example 524288 / 1200000 ≈ 0.437 after the
                    // first chunk.
                    if (responseCode == 308) {
                        // Returns the information on the current state of the upload
                        // Progress
                        offset += bytesRead;
                        contentLength -= bytesRead;

                        handleUploadProgress(listener, (float) offset / file.length());
                    } else if (responseCode == 200) {
                        // Last part of file
                        contentLength -= bytesRead;

                        // A 200 reply ends the upload, reporting success with the id from the
                        // creation step.
                        handleUploadResult(listener, 0, fileId);

                        // Complete upload.
                        return;
                    } else {
                        LogSystem.e(TAG, "HTTP rsponse code error, error code = " + responseCode + "!");
                        String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                        LogSystem.e(TAG, errorResponse);

                        // Other statuses are reported as the negated HTTP code, so for example 404
                        // becomes -404.
                        handleUploadResult(listener, -responseCode, null);
                        return;
                    }
                } catch (MalformedURLException e) {
                    handleUploadResult(listener, -2, null);
                    return;
                } catch (UnsupportedEncodingException e) {
                    // Real shouldn't be happen
                    LogSystem.e(TAG, "Cannot URL encode, no idea why!", e);
                    handleUploadResult(listener, -2, null);
                    return;
                } catch (ConnectException e) {
                    handleUploadResult(listener, -20000002, null);
                    return;
                } catch (IOException e) {
                    LogSystem.e(TAG, e.toString());
                    LogSystem.e(TAG, e.getMessage());

                    handleUploadResult(listener, -3, null);
                    return;
                }
            }
        } finally {
            // Closes the last chunk connection and the file stream on every exit from the loop,
            // including success and cancel.
            if (connection != null) {
                connection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Progress is dropped when there is no listener; otherwise it is posted to the main thread as
     * a fraction of the file length.
     */
    private void handleUploadProgress(final GDUploadListener listener, final float percentage) {
        if (listener == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.uploadProgress(percentage);
            }
        });
    }

    /**
     * Always posts, even with a null listener, because the posted Runnable is what returns
     * curState to IDLE. Without it, the instance would refuse every later call.
     */
    private void handleUploadResult(final GDUploadListener listener, final int result, final String uploadId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.uploadResult(result, uploadId);
                }

                curState = GD_STATE.IDLE;
            }
        });
    }

    /**
     * Runs on the worker thread and returns the code that download then posts. Progress is posted
     * from here as each buffer is written.
     */
    private int _download(String fileId, String savePath, final GDDownloadListener listener) {
        int result = renewAccessToken();
        if (result < 0) {
            return result;
        }

        // alt=media asks for the file's bytes rather than its metadata.
        String sUrl = GOOGLE_API_URL + "/drive/v3/files/" + fileId + "?alt=media";

        HttpsURLConnection connection = null;
        try {
            URL url = new URL(sUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                if (responseCode == 403) {
                    LogSystem.e(TAG, "HTTP error 403.");
                    String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                    LogSystem.e(TAG, errorResponse);

                    return -20000001;
                } else {
                    LogSystem.e(TAG, "HTTP rsponse code error, error code = " + responseCode + "!");
                    String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                    LogSystem.e(TAG, errorResponse);

                    return -20000001;
                }
            }

            // A missing or non-numeric Content-Length leaves 0, which turns off progress reports;
            // the download itself continues.
            long contentLen = 0;
            try {
                contentLen = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (Exception e) {
                // Length unknown, progress is not reported
            }

            // Download
            InputStream in = (InputStream)connection.getContent();
            FileOutputStream out = new FileOutputStream(savePath);
            // Reads of up to 512000 bytes; length is a long but each read fits an int, hence the
            // cast when writing.
            byte[] buffer = new byte[512000];
            long length;
            long downloadedLength = 0;
            // Cancel is checked after each read returns, so the bytes from that read are not
            // written and the loop ends. savePath keeps whatever was written before.
            while((length = in.read(buffer)) != -1) {
                if (isCancelAction) {
                    break;
                }

                downloadedLength += length;
                out.write(buffer, 0, (int)length);

                // Report progress
                if (contentLen > 0) {
                    // For example, 1024000 of 2048000 bytes gives 0.5. A post is queued after
                    // every buffer is written.
                    final float percent = (float) downloadedLength / contentLen;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.downloadProgress(percent);
                            }
                        }
                    });
                }
            }
            out.close();
            in.close();
        } catch (MalformedURLException e) {
            return -2;
        } catch (IOException e) {
            LogSystem.e(TAG, e.toString());
            LogSystem.e(TAG, e.getMessage());
            return -3;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Checked after the streams are handled. The flag is cleared only later, by the
        // main-thread Runnable in download, so it still shows this cancel.
        if (isCancelAction) {
            return ERR_CANCELLED_BY_USER;
        } else {
            return 0;
        }
    }

    //
    // Get access_token
    //
    private static int renewAccessToken() {
        // Returns 0 on success, -20000001 for a non-200 status, -20000002 when the connection is
        // refused, and -2 for other failures, including general I/O errors.
        String sUrl = GOOGLE_TOKEN_URL;
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(sUrl);
            connection = (HttpsURLConnection) url.openConnection();
            // With output enabled and no method set, HttpURLConnection sends this request as a
            // POST.
            connection.setDoOutput(true);

            OutputStream out;
            out = connection.getOutputStream();

            String data = "";
            data += "client_id=" + OBROREX_CLIENT_ID + "&";
            data += "client_secret=" + OBROREX_CLIENT_SECRET + "&";
            data += "refresh_token=" + OBROREX_REFRESH_TOKEN + "&";
            data += "grant_type=refresh_token";
            // Written before getResponseCode, which completes the request and waits for the reply.
            out.write(data.getBytes());
            out.close();

            // Parse json
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                LogSystem.e(TAG, "HTTP rsponse code error, error code = " + responseCode + "!");
                String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                LogSystem.e(TAG, errorResponse);
                return -20000001;
            }

            String httpResponse = HttpUtil.readAllResult(connection.getInputStream());
            try {
                JSONObject accessTokenResponse = new JSONObject(httpResponse);
                // getString throws when access_token is absent, which leads to -2 and leaves the
                // previous token in the static field.
                accessToken = accessTokenResponse.getString("access_token");
            } catch (JSONException e) {
                LogSystem.e(TAG, "Cannot JSON parse to get access_token!");
                return -2;
            }
        } catch (MalformedURLException e) {
            // Real shouldn't be happen
            return -2;
        } catch (ConnectException e) {
            return -20000002;
        } catch (IOException e) {
            LogSystem.e(TAG, e.toString());
            LogSystem.e(TAG, e.getMessage());
            // I/O failures map to -2 here, while the other methods use -3 for them.
            return -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return 0;
    }

    // Sync
    public static int download(String fileId, String savePath) {
        // A synchronous variant that runs on the caller's thread with no state check, no cancel
        // polling and no progress. It may run alongside an instance operation, and it also
        // overwrites the shared accessToken.
        int result = renewAccessToken();
        if (result < 0) {
            return result;
        }

        String sUrl = GOOGLE_API_URL + "/drive/v3/files/" + fileId + "?alt=media";

        HttpsURLConnection connection = null;
        try {
            URL url = new URL(sUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);

            int responseCode = connection.getResponseCode();

            if (responseCode != 200) {
                if (responseCode == 403) {
                    LogSystem.e(TAG, "HTTP error 403.");
                    String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                    LogSystem.e(TAG, errorResponse);

                    return -20000001;
                } else{
                    LogSystem.e(TAG, "HTTP rsponse code error, error code = " + responseCode + "!");
                    String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                    LogSystem.e(TAG, errorResponse);
                    return -20000001;
                }
            }

            // Download
            InputStream in = (InputStream)connection.getContent();
            FileOutputStream out = new FileOutputStream(savePath);
            // Copies in 4096-byte reads until end of stream; there is no cancel check in this
            // loop.
            byte[] buffer = new byte[4096];
            int length;
            while((length = in.read(buffer))!=-1) {
                out.write(buffer,0,length);
            }
            out.close();
            in.close();
        } catch (MalformedURLException e) {
            return -2;
        } catch (IOException e) {
            LogSystem.e(TAG, e.toString());
            LogSystem.e(TAG, e.getMessage());
            return -3;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return 0;
    }

    /**
     * Called from the worker thread in delete and returns the code posted to deleteResult. fileId
     * goes into the URL path as given.
     */
    private int _delete(String fileId) {
        int result = renewAccessToken();
        if (result < 0) {
            return result;
        }

        String sUrl = GOOGLE_API_URL + "/drive/v3/files/" + fileId;
        HttpsURLConnection connection = null;

        try {
            URL url = new URL(sUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            // The DELETE carries no body; only the status code is examined.
            connection.setRequestMethod("DELETE");

            int responseCode = connection.getResponseCode();
            // 204 and 200 both count as success.
            if (responseCode == 204) {
                return 0;
            } else if (responseCode == 200) {
                return 0;
            } else {
                if (responseCode == 403) {
                    LogSystem.e(TAG, "HTTP error 403.");
                    String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                    LogSystem.e(TAG, errorResponse);

                    return -20000001;
                } else{
                    LogSystem.e(TAG, "HTTP rsponse code error, error code = " + responseCode + "!");
                    String errorResponse = HttpUtil.readAllResult(connection.getErrorStream());
                    LogSystem.e(TAG, errorResponse);
                    return -20000001;
                }
            }
        } catch (MalformedURLException e) {
            return -2;
        } catch (IOException e) {
            LogSystem.e(TAG, e.toString());
            LogSystem.e(TAG, e.getMessage());
            return -3;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    //
    //  Inner Callback
    //
    public interface GDUploadListener {
        /**
         * Called on the main thread with offset divided by file length. Only the chunked path for
         * files over 256 KiB reports upload progress.
         */
        public void uploadProgress(float percentage);
        /**
         * fileId is non-null only when result is 0; errors and cancellation pass null.
         */
        public void uploadResult(int result, String fileId);
    }

    public interface GDDownloadListener {
        /**
         * Not called when the response lacks a usable Content-Length header.
         */
        public void downloadProgress(float percentage);
        /**
         * Called on the main thread after curState is back to IDLE.
         */
        public void downloadResult(int result);
    }

    public interface GDDeleteListener {
        /**
         * Not called for the delete started by a cancelled large upload, since that delete passes
         * a null listener.
         */
        public void deleteResult(int result);
    }
}
