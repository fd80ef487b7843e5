/*
 * Shows four sound-mode buttons (mute, video sound only, mix, music only) and highlights the
 * active mode. Each click handler ignores a repeat of the current mode. Otherwise it writes the
 * new mode to SoundSelectManager's shared setting, records an analytics event, redraws, and
 * notifies the listener. updateUi reads the mode back from SoundSelectManager, so it also shows a
 * mode that was set elsewhere.
 */
package com.obrorex.app.omiStudio.ui.moment.preview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;

import org.json.JSONObject;

public class AudioTypeSelectView extends RelativeLayout {
    Context context;

    /**
     * Local copy of the shared sound mode. It is null until updateUi or a click sets it, so the
     * first click always passes the same-mode check.
     */
    SoundSelectManager.SOUND_TYPE curSoundType;

    View muteSelectedBorder;
    View videoSoundOnlySelectedBorder;
    View mixSelectedBorder;
    View musicOnlySelectedBorder;
    TextView txMute;
    TextView txVideoSoundOnly;
    TextView txMix;
    TextView txMusicOnly;

    AudioTypeSelectListener listener;
    int selectedColor;
    int unselectedColor;

    interface AudioTypeSelectListener {
        void audioTypeChanged(SoundSelectManager.SOUND_TYPE type);
    }

    public AudioTypeSelectView(Context c, AudioTypeSelectListener l) {
        super(c);
        context = c;
        listener = l;
        // The layout must contain every border, text and button id looked up below, or the casts
        // and setOnClickListener calls fail.
        inflate(context, R.layout.view_audio_type_select, this);

        selectedColor = Color.parseColor("#F5AA2D");
        unselectedColor = Color.parseColor("#FFFFFF");

        muteSelectedBorder = (View) findViewById(R.id.muteSelectedBorder);
        videoSoundOnlySelectedBorder = (View) findViewById(R.id.videoSoundOnlySelectedBorder);
        mixSelectedBorder= (View) findViewById(R.id.mixSelectedBorder);
        musicOnlySelectedBorder = (View) findViewById(R.id.musicOnlySelectedBorder);
        txMute = (TextView) findViewById(R.id.txMute);
        txVideoSoundOnly = (TextView) findViewById(R.id.txVideoSoundOnly);
        txMix= (TextView) findViewById(R.id.txMix);
        txMusicOnly = (TextView) findViewById(R.id.txMusicOnly);

        Button btnMute = (Button) findViewById(R.id.btnMute);
        btnMute.setOnClickListener(onMuteClicked);
        Button btnVideoSoundOnly = (Button) findViewById(R.id.btnVideoSoundOnly);
        btnVideoSoundOnly.setOnClickListener(onVideoSoundOnlyClicked);
        Button btnMix= (Button) findViewById(R.id.btnMix);
        btnMix.setOnClickListener(onMixClicked);
        Button btnMusicOnly = (Button) findViewById(R.id.btnMusicOnly);
        btnMusicOnly.setOnClickListener(onMusicOnlyClicked);
    }

    /**
     * Drops the listener; the click handlers check for null and then only update the shared mode
     * and the display.
     */
    void releaseResource() {
        listener = null;
    }

    View.OnClickListener onMuteClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the mode that is already active does nothing: no analytics event and no
            // callback.
            if (curSoundType == SoundSelectManager.SOUND_TYPE.MUTE)
                return;
            curSoundType = SoundSelectManager.SOUND_TYPE.MUTE;
            // Stores the mode in SoundSelectManager before updateUi runs, because updateUi reads
            // its mode back from there.
            SoundSelectManager.setSoundType(curSoundType);
            // Analytics failures are swallowed so they never block the mode change.
            try {
                AppSystem.getMixpanel().track("Moment customize page", (new JSONObject()).put("Action", "sound none"));
            } catch (Exception e) {
            }
            updateUi();
            if (null != listener) {
                listener.audioTypeChanged(curSoundType);
            }
        }
    };

    /**
     * Same flow as the mute handler, for the video-sound-only mode.
     */
    View.OnClickListener onVideoSoundOnlyClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (curSoundType == SoundSelectManager.SOUND_TYPE.VIDEO_ONLY)
                return;
            curSoundType = SoundSelectManager.SOUND_TYPE.VIDEO_ONLY;
            SoundSelectManager.setSoundType(curSoundType);
            try {
                AppSystem.getMixpanel().track("Moment customize page", (new JSONObject()).put("Action", "sound video only"));
            } catch (Exception e) {
            }
            updateUi();
            if (null != listener) {
                listener.audioTypeChanged(curSoundType);
            }
        }
    };

    /**
     * Same flow as the mute handler, for the mixed mode.
     */
    View.OnClickListener onMixClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (curSoundType == SoundSelectManager.SOUND_TYPE.MIXED)
                return;
            curSoundType = SoundSelectManager.SOUND_TYPE.MIXED;
            SoundSelectManager.setSoundType(curSoundType);
            try {
                AppSystem.getMixpanel().track("Moment customize page", (new JSONObject()).put("Action", "sound mix"));
            } catch (Exception e) {
            }
            updateUi();
            if (null != listener) {
                listener.audioTypeChanged(curSoundType);
            }
        }
    };

    /**
     * Same flow as the mute handler, for the music-only mode.
     */
    View.OnClickListener onMusicOnlyClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (curSoundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY)
                return;
            curSoundType = SoundSelectManager.SOUND_TYPE.MUSIC_ONLY;
            SoundSelectManager.setSoundType(curSoundType);
            try {
                AppSystem.getMixpanel().track("Moment customize page", (new JSONObject()).put("Action", "sound music only"));
            } catch (Exception e) {
            }
            updateUi();
            if (null != listener) {
                listener.audioTypeChanged(curSoundType);
            }
        }
    };

    /**
     * Clears all four highlights first, then marks the one matching the shared mode. If the mode
     * matches none of the four, nothing is highlighted.
     */
    void updateUi() {
        curSoundType = SoundSelectManager.getSoundType();
        muteSelectedBorder.setVisibility(INVISIBLE);
        videoSoundOnlySelectedBorder.setVisibility(INVISIBLE);
        mixSelectedBorder.setVisibility(INVISIBLE);
        musicOnlySelectedBorder.setVisibility(INVISIBLE);
        txMute.setTextColor(unselectedColor);
        txVideoSoundOnly.setTextColor(unselectedColor);
        txMix.setTextColor(unselectedColor);
        txMusicOnly.setTextColor(unselectedColor);
        if (curSoundType == SoundSelectManager.SOUND_TYPE.MUTE) {
            muteSelectedBorder.setVisibility(VISIBLE);
            txMute.setTextColor(selectedColor);
        } else if (curSoundType == SoundSelectManager.SOUND_TYPE.VIDEO_ONLY) {
            videoSoundOnlySelectedBorder.setVisibility(VISIBLE);
            txVideoSoundOnly.setTextColor(selectedColor);
        } else if (curSoundType == SoundSelectManager.SOUND_TYPE.MIXED) {
            mixSelectedBorder.setVisibility(VISIBLE);
            txMix.setTextColor(selectedColor);
        } else if (curSoundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY) {
            musicOnlySelectedBorder.setVisibility(VISIBLE);
            txMusicOnly.setTextColor(selectedColor);
        }
    }
}
