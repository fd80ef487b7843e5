/*
 * Shows a full-screen 360 preview of one camera video with play, pause and seek controls. Once the
 * media's preview and eye files are local, prepareMedia builds an AVPlayerObject with a
 * VideoDewarpPlayerItem. The player pushes dewarped frames and play times into
 * cameraStatusListener, which forwards frames to the GL360Render and updates the seek bar and time
 * labels. Renderer callbacks redraw the rotated radar icon, and a tap outside the controls tears
 * everything down. releaseAndRemoveFromParent cancels any download still running, pauses the
 * player and nulls mContext, which every callback checks before touching views.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.pick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.app.omiStudio.ui.util.GL360SurfaceView;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.player.VideoDewarpPlayerItem;
import com.obrorex.player.VideoPlayerItem;
import com.obrorex.support._360.MS360CircleInfo;
import com.obrorex.ui.common.CustomImageButton;

public class ISPreviewCameraVideoView extends LinearLayout implements ResultCodes, GL360Render.GL360RenderListener {
    SrcMedia media;
    Context mContext;

    RelativeLayout loadingView;
    TextView tvLoading;
    GL360SurfaceView gl360SurfaceView;
    GL360Render gl360Render;

    ImageView ivRotateAngle;
    Bitmap originalAngleImage;
    Bitmap scaledAngleImage;
    int iconW;
    int iconH;
    int iconX;
    int iconY;

    CustomImageButton btnPlay;
    CustomImageButton btnPause;
    TextView tvCurrentTime;
    TextView tvTotalTime;
    SeekBar seekBar;


    AVPlayerObject mPlayerObject;
    VideoPlayerItem mPlayerItem;
    /**
     * Tracks which of the play and pause buttons is shown; only the two button handlers change it.
     */
    boolean isPlaying = false;
    /**
     * Set when prepareMedia runs; from then on, closing no longer cancels downloads.
     */
    boolean isDownloadFinished = false;

    public ISPreviewCameraVideoView(Context context, SrcMedia m) {
        super(context);
        media = m;
        mContext = context;
        initView();
    }

    /**
     * Cancels downloads only while the files are still coming, then detaches the view, frees GL
     * resources, pauses playback and clears references. With mContext null, pending download and
     * player callbacks return early.
     */
    public void releaseAndRemoveFromParent() {
        if (!isDownloadFinished) {
            media.cameraMedia.cancelAllDownloads();
        }

        ViewGroup parent = (ViewGroup) this.getParent();
        parent.removeView(this);

        gl360Render.releaseResource();
        gl360Render = null;
        gl360SurfaceView = null;

        if (mPlayerObject != null) {
            mPlayerObject.pause();
            mPlayerObject = null;
        }
        mPlayerItem = null;

        media = null;
        mContext = null;
    }

    private void initView() {
        inflate(getContext(), R.layout.view_preview_camera_video, this);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseAndRemoveFromParent();
            }
        });

        loadingView = findViewById(R.id.loadingView);
        // The empty listener consumes taps on the loading overlay so they don't reach the outer
        // close handler.
        loadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        tvLoading = findViewById(R.id.tvLoading);

        ivRotateAngle = findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gl360Render.resetAngle();
            }
        });

        btnPlay = findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before updateButtonState so it shows Pause and hides Play.
                isPlaying = true;
                mPlayerObject.play();
                updateButtonState();
            }
        });
        btnPause = findViewById(R.id.btnPause);
        btnPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isPlaying = false;
                mPlayerObject.pause();
                updateButtonState();
            }
        });
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        seekBar = findViewById(R.id.seekBar);
        // The seek bar counts milliseconds: prepareMedia sets its max to 1000×duration, and
        // play-time updates set its progress on the same scale.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends, converting back to seconds: progress 12500 seeks
                // to 12.5 s.
                double seekTo = ((double)seekBar.getProgress()) / 1000.0f;
                mPlayerObject.seek(seekTo);
            }
        });

        gl360SurfaceView = findViewById(R.id.gl360SurfaceView);
        // RGBA renderer drawn only on request, set up the same way as the photo preview.
        gl360Render = new GL360Render(mContext, gl360SurfaceView, GL360Render.GL360ColorSpace.GL360_RGBA);
        gl360Render.registerListener(this);
        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Default icon is the normal radar, 14×8dp at (15,10)dp, horizontally centred in the 44dp
        // square because 15+7=22dp.
        iconW = (int)(14 * getResources().getDisplayMetrics().density);
        iconH = (int)(8 * getResources().getDisplayMetrics().density);
        iconX = (int)(15 * getResources().getDisplayMetrics().density);
        iconY = (int)(10 * getResources().getDisplayMetrics().density);
        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        onAngleChanged(0);

        tvLoading.setText(mContext.getString(R.string.downloading) + "...0%");
        // Returns at once. Downloads report through the callback; already-local files are handled
        // by the check below.
        int cRes = media.cameraMedia.downloadPreFiles(new CameraMedia.DownloadProgress() {
            @Override
            public void onUpdate(float progress) {
                if (mContext == null) {
                    return;
                }

                // Progress is a fraction, truncated to whole percent: 0.999 shows as 99%.
                String loadingText = String.format("%s...%d%%", mContext.getString(R.string.downloading), (int)(progress * 100));
                tvLoading.setText(loadingText);
            }

            @Override
            public void onDone(int result, CameraMedia cMedia) {
                if (mContext == null) {
                    return;
                }
                loadingView.setVisibility(View.GONE);

                // Only result 0 builds the player; any other result just hides the overlay.
                if (result == 0) {
                    prepareMedia(cMedia.getPreFile(), cMedia.getEyeFile());
                }
            }
        });
        if (cRes == RESULT_NO_NEED_DOWNLOAD) { // file exist
            loadingView.setVisibility(View.GONE);
            prepareMedia(media.cameraMedia.getPreFile(), media.cameraMedia.getEyeFile());
        }
    }

    /**
     * Runs either on download completion or directly from initView when the files already exist.
     * cameraStatusListener is already set even on the direct path, because field initializers run
     * right after super() and before the constructor calls initView.
     */
    private void prepareMedia(String preFile, String eyeFile) {
        isDownloadFinished = true;
        mPlayerObject = new AVPlayerObject();

        mPlayerObject.setVideoOutput(cameraStatusListener);
        // The dewarp circle comes from the connected camera's preview centre and radius, not from
        // the file.
        Camera cer = CameraSystem.getCamera();
        MS360CircleInfo circleInfo = new MS360CircleInfo();
        circleInfo.centerX = cer.getPreviewCenterX();
        circleInfo.centerY = cer.getPreviewCenterY();
        circleInfo.radius = cer.getPreviewCenterRadious();
        // Output size is AppSystem's suggested preview dewarp size rather than a fixed value. The
        // eye file offset time from the camera media is passed along with both file paths.
        int width =  AppSystem.getSuggestPreviewDewarpWidth();
        int height = AppSystem.getSuggestPreviewDewarpHeight();

        mPlayerItem = new VideoDewarpPlayerItem(preFile, eyeFile, width, height, circleInfo, -1, -1, 0, media.cameraMedia.getEyeFileOffsetTime());
        mPlayerObject.setPlayerItem(mPlayerItem);

        // Duration is read only after the item is set: 90.4 s gives a seek max of 90400 and a
        // total label of 01:30.
        double duration = mPlayerObject.getDuration();
        seekBar.setMax((int)(1000 * duration));
        tvTotalTime.setText(timeToString(duration));
    }

    /**
     * Player callbacks; both return early once release has nulled mContext.
     */
    SimpleAVPlayerListener cameraStatusListener = new SimpleAVPlayerListener() {
        @Override
        public void videoFrameUpdated(byte[] bytes, int width, int height) {
            if (mContext == null) {
                return;
            }
            // Each decoded frame goes straight to the renderer as raw bytes with its own width and
            // height.
            gl360Render.setRawDataRGB(bytes, width, height);
        }
        @Override
        public void videoPlayTimeUpdated(double curTime) {
            if (mContext == null) {
                return;
            }
            // Seconds become milliseconds to match the seek bar: 37.25 s sets progress 37250.
            seekBar.setProgress((int)(1000 * curTime));
            tvCurrentTime.setText(timeToString(curTime));
        }
    };

    /**
     * Rounds to the nearest whole second, then splits the result into minutes and seconds: 125.6
     * becomes 126 and shows 02:06. Minutes are not capped, so 3700 s shows 61:40.
     */
    private String timeToString(double time) {
        int i_time = (int)(time + 0.5f);
        int tm = i_time / 60;
        int ts = i_time % 60;

        return String.format("%02d:%02d", tm, ts);
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden button's space, so the controls don't shift when
     * the buttons swap.
     */
    private void updateButtonState(){
        if (isPlaying){
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
        }
        else{
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Draws the current scaled radar into a blank 44dp square. It then draws that square rotated
     * by degree about its centre into a second bitmap, so the radar, which sits above the centre,
     * swings around the middle.
     */
    @Override
    public void onAngleChanged(float degree) {
        float density = getResources().getDisplayMetrics().density;
        int width = (int)(44 * density);
        int height = (int)(44 * density);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap originalIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(originalIcon);
        iconCanvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        matrix.setRotate(degree, (int)(22 * density), (int)(22 * density));
        Bitmap finalIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas transCanvas = new Canvas(finalIcon);
        transCanvas.drawBitmap(originalIcon, matrix, paint);

        ivRotateAngle.setImageBitmap(finalIcon);
    }

    /**
     * Picks the radar image by overture, then redraws the icon as onAngleChanged does. 15 and up
     * uses the wide 20dp image at x 12dp, 4 to 14 the normal 14dp one at x 15dp, and below 4 the
     * narrow 8dp one at x 18dp, all centred at 22dp. For example, overture 3 gives the narrow
     * icon.
     */
    @Override
    public void onOvertureChanged(float degree, int overture) {
        float density = getResources().getDisplayMetrics().density;
        int width = (int)(44 * density);
        int height = (int)(44 * density);
        int density22 = (int)(22 * density);

        if (overture >= 15){
            iconW = (int)(20 * getResources().getDisplayMetrics().density);
            iconH = (int)(8 * getResources().getDisplayMetrics().density);
            iconX = (int)(12 * getResources().getDisplayMetrics().density);
            iconY = (int)(10 * getResources().getDisplayMetrics().density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }
        else if (overture >= 4){
            iconW = (int)(14 * getResources().getDisplayMetrics().density);
            iconH = (int)(8 * getResources().getDisplayMetrics().density);
            iconX = (int)(15 * getResources().getDisplayMetrics().density);
            iconY = (int)(10 * getResources().getDisplayMetrics().density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }
        else {
            iconW = (int)(8 * getResources().getDisplayMetrics().density);
            iconH = (int)(8 * getResources().getDisplayMetrics().density);
            iconX = (int)(18 * getResources().getDisplayMetrics().density);
            iconY = (int)(10 * getResources().getDisplayMetrics().density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }

        // The geometry stays in the fields, so later angle updates keep drawing this variant.
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap originalIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(originalIcon);
        iconCanvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        matrix.setRotate(degree, density22, density22);
        Bitmap finalIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas transCanvas = new Canvas(finalIcon);
        transCanvas.drawBitmap(originalIcon, matrix, paint);

        ivRotateAngle.setImageBitmap(finalIcon);
    }

}
