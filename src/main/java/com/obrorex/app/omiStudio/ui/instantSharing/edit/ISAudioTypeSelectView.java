/*
 * Four-option picker for the sound of a moment: mute, video sound only, mixed, or music only. The
 * chosen type is stored in the static ISSoundSelectManager, and this view mirrors it. updateUi
 * reads the type from the manager, hides every selection border, whitens every label, then
 * highlights the one matching option. Each button handler ignores a repeat tap, writes the new
 * type to the manager, tracks an analytics event, repaints through updateUi and then tells the
 * listener. By the time the listener runs, the manager and the UI already hold the new type.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.edit;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;

import org.json.JSONObject;

public class ISAudioTypeSelectView extends RelativeLayout {
    Context context;
    AudioTypeSelectListener listener;
    /**
     * Local copy of the manager's type; it stays null until the first updateUi, so until then no
     * option counts as current and any first tap goes through.
     */
    ISSoundSelectManager.SOUND_TYPE curSoundType;

    /**
     * Called after a tap has changed the type, with the new type.
     */
    interface AudioTypeSelectListener {
        void audioTypeChanged(ISSoundSelectManager.SOUND_TYPE type);
    }

    int unselectedColor;
    int selectedColor;
    View muteSelectedBorder;
    View videoSoundOnlySelectedBorder;
    View mixSelectedBorder;
    View musicOnlySelectedBorder;
    TextView txMute;
    TextView txVideoSoundOnly;
    TextView txMix;
    TextView txMusicOnly;

    public ISAudioTypeSelectView(Context context, AudioTypeSelectListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        View.inflate(context, R.layout.view_instant_sharing_audio_type_select, this);

        // Highlight color for the selected label; unselected labels are plain white.
        selectedColor = Color.parseColor("#F5AA2D");
        unselectedColor = Color.WHITE;

        muteSelectedBorder = findViewById(R.id.muteSelectedBorder);
        videoSoundOnlySelectedBorder = findViewById(R.id.videoSoundOnlySelectedBorder);
        mixSelectedBorder = findViewById(R.id.mixSelectedBorder);
        musicOnlySelectedBorder = findViewById(R.id.musicOnlySelectedBorder);
        txMute = (TextView) findViewById(R.id.txMute);
        txVideoSoundOnly = (TextView) findViewById(R.id.txVideoSoundOnly);
        txMix = (TextView) findViewById(R.id.txMix);
        txMusicOnly = (TextView) findViewById(R.id.txMusicOnly);
        // The buttons are only needed to attach handlers, so they are not kept as fields.
        Button btnMute = (Button) findViewById(R.id.btnMute);
        btnMute.setOnClickListener(onMuteClicked);
        Button btnVideoSoundOnly = (Button) findViewById(R.id.btnVideoSoundOnly);
        btnVideoSoundOnly.setOnClickListener(onVideoSoundOnlyClicked);
        Button btnMix = (Button) findViewById(R.id.btnMix);
        btnMix.setOnClickListener(onMixClicked);
        Button btnMusicOnly = (Button) findViewById(R.id.btnMusicOnly);
        btnMusicOnly.setOnClickListener(onMusicOnlyClicked);

    }

    /**
     * Drops the listener; later taps still update the manager and the UI, but no one is notified.
     */
    void releaseResource() {
        listener = null;
    }

    /**
     * The constructor paints no selection, so this must be called after construction and again
     * whenever the type may have changed elsewhere.
     */
    void updateUi() {
        curSoundType = ISSoundSelectManager.getSoundType();
        muteSelectedBorder.setVisibility(View.INVISIBLE);
        videoSoundOnlySelectedBorder.setVisibility(View.INVISIBLE);
        mixSelectedBorder.setVisibility(View.INVISIBLE);
        musicOnlySelectedBorder.setVisibility(View.INVISIBLE);
        txMute.setTextColor(unselectedColor);
        txVideoSoundOnly.setTextColor(unselectedColor);
        txMix.setTextColor(unselectedColor);
        txMusicOnly.setTextColor(unselectedColor);

        // A type outside these four leaves every option unhighlighted.
        if (curSoundType == ISSoundSelectManager.SOUND_TYPE.MUTE) {
            muteSelectedBorder.setVisibility(View.VISIBLE);
            txMute.setTextColor(selectedColor);
        } else if (curSoundType == ISSoundSelectManager.SOUND_TYPE.VIDEO_ONLY) {
            videoSoundOnlySelectedBorder.setVisibility(View.VISIBLE);
            txVideoSoundOnly.setTextColor(selectedColor);
        } else if (curSoundType == ISSoundSelectManager.SOUND_TYPE.MIXED) {
            mixSelectedBorder.setVisibility(View.VISIBLE);
            txMix.setTextColor(selectedColor);
        } else if (curSoundType == ISSoundSelectManager.SOUND_TYPE.MUSIC_ONLY) {
            musicOnlySelectedBorder.setVisibility(View.VISIBLE);
            txMusicOnly.setTextColor(selectedColor);
        }
    }

    /**
     * Mute handler; the check against curSoundType keeps a repeat tap from tracking and notifying
     * a second time.
     */
    View.OnClickListener onMuteClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (curSoundType == ISSoundSelectManager.SOUND_TYPE.MUTE)
                return;
            curSoundType = ISSoundSelectManager.SOUND_TYPE.MUTE;
            ISSoundSelectManager.setSoundType(curSoundType);

            // Any exception from building or sending the analytics event is swallowed, so it never
            // blocks the sound change.
            try {
                JSONObject json = new JSONObject();
                json.put("Action", "sound none");
                AppSystem.getMixpanel().track("Moment customize page", json);
            } catch (Exception e) {
            }

            // updateUi re-reads the type from the manager, so setSoundType must run first or the
            // old option would stay highlighted.
            updateUi();
            if (listener != null)
                listener.audioTypeChanged(curSoundType);
        }
    };

    /**
     * Same steps as the mute handler, for video sound only, with its own analytics action string.
     */
    View.OnClickListener onVideoSoundOnlyClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (curSoundType == ISSoundSelectManager.SOUND_TYPE.VIDEO_ONLY)
                return;
            curSoundType = ISSoundSelectManager.SOUND_TYPE.VIDEO_ONLY;
            ISSoundSelectManager.setSoundType(curSoundType);

            try {
                JSONObject json = new JSONObject();
                json.put("Action", "sound video only");
                AppSystem.getMixpanel().track("Moment customize page", json);
            } catch (Exception e) {
            }

            updateUi();
            if (listener != null)
                listener.audioTypeChanged(curSoundType);
        }
    };

    /**
     * Same steps as the mute handler, for the mixed type.
     */
    View.OnClickListener onMixClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (curSoundType == ISSoundSelectManager.SOUND_TYPE.MIXED)
                return;
            curSoundType = ISSoundSelectManager.SOUND_TYPE.MIXED;
            ISSoundSelectManager.setSoundType(curSoundType);

            try {
                JSONObject json = new JSONObject();
                json.put("Action", "sound mix");
                AppSystem.getMixpanel().track("Moment customize page", json);
            } catch (Exception e) {
            }

            updateUi();
            if (listener != null)
                listener.audioTypeChanged(curSoundType);
        }
    };

    /**
     * Same steps as the mute handler, for music only.
     */
    View.OnClickListener onMusicOnlyClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (curSoundType == ISSoundSelectManager.SOUND_TYPE.MUSIC_ONLY)
                return;
            curSoundType = ISSoundSelectManager.SOUND_TYPE.MUSIC_ONLY;
            ISSoundSelectManager.setSoundType(curSoundType);

            try {
                JSONObject json = new JSONObject();
                json.put("Action", "sound music only");
                AppSystem.getMixpanel().track("Moment customize page", json);
            } catch (Exception e) {
            }

            updateUi();
            if (listener != null)
                listener.audioTypeChanged(curSoundType);
        }
    };
}
