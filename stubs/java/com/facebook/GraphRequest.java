// Stand-in for the Facebook SDK's GraphRequest: answers, in process, the Graph calls the app makes
// (/me, photo post, chunked video post) for the signed-in test user, accepting every post.
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    static final String TEST_USER_NAME = "Test User";
    private static final long CHUNK_SIZE = 1024 * 1024;
    private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());
    private static final Map<String, Long> uploadSessions = new HashMap<String, Long>();  //!< session id -> file size

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;
    private File attachment;

    public GraphRequest() {
        this(null, null, null, null, null);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, null, callback);
    }

    public static GraphRequest newUploadPhotoRequest(AccessToken accessToken, String graphPath, File file, String caption,
                                                     Bundle params, Callback callback) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        Bundle parameters = new Bundle(params);
        parameters.putString("caption", caption);
        GraphRequest request = new GraphRequest(accessToken, graphPath, parameters, HttpMethod.POST, callback);
        request.attachment = file;
        return request;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public GraphRequestAsyncTask executeAsync() {
        GraphRequestAsyncTask task = new GraphRequestAsyncTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /** The "server" side; runs on the task's worker thread. */
    GraphResponse executeAndWait() {
        if (accessToken == null || accessToken.isExpired()) {
            return error(190, "Error validating access token");
        }
        try {
            String userId = accessToken.getUserId();
            JSONObject json = new JSONObject();
            if (httpMethod == HttpMethod.GET && "me".equals(graphPath)) {
                json.put("id", userId).put("name", TEST_USER_NAME);
            } else if (httpMethod == HttpMethod.POST && "me/photos".equals(graphPath)) {
                String id = String.valueOf(nextId.incrementAndGet());
                json.put("id", id).put("post_id", userId + "_" + id);
            } else if (httpMethod == HttpMethod.POST && "me/videos".equals(graphPath)) {
                return uploadVideo();
            } else {
                return error(2500, "Unknown path components: /" + graphPath);
            }
            return new GraphResponse(json, null);
        } catch (JSONException e) {
            return error(-1, e.toString());
        }
    }

    private GraphResponse uploadVideo() throws JSONException {
        String phase = parameters.getString("upload_phase");
        String session = parameters.getString("upload_session_id");
        JSONObject json = new JSONObject();
        synchronized (uploadSessions) {
            if ("start".equals(phase)) {
                long size = parameters.getLong("file_size");
                session = String.valueOf(nextId.incrementAndGet());
                uploadSessions.put(session, size);
                json.put("video_id", String.valueOf(nextId.incrementAndGet())).put("upload_session_id", session)
                        .put("start_offset", "0").put("end_offset", String.valueOf(Math.min(CHUNK_SIZE, size)));
                return new GraphResponse(json, null);
            }
            Long size = uploadSessions.get(session);
            byte[] chunk = parameters.getByteArray("video_file_chunk");
            if ("transfer".equals(phase) && size != null && chunk != null) {
                long start = Long.parseLong(parameters.getString("start_offset")) + chunk.length;
                json.put("start_offset", String.valueOf(start)).put("end_offset", String.valueOf(Math.min(start + CHUNK_SIZE, size)));
            } else if ("finish".equals(phase) && size != null) {
                uploadSessions.remove(session);
                json.put("success", true);
            } else {
                return error(100, "Invalid parameter");
            }
        }
        return new GraphResponse(json, null);
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, message));
    }

    /** Runs on the main thread once the request is answered. */
    void deliver(GraphResponse response) {
        if (attachment != null && callback instanceof OnProgressCallback && response.getError() == null) {
            ((OnProgressCallback) callback).onProgress(attachment.length(), attachment.length());
        }
        if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
