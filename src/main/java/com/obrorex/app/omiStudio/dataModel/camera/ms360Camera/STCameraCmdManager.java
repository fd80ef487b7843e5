/*
 * Sends HTTP GET requests to a camera at CAMERA_IP and returns the results to callers through
 * callbacks on the main thread. Text, setting and image commands wait in queueCmds, and file
 * downloads wait in queueDownloadCmds. Each queue runs one request at a time: doNextCmd or
 * doNextDownloadCmd posts a step to mainHandler 300 ms later, and that step starts the head entry
 * as an AsyncTask on the thread pool. When the task's onPostExecute runs, the manager's wrapper
 * callback forwards the result, clears curCmd or curDownloadCmd and schedules the next step. The
 * two queues are independent, so one download can run at the same time as one command, and none of
 * the shared fields is guarded by a lock.
 */
package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.log.LogSystem;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *
 * command manager, send http request to camera for camera operation
 *
 */

public class STCameraCmdManager implements STCameraValues, BasicResultCodes {
    /**
     * Log tag used by the task classes when a request fails with an IOException.
     */
    final static String TAG = "MsCmdMng";

    public interface CmdGetOnDone {
        void onDone(int errorCode, String resultText);
    }

    public interface CmdImageOnDone {
        void onDone(int errorCode, Bitmap resultImage);
    }

    /**
     * Receives either a negative local error code or the nonzero status the camera reported in its
     * XML reply; 0 means the setting succeeded.
     */
    public interface CmdSetOnDone {
        void onDone(int errorCodeOrStatus);
    }

    /**
     * onUpdate gets the fraction read so far, where 1.0 means the whole body, and onDone gets the
     * final code together with the path the file was written to.
     */
    public interface DownloadFileUpdate {
        void onUpdate(float progress);
        void onDone(int errorCode, String savePath);
    }

    /**
     * Lazily created by getManager and dropped by release, with no synchronization, so concurrent
     * first calls could each build an instance.
     */
    private static STCameraCmdManager manager = null; // singleton


    Camera camera;
    /**
     * The command now in flight; while it is non-null, _doNextCmd leaves queueCmds untouched,
     * which is what limits commands to one at a time.
     */
    CmdPar curCmd = null;
    /**
     * The download now in flight; it has the same one-at-a-time role as curCmd, but for
     * queueDownloadCmds.
     */
    CmdPar curDownloadCmd = null;
    /**
     * Kept only so that cancelDownload can call cancel on the running task; it is reset together
     * with curDownloadCmd.
     */
    DownloadFileTask curDownloadTask = null;
    /**
     * Both queues post their delayed steps here, so queue changes and task starts in those steps
     * happen on the main looper.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * FIFO of pending commands; entries are taken from index 0 and added at the end.
     */
    ArrayList<CmdPar> queueCmds = new ArrayList<>();
    ArrayList<CmdPar> queueDownloadCmds = new ArrayList<>();
    /**
     * Set each time _doNextCmd takes a command from queueCmds.
     */
    Date lastCmdTime = new Date();

    private STCameraCmdManager() {

    }


    void init(Camera camera) {
        this.camera = camera;
    }


    /**
     * Lazy singleton; a call after release creates a fresh manager with empty queues and no camera
     * until init is called again.
     */
    public static STCameraCmdManager getManager() {
        if (manager == null) {
            manager = new STCameraCmdManager();
        }

        return manager;
    }


    static void release() {
        manager = null;
    }


    /**
     * Deletes everything under the "CameraMedia" cache area, which is the same area
     * queueDownloadFile picks save paths from.
     */
    void removeCachFiles() {
        StorageUtil.removeAllCacheFiles(AppSystem.getAppContext(), "CameraMedia");
    }


