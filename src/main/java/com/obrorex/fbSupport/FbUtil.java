package com.obrorex.fbSupport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.ui.play.ShareActivity;
import com.obrorex.log.LogSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FbUtil class is a set of FaceBook utilities to support: \n
 * - Init Facebook SDK, checking & granting permissions. \n
 * - Login/logout of Facebook. \n
 * - Load user's basic information - id, name. \n
 * - Post photo and video to Facebook. \n
 * \n
 * An initAndCheckPermissions() must be called before any usage. \n
 * \n
 * Usage:
 * @code{.java}
 *   void fbDemo()
 *   {
 *     // called in onCreate() of the app.
 *     FbUtil.initAndCheckPermissions(getApplicationContext());
 *   
 *     // register/unregister listener for login status callback.  Usually do this in onResume()/onPause().
 *     FbUtil.registerLoginStatusListener(loginStatusListener);
 *     FbUtil.unregisterLoginStatusListener(loginStatusListener);
 *   
 *     // login/logout
 *     if (FbUtil.isLogined())
 *       FbUtil.logout();
 *     else
 *       FbUtil.login(mActivity);
 *   
 *     // grant publish permissions
 *     if (!FbUtil.isPublishAllowed())
 *       FbUtil.loginWithPublishPermission(this);
 *   
 *     // Get basic user info.
 *     FbUser me = FbUtil.getMe();
 *   
 *     // Upload video
 *     FbUtil.publishVideo(filepath, lvl, isVRMode);
 *   
 *     // Callback.
 *     private FbUtilListener loginStatusListener = new FbUtilListener()
 *     {
 *       ...
 *     };
 *   }
 * @endcode
 */
public class FbUtil implements ResultCodes
{
  /**
   * The numeric result codes passed to listeners and returned by the publish methods are used as
   * they stand here. Failures are negative, except the value returned by the publish calls.
   */
  private static final String TAG = "FbUtil";  //!< TAG.
  private static final String PUBLISH_PERMISSION = "publish_actions";  //!< publish permission.
  private static final List<String> requiredPublishPermissions = Arrays.asList(PUBLISH_PERMISSION);  //!< required permissions.

  private static boolean initialized=false;         //!< is initialized or not.
  /**
   * Every upload callback checks this flag first. While it is true, no progress or completion
   * reaches listeners, and no further video phase is requested.
   */
  public static boolean isCancelled = false;  //!< cancelled post or not.
  private static CallbackManager callbackManager;   //!< callback manager.
  private static LoginManager loginManager;         //!< login manager.
  /**
   * Holds only the photo upload task. The video phases run through executeAsync() and are not kept
   * here.
   */
  private static GraphRequestAsyncTask mTask;

  /**
   * FB user info.
   */
  private static FbUser me;

  /**
   * UI handler.
   */
  private static Handler mainHandler;

  // video upload
  private static String videoPath;  //!< video path.
  /**
   * The video upload phases chain through asynchronous callbacks that read these fields. Only one
   * video upload can be in progress, because a new call overwrites them.
   */
  private static long video_size;   //!< file size of video.
  private static String upload_session_id;
  private static String video_id;
  /**
   * The offsets are kept as the strings the server returned and are parsed to int before use, so
   * they must fit in an int.
   */
  private static String start_offset;
  private static String end_offset;
  private static ShareActivity.PRIVACY_LEVEL privacyLevel;
  private static boolean is360Video;

  /** Descriptions for the post, editable */
  public static String titleText;  //!< title.
  public static String descriptionText;  //!< description.
  /**
   * Each tag is appended to the description as "#tag ".
   */
  public static ArrayList<String> tags = new ArrayList<String>();  //!< Tags.

  /**
   * FB util listener. App needs to implement these callbacks to handle asynchronous doings.
   */
  public interface FbUtilListener
  {
    /**
     * New login success callback.
     * @param me FB user instance.
     * @param isAllowPublish is allowed to publish or not.
     */
    void logined(FbUser me, boolean isAllowPublish);

    /**
     * Failed for login callback.
     * @param err Error code.
     */
    void failedToLogin(int err);

