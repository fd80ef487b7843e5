/*
 * Lets the user place, move, restyle and delete text captions over a 360° video preview. The
 * static setActivityInfos must run before the activity starts, because onCreate builds its
 * AVPlayer, its timeline thumbnails and its caption list from those static fields. The player
 * pushes decoded frames to GL360Render and reports play time to the seek bar. The RangeSeekBar
 * shows ten thumbnails and, while editing, the caption's start and end in milliseconds. Tapping a
 * visible caption while paused removes it from the shared texts list into an overlay
 * EditingTextView. Done, delete or back then rebuild the list and push it to both the player and
 * the range bar.
 */
package com.obrorex.app.omiStudio.ui.moment.preview.textEditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.app.omiStudio.ui.util.GL360SurfaceView;
import com.obrorex.player.AVPlayer;
import com.obrorex.player.AVPlayerItem;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.support._360.MediaThumbnailUtil;
import com.obrorex.support._360.videoGenerator._360Text;
import com.obrorex.support.geometry.Geometry;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.ui.rangeseekbar.RangeSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the renderer's angle and field-of-view callbacks, the thumbnail fetch callbacks, and
 * single taps on the 360 surface.
 */
public class TextEditorActivity extends AppCompatActivity implements GL360Render.GL360RenderListener, MediaThumbnailUtil.MediaThumbnaiListener, GL360SurfaceView.GL360SurfaceViewListener {

    RelativeLayout cutterLayout;
    RelativeLayout controllerLayout;
    GL360SurfaceView gl360SurfaceView;
    GL360Render gl360Render;
    RangeSeekBar rangeSeekBar;

    /**
     * Radar icon that shows the view direction; clicking it asks the renderer to reset the angle.
     */
    ImageView ivRotateAngle;
    /**
     * Size and offset, in pixels, of the scaled radar image inside the 44 dp icon square;
     * onOvertureChanged replaces them and onAngleChanged reuses the latest values.
     */
    int iconW;
    int iconH;
    int iconX;
    int iconY;
    /**
     * Decoded radar drawable for the current field-of-view band, and its copy scaled to iconW by
     * iconH.
     */
    Bitmap originalAngleImage;
    Bitmap scaledAngleImage;

    CameraSystem.CameraStatusListener myCameraStatusListener;

    /**
     * Static inputs filled by setActivityInfos and read in onCreate; srcMediaList is dereferenced
     * when thumbnails are requested, so it must be set before the activity is created.
     */
    static private List<SrcMedia> srcMediaList = null;
    static private List<AVPlayerItem> avItems = null;
    /**
     * Captions for the whole clip, in seconds; public and static and changed in place by editing,
     * so a caller reads the edited captions back from this field rather than from the list it
     * passed in.
     */
    public static List<_360Text> texts = null;
    static private double rGammae;
    static private double gGamma;
    static private double bGamma;
    static private Uri musicUrl;
    static private int musicStartMs;
    static private int musicEndMs;
    static private float musicVolume;
    static private float videoVolume;

    /**
     * Copies each list into a new ArrayList, so edits here do not change the caller's lists; a
     * null list makes the ArrayList constructor throw. The three gamma values go to the player's
     * filter, and the music window is in milliseconds.
     */
    public static void setActivityInfos(List<SrcMedia> srcMediaList, List<AVPlayerItem> avItems, List<_360Text> texts,
                                        double rGammae, double gGamma, double bGamma,
                                        Uri musicUrl, int musicStartMs, int musicEndMs, float musicVolume, float videoVolume
                                        )
    {
        TextEditorActivity.srcMediaList = new ArrayList<SrcMedia>(srcMediaList);
        TextEditorActivity.avItems = new ArrayList<AVPlayerItem>(avItems);
        TextEditorActivity.texts = new ArrayList<_360Text>(texts);
        TextEditorActivity.rGammae = rGammae;
        TextEditorActivity.gGamma = gGamma;
        TextEditorActivity.bGamma = bGamma;
        TextEditorActivity.musicUrl = musicUrl;
        TextEditorActivity.musicStartMs = musicStartMs;
        TextEditorActivity.musicEndMs = musicEndMs;
        TextEditorActivity.musicVolume = musicVolume;
        TextEditorActivity.videoVolume = videoVolume;
    }

