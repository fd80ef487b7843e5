/*
 * Holds one source clip for instant sharing: the inherited camera media and timing, plus the
 * output length choice, overture, finger rotation in degrees, per-channel gamma, music range and
 * volumes, and sound type. Fields prefixed init hold a second set of gamma, music, volume and
 * sound values beside the working ones. InstantSharingGenerator reads these fields to build each
 * VideoGenSource. copy() duplicates every field, including the inherited timing and transition
 * IDs.
 */
package com.obrorex.app.omiStudio.ui.instantSharing;

import android.net.Uri;

import com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSoundSelectManager;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;

public class ISSrcMedia extends SrcMedia {
    /**
     * InstantSharingGenerator turns VLT_SNAP_PHOTO into a single still image and the other two
     * into a 5 or 10 second span after startTime. getValue returns 0, 1 or 2.
     */
    public enum VGEN_LENGTH_TYPE {
        VLT_SNAP_PHOTO(0),
        VLT_5_SEC(1),
        VLT_10_SEC(2);

        private final int value;
        VGEN_LENGTH_TYPE(int v) {value = v;}
        public int getValue() {return value;}
    }

    public VGEN_LENGTH_TYPE lengthType = VGEN_LENGTH_TYPE.VLT_5_SEC;
    /**
     * The generator adds 2 before handing this value on, so the default 5 becomes 7.
     */
    public int overture = 5;
    /**
     * Stored in degrees; the generator converts to radians when it builds the source.
     */
    public float fingerRotationX = 0;
    public float fingerRotationY = 0;
    /**
     * The -1 defaults are passed to the generator unchanged.
     */
    public double rGamma = -1;
    public double gGamma = -1;
    public double bGamma = -1;
    public double initRGamma = -1;
    public double initGGamma = -1;
    public double initBGamma = -1;
    public Uri musicFile = null;
    public Uri initMusicFile = null;
    public double musicStartTime = 0;
    /**
     * Passed to setMusicSource as is, including the -1 default.
     */
    public double musicEndTime = -1;
    public double musicVolume = 0;
    public double initMusicVolume = 0;
    public double videoVolume = 1;
    public double initVideoVolume = 1;
    public ISSoundSelectManager.SOUND_TYPE soundType = ISSoundSelectManager.SOUND_TYPE.VIDEO_ONLY;
    public ISSoundSelectManager.SOUND_TYPE initSoundType = ISSoundSelectManager.SOUND_TYPE.VIDEO_ONLY;

    /**
     * Only cameraMedia is taken from rhs; all instant-sharing fields keep their defaults shown
     * above.
     */
    public ISSrcMedia(SrcMedia rhs) {
        super(rhs.cameraMedia);
    }

    /**
     * copy() assigns cameraMedia again along with every other field.
     */
    public ISSrcMedia(ISSrcMedia rhs) {
        super(rhs.cameraMedia);
        copy(rhs);
    }

    /**
     * Plain reference assignment, so cameraMedia and the Uri objects are shared with rhs. Any
     * field added to this class must also be added here, or copies will silently drop it.
     */
    public void copy(ISSrcMedia rhs) {
        cameraMedia = rhs.cameraMedia;
        startTime = rhs.startTime;
        duration = rhs.duration;
        startTransitionID = rhs.startTransitionID;
        endTransitionID = rhs.endTransitionID;
        lengthType = rhs.lengthType;
        overture = rhs.overture;
        fingerRotationX = rhs.fingerRotationX;
        fingerRotationY = rhs.fingerRotationY;
        rGamma = rhs.rGamma;
        gGamma = rhs.gGamma;
        bGamma = rhs.bGamma;
        musicFile = rhs.musicFile;
        musicStartTime = rhs.musicStartTime;
        musicEndTime = rhs.musicEndTime;
        musicVolume = rhs.musicVolume;
        videoVolume = rhs.videoVolume;
        soundType = rhs.soundType;
        initRGamma = rhs.initRGamma;
        initGGamma = rhs.initGGamma;
        initBGamma = rhs.initBGamma;
        initMusicFile = rhs.initMusicFile;
        initMusicVolume = rhs.initMusicVolume;
        initVideoVolume = rhs.initVideoVolume;
        initSoundType = rhs.initSoundType;
    }
}
