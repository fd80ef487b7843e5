/*
 * Shows a three-line progress overlay for generating shareable media, covering downloading clips,
 * finding angles and making the story, each formatted from an item index, the total item count and
 * a percentage. The constructor inflates the layout, wires the close button and sets the starting
 * state. The owner then drives the display by calling the update*Text and set*TextEnable methods.
 * The close button asks for confirmation and only then calls OnCancelGen; the overlay never
 * removes itself, so the owner must take it off the screen.
 */
package com.obrorex.app.omiStudio.ui.instantSharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;

public class GenISMediaProgressView extends RelativeLayout {
    /**
     * Called only after the user confirms the stop dialog, never on the close click alone.
     */
    public interface OnCancelGen {
        public void onCancelGen();
    }

    /**
     * May be null; the confirm handler checks it, so a null callback just makes OK dismiss the
     * dialog.
     */
    OnCancelGen onCancelGen;
    Context context;
    ImageView btnClose;
    TextView tvProgress1;
    TextView tvProgress2;
    TextView tvProgress3;
    /**
     * Passed as the second format argument of every progress line, so all three lines share the
     * same total.
     */
    int totalMedia;

    GenISMediaProgressView(Context context, int totalMedia, OnCancelGen onCancelGen) {
        super(context);
        this.context = context;
        this.totalMedia = totalMedia;
        this.onCancelGen = onCancelGen;
        initView();
    }

    /**
     * The negative button has no listener, so Cancel only dismisses the dialog. OK forwards to
     * onCancelGen; this view neither hides nor removes itself.
     */
    View.OnClickListener onCancelClicked = new OnClickListener() {
        @Override
        public void onClick(View view)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.stopProcess);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgInterface, int which)
                {
                    if (onCancelGen != null)
                        onCancelGen.onCancelGen();
                }
            });
            builder.show();
        }
    };

    private void initView() {
        // Inflated with no parent and then attached through addView, so the root gets the default
        // layout parameters from addView.
        View rootView = inflate(getContext(), R.layout.view_gen_is_media_progress, null);
        btnClose = (ImageView)rootView.findViewById(R.id.btnClose);
        tvProgress1 = (TextView)rootView.findViewById(R.id.tvProgress1);
        tvProgress2 = (TextView)rootView.findViewById(R.id.tvProgress2);
        tvProgress3 = (TextView)rootView.findViewById(R.id.tvProgress3);
        btnClose.setOnClickListener(onCancelClicked);
        // Swallow clicks so they don't reach the views underneath
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
        addView(rootView);
        // All three lines start at index 0 and 0 percent. Only the download line is black; the
        // other two stay light grey until the owner enables them.
        updateDownloadText(0,0);
        updateIAText(0,0);
        updateGenerateText(0,0);
        setDownloadTextEnable(true);
        setIATextEnable(false);
        setGenerateTextEnable(false);
    }

    /**
     * The arguments fill the format in the order curNdx, totalMedia, progress. For example, (2,
     * 40) with totalMedia 5 formats 2, 5, 40.
     */
    void updateDownloadText(int curNdx, int progress) {
        tvProgress1.setText(String.format(getResources().getString(R.string.downloadClipFormat), curNdx, totalMedia, progress));
    }

    void updateIAText(int curNdx, int progress) {
        tvProgress2.setText(String.format(getResources().getString(R.string.findAngleFormat), curNdx, totalMedia, progress));
    }

    void updateGenerateText(int curNdx, int progress) {
        tvProgress3.setText(String.format(getResources().getString(R.string.makeStoryFormat), curNdx, totalMedia, progress));
    }

    /**
     * Enabling only switches the colour between black and light grey; the text view's behaviour is
     * unchanged.
     */
    void setDownloadTextEnable(boolean enable) {
        if (enable)
            tvProgress1.setTextColor(Color.BLACK);
        else
            tvProgress1.setTextColor(Color.LTGRAY);
    }

    void setIATextEnable(boolean enable) {
        if (enable)
            tvProgress2.setTextColor(Color.BLACK);
        else
            tvProgress2.setTextColor(Color.LTGRAY);
    }

    void setGenerateTextEnable(boolean enable) {
        if (enable)
            tvProgress3.setTextColor(Color.BLACK);
        else
            tvProgress3.setTextColor(Color.LTGRAY);
    }
}
