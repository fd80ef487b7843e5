/*
 * Draws a small radar-style direction indicator into an ImageView, rotated to the angle that the
 * 360 renderers report. Each update puts the current icon into a 44dp square bitmap, above its
 * centre, then rotates that square about its centre and shows the result. onOvertureChanged picks
 * the icon and its size by overture and stores them in fields. Later onAngleChanged calls then
 * keep drawing the last chosen icon.
 */
package com.obrorex.app.omiStudio.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.util.GL360DewarpRender;
import com.obrorex.app.omiStudio.ui.util.GL360Render;

public class RotationAngleHelper implements GL360Render.GL360RenderListener,GL360DewarpRender.GL360DewarpRenderListener{
    ImageView ivRotateAngle;
    float density;
    Bitmap originalAngleImage, scaledAngleImage;
    /**
     * Icon size and top-left offset, in pixels, inside the 44dp square. Every variant is centred
     * horizontally, e.g. normal 15 + 14/2 = 22dp. Each spans 10 to 18dp vertically, above the 22dp
     * pivot, so rotation swings it around the centre.
     */
    int iconX, iconY, iconW, iconH;
    Context context;

    public RotationAngleHelper(Context context,ImageView rotateAngle){
        this.context = context;
        this.ivRotateAngle = rotateAngle;
        // Sizes are written in dp and multiplied by the display density; at density 2 the normal
        // icon becomes 28 by 16 pixels placed at (30, 20).
        density = context.getResources().getDisplayMetrics().density;
        iconW = (int)(14 * density);
        iconH = (int)(8 * density);
        iconX = (int)(15 * density);
        iconY = (int)(10 * density);
        originalAngleImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);

        // Draws the unrotated indicator so the view shows it before the first callback arrives.
        onAngleChanged(0.0f);
    }

    @Override
    public void onAngleChanged(float angle) {
        int w = (int)(44*density);
        int h = (int)(44*density);
        int x = (int)(22*density);
        int y = (int)(22*density);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The icon is first placed on an unrotated square so the rotation below turns the whole
        // composition about the square's centre.
        Bitmap small = Bitmap.createBitmap(w, h, conf);
        new Canvas(small).drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        // Angle is in degrees about (22dp, 22dp); positive values turn clockwise on screen.
        matrix.setRotate(angle, x, y);

        Bitmap result   = Bitmap.createBitmap(w, h, conf);
        new Canvas(result).drawBitmap(small, matrix, paint);
        ivRotateAngle.setImageBitmap(result);
    }

    @Override
    public void onOvertureChanged(float angle, int overture) {
        int w = (int)(44*density);
        int h = (int)(44*density);
        int x = (int)(22*density);
        int y = (int)(22*density);
        // Overture of 15 or more selects the wide icon, 7 to 14 the normal one, and anything lower
        // the narrow one; e.g. 10 gives the 14dp-wide normal icon at x 15dp.
        if(overture>=15){
            iconW = (int)(20 * density);
            iconH = (int)(8 * density);
            iconX = (int)(12 * density);
            iconY = (int)(10 * density);
            originalAngleImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.angle_radar_wide);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }else if(overture>=7){
            iconW = (int)(14 * density);
            iconH = (int)(8 * density);
            iconX = (int)(15 * density);
            iconY = (int)(10 * density);
            originalAngleImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }else{
            iconW = (int)(8 * density);
            iconH = (int)(8 * density);
            iconX = (int)(18 * density);
            iconY = (int)(10 * density);
            originalAngleImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap small = Bitmap.createBitmap(w, h, conf);
        new Canvas(small).drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        matrix.setRotate(angle, x, y);

        Bitmap result   = Bitmap.createBitmap(w, h, conf);
        new Canvas(result).drawBitmap(small, matrix, paint);
        ivRotateAngle.setImageBitmap(result);
    }

}
