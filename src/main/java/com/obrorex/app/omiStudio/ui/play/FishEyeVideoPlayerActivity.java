/*
 * Plays one fisheye video file through a dewarping OpenGL renderer, with a normal full-screen mode
 * and a split-screen VR mode, and can export a dewarped copy at a chosen resolution. The static
 * fields must be filled by setFilePath before the activity starts, because onCreate builds the
 * player item from filePath. The renderer and surface view call back into this activity with
 * angle, overture and tap events, and these drive the rotating radar icon, the head-steered VR
 * controls and the toggling of on-screen chrome. Playback state lives in isPlaying and the VR
 * flags, which are shared by the flat buttons, the VR tap handler and the player listener. Export
 * runs through V360Generator, and on success the activity stores the output path in the parent
 * list activity, sets a result code and finishes. releaseResource tears the player and renderer
 * down once, whether it is reached from the back path or from onDestroy.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.ui.moment.common.GenVideoTimeUtil;
import com.obrorex.app.omiStudio.ui.moment.common.SelectVideoResolutionView;
import com.obrorex.app.omiStudio.ui.util.GL360LargeDewarpRender;
import com.obrorex.app.omiStudio.ui.util.GL360LargeDewarpSurfaceView;
import com.obrorex.log.LogSystem;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.LargeDewarpVideoPlayerItem;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.support._360.VideoRotationFeeder;
import com.obrorex.support._360.videoGenerator.V360Generator;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import org.json.JSONObject;

public class FishEyeVideoPlayerActivity extends AppCompatActivity implements GL360LargeDewarpSurfaceView.GL360LargeDewarpSurfaceViewListener, GL360LargeDewarpRender.GL360LargeDewarpRenderListener, ResultCodes {
    /**
     * Log tag used when video generation reports a failure.
     */
    private static String TAG = "FishEyeVideoPlayerActivity";
    Context mContext;

    // gl panorama
    GL360LargeDewarpRender gl360LargeDewarpRender = null;
    /**
     * The renderer is built around this surface view; both register this activity as a listener in
     * onCreate and drop it again in releaseResource.
     */
    GL360LargeDewarpSurfaceView gl360LargeDewarpSurfaceView =  null;

    // Player reference
    AVPlayerObject mPlayerObject;
    /**
     * The item is created with the surface view, and the player listener's frame callback is
     * empty, so this activity never draws frames itself.
     */
    LargeDewarpVideoPlayerItem mPlayerItem;

    /**
     * One cursor per eye in VR mode; only the left cursor's position is used for hit tests, while
     * both are enlarged or shrunk together.
     */
    CursorView cursorViewLeft, cursorViewRight;
    RelativeLayout rootView;
    RelativeLayout vrBorderMask;
    RelativeLayout topLayout, bottomLayout, omiSwitchLayout;
    CustomImageButton btnBack, btnVR, btnGyroOn, btnGyroOff, btnShare;

    /**
     * The scaled icon (iconW by iconH pixels) is redrawn into a fresh 44 dp bitmap and rotated on
     * every flat-mode angle change; onOvertureChanged replaces both bitmaps.
     */
    Bitmap originalAngleImage, scaledAngleImage;
    boolean isPlaying = false;
    /**
     * Guards releaseResource so it runs once, since both onBackClicked and onDestroy reach it.
     */
    boolean isReleaseCalled = false;

    // for File List
    static String filePath;
    /**
     * Position of this file in the parent list and the list size; they decide which VR prev/next
     * arrows are hidden and which neighbour index a VR switch requests.
     */
    static int fileIndex, totalFilesCount;
    /**
     * When true, onCreate enters VR mode directly, without the confirmation dialog.
     */
    static boolean isActiveFromVR = false;
    /**
     * Receives shareFilePath and vrSwitchToFileIndex before this activity sets a result code and
     * finishes.
     */
    static PlayListViewActivity parentActivity = null;

    // for VR
    RelativeLayout vrControlLayout;
    ImageView ivRotateAngle, ivVRPauseLeft, ivVRPauseRight;
    View vrCenterLineLeft, vrCenterLineRight;
    ImageView ivVRPrevLeft, ivVRPlayLeft, ivVRNextLeft;
    ImageView ivVRPrevRight, ivVRPlayRight, ivVRNextRight;
    CustomImageButton btnPlay, btnPause;
    TextView tvCurrentTime, tvTotalTime;
    SeekBar seekBar;
    /**
     * Chooses the branch taken by onAngleChanged and onScreenSingleTap.
     */
    boolean isVRWorking = false;
    boolean isGyroWorking = false;
    /**
     * Set from the latest angle change by isCursorInView and read on the next single tap to decide
     * which VR control was selected.
     */
    boolean isCursorInVRPlay = false;
    boolean isCursorInVRPrev = false;
    boolean isCursorInVRNext = false;
    /**
     * Head angle at which the VR controls are centred; 0 means unset, and the next angle change
     * then becomes the anchor.
     */
    float degreeOfVRControl = 0;

    // for 360
    CustomImageButton btn360, btn3602, btnDown360;
    /**
     * Remembers whether btn3602 replaced btn360 and btnDown360, so showing the VR controls again
     * restores the same buttons.
     */
    boolean isBtn360Down = false;

    // for icon of omi switch
    int iconX, iconY, iconW, iconH;

    // for gen video dialog
    SelectVideoResolutionView selectResolutionView = null;
    /**
     * Output size for the export, set by the resolution handlers before generateVideo; dstHeight
     * also selects the bitrate, the output file name and the timing bucket.
     */
    int dstWidth, dstHeight;
    PlayGenVideoProgressView playGenVideoProgressView = null;
    V360Generator generator;
    /**
     * Wall-clock milliseconds at which generation was started, used to measure how long the export
     * took.
     */
    long startGenerationTime = 0;
    /**
     * Holds the source video duration in seconds; it sizes the seek bar and is passed to the
     * resolution picker and to the timing record.
     */
    double generationDuration = 0;
    boolean isGeneratingVideo = false;

    // for omi on off
    ImageButton btnOmiOnOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, otherwise the window
        // rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fisheye_video_player);

        mContext = this;

        cursorViewLeft = (CursorView)findViewById(R.id.cursorLeft);
        cursorViewRight = (CursorView)findViewById(R.id.cursorRight);
        rootView = (RelativeLayout) findViewById(R.id.rootView);
        vrBorderMask = (RelativeLayout) findViewById(R.id.vrBorderMask);
        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
        omiSwitchLayout = (RelativeLayout) findViewById(R.id.omiSwitchLayout);
        vrControlLayout = (RelativeLayout)findViewById(R.id.vrControlLayout);
        vrCenterLineLeft = findViewById(R.id.vrCenterLineLeft);
        ivVRPrevLeft = (ImageView)findViewById(R.id.ivVRPreviousLeft);
        ivVRPlayLeft = (ImageView)findViewById(R.id.ivVRPlayLeft);
        ivVRPauseLeft = (ImageView)findViewById(R.id.ivVRPauseLeft);
        ivVRNextLeft = (ImageView)findViewById(R.id.ivVRNextLeft);
        vrCenterLineRight = findViewById(R.id.vrCenterLineRight);
        ivVRPrevRight = (ImageView)findViewById(R.id.ivVRPreviousRight);
        ivVRPlayRight = (ImageView)findViewById(R.id.ivVRPlayRight);
        ivVRPauseRight = (ImageView)findViewById(R.id.ivVRPauseRight);
        ivVRNextRight = (ImageView)findViewById(R.id.ivVRNextRight);
        btnPlay = (CustomImageButton)findViewById(R.id.btnPlay);
        btnPause = (CustomImageButton)findViewById(R.id.btnPause);
        tvCurrentTime = (TextView)findViewById(R.id.tvCurrentTime);
        tvTotalTime = (TextView)findViewById(R.id.tvTotalTime);
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        // Seek bar progress is kept in milliseconds: its max is the duration times 1000 and
        // playback updates it with time times 1000.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts milliseconds back to seconds for the player; for example, progress
                // 83500 seeks to 83.5 s. Only the release of a drag seeks, not every progress
                // change.
                double position = ((double)seekBar.getProgress()) / 1000.0;
                mPlayerObject.seek(position);
            }
        });
        ivRotateAngle = (ImageView)findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the radar icon returns the renderer's view to its reset angle.
                gl360LargeDewarpRender.resetAngle();
            }
        });

        // Create fish eye video view
        {
            gl360LargeDewarpSurfaceView = (GL360LargeDewarpSurfaceView) findViewById(R.id.gl360LargeDewarpSurfaceView);
            // The renderer is given the surface view and this activity as its listener.
            gl360LargeDewarpRender = new GL360LargeDewarpRender(this, gl360LargeDewarpSurfaceView, this);
            gl360LargeDewarpRender.registerListener(this);

            // Create an OpenGL ES 2.0 context.
            gl360LargeDewarpSurfaceView.setEGLContextClientVersion(2);

            // Set the Renderer for drawing on the GLSurfaceView
            gl360LargeDewarpSurfaceView.setRenderer(gl360LargeDewarpRender);

            // Render the view only when there is a change in the drawing data
            gl360LargeDewarpSurfaceView.setRenderMode(gl360LargeDewarpSurfaceView.RENDERMODE_WHEN_DIRTY);

            // Registered after the renderer is attached, so taps on the surface reach
            // onScreenSingleTap.
            gl360LargeDewarpSurfaceView.registerListener(this);
        }

        // get display's density
        float density  = getResources().getDisplayMetrics().density;
        // Icon size and offset in dp converted to pixels; at density 3 this gives a 42 by 24 icon
        // drawn at 45, 30. These match the normal-overture values in onOvertureChanged.
        iconW = (int)(14 * density);
        iconH = (int)(8 * density);
        iconX = (int)(15 * density);
        iconY = (int)(10 * density);

        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        // Scaled without filtering to the icon size; this bitmap is what the flat branch of
        // onAngleChanged draws.
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);

        // Draws the first radar icon; isVRWorking is still false here, so the flat branch runs,
        // and it needs scaledAngleImage to exist already.
        onAngleChanged(0);

        btnGyroOn = (CustomImageButton)findViewById(R.id.btnGyroOn);
        btnGyroOff = (CustomImageButton)findViewById(R.id.btnGyroOff);
        btnVR = (CustomImageButton)findViewById(R.id.btnVR);
        btnBack = (CustomImageButton)findViewById(R.id.btnBack);
        btnShare = (CustomImageButton)findViewById(R.id.btnPost);
        btn360 = (CustomImageButton)findViewById(R.id.btn360);
        btn3602 = (CustomImageButton)findViewById(R.id.btn3602);
        btnDown360 = (CustomImageButton)findViewById(R.id.btnDown360);
        btnOmiOnOff = (ImageButton) findViewById(R.id.btnOmiOnOff);

        // Set video output
        SimpleAVPlayerListener listener = new SimpleAVPlayerListener() {
            public void videoPlayTimeUpdated(double time) {
                // Same millisecond scale as the seek bar max, so the thumb tracks playback time.
                seekBar.setProgress((int) (time * 1000));
                tvCurrentTime.setText(timeToString(time));
            }

            public void videoFrameUpdated(byte frame[], int width, int height) {
                // do nothing
            }

            public void videoPlayToEnd() {
                // At the end of the video playback is paused and the play buttons are shown again.
                onPauseClicked(null);
            }
        };

        mPlayerObject = new AVPlayerObject();
        mPlayerObject.setVideoOutput(listener);

        // Create player item
        mPlayerItem = new LargeDewarpVideoPlayerItem(filePath, gl360LargeDewarpSurfaceView, "");
        // The duration is read only after the item is set on the player, since it is the item's
        // length.
        mPlayerObject.setPlayerItem(mPlayerItem);
        generationDuration = mPlayerObject.getDuration();
        int total = (int) (generationDuration * 1000);
        seekBar.setMax(total);
        tvTotalTime.setText(timeToString(generationDuration));

        // Switches to VR immediately when launched from a VR session, skipping the dialog shown by
        // onVRClicked.
        if( isActiveFromVR ) onVRClickedInternal(null);

        // Keeps the screen awake during playback; releaseResource clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Does nothing if the back path already released everything.
        releaseResource();
    }

    @Override
    public void onPause() {
        super.onPause();

        // onPauseClicked checks the player for null, so this is safe to reach after
        // releaseResource.
        onPauseClicked(null);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //----------------------------------------------------------------------------------------------
    //------ Panorama Stuff ----------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public void releaseResource() {
        if( isReleaseCalled ) return;
        // Set before teardown, so a second call returns at once.
        isReleaseCalled = true;

        // Stop player
        mPlayerObject.pause();
        mPlayerObject.releaseResource();
        mPlayerObject = null;
        // After this the player reference is null; onPauseClicked tolerates that.
        mPlayerItem = null;

        // Remove listener
        gl360LargeDewarpRender.unregisterListener(this);

        // Remove event
        gl360LargeDewarpRender.releaseResource();
        gl360LargeDewarpSurfaceView.unregisterListener(this);

        // Undoes the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Formats seconds as mm:ss, rounding to the nearest second: 59.6 becomes 60 and prints 01:00,
     * and 125.2 prints 02:05. Minutes are not wrapped into hours, so 3725 s prints 62:05.
     */
    private String timeToString(double time) {
        // round to whole seconds
        int sec = (int)(time + 0.5);
        int minute, second;
        minute = sec / 60;
        second = sec % 60;

        return String.format("%02d:%02d", minute, second);
    }

    /**
     * Stores the launch parameters in static fields; it must be called before the activity starts,
     * and the values stay in place for later instances until it is called again.
     */
    public static void setFilePath(String filepath, int index, int count, boolean isActiveFromVR, PlayListViewActivity activity) {
        FishEyeVideoPlayerActivity.filePath = filepath;
        FishEyeVideoPlayerActivity.fileIndex = index;
        FishEyeVideoPlayerActivity.totalFilesCount = count;
        FishEyeVideoPlayerActivity.isActiveFromVR = isActiveFromVR;
        FishEyeVideoPlayerActivity.parentActivity = activity;
    }

    /**
     * Keeps the flat play/pause buttons and both eyes' VR play/pause icons in step with isPlaying.
     */
    private void updateButtonState() {
        if( isPlaying ) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);

            // for VR
            ivVRPlayLeft.setVisibility(View.INVISIBLE);
            ivVRPlayRight.setVisibility(View.INVISIBLE);
            ivVRPauseLeft.setVisibility(View.VISIBLE);
            ivVRPauseRight.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);

            // for VR
            ivVRPlayLeft.setVisibility(View.VISIBLE);
            ivVRPlayRight.setVisibility(View.VISIBLE);
            ivVRPauseLeft.setVisibility(View.INVISIBLE);
            ivVRPauseRight.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isGyroWorking() {
        return isGyroWorking;
    }

    /**
     * Shows a progress view sized from the estimated generation time for this duration and
     * resolution, then starts the export on the main thread one second later, after the progress
     * view has been added.
     */
    private void generateVideo(GenVideoTimeUtil.VIDEO_SIZE res) {
        // create progress view
        int time = GenVideoTimeUtil.measureGenerateTime(mPlayerObject.getDuration(), res);

        playGenVideoProgressView = new PlayGenVideoProgressView(mContext, 1, time);
        rootView.addView( playGenVideoProgressView );

        final Handler handl = new Handler(Looper.getMainLooper());
        handl.postDelayed(new Runnable() {
            @Override
            public void run() {
                _generateVideo();
            }
        }, 1000);
    }

    private void _generateVideo() {
        isGeneratingVideo = true;

        Holder holder = new Holder();
        // The holder is filled with the target directory; the result is read back as a String
        // below.
        StorageUtil.getTargetMediaPath(mContext, true, 4096, holder);

        // Takes the name after the last slash; with no slash, lastIndexOf gives -1 and the whole
        // path is kept. For example, "/a/b/clip.mp4" gives "clip.mp4".
        String srcFileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        String title = StorageUtil.getNextFileName(mContext, srcFileName, dstHeight);
        String fullFileName = (String)holder.get() + "/" + title;
        // The output is the directory, the next free title for this height, and an ".MP4" suffix.
        String tempSaveName = fullFileName + ".MP4";
        int bitRate = AppSystem.getSuggestedBitRate( dstHeight );

        generator = new V360Generator(mContext, tempSaveName, dstWidth, dstHeight, bitRate);
        generator.setListener(new V360Generator.Listener() {
            public void progressUpdated(int stage, int time, int newMinute, int maxTime) {
                // The view may already have been removed by onGenVideoProgressCloseClicked, so
                // progress updates are dropped then.
                if( playGenVideoProgressView != null )
                    playGenVideoProgressView.updateGenVideoProgress(time, maxTime);
            }

            // On success the progress view is completed and removed, the elapsed time is recorded,
            // the parent gets the new file path, and the activity finishes with
            // REASON_SHARE_ORIGINAL_FILE.
            public void videoGenerated(String videoPath) {
                playGenVideoProgressView.updateGenVideoProgressComplete();
                rootView.removeView( playGenVideoProgressView );
                playGenVideoProgressView = null;

                // Elapsed whole seconds since generation started; for example, 95400 ms gives a
                // cost of 95.
                int cost = (int)((System.currentTimeMillis() - startGenerationTime) / 1000);
                GenVideoTimeUtil.VIDEO_SIZE timeRes = GenVideoTimeUtil.VIDEO_SIZE.SIZE_1080P;
                // Maps the output height to a size bucket for the timing record, with 1080p as the
                // default for any other height.
                if( dstHeight == 1440 ) timeRes = GenVideoTimeUtil.VIDEO_SIZE.SIZE_1440P;
                else if( dstHeight == 2160 ) timeRes = GenVideoTimeUtil.VIDEO_SIZE.SIZE_4K;
                else if( dstHeight == 1024 ) timeRes = GenVideoTimeUtil.VIDEO_SIZE.SQUARE_1024;
                GenVideoTimeUtil.setGenerateTime(cost, generationDuration, timeRes);

                // update share url
                parentActivity.shareFilePath = videoPath;

                setResult(PlayListViewActivity.REASON_SHARE_ORIGINAL_FILE);
                onBackClicked(null);
            }

            public void failed(int failedCode) {
                LogSystem.e(TAG, "videoGenerated failed: " + failedCode );
                // The progress view stays on screen with its failure state until the user closes
                // it.
                playGenVideoProgressView.updateGenVideoFailed();
            }
        });

        double duration = mPlayerObject.getDuration();
        // Exports the whole file from 0 to its full duration as a single source, passing the
        // renderer's current eye offset.
        generator.addVideoSrc(filePath, null, 0, duration, filePath, gl360LargeDewarpRender.getEyeOffset(), false);
        generator.closeVideoGeneration();

        // Timing starts only after the source is added and generation is closed, so the cost
        // excludes the time these calls take.
        startGenerationTime = System.currentTimeMillis();
    }

    //----------------------------------------------------------------------------------------------
    //------ Listener of UI elements and FishEyeVideo ------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back button leaves the player
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // The back key goes through onBackClicked so resources are released before finish;
            // returning true consumes the key.
            onBackClicked(null);

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackClicked(View v) {
        // Also used after an export or a VR file switch; in those cases the result code is set
        // before this call.
        releaseResource();
        finish();
    }

    public void onPlayClicked(View v) {
        isPlaying = true;
        // Unlike pause, this does not check the player, so it relies on releaseResource not having
        // run.
        mPlayerObject.play();
        updateButtonState();
    }

    public void onPauseClicked(View v) {
        // The flag is cleared even when the player is already gone, so later state reads see
        // playback as stopped.
        isPlaying = false;

        if( mPlayerObject != null ) {
            mPlayerObject.pause();
            updateButtonState();
        }
    }

    public void onGyroOnClicked(View v) {
        // Gyro control is only turned on after confirmation; cancel leaves it off.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.enableGyroTitle);
        builder.setMessage(R.string.enableGyroContent);
        builder.setCancelable(true)
                .setNegativeButton(R.string.cancel,null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onGyroOnClickedInternal(null, false);
                    }
                }).show();
    }

    /**
     * VR mode passes true so neither gyro button is visible; from the dialog the off button is
     * shown so gyro can be turned off again.
     */
    private void onGyroOnClickedInternal(View v, boolean always_hide_btnGyroOff) {
        isGyroWorking = true;
        btnGyroOn.setVisibility(View.GONE);
        if( always_hide_btnGyroOff )
            btnGyroOff.setVisibility(View.GONE);
        else
            btnGyroOff.setVisibility(View.VISIBLE);

        gl360LargeDewarpRender.setOmiGyroEnable(true);
    }

    public void onGyroOffClicked(View v) {
        isGyroWorking = false;
        btnGyroOn.setVisibility(View.VISIBLE);
        btnGyroOff.setVisibility(View.GONE);

        // Hands control of the view angle back from the gyro to touch input.
        gl360LargeDewarpRender.setOmiGyroEnable(false);
    }

    public void onOmiOnOffClicked(View v) {
        // Flips a static flag on VideoRotationFeeder, so the setting is shared by the whole
        // process, and updates the toggle image to match.
        if( VideoRotationFeeder.isUsingEye() ) {
            VideoRotationFeeder.enableToUseEye(false);
            btnOmiOnOff.setImageResource(R.drawable.toggle_off);
        } else {
            VideoRotationFeeder.enableToUseEye(true);
            btnOmiOnOff.setImageResource(R.drawable.toggle_on);
        }

        // The surface renders only when dirty, so an explicit request is needed for the change to
        // show.
        gl360LargeDewarpSurfaceView.requestRender();
    }

    public void onShareClicked(View v) {
        // Analytics failures are swallowed so they never block sharing.
        try {
            JSONObject prop = new JSONObject();
            prop.put("Action", "share fish eye video");
            AppSystem.getMixpanel().track("Play viewer page", prop);
        } catch (Exception e) { }


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.shareFishEyeVideoHint);
        builder.setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The picker gets the duration for its estimates; the onResolution
                        // handlers below remove it again.
                        selectResolutionView = new SelectVideoResolutionView(mContext, generationDuration, false);
                        rootView.addView(selectResolutionView);
                    }
                }).show();
    }

    public void onVRClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.enableVRTitle);
        builder.setMessage(R.string.enableVRContent);
        builder.setCancelable(true)
                .setNegativeButton(R.string.cancel,null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        onVRClickedInternal(null);
                    }
                }).show();
    }

    /**
     * Enters VR without a dialog: it sets the renderer's overture to 7, hides all flat chrome,
     * shows the border mask and VR controls, locks landscape, splits the view and enables the gyro
     * with both gyro buttons hidden.
     */
    public void onVRClickedInternal(View v) {
        isVRWorking = true;
        gl360LargeDewarpRender.overture = 7;
        gl360LargeDewarpRender.setVRWorking(true);

        btnBack.setVisibility(View.GONE);
        btnVR.setVisibility(View.GONE);
        btnGyroOn.setVisibility(View.GONE);
        btnGyroOff.setVisibility(View.GONE);
        btnShare.setVisibility(View.GONE);
        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        omiSwitchLayout.setVisibility(View.GONE);
        vrBorderMask.setVisibility(View.VISIBLE);
        vrControlLayout.setVisibility(View.VISIBLE);

        // Hides the prev or next arrows when this file is at either end of the list.
        checkVRControlButtonVisibility();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        gl360LargeDewarpSurfaceView.setVREnable(true);

        onGyroOnClickedInternal(null, true);
    }

    /**
     * Leaves VR: it pauses playback, sets overture 4, restores the flat chrome, lets the sensor
     * choose orientation and resets the 360 buttons to their first state.
     */
    public void on360Clicked(View v) {
        isVRWorking = false;
        gl360LargeDewarpRender.overture = 4;
        gl360LargeDewarpRender.setVRWorking(false);
        this.onPauseClicked(null);

        btnBack.setVisibility(View.VISIBLE);
        btnVR.setVisibility(View.VISIBLE);
        btnGyroOn.setVisibility(View.GONE);
        // The gyro stays enabled from VR mode, so the off button is the one shown.
        btnGyroOff.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        omiSwitchLayout.setVisibility(View.VISIBLE);
        vrBorderMask.setVisibility(View.GONE);
        vrControlLayout.setVisibility(View.GONE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        gl360LargeDewarpSurfaceView.setVREnable(false);

        btn360.setVisibility(View.VISIBLE);
        btn3602.setVisibility(View.GONE);
        btnDown360.setVisibility(View.VISIBLE);
        isBtn360Down = false;
    }

    /**
     * Swaps in btn3602, and the flag keeps that choice when onScreenSingleTap re-shows the VR
     * controls.
     */
    public void onDown360Clicked(View v) {
        btn360.setVisibility(View.GONE);
        btn3602.setVisibility(View.VISIBLE);
        btnDown360.setVisibility(View.GONE);

        isBtn360Down = true;
    }

    /**
     * For example, index 0 hides prev, index count-1 hides next, and any other index shows all
     * four arrows. The first two branches only hide arrows; the index does not change while this
     * activity lives.
     */
    public void checkVRControlButtonVisibility() {
        if( fileIndex == 0 ) {
            ivVRPrevLeft.setVisibility(View.INVISIBLE);
            ivVRPrevRight.setVisibility(View.INVISIBLE);
        } else if( fileIndex == (totalFilesCount - 1) ) {
            ivVRNextLeft.setVisibility(View.INVISIBLE);
            ivVRNextRight.setVisibility(View.INVISIBLE);
        } else {
            ivVRPrevLeft.setVisibility(View.VISIBLE);
            ivVRPrevRight.setVisibility(View.VISIBLE);
            ivVRNextLeft.setVisibility(View.VISIBLE);
            ivVRNextRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In VR, a tap acts on whichever control the cursor was over at the last angle change, but
     * only while the controls are visible; otherwise it toggles the controls. Outside VR, it
     * toggles the top, bottom and switch layouts.
     */
    public void onScreenSingleTap() {
        if( isVRWorking ) {
            int vrControlVisibility = vrControlLayout.getVisibility();
            if( isCursorInVRPrev && vrControlVisibility == View.VISIBLE ) {
                // Already the first file, so there is no previous one; the tap is ignored.
                if( fileIndex == 0 ) return;

                parentActivity.vrSwitchToFileIndex = fileIndex - 1;
                // The parent reads the requested index after this activity finishes with
                // REASON_VR_SWITCH_FILE.
                setResult(PlayListViewActivity.REASON_VR_SWITCH_FILE);

                onBackClicked(null);
            } else if( isCursorInVRNext && vrControlVisibility == View.VISIBLE ) {
                if( fileIndex == (totalFilesCount - 1) ) return;

                parentActivity.vrSwitchToFileIndex = fileIndex + 1;
                setResult(PlayListViewActivity.REASON_VR_SWITCH_FILE);

                onBackClicked(null);
            } else if( isCursorInVRPlay && vrControlVisibility == View.VISIBLE ) {
                // Toggles playback directly and updates only the VR icons; the flat buttons are
                // hidden in VR.
                if( isPlaying ) {
                    isPlaying = false;
                    mPlayerObject.pause();

                    ivVRPlayLeft.setVisibility(View.VISIBLE);
                    ivVRPlayRight.setVisibility(View.VISIBLE);
                    ivVRPauseLeft.setVisibility(View.INVISIBLE);
                    ivVRPauseRight.setVisibility(View.INVISIBLE);
                } else {
                    isPlaying = true;
                    mPlayerObject.play();

                    ivVRPlayLeft.setVisibility(View.INVISIBLE);
                    ivVRPlayRight.setVisibility(View.INVISIBLE);
                    ivVRPauseLeft.setVisibility(View.VISIBLE);
                    ivVRPauseRight.setVisibility(View.VISIBLE);
                }
            } else {
                if( vrControlVisibility == View.VISIBLE ) {
                    vrControlLayout.setVisibility(View.GONE);
                    btn360.setVisibility(View.GONE);
                    btn3602.setVisibility(View.GONE);
                    btnDown360.setVisibility(View.GONE);
                } else {
                    // make sure that the control is on the center
                    degreeOfVRControl = 0;
                    checkVRControlButtonVisibility();

                    if( isPlaying ) {
                        ivVRPlayLeft.setVisibility(View.INVISIBLE);
                        ivVRPlayRight.setVisibility(View.INVISIBLE);
                        ivVRPauseLeft.setVisibility(View.VISIBLE);
                        ivVRPauseRight.setVisibility(View.VISIBLE);
                    } else {
                        ivVRPlayLeft.setVisibility(View.VISIBLE);
                        ivVRPlayRight.setVisibility(View.VISIBLE);
                        ivVRPauseLeft.setVisibility(View.INVISIBLE);
                        ivVRPauseRight.setVisibility(View.INVISIBLE);
                    }

                    if( isBtn360Down ) {
                        btn360.setVisibility(View.GONE);
                        btn3602.setVisibility(View.VISIBLE);
                        btnDown360.setVisibility(View.GONE);
                    } else {
                        btn360.setVisibility(View.VISIBLE);
                        btn3602.setVisibility(View.GONE);
                        btnDown360.setVisibility(View.VISIBLE);
                    }

                    vrControlLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if( topLayout.getVisibility() == View.VISIBLE ) {
                topLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                omiSwitchLayout.setVisibility(View.GONE);
            } else {
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                omiSwitchLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean isCursorInView(ImageView imageView) {
        // Only the horizontal centre of the left cursor is tested, against the view's x span with
        // strict bounds. For example, a cursor at x 500 with width 40 has centre 520, which lies
        // inside a view at x 480 with width 80 (480 to 560).
        float cursorX = cursorViewLeft.getX() + (cursorViewLeft.getWidth() / 2.0f);
        float left = imageView.getX();
        float right = left + imageView.getWidth();

        boolean inView = (cursorX > left && cursorX < right);

        return inView;
    }

    /**
     * In VR, moves both eyes' controls sideways with the head and recomputes cursor hits; in flat
     * mode, redraws the radar icon rotated by the angle.
     */
    public void onAngleChanged(float degree) {
        if( isVRWorking ) {
            // An angle of exactly 0 is also treated as unset, so anchoring waits for a nonzero
            // angle.
            if( degreeOfVRControl == 0 ) degreeOfVRControl = degree;
            float diff = degree - degreeOfVRControl;

            // play button
            float px = vrCenterLineLeft.getX() - (ivVRPlayLeft.getWidth() * 0.5f) + (diff * 3);
            ivVRPlayLeft.setX( px );
            ivVRPauseLeft.setX(px);

            // Next sits right of play and prev left of it, each separated by an iconX gap, which
            // changes with the overture type.
            float nextPX = px + ivVRPlayLeft.getWidth() + iconX;
            ivVRNextLeft.setX( nextPX );

            float prevPX = px - ivVRPrevLeft.getWidth() - iconX;
            ivVRPrevLeft.setX(prevPX);

            // center line
            px = vrCenterLineRight.getX() - (ivVRPlayLeft.getWidth() * 0.5f) + (diff * 3);
            ivVRPlayRight.setX(px);
            ivVRPauseRight.setX(px);

            nextPX = px + ivVRPlayRight.getWidth() + iconX;
            ivVRNextRight.setX( nextPX );

            prevPX = px - ivVRPrevRight.getWidth() - iconX;
            ivVRPrevRight.setX(prevPX);


            // check if cursor is in button
            isCursorInVRPlay = isCursorInView(ivVRPlayLeft);
            isCursorInVRPrev = isCursorInView(ivVRPrevLeft);
            isCursorInVRNext = isCursorInView(ivVRNextLeft);

            if( isCursorInVRPlay || isCursorInVRPrev || isCursorInVRNext ) {
                cursorViewLeft.enlarge();
                cursorViewRight.enlarge();
            } else {
                cursorViewLeft.shrink();
                cursorViewRight.shrink();
            }
        } else {
            float density = getResources().getDisplayMetrics().density;

            // The icon is drawn into a 44 dp square and the whole square is rotated; the pivot of
            // 22 dp is its centre, for example 44 px in an 88 px square at density 2.
            final int resizedWidth = (int)(44 * density);
            final int resizedHeight = (int)(44 * density);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // Draw icon
            Bitmap bitmapResult = Bitmap.createBitmap(resizedWidth, resizedHeight, Bitmap.Config.ARGB_8888);
            Canvas canvasResult = new Canvas(bitmapResult);
            // The icon's position inside the square is set by iconX and iconY, so it orbits the
            // centre as the degree changes.
            canvasResult.drawBitmap(scaledAngleImage, iconX, iconY, paint);

            // rotate around the icon's center
            Matrix matrix = new Matrix();
            int px = (int)(11 * 2 * density);
            matrix.setRotate(degree, px, px);

            Bitmap rotatedBitmapResult = Bitmap.createBitmap(resizedWidth, resizedHeight, Bitmap.Config.ARGB_8888);
            Canvas rotatedCanvas = new Canvas(rotatedBitmapResult);
            rotatedCanvas.drawBitmap(bitmapResult, matrix, paint);

            // set image to imageview
            ivRotateAngle.setImageBitmap(rotatedBitmapResult);
        }
    }

    // Called when Overture changed...
    public void onOvertureChanged(float degree, int oType) {
        // Chooses the radar image by overture type: 15 or more is wide, 4 to 14 is normal, and
        // below 4 is narrow. It then draws and rotates it as the flat branch of onAngleChanged
        // does, whatever the VR state.
        float density  = getResources().getDisplayMetrics().density;

        int resizedWidth = (int)(44 * density);
        int resizedHeight = (int)(44 * density);
        int px = (int)(11 * 2 * density);

        // wide overture
        if( oType >= 15 ) {
            // These sizes and offsets persist, so later angle changes, and the VR button gaps that
            // use iconX, follow the latest overture.
            iconW = (int) (20 * density);
            iconH = (int) (8 * density);
            iconX = (int) (12 * density);
            iconY = (int)(10 * density);

            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }
        // normal overture
        else if( oType >= 4 ) {
            iconW = (int)(14 * density);
            iconH = (int)(8 * density);
            iconX = (int)(15 * density);
            iconY = (int)(10 * density);

            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }
        // narrow overture
        else {
            // The narrow icon is square, 8 dp on each side.
            iconW = (int)(8 * density);
            iconH = iconW;

            iconX = (int)(18 * density);
            iconY = (int)(10 * density);

            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Draw icon
        Bitmap bitmapResult = Bitmap.createBitmap(resizedWidth, resizedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        // rotate
        Matrix matrix = new Matrix();
        matrix.setRotate(degree, px, px);

        Bitmap rotatedBitmapResult = Bitmap.createBitmap(resizedWidth, resizedHeight, Bitmap.Config.ARGB_8888);
        Canvas rotatedCanvas = new Canvas(rotatedBitmapResult);
        rotatedCanvas.drawBitmap(bitmapResult, matrix, paint);

        // set image to imageview
        ivRotateAngle.setImageBitmap(rotatedBitmapResult);
    }

    public void onResolutionViewBGClicked(View v) {
        rootView.removeView( selectResolutionView );
    }

    public void onResolution1080PClicked(View v) {
        // Ignored when the device cannot record at this height, which leaves the picker open; for
        // example, a supported height of 1440 allows 1080p and 1440p but not 4K.
        if (AppSystem.getSupportedRecordingHeight() < 1080) return;

        rootView.removeView( selectResolutionView );
        dstWidth = 1920;
        dstHeight = 1080;
        // The size must be stored before generateVideo, because _generateVideo reads it one second
        // later.
        generateVideo(GenVideoTimeUtil.VIDEO_SIZE.SIZE_1080P);
    }

    public void onResolution1440PClicked(View v) {
        if (AppSystem.getSupportedRecordingHeight() < 1440) return;

        rootView.removeView( selectResolutionView );
        dstWidth = 2560;
        dstHeight = 1440;
        generateVideo(GenVideoTimeUtil.VIDEO_SIZE.SIZE_1440P);
    }

    public void onResolution2160PClicked(View v) {
        if (AppSystem.getSupportedRecordingHeight() < 2160) return;

        rootView.removeView( selectResolutionView );
        dstWidth = 3840;
        dstHeight = 2160;
        generateVideo(GenVideoTimeUtil.VIDEO_SIZE.SIZE_4K);
    }

    public void onResolutionCancelClicked(View v) {
        rootView.removeView( selectResolutionView );
    }

    public void onGenVideoProgressBGClicked(View v) {
        // do nothing
    }

    public void onGenVideoProgressCloseClicked(View v) {
        // The generator is null until the first export starts, hence the check; closing removes
        // the progress view whatever the generator's state.
        if( generator != null ) generator.abort();

        rootView.removeView( playGenVideoProgressView );
        playGenVideoProgressView = null;
    }
}
