package com.obrorex.app.omiStudio.ui.moment.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.LogoManager;
import com.obrorex.ui.gestureImageView.GestureImageView;

import org.json.JSONObject;

/**
 * Activity for edit logo, finishes after the save button is clicked,
 * the created logo is stored in {@link #addedLogo}.
 */
public class EditLogoActivity extends AppCompatActivity {

    //The source bitmap
    public static Bitmap srcBmp;

    //The logo added current edit session
    public static LogoManager.LogoInfo addedLogo;

    //The editable view
    GestureImageView logoEditView;

    //the content view for edit, it is size is determined by viewSize
    RelativeLayout logoContentView;

    //The size of all the editable view,  it is same for {@link #logoEditView}, {@link #logoContentView} and the mask view
    int viewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_logo);
        //update layout for correct size and positions
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Square edit area is the screen width less 20dp, e.g. 1080px at density 3 gives 1080 - 60
        // = 1020px.
        viewSize = (int)(dm.widthPixels - 20 * dm.density);

        logoContentView = (RelativeLayout)findViewById(R.id.logoContentView);
        View txHint = findViewById(R.id.txHint);
        RelativeLayout.LayoutParams tLp = (RelativeLayout.LayoutParams)txHint.getLayoutParams();
        // Centers the hint and square in the height left after 100dp, e.g. (1920 - 300 - 1020) / 2
        // = 300px. It is clamped to 0 when the screen is too short.
        tLp.topMargin = (int)((dm.heightPixels - 100 * dm.density - viewSize)/2.0f);
        if (tLp.topMargin < 0) {
            tLp.topMargin = 0;
        }
        txHint.setLayoutParams(tLp);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)logoContentView.getLayoutParams();
        lp.width = viewSize;
        lp.height = viewSize;
        logoContentView.setLayoutParams(lp);

        //create content view, gestureImage view for resizing and drag
        logoEditView = new GestureImageView(this);
        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(viewSize, viewSize);
        logoContentView.addView(logoEditView, clp);

        // srcBmp must be set before this activity starts, since it is read straight from the
        // static field.
        Bitmap maskSrc = srcBmp;

        logoEditView.setFitScale(1.0f,3.0f);
        logoEditView.setBackgroundColor(0);
        logoEditView.setImageBitmap(maskSrc);
        logoEditView.setStartingFitScale(1.0f);
        logoEditView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //create the circular mask, put view to logoContentView to overlap the editable view
        maskSrc = Bitmap.createBitmap(viewSize,viewSize,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskSrc);
        canvas.drawColor(Color.argb(153,0,0,0));
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        // CLEAR zeroes every covered pixel whatever the paint colour, so the circle becomes
        // see-through.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawCircle(viewSize/2, viewSize/2, viewSize/2, paint);
        ImageView maskView = new ImageView(this);
        RelativeLayout.LayoutParams mLp = new RelativeLayout.LayoutParams(viewSize, viewSize);
        maskView.setImageBitmap(maskSrc);
        // Added after logoEditView so the mask draws on top of the image.
        logoContentView.addView(maskView, mLp);
    }

    /**
     * It is the event function of back button pressed event.
     * Do not save data, finish with RESULT_CANCELED.
     */
    public void onBackClicked(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * It is the event function of save button pressed event.
     * Crops the visible circle of the moved and scaled bitmap, adds it as a logo to {@link #addedLogo} and finishes with RESULT_OK.
     */
    public void onSaveClicked(View v) {
        // Analytics failures are swallowed so saving always proceeds.
        try {
            AppSystem.getMixpanel().track("Moment customize page", new JSONObject()
                    .put("Action", "add logo"));
        }catch (Exception ignored) {}

        Bitmap src = srcBmp;

        //get the position and the scale of the image
        float viewLeft = viewSize/2;
        float viewTop = viewSize/2;

        float imageScaledWidth = logoEditView.getImageWidth()*logoEditView.getScale();
        float imageScaledHeight = logoEditView.getImageHeight()*logoEditView.getScale();

        float wCropOffset = (imageScaledWidth - viewSize)/2.0f;
        float hCropOffset = (imageScaledHeight - viewSize)/2.0f;
        float imageLeft = logoEditView.getImageX();
        float imageTop = logoEditView.getImageY();

        // Fractions are clamped to [0, 1] so the source rect never leaves the bitmap.
        float srcFileXStart = Math.max(0,(viewLeft + wCropOffset - imageLeft)/imageScaledWidth);
        float srcFileYStart = Math.max(0,(viewTop + hCropOffset - imageTop)/imageScaledHeight);
        float srcFileXEnd = Math.min(1,srcFileXStart + viewSize/imageScaledWidth);
        float srcFileYEnd = Math.min(1,srcFileYStart + viewSize/imageScaledHeight);

        int imgWidth = src.getWidth();
        int imgHeight = src.getHeight();
        // Output is measured in source pixels, keeping the original resolution, e.g. 0.5 of an
        // 800px-wide source gives 400px.
        int outputWidth = (int)((srcFileXEnd - srcFileXStart)* imgWidth);
        int outputHeight = (int)((srcFileYEnd - srcFileYStart)* imgHeight);

        Bitmap output = Bitmap.createBitmap(outputWidth,outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.TRANSPARENT);
        Rect dst = new Rect(0,0,outputWidth,outputHeight);
        final Path path = new Path();
        // The radius comes from the width, so the clip is a full circle only when the output is
        // square.
        path.addCircle(outputWidth/2, outputHeight/2, outputWidth/2, Path.Direction.CW);
        // Clipping before both draws keeps the image and the badge transparent outside the circle.
        canvas.clipPath(path);
        Rect srcRect = new Rect((int)(srcFileXStart * imgWidth),(int)(srcFileYStart * imgHeight)
                ,(int)(srcFileXEnd * imgWidth),(int)(srcFileYEnd * imgHeight));
        canvas.drawBitmap(src, srcRect, dst, null);

        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.android_logo);
        Rect s = new Rect(0,0,logo.getWidth(),logo.getHeight());
        // Badge box as fractions of the output, e.g. 400x400 gives (168, 260) to (230, 322).
        Rect d = new Rect((int)(outputWidth*0.42),(int)(outputHeight*0.65),(int)(outputWidth*0.577),(int)(outputHeight*0.807));
        canvas.drawBitmap(logo,s,d,null);
        // The caller reads addedLogo after receiving RESULT_OK.
        addedLogo = LogoManager.addLogo(output);
        setResult(RESULT_OK);
        finish();
    }
}
