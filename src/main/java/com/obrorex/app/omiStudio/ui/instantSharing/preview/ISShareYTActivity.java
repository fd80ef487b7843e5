/*
 * Lets the user upload a prepared instant-sharing video to YouTube, with a title, description,
 * tags and privacy choice, while showing a square preview and upload progress. Startup either
 * wraps the source media from SrcDateGroup.srcList and asks InstantSharingManager to build the
 * shareable media, or resumes with the manager's existing list. The first prepared media feeds the
 * preview and is the file later posted through YoutubeUploadVideoUtil. An internet check shown at
 * the top re-runs every ten seconds until access returns, and the isReleased flag ends that loop
 * when the screen is left or destroyed. Leaving the screen through leaveActivity removes the
 * manager's sharing files before finishing.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.preview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.ui.common.InternetAccessHelper;
import com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia;
import com.obrorex.app.omiStudio.ui.instantSharing.InstantSharingManager;
import com.obrorex.app.omiStudio.ui.instantSharing.InstantSharingMedia;
import com.obrorex.app.omiStudio.ui.instantSharing.adjust.ISAdjustPanLengthActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.edit.ISEditAudioColorActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.edit.ISEditAudioColorActivity2;
import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.play.ShareTagView;
import com.obrorex.app.omiStudio.ui.play.YoutubeUploadVideoUtil;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.util.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Also acts as the InternetAccessHelper listener, so check results arrive in
 * onInternetAccessCheckResult.
 */
