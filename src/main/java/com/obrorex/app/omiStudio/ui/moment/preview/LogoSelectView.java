/*
 * Shows the stored logos as a row of thumbnail buttons and lets the user pick, add or delete one.
 * updateUi rebuilds the row from LogoManager: first the default logos at the head of the list,
 * then an Add button, then the user's own logos. Every logo button is also kept in logoBtns in
 * list order, so a click can map a button back to its LogoManager entry by position. Choosing a
 * logo redraws only the old and new thumbnails, while a confirmed long-press removal rebuilds the
 * whole row. Changes and Add requests reach the host only through the listener, which may be null.
 */
package com.obrorex.app.omiStudio.ui.moment.preview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.LogoManager;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The view that show logos in a horizontal list, it can add logo, remove logo and select logo
 */
public class LogoSelectView extends RelativeLayout{

    /**
     * The listener for register call back to update UI
     */
    interface LogoSelectViewListener {
        /**
         * Called when the Add button is tapped; this view itself does not pick or store images.
         */
        void showImagePicker();
        /**
         * Called with the logo that became current, either after a tap on another logo or after a
         * removal that reports a new selection.
         */
        void logoUpdateTo(LogoManager.LogoInfo selectedLogo);
    }
    /**
     * Set by the host; every call site checks it for null, so events are dropped until it is set.
     */
    LogoSelectViewListener listener;

    /**
     * The logo buttons
     */
    List<CustomImageButton> logoBtns;

    //The count of default logos
    int defaultLogoCount;