    /**
     * Keeps every queued command except CMD_GET_IMAGE entries, so both pending thumbnails and
     * pending screennails are dropped without their callbacks ever being called. The image request
     * in curCmd, if any, still finishes and reports.
     */
    void clearAllThumbloadQueue() {
        ArrayList<CmdPar> newQ = new ArrayList<>();

        for (int i = 0; i < queueCmds.size(); i++) {
            CmdPar cmd = queueCmds.get(i);

            if (cmd.cmdType != CmdType.CMD_GET_IMAGE) {
                newQ.add(cmd);
            }
        }

        // The list is rebuilt and swapped rather than edited in place, which avoids index shifting
        // while the loop scans.
        queueCmds = newQ;
    }


    /**
     * If the URL cannot be built, the command is still queued with a null URL; CmdTask then
     * returns an empty string and reports code 0.
     */
    void queueGetCmd(int cmdId, CmdGetOnDone onDone) {
        URL cmdUrl = null;

        try {
            cmdUrl = new URL(String.format("http://%s/?custom=1&cmd=%d", CAMERA_IP, cmdId));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        CmdPar cmd = new CmdPar();
        cmd.cmdType = CmdType.CMD_GET;
        cmd.url = cmdUrl;
        cmd.onGetDone = onDone;

        queueCmds.add(cmd);
        doNextCmd();
    }


    /**
     * Same as the one-argument form, with the integer sent as the "par" query value, e.g.
     * cmd=3&par=1.
     */
    void queueGetCmd(int cmdId, int param, CmdGetOnDone onDone) {
        URL cmdUrl = null;

        try {
            cmdUrl = new URL(String.format("http://%s/?custom=1&cmd=%d&par=%d", CAMERA_IP, cmdId, param));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        CmdPar cmd = new CmdPar();
        cmd.cmdType = CmdType.CMD_GET;
        cmd.url = cmdUrl;
        cmd.onGetDone = onDone;

        queueCmds.add(cmd);
        doNextCmd();
    }


    /**
     * The string goes into "str" exactly as given, so characters that are special in a query
     * string reach the camera unchanged.
     */
    void queueGetCmd(int cmdId, String param, CmdGetOnDone onDone) {
        URL cmdUrl = null;

        try {
            cmdUrl = new URL(String.format("http://%s/?custom=1&cmd=%d&str=%s", CAMERA_IP, cmdId, param));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        CmdPar cmd = new CmdPar();
        cmd.cmdType = CmdType.CMD_GET;
        cmd.url = cmdUrl;
        cmd.onGetDone = onDone;

        queueCmds.add(cmd);
        doNextCmd();
    }


    /**
     * Queued as CMD_SET, so _doNextCmd parses the XML reply and turns the first result's status
     * into the code passed to onDone.
     */
    void queueSetCmd(int cmdId, int param, CmdSetOnDone onDone) {
        URL cmdUrl = null;

        try {
            cmdUrl = new URL(String.format("http://%s/?custom=1&cmd=%d&par=%d", CAMERA_IP, cmdId, param));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        CmdPar cmd = new CmdPar();
        cmd.cmdType = CmdType.CMD_SET;
        cmd.url = cmdUrl;
        cmd.onSetDone = onDone;

        queueCmds.add(cmd);
        doNextCmd();
    }


    void queueSetCmd(int cmdId, String param, CmdSetOnDone onDone) {
        URL cmdUrl = null;

        try {
            cmdUrl = new URL(String.format("http://%s/?custom=1&cmd=%d&str=%s", CAMERA_IP, cmdId, param));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        CmdPar cmd = new CmdPar();
        cmd.cmdType = CmdType.CMD_SET;
        cmd.url = cmdUrl;
        cmd.onSetDone = onDone;

        queueCmds.add(cmd);
        doNextCmd();
    }


    /**
     * The camera path is placed directly after the host, so filePath must begin with '/'; the
     * 30-second timeoutSec is stored on the command.
     */
    public void queueGetThumbnail(String filePath, CmdImageOnDone onDone) {
        URL url = null;

        try {
            url = new URL(String.format("http://%s%s?custom=1&cmd=%d", CAMERA_IP, filePath, ST_CMD_THUMBNAIL));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        CmdPar cmd = new CmdPar();
        cmd.cmdType = CmdType.CMD_GET_IMAGE;
        cmd.timeoutSec = 30;
        cmd.url = url;
        cmd.onImageDone = onDone;

        queueCmds.add(cmd);
        doNextCmd();
    }


    public void queueGetScreennail(String filePath, CmdImageOnDone onDone) {
        URL url = null;

        try {
            url = new URL(String.format("http://%s%s?custom=1&cmd=%d", CAMERA_IP, filePath, ST_CMD_SCREENNAIL));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        CmdPar cmd = new CmdPar();
        cmd.cmdType = CmdType.CMD_GET_IMAGE;
        cmd.timeoutSec = 30;
        cmd.url = url;
        cmd.onImageDone = onDone;

        queueCmds.add(cmd);
        doNextCmd();
    }


    /**
     * Matches by rebuilding the exact screennail URL, so it cannot cancel a thumbnail request for
     * the same file.
     */
    public void dequeueGetScreennail(String filePath) {
        URL url = null;

        try {
            url = new URL(String.format("http://%s%s?custom=1&cmd=%d", CAMERA_IP, filePath, ST_CMD_SCREENNAIL));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The running request cannot be withdrawn, so only its callback is cleared: the task still
        // finishes, frees curCmd and starts the next command, but the image is thrown away.
        if (curCmd != null) {
            if (curCmd.cmdType == CmdType.CMD_GET_IMAGE) {
                if (curCmd.url.equals(url)) {
                    curCmd.onImageDone = null;

                    return;
                }
            }
        }

        // Removes only the first queued match; if the same screennail was queued twice, the later
        // copy still runs.
        for (int i = 0; i < queueCmds.size(); i++) {
            CmdPar cmd = queueCmds.get(i);

            if (cmd.cmdType == CmdType.CMD_GET_IMAGE) {
                if (cmd.url.equals(url)) {
                    queueCmds.remove(i);
                    break;
                }
            }
        }
    }


    /**
     * Returns the code from the cache lookup; the download itself reports through onUpdate.
     */
    public int queueDownloadFile(String targetFilePath, int targetFileSize, DownloadFileUpdate onUpdate) {
        int errorCode;
        // Takes the part after the last '/', e.g. "/a/b.jpg" gives "b.jpg"; a path with no '/' is
        // used whole.
        String targetFileName = targetFilePath.substring(targetFilePath.lastIndexOf("/") + 1);
        Holder<String> cacheFilePath = new Holder<>();

        // Fills cacheFilePath with the file's save location inside "CameraMedia", using the name
        // and the expected size.
        errorCode = StorageUtil.lookForCacheFile(AppSystem.getAppContext(), "CameraMedia", targetFileName, targetFileSize, cacheFilePath);

        // A -7 result returns before anything is queued, so no onDone will follow for this call.
        if (errorCode == -7) {
            return errorCode;
        }

        String savePath = cacheFilePath.get();
        URL url = null;

        try {
            url = new URL(String.format("http://%s%s", CAMERA_IP, targetFilePath));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        CmdPar cmd = new CmdPar();
        cmd.cmdType = CmdType.DOWNLOAD_FILE;
        cmd.timeoutSec = 30;
        cmd.url = url;
        cmd.savePath = savePath;
        cmd.onDownloadUpdate = onUpdate;

        queueDownloadCmds.add(cmd);
        doNextDownloadCmd();

        // For any code other than -7 the download has been queued, and the caller gets the lookup
        // code back, not a download result.
        return errorCode;
    }


    /**
     * Withdraws both a queued entry and the running download when their URL matches the camera
     * path.
     */
    public void cancelDownload(String filePath) {
        URL url = null;

        try {
            url = new URL(String.format("http://%s%s", CAMERA_IP, filePath));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < queueDownloadCmds.size(); i++) {
            CmdPar cmd = queueDownloadCmds.get(i);

            if (cmd.url.equals(url)) {
                queueDownloadCmds.remove(i);
                break;
            }
        }

        // AsyncTask.cancel makes the task end through onCancelled rather than onPostExecute, so
        // the wrapper onDone in _doNextDownloadCmd does not run; this block therefore frees the
        // slot and schedules the next download itself.
        if (curDownloadCmd != null) {
            if (curDownloadCmd.url.equals(url)) {
                curDownloadCmd.onDownloadUpdate = null;
                curDownloadTask.cancel(true);
                curDownloadCmd = null;
                curDownloadTask = null;
                doNextDownloadCmd();
            }
        }
    }


    /**
     * One queued request: its kind, its URL, and the callback that matches its kind; the other
     * callback fields stay null. savePath is used only for downloads.
     */
    class CmdPar {
        CmdType cmdType;
        URL url;
        String savePath = null;
        int timeoutSec = 8;

        CmdGetOnDone onGetDone = null;
        CmdSetOnDone onSetDone = null;
        CmdImageOnDone onImageDone = null;
        DownloadFileUpdate onDownloadUpdate = null;
    }


    /**
     * Static, so it holds no reference to the manager; the manager learns of completion only
     * through onDone.
     */
    private static class CmdTask extends AsyncTask<URL, Integer, String> {
        int errorCode = 0;
        CmdGetOnDone onDone;
        URL url;

        CmdTask(URL url, CmdGetOnDone onDone) {
            this.onDone = onDone;
            this.url = url;
        }

        @Override
        protected String doInBackground(URL... params) {
            // A null URL gives an empty, non-null string, which onPostExecute reports with code 0.
            if (this.url == null) {
                return "";
            }

            return sendRequest(this.url);
        }

        @Override
        protected void onPostExecute(String resultText) {
            super.onPostExecute(resultText);

            // Every failure path in sendRequest returns null, so any failure reaches the callback
            // as -1.
            if (resultText == null) {
                this.errorCode = -1;
            }

            if (this.onDone != null) {
                this.onDone.onDone(this.errorCode, resultText);
            }
        }

        /**
         * Returns the response body decoded as UTF-8, or null on a non-200 status, a timeout or an
         * IOException.
         */
        @Nullable String sendRequest(URL url) {
            HttpURLConnection conn = null;

            try {
                conn = (HttpURLConnection)url.openConnection();
                conn.setUseCaches(false);
                conn.setDoInput(true);
                // Fixed limits of 3 s to connect and 8 s per read; the command's timeoutSec is not
                // applied here.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(8000);
                conn.connect();

                int status = conn.getResponseCode();

                // Any status other than 200 returns null without setting errorCode, which stays 0
                // until onPostExecute.
                if (status != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                InputStream inputStream = conn.getInputStream();
                Writer writer = new StringWriter();
                char[] buffer = new char[1024];

                try {
                    Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    int n;

                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    inputStream.close();
                }

                return writer.toString();
            }  catch (SocketTimeoutException ex) {
                this.errorCode = -10;
            } catch (IOException e) {
                this.errorCode = -2;
                LogSystem.e(TAG, "CmdTask exception:" + e.toString());
                e.printStackTrace();
            }

            return null;
        }
    }


    /**
     * Works like CmdTask but gathers the body as bytes and decodes it as a Bitmap.
     */
    private static class GetImageTask extends AsyncTask<URL, Integer, Bitmap> {
        int errorCode = 0;
        CmdImageOnDone onDone;
        URL url;

        GetImageTask(URL url, CmdImageOnDone onDone) {
            this.onDone = onDone;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(URL... params) {
            if (this.url == null) {
                return null;
            }

            return sendRequest(this.url);
        }

        @Override
        protected void onPostExecute(Bitmap resultImage) {
            super.onPostExecute(resultImage);

            // A failed decode also yields null, so a non-image reply is reported as -1, the same
            // as a network failure.
            if (resultImage == null) {
                this.errorCode = -1;
            }

            if (this.onDone != null) {
                this.onDone.onDone(this.errorCode, resultImage);
            }
        }

        /**
         * Reads the whole body into memory before decoding, so peak memory is roughly the
         * compressed size plus the decoded bitmap.
         */
        @Nullable Bitmap sendRequest(URL url) {
            HttpURLConnection conn = null;

            try {
                conn = (HttpURLConnection)url.openConnection();
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(8000);
                conn.connect();

                int status = conn.getResponseCode();

                if (status != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                try {
                    BufferedInputStream in = new BufferedInputStream(inputStream);
                    int len;

                    while ((len = in.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                } finally {
                    inputStream.close();
                }

                // baos.toByteArray() makes a copy, and it is called twice here, so the bytes are
                // copied twice.
                Bitmap bmp =  BitmapFactory.decodeByteArray(baos.toByteArray(),0,baos.toByteArray().length);

                return bmp;
            }  catch (IOException e) {
                this.errorCode = -2;
                LogSystem.e(TAG, "GetImageTask exception:" + e.toString());
                e.printStackTrace();
            }

            return null;
        }
    }


    /**
     * Streams the response body into savePath, reporting progress in steps of at least 1%, and
     * produces a code: 0 on success, -40 for a not-found page, -2 on IOException, or null on a
     * non-200 status.
     */
    private static class DownloadFileTask extends AsyncTask<URL, Integer, Integer> {
        float lastProgress;
        Handler mainHandler;
        DownloadFileUpdate onUpdate;
        String savePath;
        URL srcUrl;

        DownloadFileTask(URL srcUrl, String savePath, DownloadFileUpdate onUpdate) {
            this.srcUrl = srcUrl;
            this.savePath = savePath;
            this.onUpdate = onUpdate;

            // The handler is created only when there is a callback; the progress branch checks
            // onUpdate first, so mainHandler is never used while null.
            if (this.onUpdate != null) {
                this.mainHandler = new Handler(Looper.getMainLooper());
            }

            this.lastProgress = 0;
        }

        @Override
        protected Integer doInBackground(URL... params) {
            return sendRequest(this.srcUrl);
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);

            // A null result, which comes from a non-200 status, is reported as -1.
            if (this.onUpdate != null) {
                this.onUpdate.onDone(errorCode == null ? -1 : errorCode, this.savePath);
            }
        }

        /**
         * savePath must contain '/': its parent directory is created from the text before the last
         * slash, and with no slash that substring call throws.
         */
        @Nullable Integer sendRequest(URL url) {
            HttpURLConnection conn = null;

            try {
                conn = (HttpURLConnection)url.openConnection();
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(8000);
                conn.connect();

                int status = conn.getResponseCode();

                if (status != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                InputStream is = conn.getInputStream();
                int readCount = 0;
                // The Content-Length header, used only as the denominator for progress; it is -1
                // when the camera sends no length.
                int fileSize = conn.getContentLength();

                String dirPath = this.savePath.substring(0, this.savePath.lastIndexOf("/"));
                File fileFolder = new File(dirPath);
                fileFolder.mkdirs();
                FileOutputStream fos = new FileOutputStream(this.savePath);
                byte[] buffer = new byte[8 * 1024];
                int read;

                try {
                    BufferedInputStream in = new BufferedInputStream(is);

                    // A cancelled task stops reading, so it no longer writes the file.
                    while (!isCancelled() && (read = in.read(buffer)) != -1) {
                        readCount += read;
                        fos.write(buffer, 0, read);

                        if (this.onUpdate != null) {
                            // Example: with fileSize 1,000,000 and 8 KB reads, the first read
                            // gives 0.008192 and posts nothing, and the second gives 0.016384,
                            // which is posted and stored as lastProgress.
                            final float percent = (float)readCount / fileSize;

                            // This 1% step limits how many Runnables are posted to the main thread
                            // during a large download.
                            if (percent - this.lastProgress >= 0.01) {
                                this.lastProgress = percent;
                                this.mainHandler.post(new Runnable() {
                                    public void run() {
                                        // Rechecked when the Runnable runs, because the posts are
                                        // handled on the main thread after the read that produced
                                        // them.
                                        if (DownloadFileTask.this.onUpdate != null) {
                                            DownloadFileTask.this.onUpdate.onUpdate(percent);
                                        }
                                    }
                                });
                            }
                        }
                    }
                } finally {
                    is.close();
                    fos.close();
                }

                // The file is read back only when exactly 128 bytes arrived, so any other size is
                // accepted as the real file.
                if (readCount == 128) { // a 128-byte body may be the server's not-found page
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(this.savePath)));
                    StringBuilder strBuilder = new StringBuilder();
                    String line;

                    while ((line = buffReader.readLine()) != null) {
                        strBuilder.append(line);
                        strBuilder.append("\n");
                    }

                    buffReader.close();

                    String error = strBuilder.toString();

                    if (error.contains("The requested URL was not found on this server.")) {
                        return -40;
                    }
                }

                // A cancelled task also reaches this point with the bytes written so far, but
                // because of the cancellation onPostExecute is not called.
                return 0;
            }  catch (IOException e) {
                LogSystem.e(TAG, "DownloadFileTask exception:" + e.toString());
                e.printStackTrace();
            }

            // Reached only after an IOException, which can happen after a partial file has been
            // written.
            return -2;
        }
    }


    enum CmdType {
        CMD_GET,
        CMD_SET,
        CMD_GET_IMAGE,
        DOWNLOAD_FILE
    }


    /**
     * Every pass through the command queue waits 300 ms, so consecutive commands are spaced at
     * least that far apart after each completion.
     */
    private void doNextCmd() {
        this.mainHandler.postDelayed(new Runnable() {
            public void run() {
                _doNextCmd();
            }
        }, 300);
    }


    /**
     * Runs on the main thread; when it returns early because curCmd is set, the queue moves on
     * again only when the running task's callback calls doNextCmd.
     */
    private void _doNextCmd() {
        if (this.queueCmds.size() == 0) {
            return;
        }

        // Keeps exactly one command in flight; extra doNextCmd calls made while one runs do
        // nothing.
        if (this.curCmd != null) {
            return;
        }

        // curCmd is set before the task starts, so a dequeueGetScreennail issued meanwhile sees
        // the request as running and clears its callback instead of removing it.
        this.curCmd = this.queueCmds.get(0);
        this.queueCmds.remove(0);
        this.lastCmdTime = new Date();

        // GET and SET share CmdTask; they differ only in which callback field of curCmd is
        // non-null.
        if (this.curCmd.cmdType == CmdType.CMD_GET || this.curCmd.cmdType == CmdType.CMD_SET) {
            CmdTask t = new CmdTask(this.curCmd.url, new CmdGetOnDone() {
                @Override
                public void onDone(int errorCode, String resultText) {
                    // The callback reads curCmd again when it fires; nothing else clears curCmd
                    // while a command runs, so it is still the same command.
                    if (STCameraCmdManager.this.curCmd.onGetDone != null) {
                        STCameraCmdManager.this.curCmd.onGetDone.onDone(errorCode, resultText);
                    } else if (STCameraCmdManager.this.curCmd.onSetDone != null) {
                        // Only the first parsed result is checked, e.g. a first result with status
                        // 2 passes 2 to onDone, and status 0 passes the HTTP-level code.
                        List<XmlResultParser.XmlResult> results = XmlResultParser.parseXml(resultText);

                        if (results.size() == 0) {
                            STCameraCmdManager.this.curCmd.onSetDone.onDone(-1);
                        } else if (results.get(0).status != 0) {
                            LogSystem.e(TAG, String.format("Set cmd failed, cmd:%d, status:%d",
                                    results.get(0).cmdId, results.get(0).status
                            ));

                            STCameraCmdManager.this.curCmd.onSetDone.onDone(results.get(0).status);
                        } else {
                            STCameraCmdManager.this.curCmd.onSetDone.onDone(errorCode);
                        }
                    }

                    // The slot is freed only after the caller's callback returns, so a command
                    // queued from inside that callback waits until the next step.
                    STCameraCmdManager.this.curCmd = null;
                    STCameraCmdManager.this.doNextCmd();
                }
            });

            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (this.curCmd.cmdType == CmdType.CMD_GET_IMAGE) {
            GetImageTask t = new GetImageTask(this.curCmd.url, new CmdImageOnDone() {
                @Override
                public void onDone(int errorCode, Bitmap resultImage) {
                    // This is null if dequeueGetScreennail cleared it while the request was
                    // running; the result is then dropped, but the slot is still freed below.
                    if (STCameraCmdManager.this.curCmd.onImageDone != null) {
                        STCameraCmdManager.this.curCmd.onImageDone.onDone(errorCode, resultImage);
                    }

                    // Freeing the slot and scheduling the next step happen whether or not anyone
                    // was told of the result, so the queue keeps moving.
                    STCameraCmdManager.this.curCmd = null;
                    STCameraCmdManager.this.doNextCmd();
                }
            });

            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Has the same 300 ms spacing as doNextCmd, but on the independent download queue.
     */
    private void doNextDownloadCmd() {
        this.mainHandler.postDelayed(new Runnable() {
            public void run() {
                _doNextDownloadCmd();
            }
        }, 300);
    }


    /**
     * Starts the head download only when the slot is free, so at most one file transfer runs at a
     * time.
     */
    private void _doNextDownloadCmd() {
        if (this.queueDownloadCmds.size() == 0) {
            return;
        }

        if (this.curDownloadCmd != null) {
            return;
        }

        this.curDownloadCmd = this.queueDownloadCmds.get(0);
        this.queueDownloadCmds.remove(0);

        if (this.curDownloadCmd.cmdType == CmdType.DOWNLOAD_FILE) {
            // The final local keeps this download's own command for the progress callback below,
            // separate from the field that cancelDownload may clear.
            final CmdPar cmd = this.curDownloadCmd;
            this.curDownloadTask = new DownloadFileTask(this.curDownloadCmd.url, this.curDownloadCmd.savePath, new DownloadFileUpdate() {
                // Progress goes to this task's own command, so a cancelled task's late posts never
                // reach the download that took the slot after it.
                public void onUpdate(float progress) {
                    if (cmd.onDownloadUpdate != null) {
                        cmd.onDownloadUpdate.onUpdate(progress);
                    }
                }
                // Reports through curDownloadCmd rather than the captured cmd; a task cancelled by
                // cancelDownload never reaches here, since cancellation skips onPostExecute.
                public void onDone(int errorCode, String savePath) {
                    if (STCameraCmdManager.this.curDownloadCmd != null) {
                        if (STCameraCmdManager.this.curDownloadCmd.onDownloadUpdate != null) {
                            STCameraCmdManager.this.curDownloadCmd.onDownloadUpdate.onDone(errorCode, savePath);
                        }
                    }

                    // Cleared after the caller has been told, so a download queued from inside
                    // onDone starts only on the next scheduled step.
                    STCameraCmdManager.this.curDownloadCmd = null;
                    STCameraCmdManager.this.curDownloadTask = null;
                    STCameraCmdManager.this.doNextDownloadCmd();
                }
            });

            this.curDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
