/*
 * Shows a share screen for one media file whose path, media type and internet-check flag are set
 * beforehand through the static setSource, since onCreate reads those fields to choose which share
 * targets are visible, set the row labels, log an analytics event and build a thumbnail. Every
 * click handler except the YouTube one logs a "Share" event tagged with the media type and
 * platform. It then hands the file to its target: the Facebook ShareDialog, YoutubeUploadActivity,
 * VeeRSDK, or an ACTION_SEND intent aimed at Instagram or at any app through a chooser. When the
 * check flag is set, a loading view covers the screen until InternetAccessHelper reports through
 * onInternetAccessCheckResult. Back and cancel unregister that listener and finish.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.InternetAccessHelper;
import com.obrorex.app.omiStudio.ui.youtube.YoutubeUploadActivity;
import com.velotech.sdk.share.VeeRSDK;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class ShareActivity extends AppCompatActivity implements InternetAccessHelper.IAHelperListener {
    private static final String TAG = "ShareActivity";

    /**
     * Media kind given to setSource; it decides which share rows are shown, the MIME type sent,
     * how the thumbnail is made and the analytics label from mediaTypeToString.
     */
    public static enum SHARE_MEDIA_TYPE {
        SHARE_MEDIA_TYPE_PHOTO,
        SHARE_MEDIA_TYPE_VIDEO,
        SHARE_MEDIA_TYPE_VIDEO_SQUARE
    }

    /**
     * Mapped to labels by fbPrivacyToString.
     */
    public static enum PRIVACY_LEVEL {
        PRIVACY_LEVEL_PRIVATE,
        PRIVACY_LEVEL_FRIEND,
        PRIVACY_LEVEL_PUBLIC
    }

    public static enum PRIVACY_TYPE {
        PRIVACY_TYPE_FACEBOOK,
        PRIVACY_TYPE_YOUTUBE
    }

    /**
     * These are static, so onCreate and every click handler read whatever setSource stored last; a
     * setSource call made while this screen is open changes what its buttons share.
     */
    static String filePath;
    static SHARE_MEDIA_TYPE shareMediaType;
    /**
     * When true, onCreate shows loadingView and starts an InternetAccessHelper check.
     */
    static boolean checkInternetAccess;

    /**
     * Same object as this; used to build dialogs, intents and FileProvider URIs.
     */
    Context mContext;

    RelativeLayout loadingView;
    ImageView ico360Degree;
    RelativeLayout rlFbLayout;
    RelativeLayout rlVeeRLayout;
    RelativeLayout youtubeLayout;
    RelativeLayout rlIGPublishLayout;
    RelativeLayout rlInstagramLayout;
    ImageView ivThumbnail;
    ImageView icoVideo;
    RelativeLayout rootView;

    TextView tvfbShareType;
    TextView tvVeeRShareType;

    /**
     * The privacy picker overlay; the two privacy handlers remove it from rootView.
     */
    SelectPrivacyView selectPrivacyView;

    Handler mainHandler;
    InternetAccessHelper iaHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        mContext = this;

        mainHandler = new Handler(Looper.getMainLooper());

        loadingView = (RelativeLayout) findViewById(R.id.loadingView);

        rootView = (RelativeLayout) findViewById(R.id.rootView);

        rlFbLayout = (RelativeLayout) findViewById(R.id.fbLayout);
        youtubeLayout = (RelativeLayout) findViewById(R.id.youtubeLayout);
        rlInstagramLayout = (RelativeLayout) findViewById(R.id.instagramLayout);
        rlVeeRLayout = (RelativeLayout) findViewById(R.id.veerLayout);

        tvfbShareType = (TextView) findViewById(R.id.tvfbShareType);
        tvVeeRShareType = (TextView) findViewById(R.id.tvVeeRShareType);

        // Stays empty when shareMediaType matches no case, for example when setSource was never
        // called, and is logged that way.
        String action_title = "";
        // The Instagram row is hidden for 360 photos and 360 videos, so only square video offers
        // it.
        if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_PHOTO) {
            rlInstagramLayout.setVisibility(View.GONE);
            action_title = "Share 360 photo";
        }else if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO) {
            rlInstagramLayout.setVisibility(View.GONE);
            action_title = "Share 360 video";
        }else if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO_SQUARE) {
            action_title = "Share square video";
        }

        // JSONObject.put declares JSONException, and any tracking failure is swallowed so logging
        // cannot stop the screen from opening.
        try {
            AppSystem.getMixpanel().track("Share",
                    new JSONObject().put("Action", action_title));

        }catch (Exception e){}

        rlVeeRLayout.setOnClickListener(onVeeRShareClicked);

        // VeeR counts as installed when the package lookup succeeds; NameNotFoundException leaves
        // the flag false.
        boolean isVeeRInstalled = false;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.velotech.veer", 0);
            isVeeRInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {

        }

        // Square video has no VeeR branch in onVeeRShareClicked, so its row is hidden here along
        // with the not-installed case.
        if(!isVeeRInstalled || shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO_SQUARE) {
            rlVeeRLayout.setVisibility(View.GONE);
        }else {
            rlVeeRLayout.setVisibility(View.VISIBLE);
        }

        if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO ||
           shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO_SQUARE) {
            tvfbShareType.setText(R.string.shareThisVideo);
            tvVeeRShareType.setText(R.string.shareThisVideo);
        }else if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_PHOTO){
            tvfbShareType.setText(R.string.shareThisPhoto);
            tvVeeRShareType.setText(R.string.shareThisPhoto);
        }

        // YouTube upload is offered only for the two video kinds.
        if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_PHOTO) {
            youtubeLayout.setVisibility(View.GONE);
        }

        ivThumbnail = (ImageView) findViewById(R.id.ivThumbnail);
        icoVideo = (ImageView) findViewById(R.id.icoVideo);
        ico360Degree = (ImageView) findViewById(R.id.ico360Degree);

        rlFbLayout.setOnClickListener(onFbShareClicked);
        youtubeLayout.setOnClickListener(onYtShareClicked);

        rlIGPublishLayout = (RelativeLayout) findViewById(R.id.igPublishLayout);
        rlIGPublishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createInstagramIntent();
            }
        });

        // Runs after ivThumbnail, icoVideo and ico360Degree are looked up, because it writes to
        // all three.
        prepareThumbnail();

        // The helper is kept in iaHelper so releaseResources can unregister this activity later;
        // the loading view stays up until the result arrives.
        if(checkInternetAccess) {
            loadingView.setVisibility(View.VISIBLE);
            iaHelper = new InternetAccessHelper(mContext);
            iaHelper.registerListener(this);
            iaHelper.checkInternetAccess();
        }
    }


    // Instagram
    /**
     * Instagram - intent를 생성한다.
     */
    private void createInstagramIntent() {
        hideKeyboard();

        // Logged with platform "IG" before the intent is built, so the event is recorded even when
        // Instagram turns out to be missing.
        try {
            AppSystem.getMixpanel().track("Share",
                    new JSONObject().put("Action", "Share")
                            .put("type", mediaTypeToString(shareMediaType))
                            .put("platform", "IG"));
        }catch (Exception e){}

        File media = new File(filePath);
        Intent share = new Intent();

        share.setAction(Intent.ACTION_SEND);

        // Both video kinds are sent as video/mp4; if no case matches, the intent has no type.
        if (shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_PHOTO) {
            share.setType("image/jpg");
        } else if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO) {
            share.setType("video/mp4");
        } else if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO_SQUARE) {
            share.setType("video/mp4");
        }

        // Naming Instagram's share activity makes the intent explicit, so queryIntentActivities
        // below finds a match only when that component is present on the device.
        share.setClassName("com.instagram.android", "com.instagram.share.common.ShareHandlerActivity");

        // On API 24 and up the file goes out as a content URI from FileProvider, with a read grant
        // for the receiver. The authority must match the provider declared for this app, or
        // getUriForFile throws. Older versions send a plain file URI.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            Uri uri = FileProvider.getUriForFile(mContext, "com.obrorex.app.omiStudio", media);
            share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            share.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(media));
        }

        // With an explicit component the chooser has a single target, so it opens Instagram
        // directly or after one tap.
        if (!mContext.getPackageManager().queryIntentActivities(share, 0).isEmpty()) {
            mContext.startActivity(Intent.createChooser(share, "Share"));
        } else {
            // Instagram is not available: bring user to its store page
            try {
                // The market: scheme needs a store app; when none handles it,
                // ActivityNotFoundException falls through to the web listing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.instagram.android")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.instagram.android")));
            }
        }
    }

    /**
     * Hides the soft keyboard. When nothing has focus, a new View stands in, so there is always a
     * view to read a window token from.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(mContext);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Photos are decoded straight from a file URI. Videos go through
     * MediaMetadataRetriever.getFrameAtTime() with no time, which returns a representative frame,
     * and the video badge is shown over it.
     */
    private void prepareThumbnail() {
        if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_PHOTO) {
            icoVideo.setVisibility(View.GONE);
            ivThumbnail.setImageURI(Uri.fromFile(new File(filePath)));
        }else if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO) {
            icoVideo.setVisibility(View.VISIBLE);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            Bitmap bitmap = retriever.getFrameAtTime();
            ivThumbnail.setImageBitmap(bitmap);
        }else if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO_SQUARE) {
            icoVideo.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE, so the 360 icon's space in the layout is kept while it
            // is hidden for flat square video.
            ico360Degree.setVisibility(View.INVISIBLE);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            Bitmap bitmap = retriever.getFrameAtTime();
            ivThumbnail.setImageBitmap(bitmap);
        }
    }

    /**
     * Must run before the activity is started, because onCreate reads these values immediately;
     * the three values replace any earlier ones.
     */
    public static void setSource(String filePath, SHARE_MEDIA_TYPE shareMediaType, boolean checkInternetAccess) {
        ShareActivity.filePath = filePath;
        ShareActivity.shareMediaType = shareMediaType;
        ShareActivity.checkInternetAccess = checkInternetAccess;
    }

    /**
     * Both video kinds go out as ShareVideoContent from a local file URI, and a photo goes out as
     * SharePhotoContent holding one photo. Mode.AUTOMATIC lets the SDK pick how the dialog is
     * presented.
     */
    View.OnClickListener onFbShareClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                AppSystem.getMixpanel().track("Share",
                        new JSONObject().put("Action", "Share")
                                .put("type", mediaTypeToString(shareMediaType))
                                .put("platform", "FB"));
            }catch (Exception e){}

            if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO ||
               shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO_SQUARE) {
                Uri uri = Uri.fromFile(new File(filePath));

                ShareVideo video = new ShareVideo.Builder()
                        .setLocalUrl(uri)
                        .build();
                ShareVideoContent content = new ShareVideoContent.Builder()
                        .setVideo(video)
                        .build();

                ShareDialog shareDialog = new ShareDialog(ShareActivity.this);
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            }else if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_PHOTO) {
                Uri uri = Uri.fromFile(new File(filePath));

                SharePhoto photo = new SharePhoto.Builder().setImageUrl(uri).build();

                ArrayList<SharePhoto> photos = new ArrayList<>();
                photos.add(photo);
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .setPhotos(photos)
                        .build();

                ShareDialog shareDialog = new ShareDialog(ShareActivity.this);
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            }
        }
    };

    /**
     * Passes only the file path, with no analytics event; YoutubeUploadActivity handles the upload
     * itself.
     */
    View.OnClickListener onYtShareClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            YoutubeUploadActivity.show(filePath, ShareActivity.this);
        }
    };

    View.OnClickListener onVeeRShareClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                AppSystem.getMixpanel().track("Share",
                        new JSONObject().put("Action", "Share")
                                .put("type", mediaTypeToString(shareMediaType))
                                .put("platform", "VeeR"));
            }catch (Exception e){}

            // Each upload carries one fixed keyword. Square video has no branch, which matches its
            // row being hidden in onCreate.
            ArrayList<String> keyWords = new ArrayList<>();
            keyWords.add("OmiCam");
            if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_PHOTO) {
                VeeRSDK.sharePhotoToVeeR(ShareActivity.this, filePath, keyWords, VeeRSDK.StereoType.Mono, 0, 0);
            }else if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO) {
                VeeRSDK.shareVideoToVeeR(ShareActivity.this, filePath, keyWords, VeeRSDK.StereoType.Mono, 0, 0);
            }
        }
    };

    /**
     * Detaches this activity from the helper. iaHelper stays null when no check was started, hence
     * the guard.
     */
    private void releaseResources() {
        if(iaHelper != null) {
            iaHelper.unregisterListener(this);
        }
    }

    /**
     * Any value other than private or friend, including null, yields "Public".
     */
    private String fbPrivacyToString(PRIVACY_LEVEL privacyLevel) {
        if (privacyLevel == PRIVACY_LEVEL.PRIVACY_LEVEL_PRIVATE) {
            return "Private";
        }

        if (privacyLevel == PRIVACY_LEVEL.PRIVACY_LEVEL_FRIEND) {
            return "Friends";
        }

        return "Public";
    }

    /**
     * Produces the "type" value in the analytics events; an unmatched or null type gives an empty
     * string.
     */
    private String mediaTypeToString(SHARE_MEDIA_TYPE mediaType) {
        if (mediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_PHOTO) {
            return "360 photo";
        }

        if (mediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO) {
            return "360 video";
        }

        if(mediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO_SQUARE) {
            return "square video";
        }

        return "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through onCancelClicked so the keyboard is hidden and the listener
        // unregistered before finishing; returning true stops the default back handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onCancelClicked(null);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Takes a View so it can act as a click handler; v is never read, which is why code calls it
     * with null.
     */
    public void onCancelClicked(View v) {
        hideKeyboard();
        releaseResources();
        finish();
    }

    /**
     * Builds the same ACTION_SEND intent as the Instagram path but with no target component, so
     * the chooser lists every app that accepts the MIME type.
     */
    public void onShareToOthersClicked(View v) {
        hideKeyboard();

        try {
            AppSystem.getMixpanel().track("Share",
                    new JSONObject().put("Action", "Share")
                            .put("type", mediaTypeToString(shareMediaType))
                            .put("platform", "Others"));
        }catch (Exception e){}

        File media = new File(filePath);
        Intent share = new Intent();

        share.setAction(Intent.ACTION_SEND);

        if (shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_PHOTO) {
            share.setType("image/jpg");
        } else if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO) {
            share.setType("video/mp4");
        } else if(shareMediaType == SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO_SQUARE) {
            share.setType("video/mp4");
        }

        // Uses the same FileProvider authority as createInstagramIntent; the two must change
        // together and match the app's declared provider.
        if (Build.VERSION.SDK_INT >= 24) {
            Uri uri = FileProvider.getUriForFile(mContext, "com.obrorex.app.omiStudio", media);
            share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            share.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(media));
        }
        mContext.startActivity(Intent.createChooser(share, "Share"));
    }

    /**
     * Closes the screen the same way cancel does, including the cleanup.
     */
    public void onUploadingOKClicked(View v) {
        onCancelClicked(null);
    }

    /**
     * This handler and onPrivacyCancelClicked both dismiss the privacy picker by detaching it from
     * rootView.
     */
    public void onPrivacyViewBGClicked(View v){
        rootView.removeView(selectPrivacyView);
    }

    public void onPrivacyCancelClicked(View v) {
        rootView.removeView(selectPrivacyView);
    }

    @Override
    public void onInternetAccessCheckResult(boolean hasInternetAccess) {
        // Offline only: the dialog cannot be dismissed with back or an outside touch. Its only
        // button opens Wi-Fi settings.
        loadingView.setVisibility(View.GONE);
        // The loading view is hidden before this check, so it disappears whether or not access is
        // available.
        if (hasInternetAccess) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.noInternetAccess);
        builder.setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opening Wi-Fi settings leaves this activity open underneath, so the user
                        // returns to the share screen.
                        mContext.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .show();
    }
}
