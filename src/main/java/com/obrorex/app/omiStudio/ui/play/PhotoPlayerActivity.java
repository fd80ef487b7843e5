/*
 * Shows one photo file on an OpenGL 360-degree view and switches it between a normal touch view
 * and a two-eye VR view. setFilePath must be called before the activity starts, because onCreate
 * reads the static path, index and count it stores. onCreate then decodes the file into an RGBA
 * buffer and hands it to GL360Render. The renderer calls back into onAngleChanged and
 * onOvertureChanged, which redraw the compass icon or move the VR buttons, and the surface view
 * reports taps to onScreenSingleTap. Snapshots are rendered on a GenSnapshotTask and then written
 * as JPEG by saveBitmapToFile.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.InternetAccessHelper;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.app.omiStudio.ui.util.GL360SurfaceView;
import com.obrorex.app.omiStudio.ui.util.SnapshotGenerator;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PhotoPlayerActivity extends AppCompatActivity
    implements GL360Render.GL360RenderListener, GL360SurfaceView.GL360SurfaceViewListener,
               InternetAccessHelper.IAHelperListener {
    private static String TAG = "PhotoPlayerActivity";


    Context mContext;

    Bitmap imageBitmap;
    ByteBuffer imageBuffer;
    String fileName;

    GL360Render.GL360ColorSpace gl360ColorSpace;



    /**
     * Set by onVRClickedInternal and cleared by on360Clicked; it decides which branch
     * onAngleChanged and onScreenSingleTap take.
     */
    boolean isVRWorking = false;

    boolean isGyroWorking = false;

    /**
     * Heading at which the VR buttons were last shown; 0 means no heading is held yet, so the next
     * onAngleChanged takes the current degree as the new reference.
     */
    float degreeOfVRControl = 0;

    GL360Render gl360Render = null;
    GL360SurfaceView gl360SurfaceView = null;

    View vrCenterLineLeft;
    ImageView ivVRPrevLeft;
    ImageView ivVRPlayLeft;
    ImageView ivVRNextLeft;

    View vrCenterLineRight;
    ImageView ivVRPrevRight;
    ImageView ivVRPlayRight;
    ImageView ivVRNextRight;

    RelativeLayout topLayout;
    RelativeLayout bottomLayout;
    RelativeLayout vrControlLayout;
    RelativeLayout vrBorderMask;

    RelativeLayout loadingView;
    CursorView cursorViewLeft;
    CursorView cursorViewRight;

    CustomImageButton btnGyroOn;
    CustomImageButton btnGyroOff;
    CustomImageButton btnVR;
    CustomImageButton btnBack;
    CustomImageButton btnShare;
    ImageButton btnSnapshot;
    CustomImageButton btn360;
    CustomImageButton btn3602;
    CustomImageButton btnDown360;
    /**
     * Remembers whether btn3602 replaced btn360 and btnDown360, so a VR tap that reopens the
     * controls restores the same pair.
     */
    boolean isBtn360Down = false;
    ImageView ivRotateAngle;
    Bitmap originalAngleImage;
    Bitmap scaledAngleImage;
    /**
     * Icon size and draw offset in pixels inside the 44dp compass square; onAngleChanged also uses
     * iconX as the gap between the VR buttons, so onOvertureChanged changes that spacing too.
     */
    int iconW;
    int iconH;
    int iconX;
    int iconY;

    InternetAccessHelper iaHelper;

    GenSnapshotTask snapshotTask;

    /**
     * Receives vrSwitchToFileIndex when a VR tap asks for the previous or next file.
     */
    static PlayListViewActivity parentActivity;   // for call back

    /**
     * These statics are written only by setFilePath and read later by onCreate and the VR button
     * logic.
     */
    static boolean isActiveFromVR;  // if true, directly start VR mode
    static String  filePath;
    static int     fileIndex;
    static int     totalFilesCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove window title and set full screen
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_photo_player);

        // initialize UI
        mContext = this;

        loadingView = (RelativeLayout)findViewById(R.id.loadingView);
        cursorViewLeft = (CursorView)findViewById(R.id.cursorLeft);
        cursorViewRight = (CursorView)findViewById(R.id.cursorRight);
        vrBorderMask = (RelativeLayout) findViewById(R.id.vrBorderMask);
        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
        vrControlLayout = (RelativeLayout) findViewById(R.id.vrControlLayout);

        vrCenterLineLeft = findViewById(R.id.vrCenterLineLeft);
        ivVRPrevLeft = (ImageView) findViewById(R.id.ivVRPreviousLeft);
        ivVRPlayLeft = (ImageView) findViewById(R.id.ivVRPlayLeft);
        ivVRNextLeft = (ImageView) findViewById(R.id.ivVRNextLeft);

        vrCenterLineRight = findViewById(R.id.vrCenterLineRight);
        ivVRPrevRight = (ImageView) findViewById(R.id.ivVRPreviousRight);
        ivVRPlayRight = (ImageView) findViewById(R.id.ivVRPlayRight);
        ivVRNextRight = (ImageView) findViewById(R.id.ivVRNextRight);

        ivRotateAngle = (ImageView) findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gl360Render.resetAngle();
            }
        });


        // initialize gl360 surface view
        gl360SurfaceView = (GL360SurfaceView) findViewById(R.id.gl360SurfaceView);

        gl360ColorSpace = GL360Render.GL360ColorSpace.GL360_RGBA;
        gl360Render = new GL360Render(mContext, gl360SurfaceView, gl360ColorSpace);
        gl360Render.registerListener(this);

        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        gl360SurfaceView.registerListener(this);

        // initialize bitmap for angle icon
        float density = getResources().getDisplayMetrics().density;
        // With density 3.0 the normal icon is 42x24 px, drawn at (45, 30) px.
        iconW = (int) (14*density);
        iconH = (int) (8*density);
        iconX = (int) (15*density);
        iconY = (int) (10*density);

        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);

        // Draws the first compass icon; isVRWorking is still false here, so the compass branch
        // runs, and scaledAngleImage has to exist before this call.
        onAngleChanged(0.0f);

        // initialize other UI
        btnGyroOn = (CustomImageButton)findViewById(R.id.btnGyroOn);
        btnGyroOff = (CustomImageButton)findViewById(R.id.btnGyroOff);
        btnVR = (CustomImageButton)findViewById(R.id.btnVR);
        btnBack = (CustomImageButton)findViewById(R.id.btnBack);
        btnShare = (CustomImageButton)findViewById(R.id.btnPost);
        btn360 = (CustomImageButton)findViewById(R.id.btn360);
        btn3602 = (CustomImageButton)findViewById(R.id.btn3602);
        btnDown360 = (CustomImageButton)findViewById(R.id.btnDown360);
        btnSnapshot = (ImageButton)findViewById(R.id.btnSnapshot);

        iaHelper = new InternetAccessHelper(mContext);
        iaHelper.registerListener(this);

        // load image file
        File file = new File(filePath);
        // When the file is missing, the renderer gets no pixels and imageBitmap and fileName stay
        // null.
        if (file.exists()) {
            // The bare file name is kept so saveBitmapToFile can build the snapshot name from it.
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            int srcW = imageBitmap.getWidth();
            int srcH = imageBitmap.getHeight();
            // Four bytes per pixel match the ARGB_8888 layout that copyPixelsToBuffer writes; a
            // 4096x2048 photo needs 33,554,432 bytes.
            imageBuffer = ByteBuffer.allocate(srcW * srcH * 4);
            imageBitmap.copyPixelsToBuffer(imageBuffer);
            gl360Render.setRawDataRGB(imageBuffer.array(), srcW, srcH);
        }

        // Runs only after every view has been found, because entering VR changes the visibility of
        // most of them.
        if (isActiveFromVR) {
            onVRClickedInternal(null);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    /**
     * Listeners are removed before the renderer is released, so no later angle, tap or network
     * callbacks reach this activity.
     */
    public void releaseResource() {
        iaHelper.unregisterListener(this);
        gl360Render.unregisterListener(this);

        gl360Render.releaseResource();
        gl360SurfaceView.unregisterListener(this);

        originalAngleImage.recycle();
        scaledAngleImage.recycle();
        // The photo bitmap is recycled only when no snapshot task is still running, since
        // GenSnapshotTask keeps this same bitmap as srcBitmap and reads it in the background.
        if (imageBitmap != null
                && (snapshotTask == null || snapshotTask.getStatus() == AsyncTask.Status.FINISHED)) {
            imageBitmap.recycle();
        }
        imageBuffer = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Must run before the activity is launched; the values sit in statics because onCreate has no
     * other input for them.
     */
    public static void setFilePath(String src,
                                   int index,
                                   int totalCount,
                                   boolean isFromVR,
                                   PlayListViewActivity parent) {
        filePath = src;
        fileIndex = index;
        totalFilesCount = totalCount;
        isActiveFromVR = isFromVR;
        parentActivity = parent;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through onBackClicked so resources are released before
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; code calls it with null.
     */
    public void onBackClicked(View view) {
        releaseResource();
        finish();
    }

    /**
     * Gyro control starts only after the user confirms the dialog; cancel leaves everything
     * unchanged.
     */
    public void onGyroOnClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.enableGyroTitle);
        builder.setMessage(R.string.enableGyroContent);
        builder.setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onGyroOnClickedInternal(null, false);
                    }
                }).show();
    }

    /**
     * toHideGyroOff is true in VR mode, where both gyro buttons stay hidden while the sensor is
     * on.
     */
    private void onGyroOnClickedInternal(View view, boolean toHideGyroOff) {
        isGyroWorking = true;
        btnGyroOn.setVisibility(View.GONE);
        if (toHideGyroOff) {
            btnGyroOff.setVisibility(View.GONE);
        } else {
            btnGyroOff.setVisibility(View.VISIBLE);
        }
        gl360Render.setOmiGyroEnable(true);
    }

    public void onGyroOffClicked(View view) {
        isGyroWorking = false;
        btnGyroOn.setVisibility(View.VISIBLE);
        btnGyroOff.setVisibility(View.GONE);
        gl360Render.setOmiGyroEnable(false);
    }

    @Override
    public void onInternetAccessCheckResult(boolean hasInternetAccess) {
        loadingView.setVisibility(View.GONE);
        if (hasInternetAccess) {
            internalShareClicked();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.noInternetAccess);
            builder.setCancelable(false).setPositiveButton(R.string.ok, null).show();
        }
    }

    public void onShareClicked(View view) {
        loadingView.setVisibility(View.VISIBLE);
        iaHelper.checkInternetAccess();
    }

    public void internalShareClicked() {
        // The source is passed to ShareActivity through a static setter before the start, the same
        // pattern this activity uses.
        ShareActivity.setSource(filePath, ShareActivity.SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_PHOTO, false);
        mContext.startActivity(new Intent(mContext, ShareActivity.class));
    }

    public void onVRClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.enableVRTitle);
        builder.setMessage(R.string.enableVRContent);
        builder.setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onVRClickedInternal(null);
                    }
                }).show();
    }

    /**
     * Sets the renderer's overture to 7 (360 mode sets 4), hides all normal chrome, shows the mask
     * and VR controls, locks landscape and forces the gyro on.
     */
    public void onVRClickedInternal(View view) {
        isVRWorking = true;
        gl360Render.overture = 7;
        gl360Render.setVRWorking(true);
        btnBack.setVisibility(View.GONE);
        btnVR.setVisibility(View.GONE);
        btnGyroOn.setVisibility(View.GONE);
        btnGyroOff.setVisibility(View.GONE);
        btnShare.setVisibility(View.GONE);
        btnSnapshot.setVisibility(View.GONE);

        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        ivRotateAngle.setVisibility(View.GONE);
        vrBorderMask.setVisibility(View.VISIBLE);
        vrControlLayout.setVisibility(View.VISIBLE);
        checkVRControlButtonVisibility();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        gl360SurfaceView.setVREnable(true);

        // enable motion sensor
        onGyroOnClickedInternal(null, true);
    }
    /**
     * Restores the normal view and lets the sensor choose the orientation. The gyro is not
     * switched off here, so after VR the Off button is shown and the sensor stays on.
     */
    public void on360Clicked(View view) {
        isVRWorking = false;
        gl360Render.overture = 4;
        gl360Render.setVRWorking(false);
        btnBack.setVisibility(View.VISIBLE);
        btnVR.setVisibility(View.VISIBLE);
        btnGyroOn.setVisibility(View.GONE);
        btnGyroOff.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        btnSnapshot.setVisibility(View.VISIBLE);

        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        ivRotateAngle.setVisibility(View.VISIBLE);
        vrBorderMask.setVisibility(View.GONE);
        vrControlLayout.setVisibility(View.GONE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        gl360SurfaceView.setVREnable(false);

      btn360.setVisibility(View.VISIBLE);
      btn3602.setVisibility(View.GONE);
      btnDown360.setVisibility(View.VISIBLE);
      isBtn360Down = false;
    }

  /**
   * Swaps btn360 and btnDown360 for btn3602 and records that in isBtn360Down.
   */
  public void onDown360Clicked(View view) {
    btn360.setVisibility(View.GONE);
    btn3602.setVisibility(View.VISIBLE);
    btnDown360.setVisibility(View.GONE);
    isBtn360Down = true;
  }

  /**
   * Index 0 hides both copies of the previous button and the last index hides both next buttons;
   * the first match wins, and only a middle index sets all four visible.
   */
  public void checkVRControlButtonVisibility() {
    if (fileIndex == 0) {
      ivVRPrevLeft.setVisibility(View.INVISIBLE);
      ivVRPrevRight.setVisibility(View.INVISIBLE);
    } else if (fileIndex == totalFilesCount - 1) {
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
     * Set on every VR angle callback and read by the next tap, so a tap acts on where the cursor
     * was at the last heading update.
     */
    boolean isCursorInVRPrev = false;
    boolean isCursorInVRNext = false;
    @Override
    public void onScreenSingleTap(float screenX, float screenY) {
        // In VR, a tap over the previous or next button picks a neighbouring index for the parent,
        // sets the result and closes. Any other tap toggles the VR controls. Outside VR, a tap
        // toggles the top and bottom bars.
        if (isVRWorking) {
            int visibility = vrControlLayout.getVisibility();
            if (isCursorInVRPrev && visibility == View.VISIBLE) {
                // The first file has no previous file, so the tap is ignored instead of setting
                // index -1.
                if (fileIndex == 0) { return; }
                parentActivity.vrSwitchToFileIndex = fileIndex - 1;
                setResult(PlayListViewActivity.REASON_VR_SWITCH_FILE);
                onBackClicked(null);
            } else if (isCursorInVRNext && visibility == View.VISIBLE) {
                if (fileIndex == totalFilesCount - 1) { return; }
                parentActivity.vrSwitchToFileIndex = fileIndex + 1;
                setResult(PlayListViewActivity.REASON_VR_SWITCH_FILE);
                onBackClicked(null);
            } else {
                if (visibility == View.VISIBLE) {
                    vrControlLayout.setVisibility(View.GONE);
                  btn360.setVisibility(View.GONE);
                  btn3602.setVisibility(View.GONE);
                  btnDown360.setVisibility(View.GONE);

                } else {
                    // Clearing the reference makes the next onAngleChanged recentre the controls
                    // at the current heading.
                    degreeOfVRControl = 0.0f;
                    checkVRControlButtonVisibility();
                  if (isBtn360Down){
                    btn360.setVisibility(View.GONE);
                    btn3602.setVisibility(View.VISIBLE);
                    btnDown360.setVisibility(View.GONE);
                  }else{
                    btn360.setVisibility(View.VISIBLE);
                    btn3602.setVisibility(View.GONE);
                    btnDown360.setVisibility(View.VISIBLE);
                  }
                  vrControlLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (topLayout.getVisibility() == View.VISIBLE) {
                topLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            } else {
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Compares only x positions, with the left cursor's centre against the image span, using
     * strict bounds. With an image at x=100 and width 60, a centre of 130 hits, but 100 or 160
     * does not.
     */
    public boolean isCursorInView(ImageView imageView) {
        float cursorCenterX = cursorViewLeft.getX() + cursorViewLeft.getWidth() / 2.0f;
        float imageLeftX = imageView.getX();
        float imageRightX = imageLeftX + imageView.getWidth();
        return (cursorCenterX > imageLeftX && cursorCenterX < imageRightX);
    }
    @Override
    public void onAngleChanged(float degree) {
        if (isVRWorking) {
            // shift the VR controls horizontally relative to the angle where they were shown
            if (degreeOfVRControl == 0) { degreeOfVRControl = degree; }
            // The shift is 3 px per degree turned since the reference. With a reference of 30 and
            // a current heading of 40, the controls move 30 px right of the centre line.
            float degreeDiff = degree - degreeOfVRControl;
            float coef = 3.0f;
            float centerLineLeftX = vrCenterLineLeft.getX();
            // The play icon's left edge is set half its width left of the centre line, so the icon
            // is centred on it.
            float vrControlCenterLeftX = centerLineLeftX - (ivVRPlayLeft.getWidth() * 0.5f);
            vrControlCenterLeftX += + degreeDiff * coef;
            ivVRPlayLeft.setX(vrControlCenterLeftX);
            // Next sits to the right of play and previous to the left, each separated by an iconX
            // gap.
            ivVRNextLeft.setX(vrControlCenterLeftX + ivVRPlayLeft.getWidth() + iconX);
            ivVRPrevLeft.setX(vrControlCenterLeftX - ivVRPrevLeft.getWidth() - iconX);

            float centerLineRightX = vrCenterLineRight.getX();
            float vrControlCenterRightX = centerLineRightX - (ivVRPlayLeft.getWidth() * 0.5f);
            vrControlCenterRightX += + degreeDiff * coef;
            ivVRPlayRight.setX(vrControlCenterRightX);
            ivVRNextRight.setX(vrControlCenterRightX + ivVRPlayRight.getWidth() + iconX);
            ivVRPrevRight.setX(vrControlCenterRightX - ivVRPrevRight.getWidth() - iconX);

            // Hit tests use the left-eye copies only; the right-eye buttons move by the same
            // amount.
            isCursorInVRPrev = isCursorInView(ivVRPrevLeft);
            isCursorInVRNext = isCursorInView(ivVRNextLeft);
            if (isCursorInVRPrev || isCursorInVRNext) {
                cursorViewLeft.enlarge();
                cursorViewRight.enlarge();
            } else {
                cursorViewLeft.shrink();
                cursorViewRight.shrink();
            }
        } else {
            // Draws the scaled icon at its offset into a 44dp square, then draws that square
            // rotated by degree about its centre; at density 2 this is 88 px turning about (44,
            // 44).
            float density = getResources().getDisplayMetrics().density;
            int bitmapSize = (int) (44*density);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            Bitmap nBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(nBitmap);
            canvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

            Matrix matrix = new Matrix();
            int circleSize = (int) (22 * density);
            matrix.setRotate(degree, circleSize, circleSize);

            Bitmap newBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(newBitmap);
            canvas.drawBitmap(nBitmap, matrix, paint);

            ivRotateAngle.setImageBitmap(newBitmap);
            // Only the first canvas bitmap is recycled; newBitmap stays in use by the ImageView.
            nBitmap.recycle();
        }
    }

    @Override
    public void onOvertureChanged(float rotateAngle, int overture) {
        float density = getResources().getDisplayMetrics().density;
        int bitmapSize = (int) (44*density);
        int circleSize = (int)(22*density);

        if (overture >= 15) {
            iconW = (int) (20*density);
            iconH = (int) (8*density);
            iconX = (int) (12*density);
            iconY = (int) (10*density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        } else if (overture >= 4) {
            iconW = (int) (14*density);
            iconH = (int) (8*density);
            iconX = (int) (15*density);
            iconY = (int) (10*density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        } else {
            iconW = iconH  = (int) (8*density);
            iconX = (int) (18*density);
            iconY = (int) (10*density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap nBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(nBitmap);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        matrix.setRotate(rotateAngle, circleSize, circleSize);

        Bitmap newBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(newBitmap);
        canvas.drawBitmap(nBitmap, matrix, paint);

        ivRotateAngle.setImageBitmap(newBitmap);
        nBitmap.recycle();
    }
    /**
     * The renderer's overture and finger rotations are read at click time; the loading overlay
     * stays up until saveBitmapToFile hides it.
     */
    public void onSnapshotClicked(View view) {
        loadingView.setVisibility(View.VISIBLE);
        GenSnapshotTask gstask = new GenSnapshotTask(imageBitmap,
                gl360Render.overture,
                gl360Render.fingerRotationX,
                gl360Render.fingerRotationY);
        gstask.execute();
        snapshotTask = gstask;
    }

    public void onLoadingViewBackgroundClicked(View view) { }

    /**
     * Data travels through fields instead of execute arguments. The constructor runs on the UI
     * thread, doInBackground renders, and onPostExecute saves on the UI thread.
     */
    private class GenSnapshotTask extends AsyncTask<Bitmap, Integer, Integer> {
        Bitmap srcBitmap;
        Bitmap dstBitmap;
        int    dstWidth;
        int    dstHeight;
        float frX;
        float frY;
        int overture;
        GenSnapshotTask(Bitmap src, int ov, float x, float y) {
            // Landscape gives a 1920x1080 output with overture raised by 3, so 4 becomes 7;
            // portrait gives 1080x1920 with overture unchanged.
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dstWidth = 1920;
                dstHeight = 1080;
                overture = ov + 3;
            } else {
                dstWidth = 1080;
                dstHeight = 1920;
                overture = ov;
            }
            srcBitmap = src;
            dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            frX = x;
            frY = y;
        }

        @Override
        protected Integer doInBackground(Bitmap... params) {
            // The source size is passed as a fixed 4096x2048, not read from srcBitmap.
            SnapshotGenerator.snapshot(srcBitmap, 4096, 2048, dstBitmap, dstWidth, dstHeight, overture, frX, frY);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            saveBitmapToFile(dstBitmap);
        }
    }

    private void saveBitmapToFile(Bitmap bitmap) {
        Holder<String> destPathHolder = new Holder<>();
        // StorageUtil fills destPathHolder with the base media directory that the snapshot folder
        // is created under.
        StorageUtil.getTargetMediaPath(mContext, false, 4096, destPathHolder);

        // The photo name without its extension is the prefix, so IMG_1.jpg gives
        // IMG_1_snapshot.JPG.
        String snapshotFilePrefix = fileName.substring(0, fileName.lastIndexOf("."));
        String snapshotPath = destPathHolder.get() + "/OMISnapshot";
        File snapshotDir = new File(snapshotPath);
        // mkdir creates only this last folder, so the base directory must already exist.
        if (!snapshotDir.exists()) { snapshotDir.mkdir(); }
        String snapshotBasePath = snapshotPath + "/" + snapshotFilePrefix + "_snapshot";
        snapshotPath = snapshotBasePath + ".JPG";
        // Taken names get a counter: if IMG_1_snapshot.JPG and IMG_1_snapshot-1.JPG both exist,
        // the loop ends at IMG_1_snapshot-2.JPG.
        if (new File(snapshotPath).exists()) {
            File outFile;
            int idx = 1;
            outFile = new File(snapshotPath);
            while (outFile.exists()) {
                snapshotPath = String.format("%s-%d%s", snapshotBasePath, idx++, ".JPG");
                outFile = new File(snapshotPath);
            }
        }

        File imageFile = new File(snapshotPath);
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // JPEG quality 90; the bitmap is recycled in finally whether or not the write
            // succeeded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("TAG", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("TAG", "Error accessing file: " + e.getMessage());
        } finally {
            bitmap.recycle();
        }

        // scan media file
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(imageFile));
        mContext.sendBroadcast(mediaScanIntent);

        // Hides the overlay that onSnapshotClicked showed.
        loadingView.setVisibility(View.GONE);
    }
}
