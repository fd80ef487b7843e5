/*
 * Signs a Google account in with the YouTube upload scope and uploads one local video file to
 * YouTube, reporting progress and the outcome through a YtUploadListener. The constructor builds
 * an auto-managed GoogleApiClient. Sign-in results from loginSilently, and from login by way of
 * onActivityResult, reach handleSignInResult, which stores the Account that every upload needs.
 * postVideo builds a YouTube client for that account, prepareUpload turns the public post fields
 * into an insert request, and a VideoUploadTask runs it off the main thread before
 * handlePostResult reports the result. A 401 response opens a channel-creation screen, and success
 * there retries the same file.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.obrorex.app.omiStudio.R;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.util.GeneralOnDone;
import com.obrorex.util.StrUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YoutubeUploadVideoUtil {
    /**
     * Negative error codes returned by postVideo; 0 means the upload task was started, so none of
     * these can be mistaken for success.
     */
    private static final int ERR_ACCOUNT_NIL = -1001;
    private static final int ERR_FILE_NOT_FOUND = -1002;
    private static final int ERR_CREATE_VIDEO_OBJ_FAIL = -1003;

    public enum YT_UPLOAD_PRIVACY {
        YT_UPLOAD_PRIVACY_PUBLIC, YT_UPLOAD_PRIVACY_UNLISTED, YT_UPLOAD_PRIVACY_PRIVATE
    }

    /**
     * onYtUploadVideoCompleted receives 0 with a watch URL, -1 for most failures, or -401 when
     * channel creation does not succeed; youtubeLogined fires after each successful sign-in
     * result.
     */
    public interface YtUploadListener {
        void onYtUploadProgressUpdated(double progress);

        void onYtUploadVideoCompleted(int resultCode, String videoUrl);

        void youtubeLogined();
    }

    /**
     * Shared by every YouTube client that postVideo builds.
     */
    private static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    /**
     * Request code that login passes to startActivityForResult; onActivityResult ignores results
     * that carry any other code.
     */
    private static final int RC_SIGN_IN = 9001;
    static final String TAG = "YoutubeUploadVideoUtil";

    /**
     * Upload metadata read by prepareUpload when postVideo runs, so set these before posting; a
     * null privacy uploads as private.
     */
    public String postTitle;
    public String postDescription;
    public List<String> postTags;
    public YT_UPLOAD_PRIVACY postPrivacy;

    private GoogleApiClient googleApiClient;

    private YouTube youtube;
    private FragmentActivity activity;

    private Handler mainHandler;
    private YtUploadListener listener;

    /**
     * Non-null means signed in; postVideo refuses to start without it and returns ERR_ACCOUNT_NIL.
     */
    private Account account;

    /**
     * The current upload; each task compares itself with this field, so a task that was replaced
     * or cleared reports nothing.
     */
    VideoUploadTask uploadTask;

    /**
     * Requesting the YOUTUBE_UPLOAD scope at sign-in is what lets the GoogleAccountCredential
     * built in postVideo get upload tokens for this account. enableAutoManage ties the client's
     * connection to the activity's lifecycle.
     */
    public YoutubeUploadVideoUtil(FragmentActivity activity, @NonNull YtUploadListener listener) {
        postTags = new ArrayList<>();

        this.activity = activity;
        this.listener = listener;
        this.mainHandler = new Handler(Looper.getMainLooper());

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(com.google.api.services.youtube.YouTubeScopes.YOUTUBE_UPLOAD))
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        googleApiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Only the listener null checks cope with these nulls, so call no other method after this.
     */
    public void releaseResource() {
        googleApiClient = null;
        this.activity = null;
        this.listener = null;
    }

    public boolean isLogin() {
        return account != null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Restores an earlier sign-in without showing UI. A result that is already cached is handled
     * at once; otherwise the callback handles it later. Does nothing when already signed in.
     */
    public void loginSilently() {
        if (this.account != null) return;

        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);

        if (opr.isDone()) {
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult result) {
                    handleSignInResult(result);
                }
            });
        }
    }

    public void login() {
        // Show google login screen

        if (this.account != null) return;

        // The outcome comes back through the host activity's onActivityResult, which must pass it
        // on to onActivityResult here.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void logout() {
        if (this.account == null) return;

        // Clearing the account first makes isLogin false at once, even though the sign-out itself
        // waits for the client to connect.
        this.account = null;
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Unregisters itself so a later reconnect does not trigger another sign-out.
                googleApiClient.unregisterConnectionCallbacks(this);

                if (googleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                        @Override
                        public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                            if (status.isSuccess()) {
                                account = null;
                            }
                        }
                    });
                }

            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        });

        googleApiClient.connect();
    }

    public String getAccountName() {
        // An empty string when signed out.
        if (this.account == null) return "";
        return this.account.name;
    }

    /**
     * Returns 0 once the upload task has started, and the final result arrives later through the
     * listener. It must be called on the main thread, because AsyncTask.execute requires that.
     */
    public int postVideo(File postFile) {
        if (this.account == null) {
            return ERR_ACCOUNT_NIL;
        }

        if (!postFile.exists()) {
            return ERR_FILE_NOT_FOUND;
        }

        // Resets cancellation and keeps the file so the channel-creation flow can retry the same
        // upload.
        isCancelPost = false;
        this.postFile = postFile;
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                activity, Collections.singleton(com.google.api.services.youtube.YouTubeScopes.YOUTUBE_UPLOAD));
        credential.setSelectedAccount(account);

        // The omi.youtubeRootUrl system property can override the endpoint, and the standard root
        // URL is used otherwise. The client is rebuilt on every post, so the current account
        // always applies.
        youtube = (new com.google.api.services.youtube.YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential))
                .setApplicationName(activity.getString(R.string.app_name))
                .setRootUrl(System.getProperty("omi.youtubeRootUrl", YouTube.DEFAULT_ROOT_URL))
                .build();

        // prepareUpload returns null when the file cannot be opened or the request cannot be
        // built.
        YouTube.Videos.Insert update = prepareUpload(postFile);
        if (update == null)
            return ERR_CREATE_VIDEO_OBJ_FAIL;

        // The field is assigned before execute, so the identity check in onPostExecute matches
        // this task.
        uploadTask = new VideoUploadTask(update);
        uploadTask.execute();

        return 0;
    }

    private void handlePostResult(Video video, int statusCode) {
        uploadTask = null;

        if (isCancelPost) {
            return;
        }

        if (listener != null) {
            if( video != null && StrUtil.isValid(video.getId())) {
                String url = String.format("www.youtube.com/watch?v=%s", video.getId());
                listener.onYtUploadVideoCompleted(0, url);
            } else {
                if (statusCode == 401) {
                    showCreateChanel();
                } else {
                    listener.onYtUploadVideoCompleted(-1, null);
                }
            }
        }
    }

    File postFile;
    boolean isCancelPost;

    /**
     * The flag is set before cancelling, so handlePostResult drops the result that onCancelled
     * passes on.
     */
    public void cancelPost() {
        isCancelPost = true;
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
    }

    /**
     * statusCode holds the HTTP status of a JSON error response, -1 for other I/O errors, and
     * stays 0 on success.
     */
    private class VideoUploadTask extends AsyncTask<Void, Float, Video> {
        YouTube.Videos.Insert insertVideo;
        int statusCode;
        VideoUploadTask(YouTube.Videos.Insert insertVideo) {
            this.insertVideo = insertVideo;
            statusCode = 0;
        }

        @Override
        protected Video doInBackground(Void... voids) {
            Video result;
            try {
                // Blocks until every chunk is sent; the progress listener is called on this
                // background thread while it runs.
                result = insertVideo.execute();
            } catch (IOException e) {
                if (e instanceof GoogleJsonResponseException) {
                    statusCode = ((GoogleJsonResponseException) e).getStatusCode();
                } else {
                    statusCode = -1;;
                }

                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Video video) {
            super.onPostExecute(video);
            // A task that is no longer the current one, such as after a retry started a new task,
            // is ignored.
            if (uploadTask != this) return;
            handlePostResult(video, statusCode);
        }

        @Override
        protected void onCancelled(Video video) {
            super.onCancelled(video);
            // Reached only through cancelPost, so handlePostResult returns early and the listener
            // hears nothing.
            if (uploadTask != this) return;
            handlePostResult(video, statusCode);
        }
    }

    /**
     * Any failed result, silent or interactive, clears the account, so isLogin becomes false.
     */
    void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            account = result.getSignInAccount().getAccount();
            if (listener != null)
                listener.youtubeLogined();
        } else {
            account = null;
        }
    }

    /**
     * Needs the youtube client built by postVideo, so call it only from there. Any
     * FileNotFoundException or IOException returns null.
     */
    public YouTube.Videos.Insert prepareUpload(File postFile) {
        YouTube.Videos.Insert update = null;
        try {
            // 1. Set privacy
            VideoStatus status = new VideoStatus();
            // The privacy chosen on the upload screen; private when none was chosen.
            status.setPrivacyStatus(postPrivacy == YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PUBLIC ? "public"
                    : postPrivacy == YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_UNLISTED ? "unlisted" : "private");

            // 2. Create videoUpload object
            Video videoUpload = new Video();
            videoUpload.setStatus(status);

            VideoSnippet snippet = new VideoSnippet();

            String title = postTitle;
            // Falls back to the app's default share title when StrUtil rejects the given title.
            if (!StrUtil.isValid(title)) {
                title = activity.getString(R.string.shareDefaultTitle);
            }
            snippet.setTitle(title);
            snippet.setDescription(postDescription);
            snippet.setTags(postTags);

            videoUpload.setSnippet(snippet);

            // 3. Upload file
            // Define the content object for the selected video file
            InputStreamContent mediaContent =
                    new InputStreamContent("video/*",
                            new BufferedInputStream(new FileInputStream(postFile)));
            // A known length lets the uploader report progress as a fraction of the file.
            mediaContent.setLength(postFile.length());

            // 4. Create the insert request that uploads the video. The first argument
            // specifies which information the API request is setting and which information the API response should return. The second argument is the video resource that contains metadata about the new video.
            // The third argument is the actual video content.
            update = youtube.videos().insert("snippet,statistics,status", videoUpload, mediaContent);

            // 5. Set upload chunk size
            MediaHttpUploader uploader = update.getMediaHttpUploader();
            // Resumable upload in chunks of 2,097,152 bytes (2 MiB, a multiple of 256 KiB as the
            // uploader requires), so a 10 MiB file goes up in 5 requests.
            uploader.setDirectUploadEnabled(false);
            uploader.setChunkSize(2097152);

            // 6. Set upload listener (progress)
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                    // Only in-progress updates are forwarded. The fraction from getProgress runs
                    // from 0 to 1 and is posted to the main thread because this runs on the upload
                    // thread.
                    switch (uploader.getUploadState()) {
                        case MEDIA_IN_PROGRESS:
                            final double progress1 = uploader.getProgress();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null)
                                        listener.onYtUploadProgressUpdated(progress1);
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            });

            return update;
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }

        return null;
    }

    /**
     * After the user confirms, opens CreateYoutubeChannelActivity. Its static onDone retries
     * postVideo with the stored file on result 0 and reports -401 otherwise.
     */
    void showCreateChanel() {
        CommonUiUtil.showAlertDlg(activity, R.string.ytChannelCreateMsg, R.string.next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(activity, CreateYoutubeChannelActivity.class));
                CreateYoutubeChannelActivity.onDone = new GeneralOnDone() {
                    @Override
                    public void onDone(Object sender, int resultCode, Object data) {
                        if (resultCode == 0) {
                            // retry upload
                            postVideo(postFile);
                        } else {
                            if (listener != null) {
                                listener.onYtUploadVideoCompleted(-401, null);
                            }
                        }
                    }
                };
            }
        });
    }

}