    /**
     * Size of the dewarped equirectangular frame; the tap hit test uses it to turn latitude and
     * longitude into the same pixel space as each caption's workingX and workingY.
     */
    int suggestWidth = 0;
    int suggestHeight = 0;

    AVPlayer mAVPlayer = null;

    //Playback time UI
    TextView tvCurrentTime;
    TextView tvTotalTime;
    SeekBar seekBar;

    /**
     * isTopActivity gates the camera-offline callback, resourceReleased makes releaseResource run
     * only once, and isPlaying picks which of play or pause is shown.
     */
    private boolean isTopActivity = false;
    private boolean resourceReleased = false;
    boolean isPlaying = false;

    //text tools area UI
    CustomImageButton btnBack;
    CustomImageButton btnPlay;
    CustomImageButton btnPause;
    CustomImageButton btnDelete;
    Button btnAddText;
    Button btnTextStyle;
    Button btnEditText;
    Button btnEditTextDone;

    ImageView imgAddText;
    ImageView imgTextStyle;

    MediaThumbnailUtil mediaThumbnailUtil = null;

    FrameLayout editingTextContainer;
    EditingTextView editingTextView;


    //Editing
    boolean editingText;
    /**
     * Style for the caption being edited; resumeTextInfo holds a caption lifted out of texts for
     * editing, which leaveEditing puts back unless delete or done cleared it first.
     */
    _360Text.TEXT_STYLE textStyle;
    _360Text resumeTextInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_text_editor);

        suggestWidth = AppSystem.getSuggestPreviewDewarpWidth();
        suggestHeight = AppSystem.getSuggestPreviewDewarpHeight();

        cutterLayout			= (RelativeLayout) findViewById(R.id.cutterLayout);
        controllerLayout		= (RelativeLayout) findViewById(R.id.controllerLayout);
        ivRotateAngle			= (ImageView)	findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gl360Render.resetAngle();
            }
        });

        btnBack 			= (CustomImageButton) findViewById(R.id.btnBack);
        btnPlay 			= (CustomImageButton) findViewById(R.id.btnPlay);
        btnPause 			= (CustomImageButton) findViewById(R.id.btnPause);
        btnDelete 			= (CustomImageButton) findViewById(R.id.btnDelete);
        btnAddText 			= (Button) findViewById(R.id.btnAddText);
        btnTextStyle        = (Button) findViewById(R.id.btnTextStyle);
        btnEditText         = (Button) findViewById(R.id.btnEditText);
        btnEditTextDone = (Button) findViewById(R.id.btnEditTextDone);

        imgAddText         = (ImageView) findViewById(R.id.imgAddText);
        imgTextStyle         = (ImageView) findViewById(R.id.imgTextStyle);
        editingTextContainer        = (FrameLayout)findViewById(R.id.editingTextContainer);

        tvCurrentTime    = (TextView)findViewById(R.id.tvCurrentTime);
        tvTotalTime    = (TextView)findViewById(R.id.tvTotalTime);
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds, so 12500 seeks the player to 12.5 s.
                int pos = seekBar.getProgress();
                double s = pos / 1000.0;

                mAVPlayer.seek(s);
            }
        });
        rangeSeekBar = (RangeSeekBar)findViewById(R.id.rangeSeekBar);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue, boolean isMaxThumb) {
                // Range values are Integer milliseconds from setRangeValues(0, durationMS); the
                // preview seeks to whichever thumb moved, so it shows the edge being dragged.
                double s = 0;
                if(isMaxThumb){
                    s = ((Integer) maxValue).intValue() / 1000.0;
                }else{
                    s = ((Integer) minValue).intValue() / 1000.0;
                }
                mAVPlayer.seek(s);

            }
        });
        rangeSeekBar.setLimitMaxGapToFifteenSecond(false);

        gl360SurfaceView = (GL360SurfaceView)findViewById(R.id.gl360SurfaceView);
        gl360Render = new GL360Render(this, gl360SurfaceView, GL360Render.GL360ColorSpace.GL360_RGBA);
        gl360Render.registerListener(this);
        // GLSurfaceView needs the client version before setRenderer; with RENDERMODE_WHEN_DIRTY it
        // redraws only when asked, not continuously.
        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        gl360SurfaceView.registerListener(this);


        //init Icon Sizes

        float density = this.getResources().getDisplayMetrics().density;

        // The starting metrics match the middle band of onOvertureChanged; at density 2 the image
        // is 28 by 16 px, drawn at (30, 20).
        int normalIconW = (int)(14 * density);
        int normalIconH = (int)(8 * density);
        int normalIconX = (int)(15 * density);
        int normalIconY = (int)(10 * density);


        iconW = normalIconW;
        iconH = normalIconH;
        iconX = normalIconX;
        iconY = normalIconY;

        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);

        // Draws the first radar icon with no rotation.
        onAngleChanged(0);

        myCameraStatusListener = new SimpleCameraStatusListener() {
            @Override
            public void detectCameraOffline(Camera camera) {
                // Offline reports are ignored while another activity is in front.
                if(!isTopActivity){
                    return;
                }
                onCameraOffline();
            }
        };

        CameraSystem.registerListener(myCameraStatusListener);
        SimpleAVPlayerListener videoListener = new SimpleAVPlayerListener() {
            @Override
            public void videoFrameUpdated(byte[] pixels, int width, int height) {
                if(gl360Render == null){
                    return;
                }
                // Each decoded frame goes straight to the renderer as raw pixels with its size.
                gl360Render.setRawDataRGB(pixels, width, height);
            }

            @Override
            public void videoPlayTimeUpdated(double curTime) {
                // Play time is in seconds; 3.2 s becomes progress 3200.
                int pos = (int)(curTime * 1000);
                seekBar.setProgress(pos);

                tvCurrentTime.setText(timeToString(curTime));
            }

            @Override
            public void videoPlayToEnd(){
                // Playback ending goes through the pause handler, so the play button and isPlaying
                // are reset too.
                onPauseClicked(null);
            }
        };


        //play video
        mAVPlayer =  new AVPlayerObject();
        // Player setup: items, colour filter, frame listener and clip volume, then the extra music
        // track only when a URL was given.
        mAVPlayer.setPlayerItems(avItems);
        mAVPlayer.setFilterEffect(rGammae, gGamma, bGamma);
        mAVPlayer.setVideoOutput(videoListener);
        mAVPlayer.setVideoVolume(videoVolume);
        if(musicUrl != null) {
            mAVPlayer.setExtraAudioPath(musicUrl, musicVolume, musicStartMs, musicEndMs);
        }

        double duration = mAVPlayer.getDuration();
        // Duration in seconds becomes milliseconds for both bars; 61.7 s gives a maximum of 61700
        // and the label "01:02".
        int durationMS = (int)(duration * 1000);
        seekBar.setMax(durationMS);
        tvTotalTime.setText(timeToString(duration));


        rangeSeekBar.setRangeValues(0, durationMS);
        // Keeps the selected window at least 4000 ms wide and makes room for ten thumbnails, the
        // same count prepareAllThumbnail requests.
        rangeSeekBar.setCustomMinGap(4000);
        rangeSeekBar.setTotalBackgroundImageCount(10);
        rangeSeekBar.setTexts(texts);

        mediaThumbnailUtil = new MediaThumbnailUtil(this);
        prepareAllThumbnail();


        // Starts outside editing with white-background style; updateUiStatus then sets the icons
        // and disables the edit-only buttons.
        editingText = false;
        textStyle = _360Text.TEXT_STYLE.WHITE_BACKGROUND;
        resumeTextInfo = null;
        updateUiStatus();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the camera is offline, isTopActivity stays false, so later offline reports from the
        // listener are ignored.
        if(!CameraSystem.getCamera().isOnline()){
            onCameraOffline();
            return;
        }

        isTopActivity = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        isTopActivity = false;
    }

    @Override
    protected void onDestroy() {
        releaseResource();
        super.onDestroy();
    }

    /**
     * Reached from both back and onDestroy; the flag makes the second call return at once, so
     * listeners and the player are released only once.
     */
    void releaseResource(){
        if(resourceReleased){
            return;
        }
        resourceReleased = true;
        CameraSystem.unregisterListener(myCameraStatusListener);
        rangeSeekBar.clearBackgroundImage();
        gl360SurfaceView.unregisterListener(this);
        gl360Render.unregisterListener(this);
        if(mAVPlayer != null) {
            mAVPlayer.releaseResource();
        }
        if(mediaThumbnailUtil != null) {
            mediaThumbnailUtil.releaseResouse();
        }
    }

    @Override
    public void mediaThumbnailFetched(Bitmap result, String streamUrl, double time, Object tag) {
        // Thumbnails are appended in the order the callbacks arrive; the time and tag are not used
        // to place them.
        rangeSeekBar.addBackgroundImage(result);
    }

    @Override
    public void mediaThumbnailFetcheFailed(int error, String streamUrl, double time, Object tag) {

    }


    /**
     * Draws the scaled radar image at (iconX, iconY) on a clear 44 dp square, then draws that
     * square into a second bitmap rotated by angle degrees about its centre (22 dp). Two new
     * bitmaps are made on every call.
     */
    @Override
    public void onAngleChanged(float angle) {
        float density = this.getResources().getDisplayMetrics().density;
        int newIconW = (int)(44 * density);
        int newIconH = (int)(44 * density);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap dst = Bitmap.createBitmap(newIconW, newIconH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        int centerX = (int)(22 * density);
        int centerY = (int)(22 * density);
        matrix.setRotate(angle, centerX, centerY);
        Bitmap canvasBitmap = Bitmap.createBitmap(newIconW, newIconH, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(canvasBitmap);
        canvas2.drawBitmap(dst, matrix, paint);
        ivRotateAngle.setImageBitmap(canvasBitmap);
    }

    /**
     * Picks the image band by overture: below 7 narrow (8 dp wide), below 15 normal (14 dp), else
     * wide (20 dp). Each x offset centres the image on 22 dp: 18+4, 15+7 and 12+10. The stored
     * fields keep this band for later onAngleChanged calls.
     */
    @Override
    public void onOvertureChanged(float angle, int overture) {
        float density = this.getResources().getDisplayMetrics().density;
        int newIconW = (int)(44 * density);
        int newIconH = (int)(44 * density);

        int centerX = (int)(22 * density);
        int centerY = (int)(22 * density);

        if(overture < 7){
            iconW = (int)(8 * density);
            iconH = (int)(8 * density);
            iconX = (int)(18 * density);
            iconY = (int)(10 * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);

        }else if(overture < 15){
            iconW = (int)(14 * density);
            iconH = (int)(8 * density);
            iconX = (int)(15 * density);
            iconY = (int)(10 * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);

        }else{
            iconW = (int)(20 * density);
            iconH = (int)(8 * density);
            iconX = (int)(12 * density);
            iconY = (int)(10 * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap dst = Bitmap.createBitmap(newIconW, newIconH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        matrix.setRotate(angle, centerX, centerY);

        Bitmap canvasBitmap = Bitmap.createBitmap(newIconW, newIconH, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(canvasBitmap);
        canvas2.drawBitmap(dst, matrix, paint);
        ivRotateAngle.setImageBitmap(canvasBitmap);
    }

    void onCameraOffline(){

    }

    /**
     * Walks srcMediaList adding up durations (estimated for video, 4 s per photo, 2 s per lifelog
     * photo) to find the clip whose [start, end] holds time, and queues an 80 dp square thumbnail
     * from it. For a 4 s photo followed by a 10 s video, time 6 falls in [4, 14], so the video
     * thumbnail is taken at 2 s.
     */
    void requestThumbnailByTime(double time){

        int reqW = (int)(80 * getResources().getDisplayMetrics().density);
        int reqH = reqW;

        double startTime = 0;
        double endTime = 0;
        double duration = 0;

        for(int i = 0; i < srcMediaList.size(); i++){
            SrcMedia srcMedia = srcMediaList.get(i);
            CameraMedia cameraMedia = srcMedia.cameraMedia;

            if(cameraMedia.isVideo()) {
                duration = cameraMedia.getEstimatedDuration();

            }else {
                CameraMedia.CAMERA_MIDIA_TYPE mediaType = cameraMedia.getMediaType();
                if (CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO == mediaType) {
                    duration = 4;

                } else if (CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_LIFELOG_PHOTO == mediaType) {
                    duration = 2;
                }
            }

            // endTime is the running total, so each clip covers the span from the previous total
            // up to the new one.
            endTime += duration;

            if(!(time >= startTime && time <= endTime)){
                startTime = endTime;
                continue;
            }

            if(cameraMedia.isVideo()){

                // Video thumbnails use the offset inside the clip, not the timeline time.
                mediaThumbnailUtil.queueGetVideoThumb(
                        cameraMedia.getPreFile(),
                        time - startTime, null,
                        cameraMedia.getEyeFile(),
                        cameraMedia.getEyeFileOffsetTime(),reqW, reqH);

            }else{

                mediaThumbnailUtil.queueGetPhotoThumb(
                        cameraMedia.getPreFile(),
                        null,
                        cameraMedia.getEyeFile(),
                        reqW, reqH);

            }


            startTime = endTime;
        }

    }

    /**
     * Requests ten thumbnails at even steps from 0; a 50 s timeline gives 0, 5, … 45 s, so the
     * last request is one step before the end.
     */
    void prepareAllThumbnail(){
        int count = 10;

        double totalTime = mAVPlayer.getDuration();
        double eachTime = totalTime / count;
        double requestTime = 0;

        for(int index = 0; index < count; index ++){
            requestThumbnailByTime(requestTime);

            requestTime += eachTime;
        }
    }

    /**
     * Brings icons, visibility and enabled states in line with editingText and textStyle; while
     * editing, the play controller is hidden and the range bar's selected window is shown.
     */
    void updateUiStatus(){
        if(editingText){
            imgAddText.setImageResource(R.drawable.ico_add_text_select);

            controllerLayout.setVisibility(View.INVISIBLE);
            rangeSeekBar.setSelectedUiVisible(true);

        }else{
            imgAddText.setImageResource(R.drawable.ico_add_text);

            controllerLayout.setVisibility(View.VISIBLE);
            rangeSeekBar.setSelectedUiVisible(false);
        }

        if(textStyle == _360Text.TEXT_STYLE.WHITE_BACKGROUND){
            imgTextStyle.setImageResource(R.drawable.ico_text_style_white);

        }else{
            imgTextStyle.setImageResource(R.drawable.ico_text_style_black);

        }

        setButtonEnabled(btnEditText, editingText);
        setButtonEnabled(btnTextStyle, editingText);
        setButtonEnabled(btnEditTextDone, editingText);
        btnDelete.setEnabled(editingText);

    }

    /**
     * Disabled buttons get a translucent dark background in place of the transparent one.
     */
    void setButtonEnabled(Button button, boolean enabled){
        button.setEnabled(enabled);
        if(enabled) {
            button.setBackgroundColor(Color.TRANSPARENT);
        }else{
            button.setBackgroundColor(Color.parseColor("#992D2D2D"));
        }
    }


    //////////////////////////////////////////////////////////////////////////////////
    //UI
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same path as the on-screen back button.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackClicked(View v) {
        // While editing, back only leaves editing; a caption that was lifted out for editing is
        // put back unchanged.
        if(editingText){
            leaveEditing();
        }else{
            // Releases the player, thumbnails and listeners before finish; onDestroy also releases them.
            releaseResource();
            finish();
        }

    }

    public void onPlayClicked(View v) {
        isPlaying = true;
        mAVPlayer.play();

        updatePlayControlButton();
    }

    public void onPauseClicked(View v) {
        isPlaying = false;
        mAVPlayer.pause();

        updatePlayControlButton();
    }

    /**
     * Ignored while editing. The analytics call is wrapped so that any failure in it cannot stop a
     * caption from being added.
     */
    public void onAddTextClicked(View v) {
        if(editingText){
            return;
        }

        try {
            JSONObject params = new JSONObject();
            params.put("Action", "add text");
            AppSystem.getMixpanel().track("Moment customize page", params);

        }catch (Exception e){

        }

        // Pauses first, so the current time used for the window stays fixed.
        onPauseClicked(null);

        // The default window is 4 s from the playhead, cut at the end. With less than 1 s left, it
        // moves back to the final second and the playhead follows. Duration 30000 ms at 29500
        // gives end 30000, start 29000 and a seek to 29.0 s.
        int startMS = (int)(mAVPlayer.getCurTime() * 1000);
        int endMS = startMS + 4000;

        int durationMS = (int)(mAVPlayer.getDuration() * 1000);

        if(endMS > durationMS){
            endMS = durationMS;
        }

        boolean autoMove = false;
        if(endMS - startMS < 1000){
            startMS = endMS - 1000;
            if(startMS < 0){
                startMS = 0;
            }
            autoMove = true;
        }

        // Opens a blank overlay with that window, then opens text entry at once.
        startEditing("", startMS, endMS);
        editingTextView.editingText();

        if(autoMove){
            double seekSec = startMS / 1000.0;
            mAVPlayer.seek(seekSec);
        }

    }

    /**
     * Only reachable while editing, since updateUiStatus disables the button otherwise, so
     * editingTextView exists here.
     */
    public void onTextStyleClicked(View v) {
        if(textStyle == _360Text.TEXT_STYLE.WHITE_BACKGROUND){
            textStyle = _360Text.TEXT_STYLE.BLACK_BACKGROUND;
            imgTextStyle.setImageResource(R.drawable.ico_text_style_black);

        }else{
            textStyle = _360Text.TEXT_STYLE.WHITE_BACKGROUND;
            imgTextStyle.setImageResource(R.drawable.ico_text_style_white);

        }

        editingTextView.setStyle(textStyle);
    }

    public void onEditTextClicked(View v) {
        editingTextView.editingText();
    }

    public void onDeleteClicked(View v) {
        // Clearing resumeTextInfo first keeps leaveEditing from putting the lifted caption back,
        // so it is dropped.
        resumeTextInfo = null;
        leaveEditing();
    }

    public void onTextDoneClicked(View v) {
        // When to360Text returns null nothing is added, and since resumeTextInfo is cleared, a
        // lifted caption is dropped too.
        _360Text _360text = editingTextView.to360Text();

        if(_360text != null) {
            // The overlay's centre in screen pixels is turned into latitude and longitude by the
            // renderer's current view.
            Geometry.LatLng latLng = gl360Render.toCoordinate(
                    (int) editingTextView.getX() + editingTextView.getWidth() / 2,
                    (int) editingTextView.getY() + editingTextView.getHeight() / 2);

            _360text.lat = latLng.lat;
            _360text.lng = latLng.lng;

            // The range bar's selection in milliseconds becomes the caption's start and end in
            // seconds.
            _360text.start = rangeSeekBar.getSelectedMinValue().doubleValue() / 1000.0;
            _360text.end = rangeSeekBar.getSelectedMaxValue().doubleValue() / 1000.0;

            texts.add(_360text);
        }
        resumeTextInfo = null;
        leaveEditing();
    }


    //////////////////////////////////////////////////////////////////////////////////
    //private
    //////////////////////////////////////////////////////////////////////////////////

    void startEditing(String text, int startTime, int endTime){
        editingText = true;
        editingTextContainer.setVisibility(View.VISIBLE);
        // A new overlay view is made on each call; leaveEditing removes it with the rest of the
        // container's children.
        editingTextView = new EditingTextView(this, editingTextContainer, text, textStyle);


        // set text view at center screen
        editingTextView.measure(0, 0);

        Rect bounds = new Rect();
        TextPaint textPaint = editingTextView.getPaint();
        textPaint.getTextBounds(editingTextView.getText().toString(),0,editingTextView.getText().length(),bounds);

        FrameLayout.LayoutParams params =new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Centres the overlay using the container's size from its last layout.
        int left = (editingTextContainer.getWidth() - editingTextView.getMeasuredWidth()) / 2;
        int top = (editingTextContainer.getHeight() - editingTextView.getMeasuredHeight()) / 2;
        params.leftMargin = left;
        params.topMargin = top;
        editingTextContainer.addView(editingTextView, params);

        // Puts the range thumbs on the caption's window in milliseconds.
        rangeSeekBar.setSelectedMinValue(startTime);
        rangeSeekBar.setSelectedMaxValue(endTime);

        updateUiStatus();
    }

    /**
     * Hides and clears the overlay, puts back any lifted caption, then pushes the whole list to
     * the player and the range bar so both show the result.
     */
    void leaveEditing(){
        editingText = false;
        updateUiStatus();
        editingTextContainer.setVisibility(View.INVISIBLE);
        editingTextContainer.removeAllViews();
        if(resumeTextInfo != null) {
            texts.add(resumeTextInfo);
        }
        resumeTextInfo = null;

        mAVPlayer.setTexts(texts, 0);
        rangeSeekBar.setTexts(texts);
    }

    private void updatePlayControlButton(){
        if(isPlaying){
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
        }else{
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rounds half up to whole seconds, so 61.5 s becomes 62 and "01:02"; minutes are not wrapped,
     * so 3725 s gives "62:05".
     */
    private String timeToString(double time){
        int second = (int) (time + 0.5);
        int m = second / 60;
        int s = second % 60;
        return String.format("%02d:%02d", m, s);
    }



    /**
     * Runs only while paused and not editing. It finds the first caption in list order that is
     * active at the playhead and whose rendered block contains the tap, comparing both in
     * equirectangular pixels.
     */
    @Override
    public void onScreenSingleTap(float x, float y) {
        if(editingText){
            return;
        }

        if(isPlaying){
            return;
        }

        Geometry.LatLng latLng = gl360Render.toCoordinate((int)x, (int)y);
        double lat = latLng.lat;
        double lon = latLng.lng;
        _360Text text = null;
        double curTime = mAVPlayer.getCurTime();
        for (_360Text t : texts) {

            // A caption is active when start ≤ current time ≤ end, both ends inclusive.
            if(t.start > curTime || t.end < curTime){
                continue;
            }

            // Captions with no rendered block yet cannot be hit.
            Bitmap bmp = t.workingTextBlock;
            if(bmp == null){
                continue;
            }

            int w = t.workingTextBlock.getWidth();
            int h = t.workingTextBlock.getHeight();
            int l = t.workingX - w / 2;
            int t2 = t.workingY - h / 2;
            // Longitude −180..180 maps across the frame width and latitude 90..−90 down its
            // height; with a 1920 by 960 frame, (0, 0) lands at (960, 480). Negative results wrap
            // by one frame size.
            int tx = (int) (suggestWidth * (lon + 180.0) / 360.0 + 0.5);
            if (tx < 0) {
                tx += suggestWidth;
            }
            int ty = (int) (suggestHeight * (90.0 - lat) / 180.0 + 0.5);
            if (ty < 0) {
                ty += suggestHeight;
            }

            int adjustTX = tx;
            int adjustTY = ty;

            // hit test with a 10 pixel margin around the text block
            if((l - 10) > adjustTX){
                continue;
            }

            if((l + 10 + w) < adjustTX){
                continue;
            }

            if((t2 - 10) > adjustTY){
                continue;
            }

            if((t2 + 10 + h) < adjustTY){
                continue;
            }

            // The first match wins, so where captions overlap the one earlier in the list is
            // picked.
            text = t;
            break;
        }
        if(text != null) {
            // The hit caption leaves the list and both views are updated, so it is not drawn under
            // the overlay while being edited.
            onPauseClicked(null);
            resumeTextInfo = text;
            texts.remove(text);

            mAVPlayer.setTexts(texts, 0);
            rangeSeekBar.setTexts(texts);

            // Taking the caption's style before startEditing makes the overlay and the style icon
            // match it.
            textStyle = text.textStyle;
            int startTime = (int)(text.start * 1000);
            int endTime = (int)(text.end * 1000);
            startEditing(text.text, startTime, endTime);

            // Longitude is negated for the renderer's screen mapping. The overlay is then centred
            // on that point and clamped only at the left and top edges.
            Point p = gl360Render.toScreenPosition(text.lat, -text.lng);
            FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)editingTextView.getLayoutParams();
            int left = p.x - editingTextView.getMeasuredWidth() / 2;
            int top = p.y - editingTextView.getMeasuredHeight() / 2;
            params.leftMargin = left;
            params.topMargin = top;

            if(params.leftMargin < 0){
                params.leftMargin = 0;
            }
            if(params.topMargin < 0){
                params.topMargin = 0;
            }

            editingTextView.setLayoutParams(params);

        }
    }
}