    /**
     * Grant publish permission success callback.
     */
    void publishPermissionGranted();

    /**
     * Grant publish permission failure callback.
     * @param err Error code.
     */
    void failedToGrantPublishPermission(int err);

    /**
     * Permission reset callback.
     */
    void permissionReset();

    /**
     * Uploading progress callback.
     * @param pctComplete Percentage completed.
     */
    void onFBUploadProgressUpdated(int pctComplete);        //uploading status

    /**
     * Uploading finished callback.
     * @param status Status string.
     * @param progress Result code, 0 on success, negative on failure.
     * @param name name.
     * @param postUrl post URL.
     */
    void onFBUploadCompleted(String status, int progress, String name, String postUrl);
  }

  /**
   * All listeners for FB utils.
   */
  private static List<FbUtilListener> fbUtilListeners = new ArrayList<FbUtilListener>();

  /**
   * Register one FB util listener to obtain FB status.
   * @param fbUtilListener FB util listener.
   */
  public static void registerLoginStatusListener(FbUtilListener fbUtilListener)
  {
    // Duplicates are not checked, so registering the same listener twice makes it get every
    // callback twice.
    fbUtilListeners.add(fbUtilListener);
  }

  /**
   * Unregister one FB util listener.
   * @param fbUtilListener FB util listener.
   */
  public static void unregisterLoginStatusListener(FbUtilListener fbUtilListener)
  {
    fbUtilListeners.remove(fbUtilListener);
  }