    //The size of the logo thumbnail, and the margin between logo view, in pixels
    int THUB_SIZE;
    int THUMB_MARGIN;
    LinearLayout logoContentView;
    Context context;
    public LogoSelectView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.view_logo_select, this);
        logoContentView = (LinearLayout)findViewById(R.id.logoContentView);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // 60 dp in pixels, used as both the width and height of each button; at density 2.0 this
        // is 120 px.
        THUB_SIZE = (int)(60 * dm.density);
        THUMB_MARGIN = (int)(10 * dm.density);
        // Builds the row at once, so the view shows LogoManager's state as it is at construction.
        updateUi();
    }

    /**
     * update the UI of logo list
     */
    void updateUi() {
        // Clears the old buttons and starts a fresh logoBtns, so this can be called again after
        // the logo list changes.
        logoContentView.removeAllViews();
        logoBtns = new ArrayList<>();
        List<LogoManager.LogoInfo> logoList = LogoManager.getLogoInfos();
        LogoManager.LogoInfo curLogo = LogoManager.getCurLogo();
        // Counts only the run of default logos at the head of the list; the loop stops at the
        // first user logo.
        defaultLogoCount = 0;
        for(int i = 0; i < logoList.size(); i++) {
            LogoManager.LogoInfo l = logoList.get(i);
            if (!l.isDefaultLogo()) {
                break;
            }
            CustomImageButton btn = new CustomImageButton(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(THUB_SIZE,THUB_SIZE);
            lp.width = THUB_SIZE;
            lp.height = THUB_SIZE;
            btn.setLayoutParams(lp);
            // The current logo gets a bordered copy; equals decides which logo that is.
            btn.setImageBitmap(toThumbnai(l, l.equals(curLogo)));
            btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            btn.setAdjustViewBounds(true);
            btn.setOnClickListener(logoSelectClicked);
            logoContentView.addView(btn);
            logoBtns.add(btn);
            defaultLogoCount++;
        }
        //add "Add logo" button
        CustomImageButton btn = new CustomImageButton(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(THUB_SIZE,THUB_SIZE);
        lp.width = THUB_SIZE;
        lp.height = THUB_SIZE;
        btn.setLayoutParams(lp);
        btn.setImageResource(R.drawable.add_logo_new);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btn.setAdjustViewBounds(true);
        btn.setOnClickListener(addLogoClicked);
        logoContentView.addView(btn);

        // This second pass adds the user logos after the Add button; only these get the long-press
        // remove action, so default logos cannot be removed from here.
        for(int i = 0; i < logoList.size(); i++) {
            LogoManager.LogoInfo l = logoList.get(i);
            if (l.isDefaultLogo()) {
                continue;
            }
            btn = new CustomImageButton(context);
            lp = new LinearLayout.LayoutParams(THUB_SIZE,THUB_SIZE);
            lp.width = THUB_SIZE;
            lp.height = THUB_SIZE;
            btn.setLayoutParams(lp);
            btn.setImageBitmap(toThumbnai(l, l.equals(curLogo)));
            btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            btn.setAdjustViewBounds(true);
            btn.setOnClickListener(logoSelectClicked);
            btn.setOnLongClickListener(removeLogoClicked);
            logoContentView.addView(btn);
            logoBtns.add(btn);
        }
    }

    /**
     * The onclick listener for select some logo
     */
    View.OnClickListener logoSelectClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's position in logoBtns is used as the index into getLogoInfos(), which
            // matches as long as the row was built from the same list.
            int pos = logoBtns.indexOf(v);
            LogoManager.LogoInfo selected = LogoManager.getLogoInfos().get(pos);
            LogoManager.LogoInfo curLogo = LogoManager.getCurLogo();
            // Tapping the current logo does nothing: no tracking, no redraw and no listener call.
            if (selected.equals(curLogo)) {
                //no need to change selection
                return;
            }

            try {
                AppSystem.getMixpanel().track("Moment customize page", new JSONObject()
                        .put("Action", "choose logo")
                        .put("index", pos));
            }catch (Exception ignored) {}

            //updateUI for canceling original selection
            logoBtns.get(LogoManager.getLogoInfos().indexOf(curLogo)).setImageBitmap(toThumbnai(curLogo,false));
            //updateUI for new selection
            logoBtns.get(LogoManager.getLogoInfos().indexOf(selected)).setImageBitmap(toThumbnai(selected,true));
            // Only the two affected thumbnails were redrawn above; the new choice is then handed
            // to the listener.
            if (listener != null) {
                listener.logoUpdateTo(selected);
            }
        }
    };
    /**
     * The onclick listener for delete some logo
     */
    View.OnLongClickListener removeLogoClicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int pos = logoBtns.indexOf(v);
            final LogoManager.LogoInfo chooseLogo = LogoManager.getLogoInfos().get(pos);
            // Removal waits for the user to confirm with OK; Cancel gets a null listener, so the
            // dialog just closes.
            CommonUiUtil.showAlertDlg(context, R.string.removeLogoConfirm, android.R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    //a non-null result is the logo that is active after the removal
                    LogoManager.LogoInfo selection = LogoManager.removeLogo(chooseLogo);
                    // Rebuilds the whole row after removal, because the positions of all later
                    // buttons shift.
                    updateUi();
                    if (selection != null && listener != null) {
                        listener.logoUpdateTo(selection);
                    }
                }
            }, android.R.string.cancel, null);
            // Returning true consumes the long press, so the click listener on the same button
            // does not also fire.
            return true;
        }
    };
    /**
     * The OnClickListener for add a new logo
     */
    View.OnClickListener addLogoClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener!= null) {
                listener.showImagePicker();
            }
        }
    };

    /**
     * Returns the thumbnail of the logo, if isSelected a border is drawn on a copy of it,
     * so user can know which logo is selected in the list.
     */
    Bitmap toThumbnai(LogoManager.LogoInfo src, boolean isSelected) {
        // Unselected logos use the stored thumbnail as is.
        if (!isSelected) {
            return src.getThumbnail();
        }
        Bitmap thumbnail = src.getThumbnail();
        // Draws on a mutable copy, so the stored thumbnail never gets the border.
        Bitmap output = thumbnail.copy(  Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(output);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.parseColor("#F5AA2D"));
        // The stroke is a tenth of the width, by integer division, and is centred on the bitmap
        // edge, so about half of it falls outside and is cut off: a 120 px thumbnail gets a 12 px
        // stroke, of which about 6 px show.
        p.setStrokeWidth(output.getWidth()/10);
        canvas.drawRect(0, 0, output.getWidth(), output.getHeight(), p);
        return output;
    }
}
