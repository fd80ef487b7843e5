/*
 * Collects a title, description, tags and privacy level for a local video file and uploads it
 * through YoutubeUploadVideoUtil while showing progress in an overlay. show() records the file
 * path and starts the screen, and onCreate binds the views and listeners, adds a default tag after
 * the first layout and tries a silent login. Posting needs a logged-in account: when none is
 * present, onPostClicked sets postAfterLogin and starts a login, and the youtubeLogined callback
 * then resumes the post. Progress and completion arrive through ytUploadListener, which updates
 * the overlay and records a "Share" analytics event for both success and failure.
 */
package com.obrorex.app.omiStudio.ui.youtube;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.play.ShareTagView;
import com.obrorex.app.omiStudio.ui.play.YoutubeUploadVideoUtil;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.util.StrUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class YoutubeUploadActivity extends AppCompatActivity {
    /**
     * Static, so it holds the path from the latest show() call and is shared by every instance.
     * show() also puts it in the launch intent, so onCreate can restore it after the process is
     * recreated.
     */
    private static String filePath;
    private static final String EXTRA_FILE_PATH = "filePath";

    public static void show(String _filePath, Context context){
        filePath = _filePath;
        Intent intent = new Intent(context, YoutubeUploadActivity.class);
        intent.putExtra(EXTRA_FILE_PATH, _filePath);
        context.startActivity(intent);
    }

    Context context;

    // UI
    EditText etTitle;
    EditText etDescription;

    RelativeLayout publicContainer;
    RelativeLayout unlistContainer;
    RelativeLayout privateContainer;

    TextView tvYtPublicTitle;
    TextView tvYtPublicContent;
    TextView tvYtUnlistTitle;
    TextView tvYtUnlistContent;
    TextView tvYtPrivateTitle;
    TextView tvYtPrivateContent;

    ImageView imgPublicSelected;
    ImageView imgUnlistSelected;
    ImageView imgPrivateSelected;

    RelativeLayout accountContainer;
    TextView tvAccount;

    Button btnPost;
    Button btnBack;

    LinearLayout llTagContainer;
    ArrayList<String> tags = new ArrayList<>();
    EditText etTagInput;

    RelativeLayout uploadingLayout;
    TextView tvYTProgressValue;
    ImageView ivCancelPost;
    Button btnUploadingOK;

    // contents
    YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY uploadPrivacy;
    YoutubeUploadVideoUtil youtubeUtil;
    boolean isYoutubeShareFinished = false;

    // internal
    boolean postAfterLogin = false;

    // ----------------------------------------------------------------------------------------------------------------------
    // lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_upload);
        // A non-null static value takes priority, so the intent extra is read only when the static
        // is empty, for example after the process has been recreated.
        if(filePath == null) filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);

        context = this;

        // UI
        etTitle = (EditText)findViewById(R.id.etTitle);
        etDescription = (EditText)findViewById(R.id.etDescription);

        publicContainer = (RelativeLayout)findViewById(R.id.publicContainer);
        unlistContainer = (RelativeLayout)findViewById(R.id.unlistContainer);
        privateContainer = (RelativeLayout)findViewById(R.id.privateContainer);

        tvYtPublicTitle = (TextView)findViewById(R.id.tvYtPublicTitle);
        tvYtPublicContent = (TextView)findViewById(R.id.tvYtPublicContent);
        tvYtUnlistTitle = (TextView)findViewById(R.id.tvYtUnlistTitle);
        tvYtUnlistContent = (TextView)findViewById(R.id.tvYtUnlistContent);
        tvYtPrivateTitle = (TextView)findViewById(R.id.tvYtPrivateTitle);
        tvYtPrivateContent = (TextView)findViewById(R.id.tvYtPrivateContent);

        imgPublicSelected = (ImageView)findViewById(R.id.imgPublicSelected);
        imgUnlistSelected = (ImageView)findViewById(R.id.imgUnlistSelected);
        imgPrivateSelected = (ImageView)findViewById(R.id.imgPrivateSelected);

        accountContainer = (RelativeLayout)findViewById(R.id.accountContainer);
        tvAccount = (TextView)findViewById(R.id.tvAccount);

        btnPost = (Button)findViewById(R.id.btnPost);
        btnBack = (Button)findViewById(R.id.btnBack);

        llTagContainer = (LinearLayout)findViewById(R.id.tagContainer);
        etTagInput = (EditText)findViewById(R.id.etTagInput);

        uploadingLayout = (RelativeLayout)findViewById(R.id.uploadingLayout);
        tvYTProgressValue = (TextView)findViewById(R.id.tvYTProgressValue);
        ivCancelPost = (ImageView)findViewById(R.id.ivClose);
        btnUploadingOK = (Button)findViewById(R.id.btnUploadingOK);

        // add click handler
        accountContainer.setOnClickListener(onAccountClicked);

        // The listener removes itself before adding the tag, so the default tag is added once.
        // Without the removal, each layout pass caused by the new view would add another tag.
        llTagContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                llTagContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                addNewTag("OmiCam");
            }
        });

        etTagInput.addTextChangedListener(tagTextWatcher);

        publicContainer.setOnClickListener(onPrivacyPublicClicked);
        unlistContainer.setOnClickListener(onPrivacyUnlistClicked);
        privateContainer.setOnClickListener(onPrivacyPrivateClicked);

        btnPost.setOnClickListener(onPostClicked);
        btnBack.setOnClickListener(onBackClicked);
        ivCancelPost.setOnClickListener(onCancelPostClicked);
        btnUploadingOK.setOnClickListener(onBackClicked);

        RelativeLayout outerContainer = (RelativeLayout)findViewById(R.id.blockEventLayout);
        // An empty click listener still makes this layout clickable, so taps on it stop here and
        // do not reach the views underneath.
        outerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // init
        youtubeUtil = new YoutubeUploadVideoUtil(this, ytUploadListener);
        // Shows the account state known at start-up; youtubeLogined refreshes the label later if a
        // login completes.
        updateAccountUi();

        if(!youtubeUtil.isLogin()) youtubeUtil.loginSilently();

        // New uploads default to public until the user picks another option.
        uploadPrivacy = YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PUBLIC;
        updatePrivacyUi();
    }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded unfiltered, and the helper decides which request codes belong
        // to it.
        youtubeUtil.onActivityResult(requestCode, resultCode, data);
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // local
    private void updateAccountUi(){
        if(youtubeUtil.isLogin()) tvAccount.setText(youtubeUtil.getAccountName());
        else tvAccount.setText(R.string.login);
    }

    /**
     * Resets all three options and then highlights the one that matches uploadPrivacy. If
     * uploadPrivacy is null or another value, all three stay unselected.
     */
    private void updatePrivacyUi(){
        int selectedColor = ContextCompat.getColor(this, R.color.colorFocus);
        int unselectedColor = 0xFFFFFFFF;

        // unselect all privacy ui first
        tvYtPublicTitle.setTextColor(unselectedColor);
        tvYtPublicContent.setTextColor(unselectedColor);
        tvYtUnlistTitle.setTextColor(unselectedColor);
        tvYtUnlistContent.setTextColor(unselectedColor);
        tvYtPrivateTitle.setTextColor(unselectedColor);
        tvYtPrivateContent.setTextColor(unselectedColor);

        imgPublicSelected.setVisibility(View.INVISIBLE);
        imgUnlistSelected.setVisibility(View.INVISIBLE);
        imgPrivateSelected.setVisibility(View.INVISIBLE);

        // select the correct one
        if      (uploadPrivacy == YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PUBLIC      ){
            tvYtPublicTitle.setTextColor(selectedColor);
            tvYtPublicContent.setTextColor(selectedColor);
            imgPublicSelected.setVisibility(View.VISIBLE);
        }
        else if(uploadPrivacy == YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_UNLISTED    ){
            tvYtUnlistTitle.setTextColor(selectedColor);
            tvYtUnlistContent.setTextColor(selectedColor);
            imgUnlistSelected.setVisibility(View.VISIBLE);
        }
        else if(uploadPrivacy == YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PRIVATE     ){
            tvYtPrivateTitle.setTextColor(selectedColor);
            tvYtPrivateContent.setTextColor(selectedColor);
            imgPrivateSelected.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps tags in the same order as the tag views, so tags index i matches child index i as long
     * as the tag views are the only children before the container's last child. onRemoveTagClicked
     * depends on this match.
     */
    private void addNewTag(String name){
        tags.add(name);
        // Inserts before the last child so that child stays at the end. For example, with 3
        // children the new tag goes to index 2. With an empty container i is -1, and addView with
        // -1 appends.
        int i = llTagContainer.getChildCount()-1;
        ShareTagView shareTagView = new ShareTagView(this, name, i, shareTagViewListener);
        llTagContainer.addView(shareTagView, i);
    }

    private void postVideo(){
        youtubeUtil.postPrivacy = uploadPrivacy;

        String postTitle = etTitle.getText().toString();
        // When StrUtil.isValid rejects the typed title, the shared default title string is used
        // instead.
        if(!StrUtil.isValid(postTitle)) postTitle = getResources().getString(R.string.shareDefaultTitle);
        youtubeUtil.postTitle = postTitle;

        youtubeUtil.postDescription = etDescription.getText().toString();
        youtubeUtil.postTags = tags;
        // The helper's post fields must be set before this call, because postVideo reads them from
        // the helper rather than taking them as arguments.
        youtubeUtil.postVideo(new File(filePath));

        // show progress
        tvYTProgressValue.setText("");
        // Clears any text from an earlier upload, then shows the overlay that blocks the form
        // while the upload runs.
        uploadingLayout.setVisibility(View.VISIBLE);
    }

    // ----------------------------------------------------------------------------------------------------------------------
    // listener
    ShareTagView.ShareTagViewListener shareTagViewListener = new ShareTagView.ShareTagViewListener() {
        @Override
        public void onRemoveTagClicked(ShareTagView tagView) {
            // The index is read before removeView, because indexOfChild returns -1 once the view
            // is detached. The int overload of remove drops the tag at that position.
            tags.remove(llTagContainer.indexOfChild(tagView));
            llTagContainer.removeView(tagView);
        }
    };

    TextWatcher tagTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Editing the field below fires this watcher again. Once a clear or delete empties the
            // text, this early return ends that re-entry.
            if(charSequence.length() == 0) return;

            // it detects space or newline
            int index = i + i2 - 1;
            if(index<0) index=0;
            char charEntered = charSequence.charAt(index);

            // Pressing Enter commits a tag. The tag name is the field text with every newline
            // removed, so "cat\n" becomes "cat".
            if(charEntered == '\n'){
                // check if tag is blank
                String tagName = etTagInput.getText().toString().replace("\n", "");
                // A field holding only the newline is blank, so the newline is deleted and no tag
                // is created.
                if(1 == charSequence.length()){
                    etTagInput.getText().replace(0, 1, "");
                }
                else {
                    // Otherwise the field text, without the newline, becomes a tag and the field
                    // is cleared.
                    addNewTag(tagName);
                    etTagInput.getText().clear();
                }
            }
            else {
                // For any other input, the first space found anywhere in the text is deleted,
                // which keeps tag names free of spaces. The deletion itself triggers another
                // onTextChanged call.
                int spaceIndex = -1;
                for(int j=0; j<charSequence.length(); j++){
                    if(charSequence.charAt(j) == ' '){
                        spaceIndex = j;
                        break;
                    }
                }
                if(spaceIndex >= 0) etTagInput.getText().replace(spaceIndex, spaceIndex+1, "");
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    View.OnClickListener onAccountClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // if the youtube is logged in, logout
            if (youtubeUtil.isLogin()) {
                // When an account is logged in, logging out needs confirmation, and Cancel does
                // nothing. When no account is logged in, the tap starts a login instead.
                CommonUiUtil.showInfoDlg(context, R.string.logoutYtConfirm, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        youtubeUtil.logout();
                        updateAccountUi();
                    }
                }, R.string.cancel, null);
            }
            // if not login, login
            else youtubeUtil.login();
        }
    };

    View.OnClickListener onPrivacyPublicClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            uploadPrivacy = YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PUBLIC;
            updatePrivacyUi();
        }
    };

    View.OnClickListener onPrivacyUnlistClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            uploadPrivacy = YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_UNLISTED;
            updatePrivacyUi();
        }
    };

    View.OnClickListener onPrivacyPrivateClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            uploadPrivacy = YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PRIVATE;
            updatePrivacyUi();
        }
    };

    View.OnClickListener onPostClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The flag makes the post resume automatically once the youtubeLogined callback fires.
            if(!youtubeUtil.isLogin()) {
                postAfterLogin = true;
                youtubeUtil.login();
            }
            else postVideo();
        }
    };

    View.OnClickListener onCancelPostClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // After the upload has completed, the close icon only leaves the screen. Before that,
            // it asks for confirmation, then cancels the upload and hides the overlay, which
            // returns the user to the form with their entries intact.
            if (isYoutubeShareFinished) {
                finish();
            } else {
                CommonUiUtil.showAlertDlg(context, R.string.cancelShareConfirm, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        youtubeUtil.cancelPost();
                        uploadingLayout.setVisibility(View.GONE);
                    }
                }, R.string.cancel, null);
            }
        }
    };

    /**
     * Shared by the back button and the overlay's OK button; both simply close the screen.
     */
    View.OnClickListener onBackClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    // ----------------------------------------------------------------------------------------------------------------------
    // youtube listener
    YoutubeUploadVideoUtil.YtUploadListener ytUploadListener = new YoutubeUploadVideoUtil.YtUploadListener() {
        @Override
        public void youtubeLogined() {
            updateAccountUi();
            // The flag is cleared before posting, so a later login callback does not start a
            // second upload.
            if(postAfterLogin) {
                postAfterLogin = false;
                postVideo();
            }
        }

        @Override
        public void onYtUploadProgressUpdated(double percentage) {
            // percentage is a fraction, so 0.4567 becomes "45.67%". The format uses the default
            // locale, so the decimal separator can differ.
            String percentStr = String.format("%.2f%%", 100*percentage);
            tvYTProgressValue.setText(percentStr);
        }

        @Override
        public void onYtUploadVideoCompleted(int errorCode, String link) {
            String title;
            // An error code of 0 means success, and any other value is treated as a failure.
            if(errorCode == 0){
                title = getString(R.string.sent);
                try{
                    JSONObject props = new JSONObject().put("result", "Success")
                            .put("private", ytPrivacyToStr())
                            .put("platform", "Youtube")
                            .put("url", link)
                            .put("account name", youtubeUtil.getAccountName());
                    AppSystem.getMixpanel().track("Share", props);
                }
                catch (Exception ex){}
            }
            else{
                title = getString(R.string.shareFailed);
                try{
                    JSONObject props = new JSONObject().put("result", "Failed")
                            .put("error code", errorCode)
                            .put("platform", "Youtube")
                            .put("account name", youtubeUtil.getAccountName());
                    AppSystem.getMixpanel().track("Share", props);
                }
                catch (Exception ex){}
            }
            // The progress text view is reused to show the final result.
            tvYTProgressValue.setText(title);

            // From here on, the close icon finishes the activity directly, and the OK button
            // appears as another way out.
            isYoutubeShareFinished = true;
            btnUploadingOK.setVisibility(View.VISIBLE);
        }
    };

    // ------------------------------------------------------------------------------------------------------------------------------------
    // mix panel
    String ytPrivacyToStr(){
        // Maps the chosen privacy to the analytics "private" property and returns an empty string
        // when uploadPrivacy matches none of the three options.
        if      (uploadPrivacy == YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PUBLIC)       return "public";
        else if (uploadPrivacy == YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_UNLISTED)     return "unlisted";
        else if (uploadPrivacy == YoutubeUploadVideoUtil.YT_UPLOAD_PRIVACY.YT_UPLOAD_PRIVACY_PRIVATE)      return "private";
        return "";
    }
}
