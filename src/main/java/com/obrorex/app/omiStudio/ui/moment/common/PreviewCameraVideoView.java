/*
 * Shows a camera media item's 360 preview in a popup. It downloads the preview and eye files, then
 * plays them through a dewarping player whose frames go into a GL 360 renderer. initView starts
 * the download, or skips it when the files are already there, and prepareMedia then builds the
 * AVPlayerObject and VideoDewarpPlayerItem. The player listener feeds frames to gl360Render and
 * playback time to the seek bar, while the renderer reports angle and overture changes back to
 * redraw a rotated radar icon. releaseAndRemoveFromParent nulls mContext, and the download and
 * player callbacks check it first so late callbacks do nothing.
 */
package com.obrorex.app.omiStudio.ui.moment.common;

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

public class PreviewCameraVideoView extends LinearLayout implements ResultCodes, GL360Render.GL360RenderListener {
    /**
     * media must be assigned before initView runs, because initView reads media.cameraMedia to
     * start the download.
     */
    public PreviewCameraVideoView(Context context, SrcMedia media) {
        super(context);
        this.media = media;
        this.mContext = context;
        initView();
    }

    Context mContext;
    SrcMedia media;

    /**
     * isDownloadFinished becomes true only in prepareMedia, so downloads are cancelled only while
     * no player exists yet. The parent cast requires the view to still be attached. Nulling
     * mContext turns any pending download or player callback into a no-op; the player is paused
     * and dropped, not otherwise stopped here.
     */
    public void releaseAndRemoveFromParent() {
        if (!isDownloadFinished) {
            media.cameraMedia.cancelAllDownloads();
        }

        ((ViewGroup) this.getParent()).removeView(this);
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

    //region 界面
    RelativeLayout loadingView;
    TextView tvLoading;

    ImageView ivRotateAngle;
    /**
     * Pixel size and top-left offset of the radar icon inside its 44dp square; initView sets the
     * normal variant and onOvertureChanged replaces them.
     */
    int iconW;
    int iconH;
    int iconX;
    int iconY;
    Bitmap originalAngleImage;
    Bitmap scaledAngleImage;

    CustomImageButton btnPlay;
    CustomImageButton btnPause;

    TextView tvCurrentTime;
    TextView tvTotalTime;
    SeekBar seekBar;

    GL360SurfaceView gl360SurfaceView;
    GL360Render gl360Render;

    /**
     * Drives updateButtonState; play and pause clicks change it only once a player exists.
     */
    boolean isPlaying = false;
    /**
     * Stays false after a failed download, because prepareMedia is not reached in that case.
     */
    boolean isDownloadFinished = false;

    private void initView() {
        // inflate with a root returns the root, which is this view, so the listener covers every
        // area that no child consumes.
        inflate(getContext(), R.layout.view_preview_camera_video, this).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseAndRemoveFromParent();//点击空白区关闭窗口
            }
        });

        loadingView = (RelativeLayout) findViewById(R.id.loadingView);
        // A clickable view consumes its taps, so touches on the loading overlay never fall through
        // to the root's close handler.
        loadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //屏蔽Loading界面的点击
            }
        });

        tvLoading = (TextView) findViewById(R.id.tvLoading);

        ivRotateAngle = (ImageView) findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击Angle图标，恢复到默认位置
                gl360Render.resetAngle();
            }
        });

        btnPlay = (CustomImageButton) findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before prepareMedia runs (while downloading or after a failed download) there is
                // no player, so the click is ignored.
                if (mPlayerObject == null) {
                    return;
                }
                isPlaying = true;

                mPlayerObject.play();
                updateButtonState();
            }
        });

        btnPause = (CustomImageButton) findViewById(R.id.btnPause);
        btnPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayerObject == null) {
                    return;
                }
                isPlaying = false;

                mPlayerObject.pause();
                updateButtonState();
            }
        });

        tvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayerObject == null) {
                    return;
                }
                // Progress is in milliseconds because the max is duration × 1000; progress 12500
                // seeks to 12.5 seconds.
                double seekValue = seekBar.getProgress() / 1000.0;
                mPlayerObject.seek(seekValue);
            }
        });

        gl360SurfaceView = (GL360SurfaceView) findViewById(R.id.gl360SurfaceView);
        gl360Render = new GL360Render(mContext, gl360SurfaceView, GL360Render.GL360ColorSpace.GL360_RGBA);
        gl360Render.registerListener(this);

        // The GLSurfaceView API requires the ES version to be set before setRenderer; in
        // WHEN_DIRTY mode it draws only on request, not continuously.
        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Icon geometry is given in dp and converted to pixels; at density 3 the 14×8dp icon
        // becomes 42×24px at offset 45,30, the same as the normal case in onOvertureChanged.
        float density = getResources().getDisplayMetrics().density;
        iconW = (int) (14 * density);//14
        iconH = (int) (8 * density);//8
        iconX = (int) (15 * density);
        iconY = (int) (10 * density);
        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        // Draws the initial icon with no rotation.
        onAngleChanged(0);

        tvLoading.setText(mContext.getString(R.string.downloading) + "..." + "0%");
        int result = media.cameraMedia.downloadPreFiles(new CameraMedia.DownloadProgress() {
            @Override
            public void onUpdate(float percent) {
                if (mContext == null) {
                    return;
                }
                //TODO：回调线程？
                String loadingText = String.format("%s...%d%%", mContext.getString(R.string.downloading), (int) (percent * 100));
                tvLoading.setText(loadingText);
            }

            @Override
            public void onDone(int errorCode, CameraMedia media) {
                if (mContext == null) {
                    return;
                }
                //TODO：回调线程？

                loadingView.setVisibility(View.GONE);

                // On a nonzero error the overlay still hides, but no player is created, so play,
                // pause and seek stay no-ops.
                if (errorCode == 0) {
                    prepareMedia(media.getPreFile(), media.getEyeFile());
                }
            }
        });

        // 文件已下载，直接播放
        if (result == RESULT_NO_NEED_DOWNLOAD) {
            loadingView.setVisibility(View.GONE);
            prepareMedia(media.cameraMedia.getPreFile(), media.cameraMedia.getEyeFile());
        }
    }
    //endregion

    //region 播放相关
    AVPlayerObject mPlayerObject;
    VideoPlayerItem mPlayerItem;
    //endregion

    private void prepareMedia(String previewFile, String eyeFile) {
        isDownloadFinished = true;

        mPlayerObject = new AVPlayerObject();

        mPlayerObject.setVideoOutput(cameraStatusListener);

        Camera camera = CameraSystem.getCamera();
        MS360CircleInfo videoCircle = new MS360CircleInfo();
        videoCircle.centerX = camera.getPreviewCenterX();
        videoCircle.centerY = camera.getPreviewCenterY();
        videoCircle.radius = camera.getPreviewCenterRadious();

        int width = AppSystem.getSuggestPreviewDewarpWidth();
        int height = AppSystem.getSuggestPreviewDewarpHeight();
        mPlayerItem = new VideoDewarpPlayerItem(previewFile, eyeFile, width, height, videoCircle, -1, -1, 0, media.cameraMedia.getEyeFileOffsetTime());

        mPlayerObject.setPlayerItem(mPlayerItem);

        double duration = mPlayerObject.getDuration();
        seekBar.setMax((int) (duration * 1000));
        tvTotalTime.setText(timeToString(duration));
    }

    //region 视图渲染相关
    //region SimpleAVPlayerListener
    SimpleAVPlayerListener cameraStatusListener = new SimpleAVPlayerListener() {
        @Override
        public void videoFrameUpdated(byte[] rawData, int width, int height) {

            if (mContext == null) {
                return;
            }

            gl360Render.setRawDataRGB(rawData, width, height);
        }

        @Override
        public void videoPlayTimeUpdated(double playTime) {

            if (mContext == null) {
                return;
            }

            // Seconds to milliseconds, matching the slider range set in prepareMedia.
            int seekBarValue = (int) (playTime * 1000);
            seekBar.setProgress(seekBarValue);
            tvCurrentTime.setText(timeToString(playTime));
        }
    };
    //endregion

    private String timeToString(double sec) {
        //四舍五入到整秒，0.9秒显示为1秒
        int secInt = (int) (sec + 0.5);
        return String.format("%02d:%02d", secInt / 60, secInt % 60);
    }

    /**
     * Exactly one of the two buttons is visible; INVISIBLE keeps the hidden one's layout space.
     */
    private void updateButtonState() {
        if (isPlaying) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAngleChanged(float angleDegree) {
        float density = getResources().getDisplayMetrics().density;
        int recycleWidth = (int) (44 * density);
        int recycleHeight = (int) (44 * density);


        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap recycleBitmap = Bitmap.createBitmap(recycleWidth, recycleHeight, Bitmap.Config.ARGB_8888);
        Canvas cas = new Canvas(recycleBitmap);
        cas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        int AngleCx = (int) (density * 22);
        matrix.setRotate(angleDegree, AngleCx, AngleCx);
        Bitmap temp = Bitmap.createBitmap(recycleWidth, recycleHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(temp);
        c.drawBitmap(recycleBitmap, matrix, paint);


        ivRotateAngle.setImageBitmap(temp);
    }

    @Override
    public void onOvertureChanged(float angleDegree, int overtureDegree) {
        float density = getResources().getDisplayMetrics().density;
        int recycleWidth = (int) (44 * density);
        int recycleHeight = (int) (44 * density);

        int AngleCx = (int) (density * 22);
        if (overtureDegree >= 15) {
            iconW = (int) (20 * density);//20
            iconH = (int) (8 * density);//8
            iconX = (int) (12 * density);
            iconY = (int) (10 * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        } else if (overtureDegree >= 4){
            iconW = (int) (14 * density);//14
            iconH = (int) (8 * density);//8
            iconX = (int) (15 * density);
            iconY = (int) (10 * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }  else {
            iconW = (int) (8 * density);//8
            iconH = (int) (8 * density);//8
            iconX = (int) (18 * density);
            iconY = (int) (10 * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap recycleBitmap = Bitmap.createBitmap(recycleWidth, recycleHeight, Bitmap.Config.ARGB_8888);
        Canvas cas = new Canvas(recycleBitmap);
        cas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();

        // The pivot is the center of the 44dp square, so the icon swings around the middle rather
        // than a corner.
        matrix.setRotate(angleDegree, AngleCx, AngleCx);
        Bitmap temp = Bitmap.createBitmap(recycleWidth, recycleHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(temp);
        c.drawBitmap(recycleBitmap, matrix, paint);


        ivRotateAngle.setImageBitmap(temp);
    }
    //endregion
}