  // Callback functions - All actions are done async and couple of states needs to
  // be updated in app logic - iterate the Listeners to notify app
  private static void announceLogined()
  {
    // Every notification is posted to the main looper, so listeners always run on the UI thread,
    // whichever thread the SDK callback used. mainHandler must exist first, so
    // initAndCheckPermissions() has to have run.
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        Iterator<FbUtilListener> i = fbUtilListeners.iterator();
        while (i.hasNext())
        {
          FbUtilListener fbUtilListener = i.next();
          // isPublishAllowed() is evaluated on the UI thread when the runnable runs, not when the
          // login completed.
          fbUtilListener.logined(me, isPublishAllowed());
        }
      }
    });
  }

  private static void announceFailedToLogin(final int err)
  {
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        Iterator<FbUtilListener> i = fbUtilListeners.iterator();
        while (i.hasNext())
        {
          FbUtilListener fbUtilListener = i.next();
          fbUtilListener.failedToLogin(err);
        }
      }
    });
  }

  private static void announcePublishPermissionGranted()
  {
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
          Iterator<FbUtilListener> i = fbUtilListeners.iterator();
          while (i.hasNext())
          {
              FbUtilListener fbUtilListener = i.next();
              fbUtilListener.publishPermissionGranted();
          }
      }
    });
  }

  private static void announceFailedToGrantPublishPermission(final int err)
  {
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        Iterator<FbUtilListener> i = fbUtilListeners.iterator();
        while (i.hasNext())
        {
          FbUtilListener fbUtilListener = i.next();
          fbUtilListener.failedToGrantPublishPermission(err);
        }
      }
    });
  }

  private static void announcePermissionReset()
  {
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        Iterator<FbUtilListener> i = fbUtilListeners.iterator();
        while (i.hasNext())
        {
          FbUtilListener fbUtilListener = i.next();
          fbUtilListener.permissionReset();
        }
      }
    });
  }

  private static void notifyUploadCompleted(final String status, final int progress, final String name, final String postUrl)
  {
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        Iterator<FbUtilListener> i = fbUtilListeners.iterator();
        while (i.hasNext())
        {
          FbUtilListener fbUtilListener = i.next();
          fbUtilListener.onFBUploadCompleted(status, progress, name, postUrl);
        }
      }
    });
  }

  private static void notifyUploadProgress(final int progress)
  {
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        Iterator<FbUtilListener> i = fbUtilListeners.iterator();
        while (i.hasNext())
        {
          FbUtilListener fbUtilListener = i.next();
          fbUtilListener.onFBUploadProgressUpdated(progress);
        }
      }
    });
  }

  // Login status utils public functions

  /**
   * Get login user info.
   * @return User info.
   */
  public static FbUser getMe() { return me; }

  /**
   * Check login or not.
   * @return true if logined and the accessToken is not expired.
   */
  public static boolean isLogined()
  {
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    // A cached, unexpired token is not enough. The /me lookup must also have filled in me, so this
    // stays false between the token arriving and graphGetMe() completing.
    return accessToken != null && !accessToken.isExpired() && me != null;
  }

  /**
   * Is publish allowed.
   * @return true if allowed, false if not allowed, or not logined.
   */
  public static boolean isPublishAllowed()
  {
    if (!isLogined())
      return false;

    // The token is read again because isLogined() read its own copy.
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    if (accessToken == null)
      return false;

    Set<String> permissions = accessToken.getPermissions();
    return isWithPermission(permissions, PUBLISH_PERMISSION);
  }

  /**
   * Initialize FB SDK and FB util.\n
   * The real initialization is done only on the first call.\n
   * @param context App context.
   */
  public static void initAndCheckPermissions(Context context)
  {
    if (initialized)
      return;

    // The flag is set before the SDK setup, so repeat calls return at once.
    initialized = true;

    FacebookSdk.sdkInitialize(context);
    loginManager = LoginManager.getInstance();
    callbackManager = CallbackManager.Factory.create();
    loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
    {
      @Override
      public void onSuccess(LoginResult loginResult)
      {
        onSessionStarted();
      }

      @Override
      public void onCancel()
      {
        // A cancelled login is reported as a failure with a distinct code, not as a silent no-op.
        announceFailedToLogin(ERR_CANCELLED_BY_USER);
      }

      @Override
      public void onError(FacebookException exception)
      {
        LogSystem.e(TAG, "onError: login exception = " + exception);
        // This matches the exception text exactly. Only that message clears the cached session
        // before the failure is announced.
        if (exception.toString().equals("User logged in as different Facebook user."))
        {
          logout();
        }
        announceFailedToLogin(-3);
      }
    });

    // Created after the callback is registered. The callbacks only fire after a later login, by
    // which time the handler exists.
    mainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * Logout from Facebook.
   */
  public static void logout()
  {
    loginManager.logOut();

    // Reset user, but do NOT announce it.
    _reset();
  }

  /**
   * Login to Facebook with read permissions only.\n
   * Async login with logined() callback.
   * @param activity Activity to start the login from.
   */
  public static void login(Activity activity)
  {
    // Already logged in: nothing happens, and no logined() callback follows.
    if (isLogined())
      return;

    loginManager.setDefaultAudience(DefaultAudience.EVERYONE);
    // The outcome arrives through the callbacks registered in initAndCheckPermissions(), once
    // onActivityResult() is forwarded.
    loginManager.logInWithReadPermissions(activity, null);
  }

  /**
   * Grant publish permission to current FB account.\n
   * If user is already logged in with such permission, nothing will happen.\n
   * @param activity Activity to start the login from.
   */
  public static void loginWithPublishPermission(Activity activity)
  {
    if (isPublishAllowed())
      return;

    loginManager.setDefaultAudience(DefaultAudience.EVERYONE);
    // Success arrives as onSuccess(), which runs the same /me lookup and announces logined(), not
    // publishPermissionGranted().
    loginManager.logInWithPublishPermissions(activity, requiredPublishPermissions);
  }


  /**
   * Log in without any UI exposed to user only using cached credential.\n
   * Does nothing if already logged in or no access token is cached.
   */
  public static void loginSilently()
  {
    if (isLogined())
      return;

    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    if (accessToken != null)
    {
      // A cached token is reused without UI. The listeners hear logined() only if /me succeeds.
      graphGetMe();
    }
  }

  /**
   * Reset the login user.
   */
  private static void _reset()
  {
    me = null;
  }

  // Private functions

  private static boolean isWithPermission(Set<String> permissions, String permission)
  {
    for (String tempPermission : permissions)
    {
      if (tempPermission.equals(permission))
        return true;
    }

    return false;
  }

  /**
   * Callback function, once login session established.\n
   * Obtain user basic info and notify app.\n
   */
  private static void onSessionStarted()
  {
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    if (accessToken == null)
    {
      // The login reported success but left no current token, so listeners are told the
      // permissions were reset.
      announcePermissionReset();
      return;
    }
    graphGetMe();
  }

  /**
   * Get basic user info: id and name.\n
   */
  private static void graphGetMe()
  {
    GraphRequest request =
            GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me", new GraphRequest.Callback()
            {
              @Override
              public void onCompleted(GraphResponse graphResponse)
              {
                FacebookRequestError error = graphResponse.getError();
                if (error != null)
                {
                  switch (error.getErrorCode())
                  {
                    // This code clears the user and announces a permission reset instead of a
                    // login failure, so the app can ask for login again.
                    case 190:
                      _reset();
                      announcePermissionReset();
                      break;
                    default:
                      LogSystem.e(TAG, "Unhandled FacebookRequestError for /me: " + error);
                      announceFailedToLogin(-3);
                      break;
                  }
                }
                else
                {
                  try
                  {
                    JSONObject info = graphResponse.getJSONObject();
                    // Only id and name are requested, so the user has no picture URL.
                    me = new FbUser(info.getString("id"), info.getString("name"));

                    announceLogined();  // Async login successful callback.
                  }
                  catch (JSONException e)
                  {
                    LogSystem.e(TAG, "Cannot JSON parse to get /me!", e);
                    announceFailedToLogin(-2);
                  }
                }
              }
            }
            );

    Bundle paras = new Bundle();
    // Limits the /me response to the two fields parsed above.
    paras.putString("fields", "id,name");
    request.setParameters(paras);
    request.executeAsync();
  }

  /**
   * Error checking for photo and video updates (GraphResponse).
   * @param response GraphResponse object.
   * @param caller String log of calling location.
   * @return 0 for no error, error code < 0 otherwise.
   */
  private static int checkResponseError(GraphResponse response, String caller)
  {
    FacebookRequestError error = response.getError();
    if (error != null)
    {
      switch (error.getErrorCode())
      {
        // Both codes map to the same result.
        case 100:
        case 803:
          return -20001040;
        // The SDK reports connection failures with this code rather than a server code.
        case -1:  // Network error.
          LogSystem.e(TAG, "Network error for " + caller + "!");
          return -20000000;
        default:
          LogSystem.e(TAG, "Unhandled FacebookRequestError for " + caller + ": " + error);
          return -3;
      }
    }

    return 0;
  }

  /**
   * Check publish permission.
   */
  private static void checkPublishSession()
  {
    // The current token must be non-null here, or this throws before any listener is told.
    Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();

    if (!isWithPermission(permissions, PUBLISH_PERMISSION))
    {
      announceFailedToGrantPublishPermission(ERR_CANCELLED_BY_USER);
      return;
    }

    announcePublishPermissionGranted();
  }

  /**
   * For Activity.onActivityResult() to report results login result.
   * @param requestCode Request code.
   * @param resultCode Result code.
   * @param data Returned intent.
   */
  public static void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // This must be forwarded from the activity that started a login. Otherwise the CallbackManager
    // never delivers the login result.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }


  /**
   * Publish photo.\n
   * Require grant publish permission before this.\n
   * Write titleText, descriptionText and tags prior to calling.\n
   * @param path Photo path.
   * @param lvl Photo privacy level.
   * @return fb return code.
   */
  public static int publishPhoto(String path, ShareActivity.PRIVACY_LEVEL lvl)
  {
    AccessToken accessToken = AccessToken.getCurrentAccessToken();

    if (accessToken == null)
      return -20001030;

    isCancelled = false;

    File file = new File(path);
    Bundle parameters = new Bundle();

    // set privacy level
    JSONObject jsonObject = new JSONObject();
    try
    {
      // Any level other than public or friends falls back to the most restrictive setting.
      if (lvl == ShareActivity.PRIVACY_LEVEL.PRIVACY_LEVEL_PUBLIC)
      {
        jsonObject.put("value", "EVERYONE");
      }
      else if (lvl == ShareActivity.PRIVACY_LEVEL.PRIVACY_LEVEL_FRIEND)
      {
        jsonObject.put("value", "ALL_FRIENDS");
      }
      else
      {
        jsonObject.put("value", "SELF");
      }
    }
    catch (JSONException e)
    {
    }
    parameters.putString("privacy", jsonObject.toString());

    // set tag parameter
    parameters.putBoolean("allow_spherical_photo", true);
    parameters.putString("title", titleText);
    // descriptionText itself is extended, so the field keeps the appended tags after the call.
    descriptionText += "\n\n";

    for (String tag : tags)
    {
      descriptionText += "#";
      descriptionText += tag;
      descriptionText += " ";
    }

    parameters.putString("description", descriptionText);


    // publish photo
    try
    {
      GraphRequest.Callback graphCallback;
      graphCallback = new GraphRequest.OnProgressCallback()
      {
        @Override
        public void onCompleted(GraphResponse response)
        {
          // After cancellation the result is dropped and listeners get no completion.
          if (isCancelled)
            return;

          int result = checkResponseError(response, "me/photos?... (POST)");
          if (result < 0)
          {
            LogSystem.e(TAG, "onCompleted: result < 0, = " + result);

            // me must be non-null here, or this callback throws.
            notifyUploadCompleted("Failed", result, me.name(), "");
          }
          else
          {
            try
            {
              JSONObject info = response.getJSONObject();
              // This read makes a response without "id" fail the parse, even though the value is
              // unused.
              info.getString("id");
              String postId = info.getString("post_id");
              String postUrl = "https://www.facebook.com/" + postId;
              notifyUploadCompleted("Success", result, me.name(), postUrl);
            }
            catch (JSONException e)
            {
              LogSystem.e(TAG, "Cannot JSON parse to get post story ID!", e);
            }
          }
        }
        @Override
        public void onProgress(long current, long max)  // Set the progress bar.
        {
          if (isCancelled)
            return;

          // For example, current 512 of max 2048 gives 25.
          int totalProgress = (int) (current * 100.0 / max);

          int percent = totalProgress;

          notifyUploadProgress(percent);
        }
      };

      GraphRequest request;
      request = new GraphRequest();
      request = GraphRequest.newUploadPhotoRequest(
              accessToken,
              "me/photos",
              file,
              descriptionText,
              parameters,
              graphCallback
      );

      // Kept so cancelPost() can cancel this upload.
      mTask = new GraphRequestAsyncTask(request);
      mTask.execute();
    }
    catch (Exception e)
    {
    }

    // The upload runs asynchronously, so the return value cannot reflect its outcome. The real
    // result comes through onFBUploadCompleted().
    return RESULT_QUEUING_FOR_ACTION;
  }

  /**
   * Cancel the post.
   */
  public static void cancelPost()
  {
    if (mTask != null)
    {
      // Cancelling the task does not set isCancelled. Callers set that flag to silence the
      // callbacks.
      mTask.cancel(true);
    }
  }

  /**
   * Post video to Facebook.\n
   * Uploads in three phases: start, transfer of chunks, finish.\n
   * @param path Video path.
   * @param lvl Video privacy level.
   * @param is360 is 360 video or not.
   * @return fb return code.
   */
  public static int publishVideo(final String path, final ShareActivity.PRIVACY_LEVEL lvl, final boolean is360)
  {
    AccessToken accessToken = AccessToken.getCurrentAccessToken();

    if (accessToken == null)
      return -20001030;

    isCancelled = false;

    videoPath = path;
    privacyLevel = lvl;
    is360Video = is360;

    File file = new File(videoPath);
    // The file size is announced in the start phase. It is also the denominator for progress in
    // transferVideo().
    video_size = file.length();

    Bundle parameters = new Bundle();
    // The start phase only opens a session. The server replies with the first byte range to send.
    parameters.putString("upload_phase", "start");
    parameters.putLong("file_size", video_size);

    try
    {
      GraphRequest request = new GraphRequest(accessToken,
              "me/videos",
              parameters,
              HttpMethod.POST,
              new GraphRequest.Callback()
              {
                @Override
                public void onCompleted(GraphResponse response)
                {
                  if (isCancelled)
                    return;

                  int result = checkResponseError(response, "me/videos?... (POST)");
                  if (result < 0)
                  {
                    LogSystem.e(TAG, "publishVideo onCompleted: result < 0, = " + result);

                    notifyUploadCompleted("Failed", result, me.name(), "");
                  }
                  else
                  {
                    try
                    {
                      JSONObject info = response.getJSONObject();
                      video_id = info.getString("video_id");
                      upload_session_id = info.getString("upload_session_id");
                      start_offset = info.getString("start_offset");
                      end_offset = info.getString("end_offset");
                      // Each completed phase starts the next one from its callback, so the chunk
                      // requests run one after another and never overlap.
                      transferVideo(Integer.parseInt(start_offset), Integer.parseInt(end_offset));
                    }
                    catch (JSONException e)
                    {
                      LogSystem.e(TAG, "Cannot JSON parse to get post story ID!", e);
                    }
                  }
                }

              });
      request.executeAsync();
    }
    catch (Exception e)
    {
    }

    return RESULT_QUEUING_FOR_ACTION;
  }

  /**
   * Sends one chunk [startOffset, endOffset) and lets the server's reply pick the next range.
   */
  private static void transferVideo(final int startOffset, int endOffset)
  {
    // Equal offsets mean the server needs no more bytes, so the finish phase runs instead of
    // another chunk.
    if (startOffset==endOffset)
    {
      transferFinish();
      return;
    }

    final AccessToken accessToken = AccessToken.getCurrentAccessToken();

    Bundle parameters = new Bundle();


    try
    {
        byte[] file_buffer = readBytes(videoPath, startOffset, endOffset);
        parameters.putString("upload_phase", "transfer");
        parameters.putString("upload_session_id", upload_session_id);
        // This is the same value as startOffset, in the server's string form.
        parameters.putString("start_offset", start_offset);
        parameters.putByteArray("video_file_chunk", file_buffer);
    } catch (Exception e){LogSystem.e(TAG, "transferVideo: Exception e = " + e);e.printStackTrace();}

    try
    {
      GraphRequest request = new GraphRequest(accessToken,
              "me/videos",
              parameters,
              HttpMethod.POST,
              new GraphRequest.Callback()
              {
                @Override
                public void onCompleted(GraphResponse response)
                {
                  if (isCancelled)
                    return;

                  int result = checkResponseError(response, "me/videos?... (POST)");
                  if (result < 0)
                  {
                    LogSystem.e(TAG, "transferVideo onCompleted: result < 0, = " + result);

                    notifyUploadCompleted("Failed", result, me.name(), "");
                  }
                  else
                  {
                    try
                    {
                      JSONObject info = response.getJSONObject();
                      start_offset = info.getString("start_offset");
                      end_offset = info.getString("end_offset");
                      transferVideo(Integer.parseInt(start_offset), Integer.parseInt(end_offset));
                      // Progress reflects the chunk just accepted. For example, a chunk that
                      // started at 250,000 of a 1,000,000-byte file reports 25.
                      notifyUploadProgress((int)(startOffset * 100.0 / video_size));
                    }
                    catch (JSONException e)
                    {
                      LogSystem.e(TAG, "Cannot JSON parse to get post story ID!", e);
                    }
                  }
                }

              });
      request.executeAsync();
    }
    catch (Exception e)
    {
    }
  }

  private static void transferFinish()
  {
    final AccessToken accessToken = AccessToken.getCurrentAccessToken();

    Bundle parameters = new Bundle();

    // privacy level
    JSONObject jsonObject = new JSONObject();
    try
    {
      if (privacyLevel == ShareActivity.PRIVACY_LEVEL.PRIVACY_LEVEL_PUBLIC)
      {
        jsonObject.put("value", "EVERYONE");
      }
      else if (privacyLevel == ShareActivity.PRIVACY_LEVEL.PRIVACY_LEVEL_FRIEND)
      {
        jsonObject.put("value", "ALL_FRIENDS");
      }
      else
      {
        jsonObject.put("value", "SELF");
      }

      // Privacy is set only in the finish phase, which publishes the video.
      parameters.putString("privacy", jsonObject.toString());
    }
    catch (JSONException e)
    {
    }

    parameters.putString("upload_phase", "finish");
    parameters.putString("upload_session_id", upload_session_id);

    // The spherical flag goes with the finish phase, alongside the other post fields.
    if (is360Video)
      parameters.putBoolean("spherical", true);

    // set tag parameter
    parameters.putString("title", titleText);

    // This appends to descriptionText again, so the text keeps growing across uploads.
    descriptionText += "\n\n";

    for (String tag : tags)
    {
      descriptionText += "#";
      descriptionText += tag;
      descriptionText += " ";
    }

    parameters.putString("description", descriptionText);

    try
    {
        GraphRequest request = new GraphRequest(accessToken,
                "me/videos",
                parameters,
                HttpMethod.POST,
                new GraphRequest.Callback()
                {
                  @Override
                  public void onCompleted(GraphResponse response)
                  {
                    if (isCancelled)
                      return;

                    int result = checkResponseError(response, "me/videos?... (POST)");
                    if (result < 0)
                    {
                      Log.e(TAG, "transferFinish onCompleted: result < 0, = " + result);

                      notifyUploadCompleted("Failed", result, me.name(), "");
                    }
                    else
                    {
                      try
                      {
                        // The finish response is not parsed. The post URL is built from the user
                        // ID and the video_id saved in the start phase.
                        String postUrl = "https://www.facebook.com/" + me.id() + "_" + video_id;
                        // Progress reaches 100 before the completion callback, since both are
                        // posted in order to the same handler.
                        notifyUploadProgress(100);
                        notifyUploadCompleted("Success", result, me.name(), postUrl);
                      }
                      catch (Exception e)
                      {
                        LogSystem.e(TAG, "transferFinish Cannot JSON parse to get post story ID!", e);
                      }
                    }
                  }

                });
        request.executeAsync();
    }
    catch (Exception e)
    {
    }
  }

  /** Read the bytes of the given file from the start offset up to the end offset */
  public static byte[] readBytes(String video_path, int startOffset, int endOffset) throws IOException
  {
    InputStream inputStream = new FileInputStream(video_path);
    try
    {
    // Skips to the chunk start. The bytes between the two offsets are then read in 1024-byte
    // steps.
    inputStream.skip(startOffset);

    // this dynamically extends to take the bytes you read
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    // this is storage overwritten on each iteration with bytes

   int numberOfBytes = endOffset - startOffset;

    int bufferSize = 1024;

    byte[] buffer = new byte[bufferSize];
    // we need to know how may bytes were read to write them to the byteBuffer
    int len = 0;

    int totalBytesRead = 0;


    // Example: start 1000, end 3500 gives 2500 bytes. When each read fills the buffer, three reads
    // total 3072 bytes, and the last one keeps 2500 - 2048 = 452 bytes.
    while (totalBytesRead < numberOfBytes)
    {
      len = inputStream.read(buffer);
      totalBytesRead += len;

      // only keep the bytes up to the end offset
      if (totalBytesRead > numberOfBytes)
      {
        len = numberOfBytes - (totalBytesRead - len);
      }

      byteBuffer.write(buffer, 0, len);
    }

    return byteBuffer.toByteArray();
    }
    finally
    {
      inputStream.close();
    }
  }

  /** Read all bytes of the given file */
  public static byte[] readBytes(String video_path)throws IOException
  {
    InputStream inputStream = new FileInputStream(video_path);

    // this dynamically extends to take the bytes you read
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

    // this is storage overwritten on each iteration with bytes
    int bufferSize = 1024;

    byte[] buffer = new byte[bufferSize];
    // we need to know how may bytes were read to write them to the byteBuffer
    int len = 0;

    // read() returns -1 at end of file, which ends the loop. Every chunk read before that is
    // appended in order.
    while ((len = inputStream.read(buffer)) != -1)
    {
      byteBuffer.write(buffer, 0, len);
    }

    return byteBuffer.toByteArray();
  }
}