public class ISShareYTActivity extends AppCompatActivity
        implements InternetAccessHelper.IAHelperListener{
    private static final String TAG = "ISShareYTActivity";

    Context mContext;

    ISSquareVideoDisplayView isSquareVideoDisplayView;

    RelativeLayout loadingView;


    //--navi bar---
    CustomImageButton btnBack;
    CustomImageButton btnEditAudioColor;
    CustomImageButton btnAdjustPanLength;

    //---content----
    private List<SrcMedia> allSrcMediaList = new ArrayList<>();
    /**
     * Holds one ISSrcMedia per entry of allSrcMediaList, in the same order; it is the list passed
     * to the manager and to the edit and adjust screens.
     */
    private List<ISSrcMedia> allISSrcMediaList = new ArrayList<>();

    EditText etTitle;
    EditText etDescription;
    LinearLayout llTagContainer;
    EditText etTagInput;
    ImageView ivPublicSelected;
    ImageView ivUnlistSelected;
    ImageView ivPrivateSelected;
    TextView tvPrivateHint;
    Button btnAccountInfo;
    Button btnLogin;
    Button btnShare;

    //---share preogress view----
    RelativeLayout uploadingLayout;
    TextView tvYTProgressValue;
    ImageView ivCancelPost;
    Button btnUploadingOK;

    //--media---
    InstantSharingMedia isMedia;

    /**
     * Single request code shared by the audio/color edit screens and the pan-length screen, so
     * onActivityResult treats all three alike.
     */
    private final int REQ_EDIT = 900;

    //---internet check---
    InternetAccessHelper iaHelper;
    RelativeLayout internetCheckView;
    TextView tvInternetCheck;

    //--tag---
    ArrayList<String> tags = new ArrayList<>();

    //----Youtube----
    YoutubeUploadVideoUtil youtubeUtil;

    /**
     * Starts as public and is only changed by the three privacy click handlers; onShareClicked
     * copies it into youtubeUtil.
     */
    YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY uploadPrivacy =
            YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PUBLIC;


    //---resource status----
    boolean isYoutubeShareFinished = false;
    /**
     * Once true, internet-check results are ignored, which stops the ten-second recheck chain.
     */
    boolean isReleased = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_sharing_share_yt);

        //----init UI----
        mContext = this;
        isSquareVideoDisplayView = (ISSquareVideoDisplayView)findViewById(R.id.squareVideoDisplayView);
        loadingView = (RelativeLayout)findViewById(R.id.loadingView);

        //----navi bar---
        btnBack = (CustomImageButton)findViewById(R.id.btnBack);
        btnEditAudioColor = (CustomImageButton)findViewById(R.id.btnEditAudioColor);
        btnAdjustPanLength = (CustomImageButton)findViewById(R.id.btnAdjustPanLength);

        //---content----
        etTitle = (EditText)findViewById(R.id.etTitle);
        etDescription = (EditText)findViewById(R.id.etDescription);

        llTagContainer = (LinearLayout) findViewById(R.id.tagContainer);
        etTagInput = (EditText)findViewById(R.id.etTagInput);

        ivPublicSelected = (ImageView)findViewById(R.id.ivPublicSelected);
        ivUnlistSelected = (ImageView)findViewById(R.id.ivUnlistSelected);
        ivPrivateSelected = (ImageView)findViewById(R.id.ivPrivateSelected);
        tvPrivateHint = (TextView) findViewById(R.id.tvPrivateHint);

        btnAccountInfo = (Button)findViewById(R.id.btnAccountInfo);
        btnLogin = (Button)findViewById(R.id.btnLogin);
        btnShare = (Button)findViewById(R.id.btnShare);

        //---share preogress view----
        uploadingLayout = (RelativeLayout)findViewById(R.id.uploadingLayout);
        tvYTProgressValue = (TextView) findViewById(R.id.tvYTProgressValue);
        ivCancelPost = (ImageView)findViewById(R.id.ivClose);
        btnUploadingOK = (Button)findViewById(R.id.btnUploadingOK);

        //--init internet check---

        internetCheckView = (RelativeLayout)findViewById(R.id.internetCheckView);
        tvInternetCheck = (TextView)findViewById(R.id.tvInternetCheck);

        //---init sharing data----

        if(null != SrcDateGroup.srcList){
            // A non-null srcList means a fresh share: each source is wrapped and the manager
            // renders the shareable media; on error the screen is left, which also removes the
            // sharing files.
            allSrcMediaList = SrcDateGroup.srcList;

            for(SrcMedia media : allSrcMediaList){
                allISSrcMediaList.add(new ISSrcMedia(media));
            }

            ViewGroup rootView = (ViewGroup)findViewById(R.id.rootView);
            InstantSharingManager.getManager()
                    .prepareISMediaList(ISShareYTActivity.this, rootView, allISSrcMediaList,
                            new InstantSharingManager.PrepareISMediaOnDone() {
                                @Override
                                public void onDone(int error, List<InstantSharingMedia> isMediaList) {
                                    if (0 == error) {
                                        // Only the first prepared media is previewed and uploaded,
                                        // even if the manager returns several.
                                        prepareMedia(isMediaList.get(0));
                                    }
                                    else {
                                        leaveActivity();
                                    }

                                }
                            });
        }else{
            // Resume path: the manager already holds the sharing media, so the first one is reused
            // and the user is told the share is being resumed.
            List<InstantSharingMedia> isMedias =  InstantSharingManager.getManager().getSharingMediaList();
            prepareMedia(isMedias.get(0));
            CommonUiUtil.showAlertDlg(this, R.string.resumeISSharingMsg);
        }

        // The connection type is shown right away, before the asynchronous access check reports
        // back through onInternetAccessCheckResult.
        iaHelper = new InternetAccessHelper(mContext);
        iaHelper.registerListener(ISShareYTActivity.this);
        String type = iaHelper.getConnectionType();
        String currentConnection = this.getResources().getString(R.string.currentConnection, type);
        tvInternetCheck.setText(currentConnection);
        iaHelper.checkInternetAccess();

        //---init listener----

        etTagInput.addTextChangedListener(tagTextWatcher);
        ivCancelPost.setOnClickListener(onCancelPostClicked);
        btnUploadingOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leaveActivity();
            }
        });

        // Waits for the first layout pass so the container has its children before the default tag
        // is inserted; the listener removes itself, so the tag is added once.
        llTagContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        llTagContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        addNewTag("OmiCam");
                    }
                });

        //---init youtube---
        youtubeUtil = new YoutubeUploadVideoUtil(this, ytUploadListener);

        // The account UI is refreshed before and after the silent login attempt; a login that
        // completes later is reported through youtubeLogined, which refreshes it again.
        updateAccountUi();

        if(!youtubeUtil.isLogin()) {
            youtubeUtil.loginSilently();
        }

        updateAccountUi();
        uploadPrivacy = YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PUBLIC;
        updatePrivacyUi();

    }

    /**
     * The single exit path: marks the screen released and removes the manager's sharing files
     * before finishing.
     */
    private void leaveActivity(){
        releaseResource();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Makes later internet-check callbacks no-ops so the retry chain ends with the screen.
        isReleased = true;

        super.onDestroy();
    }

    public void releaseResource(){
        isReleased = true;
        InstantSharingManager.getManager().removeSharingFiles();
    }

    /**
     * Every result from the edit, adjust and YouTube login screens comes here; the loading overlay
     * shown before launching them is hidden first.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        loadingView.setVisibility(View.GONE);

        // The result is always forwarded so the YouTube helper can finish any login flow it
        // started.
        youtubeUtil.onActivityResult(requestCode, resultCode, data);

        if (REQ_EDIT == requestCode) {
            // When an edit screen returns RESULT_CANCELED, the media at index 0 is rebuilt from
            // allISSrcMediaList and the preview reloaded; other result codes leave the current
            // media as is.
            if (RESULT_CANCELED == resultCode) {

                ViewGroup rootView = (ViewGroup)findViewById(R.id.rootView);
                InstantSharingManager.getManager()
                        .updateISMedia(ISShareYTActivity.this, rootView, 0, allISSrcMediaList,
                                new InstantSharingManager.UpdateISMediaOnDone() {
                                    @Override
                                    public void onDone(int error, int idx, InstantSharingMedia isMedia) {
                                        if(0 == error)
                                            prepareMedia(isMedia);
                                    }
                                });
            }
        }

    }

    /**
     * Stores the media for onShareClicked and loads its local file into the preview; the edit and
     * adjust buttons are shown only on the fresh-share path, where source media exist.
     */
    private void prepareMedia(InstantSharingMedia isMedia){
        //---set media----
        this.isMedia = isMedia;

        if(null != SrcDateGroup.srcList){
            btnAdjustPanLength.setVisibility(View.VISIBLE);
            btnEditAudioColor.setVisibility(View.VISIBLE);
        }

        //--display preview----
        isSquareVideoDisplayView.prepareMedia(isMedia.localPath);
    }

    //implements InternetAccessHelper.IAHelperListener
    @Override
    public void onInternetAccessCheckResult(boolean canAccess){
        // Results that arrive after the screen was left or destroyed are dropped, which ends the
        // retry loop.
        if(isReleased)
            return;

        String type = iaHelper.getConnectionType();
        String currentConnection = this.getResources().getString(R.string.currentConnection, type);
        tvInternetCheck.setText(currentConnection);

        // Sharing is allowed only while access is confirmed, and a successful check also retries
        // the silent login.
        btnShare.setEnabled(canAccess);

        if(canAccess){
            youtubeUtil.loginSilently();

            Handler handler = new Handler(Looper.getMainLooper());
            Runnable postDelay = new Runnable() {
                @Override
                public void run() {
                    internetCheckView.setVisibility(View.GONE);
                }
            };

            // On success the check banner stays visible for two seconds so the user can read the
            // connection type.
            handler.postDelayed(postDelay, 2000);
        }
        else{
            internetCheckView.setVisibility(View.VISIBLE);

            //1.check immediately
            //2.check again after 10 seconds
            // repeat 1,2 steps
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable postDelay = new Runnable() {
                @Override
                public void run() {
                    iaHelper.checkInternetAccess();
                }
            };

            // On failure the banner stays up and the check is scheduled again in ten seconds; each
            // failing result schedules the next one, so it keeps cycling until access returns or
            // isReleased is set.
            handler.postDelayed(postDelay, 10000);
        }

    }

    //-----a newline commits the tag, spaces are removed------
    TextWatcher tagTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.length() == 0) {
                return;
            }

            // Points at the last inserted character; for a deletion count is 0, so for start 0
            // this gives -1, which is clamped to 0.
            int lastCharPos = start + count -1;

            if (lastCharPos < 0) {
                lastCharPos = 0;
            }

            char lastCh = s.charAt(lastCharPos);

            if (lastCh == '\n') {
                String tmpStr = etTagInput.getText().toString().replace("\n", "");

                // A lone newline in an empty field is just removed, so no empty tag is created.
                if (1 == s.length()) {
                    etTagInput.getText().replace(0, 1, "");
                } else {
                    addNewTag(tmpStr);
                    etTagInput.getText().clear();
                }
            }
            else {
                // Only the first space found is removed per pass; the removal edits the text and
                // fires this watcher again, so a further space is removed on that pass, e.g. "a b
                // c" becomes "ab c" and then "abc".
                int spaceCharPos = -1;

                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ') {
                        spaceCharPos = i;
                        break;
                    }
                }

                if(spaceCharPos >= 0)
                    etTagInput.getText().replace(spaceCharPos, spaceCharPos+1, "");

            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The new tag view goes in before the container's current last child, so that child stays at
     * the end; tags grows in the same order as the tag views are inserted.
     */
    private void addNewTag(String tag) {
        tags.add(tag);

        //----new a ui view for keyword, and add to container----
        int position = llTagContainer.getChildCount() - 1;
        ShareTagView keywordView = new ShareTagView(this, tag,
                position, shareTagViewListener);

        llTagContainer.addView(keywordView, position);


    }

    //----tag listener begin---
    ShareTagView.ShareTagViewListener shareTagViewListener = new ShareTagView.ShareTagViewListener() {
        @Override
        public void onRemoveTagClicked(ShareTagView tagView) {
            // The tag list entry is removed by the view's child index, which relies on tags and
            // the container's children lining up.
            tags.remove(llTagContainer.indexOfChild(tagView));
            llTagContainer.removeView(tagView);
        }
    };
    //----tag listener end---


    //----youtube listener begin----

    YoutubeUploadVideoUtil.YtUploadListener ytUploadListener = new YoutubeUploadVideoUtil.YtUploadListener(){
        public void youtubeLogined(){
            updateAccountUi();
        }

        // Called once an upload ends; both outcomes are sent to Mixpanel, and only on success is
        // the media also handed to the manager's shareMedia with index 0.
        public void onYtUploadVideoCompleted(int error, String postID){
            String finalResult= getString(R.string.sent);

            if(0 == error) {
                try {
                    AppSystem.getMixpanel().track("IS Share action", new JSONObject()
                            .put("result", "Success")
                            .put("private", ytPrivacyToStr())
                            .put("platform", "Youtube")
                            .put("type", "video")
                            .put("url", postID)
                            .put("account name", youtubeUtil.getAccountName()));
                } catch (Exception e) {
                }


                InstantSharingManager.getManager()
                        .shareMedia(isMedia, ISShareYTActivity.this, 0);
            }
            else{
                finalResult = getString(R.string.shareFailed);
                try {
                    AppSystem.getMixpanel().track("IS Share action", new JSONObject()
                            .put("result", "Failed")
                            .put("error code", error)
                            .put("platform", "Youtube")
                            .put("type", "video")
                            .put("account name", youtubeUtil.getAccountName()));
                } catch (Exception e) {}
            }

            tvYTProgressValue.setText(finalResult);

            // Marks the upload as ended so the close icon no longer asks before leaving, and
            // reveals the OK button that leaves the screen.
            isYoutubeShareFinished = true;

            btnUploadingOK.setVisibility(View.VISIBLE);
        }

        // Progress arrives as a fraction; for example 0.4567 is shown as "45.67%".
        public void onYtUploadProgressUpdated(double progress){
            String str = String.format("%.2f%%",progress*100);
            tvYTProgressValue.setText(str);
        }

    };


    /**
     * Hides all three check marks first so exactly one matches uploadPrivacy, and updates the hint
     * text to match.
     */
    public void updatePrivacyUi(){
        ivPublicSelected.setVisibility(View.INVISIBLE);
        ivUnlistSelected.setVisibility(View.INVISIBLE);
        ivPrivateSelected.setVisibility(View.INVISIBLE);

        if(uploadPrivacy == YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PUBLIC) {
            ivPublicSelected.setVisibility(View.VISIBLE);
            tvPrivateHint.setText(R.string.youtubePublicContent);
        }
        else if(uploadPrivacy == YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_UNLISTED) {
            ivUnlistSelected.setVisibility(View.VISIBLE);
            tvPrivateHint.setText(R.string.youtubeUnlistedContent);
        }
        else if(uploadPrivacy == YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PRIVATE) {
            ivPrivateSelected.setVisibility(View.VISIBLE);
            tvPrivateHint.setText(R.string.youtubePrivateContent);
        }
    }

    /**
     * The share and account buttons are shown only when logged in, with the account name on the
     * account button; otherwise only the login button is shown.
     */
    public void updateAccountUi(){
        if(youtubeUtil.isLogin()){
            btnShare.setVisibility(View.VISIBLE);
            btnAccountInfo.setVisibility(View.VISIBLE);

            btnAccountInfo.setText(youtubeUtil.getAccountName());
            btnLogin.setVisibility(View.INVISIBLE);
        }
        else{
            btnShare.setVisibility(View.INVISIBLE);
            btnAccountInfo.setVisibility(View.INVISIBLE);

            btnLogin.setVisibility(View.VISIBLE);
        }
    }
    //----youtube listener end---

    //---cancel post listener---
    View.OnClickListener onCancelPostClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // After the upload has ended the close icon just leaves; before that it asks, then
            // cancels the post and hides the progress overlay while staying on this screen.
            if(isYoutubeShareFinished){
                leaveActivity();
            }
            else {
                CommonUiUtil.showAlertDlg(ISShareYTActivity.this, R.string.cancelShareConfirm, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                youtubeUtil.cancelPost();
                                uploadingLayout.setVisibility(View.GONE);
                            }
                        }, R.string.cancel, null);
            }
        }
    };


    //---UI event----

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through the same check as the on-screen back button and is
        // always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onBackClicked(View v){
        // Leaves without asking when resuming a share or when the camera is online; otherwise the
        // user must confirm leaving.
        if(InstantSharingManager.getManager().isResuming() || CameraSystem.getCamera().isOnline()){
            leaveActivity();
        }
        else{
            CommonUiUtil.showAlertDlg(ISShareYTActivity.this, R.string.backNoOmiCamMsg, R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            leaveActivity();
                        }
                    }, R.string.cancel, null);
        }

    }

    public void onGenVideoProgressBGClicked(View view) {
    }


    /**
     * Opens the system Wi-Fi settings only while internet access is unavailable; otherwise the tap
     * does nothing.
     */
    public void onInternetCheckClicked(View view) {
        if(!iaHelper.canInternetAccess()) {
            CommonUiUtil.gotoSystemWifiSetting2(ISShareYTActivity.this);
        }
    }


    public void onPrivacyPublicClicked(View view) {
        uploadPrivacy = YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PUBLIC;
        updatePrivacyUi();
    }

    public void onPrivacyUnlistClicked(View view) {
        uploadPrivacy = YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_UNLISTED;
        updatePrivacyUi();
    }

    public void onPrivacyPrivateClicked(View view) {
        uploadPrivacy = YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PRIVATE;
        updatePrivacyUi();
    }

    public void onLoginClicked(View view){
        youtubeUtil.login();
    }

    public void onLogoutClicked(View view){
        CommonUiUtil.showInfoDlg(ISShareYTActivity.this, R.string.logoutYtConfirm, R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        youtubeUtil.logout();
                        updateAccountUi();
                    }
                }, R.string.cancel, null);
    }

    /**
     * All post settings are written into youtubeUtil before postVideo, which uploads the current
     * media's local file; an empty or invalid title falls back to the default share title.
     */
    public void onShareClicked(View view){
        youtubeUtil.postPrivacy = uploadPrivacy;

        String title = etTitle.getText().toString();
        if(!StrUtil.isValid(title)){
            title = this.getResources().getString(R.string.shareDefaultTitle);
        }
        youtubeUtil.postTitle = title;
        youtubeUtil.postDescription = etDescription.getText().toString();


        // The helper receives this same tags list object.
        youtubeUtil.postTags = tags;

        youtubeUtil.postVideo(new File(isMedia.localPath));

        // Progress text is cleared before the overlay is shown, so nothing from an earlier upload
        // appears until the first progress update.
        tvYTProgressValue.setText("");
        uploadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the editor by source: several sources, or a single non-video source, go to
     * ISEditAudioColorActivity2; a single video source goes to ISEditAudioColorActivity. The
     * loading overlay stays up until onActivityResult hides it.
     */
    public void onEditAudioColorClicked(View view) {

        loadingView.setVisibility(View.VISIBLE);

        if(allISSrcMediaList.size() > 1){
            ISEditAudioColorActivity2.setAllISSrcMediaList(allISSrcMediaList);
            startActivityForResult(new Intent(ISShareYTActivity.this, ISEditAudioColorActivity2.class), REQ_EDIT);
        }
        else if(allISSrcMediaList.get(0).cameraMedia.isVideo()) {

            ISEditAudioColorActivity.setAllISSrcMediaList(allISSrcMediaList);
            startActivityForResult(new Intent(ISShareYTActivity.this, ISEditAudioColorActivity.class), REQ_EDIT);
        }
        else{
            ISEditAudioColorActivity2.setAllISSrcMediaList(allISSrcMediaList);
            startActivityForResult(new Intent(ISShareYTActivity.this, ISEditAudioColorActivity2.class), REQ_EDIT);
        }
    }

    public void onAdjustPanLengthClicked(View view) {

        loadingView.setVisibility(View.VISIBLE);
        ISAdjustPanLengthActivity.setAllISSrcMediaList(allISSrcMediaList);
        startActivityForResult(new Intent(ISShareYTActivity.this, ISAdjustPanLengthActivity.class), REQ_EDIT);
    }

    /**
     * Maps the privacy choice to the text sent with the success analytics event; it stays empty if
     * no case matches.
     */
    String ytPrivacyToStr(){
        String str = "";
        if(uploadPrivacy == YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PUBLIC)
            str = "public";
        else if(uploadPrivacy == YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_UNLISTED)
            str = "unlisted";
        else if(uploadPrivacy == YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PRIVATE)
            str = "private";

        return str;
    }

}
