/*
 * Holds the app-wide sound settings in static fields: the sound type, the chosen music file with
 * its start and end times, and a list of built-in tracks. The first call to initOnce, which every
 * getter makes, starts a background thread that copies the bundled tracks from the raw resources
 * into a storage folder and measures each one. That thread then posts to the main thread, which
 * marks loading done, picks a random default track if any track loaded, and notifies one waiter.
 * Until then the list and the music settings may be null or incomplete, which is what needWait
 * lets a caller wait out.
 */
package com.obrorex.app.omiStudio.ui.moment.preview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obrorex._3rdParty.ffmpeg.FFMpegAudioDecoder;
import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.log.LogSystem;
import com.obrorex.util.GeneralOnDone;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The manager for sound selection: the sound type, the selected music and the built-in music list.
 */
public class SoundSelectManager {
    private static final String TAG = "SoundSelectManager";

    /**
     * The single callback to run once loading finishes; a later needWait call replaces an earlier
     * one, and it is cleared after it runs.
     */
    private static GeneralOnDone waitWhenDone;

    enum INIT_STATE {
        NONE,
        INITING,
        DONE
    }
    /**
     * Moves NONE -> INITING -> DONE, and DONE is set only on the main thread, also when init
     * returns early.
     */
    private static INIT_STATE initState = INIT_STATE.NONE;

    /**
     * Only the first call does any work; it returns before loading finishes, and every later call
     * returns immediately whatever the state.
     */
    public static void initOnce() {
        if (initState != INIT_STATE.NONE) {
            return;
        }
        initState = INIT_STATE.INITING;

        new Thread(new Runnable() {
            @Override
            public void run() {
                _initMusicInfos();
                // Whether or not every track was loaded, the state is published and defaults are
                // chosen on the main thread before the waiter is notified once and cleared.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        initState = INIT_STATE.DONE;
                        if (!defaultMusicInfoList.isEmpty())
                            initToDefault();
                        if (waitWhenDone != null) {
                            waitWhenDone.onDone(null,0,null);
                            waitWhenDone = null;
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * All the types of sound, all are managed by static var.
     */
    public enum SOUND_TYPE {MUTE,VIDEO_ONLY,MIXED,MUSIC_ONLY}
    /**
     * One built-in track: rawResId is the bundled resource, uri points at its copy on storage, and
     * lengthMs is the measured duration used as the default end time.
     */
    public static class MusicInfo {
        Uri uri;
        String name;
        long lengthMs;
        int rawResId;
    }
    /**
     * Null until the loading thread assigns it; tracks are appended one by one, so reading it
     * before DONE can see a partial list.
     */
    private static List<MusicInfo> defaultMusicInfoList;
    /**
     * Null until initToDefault or setSoundType sets it; it stays null if no track could be loaded
     * and no caller sets it.
     */
    private static SOUND_TYPE soundType;

    public static void initToDefault() {
        initOnce();
        soundType = SOUND_TYPE.MIXED;
        // Picks a uniform random index: with 8 tracks, a Math.random() of 0.99 gives 7.92, which
        // the cast turns into 7. This needs a non-empty list, which the main-thread callback
        // checks before calling.
        int selectedId = (int)(Math.random() * defaultMusicInfoList.size());
        MusicInfo info = defaultMusicInfoList.get(selectedId);
        musicUri = info.uri;
        musicName = info.name;
        // The default range covers the whole track, from 0 to its measured length.
        startTimeMs = 0;
        endTimeMs = info.lengthMs;
    }

    /**
     * Returns true and stores waitTask while loading has not finished; on false nothing is stored
     * and the caller can go on at once. The stored task is called on the main thread with null and
     * 0 as arguments.
     */
    static boolean needWait(GeneralOnDone waitTask) {
        initOnce();
        if (initState != INIT_STATE.DONE) {
            waitWhenDone = waitTask;
            return true;
        }
        return false;
    }

    static void setSoundType(SOUND_TYPE soundType) {
        initOnce();
        SoundSelectManager.soundType = soundType;
    }
    public static SOUND_TYPE getSoundType() {initOnce();return soundType;}

    static List<MusicInfo> getDefaultMusicInfoList(){initOnce();return defaultMusicInfoList;}

    /**
     * Support muisc select
     */
    private static Uri musicUri;
    private static String musicName;
    private static long startTimeMs;
    private static long endTimeMs;
    /**
     * Stores the values as given, with no check that start comes before end; it does not call
     * initOnce, and an initToDefault that runs later overwrites them.
     */
    static void setMusicInfo(Uri uri, String name, long start, long end) {
        musicUri = uri;
        musicName = name;
        startTimeMs = start;
        endTimeMs = end;
    }
    public static Uri getMusicUri() {initOnce();return musicUri;}
    public static String getMusicName() {initOnce();return musicName;}
    public static long getStartTimeMs() {initOnce();return startTimeMs;}
    public static long getEndTimeMs() {initOnce();return endTimeMs;}

    private static void _initMusicInfos() {
        defaultMusicInfoList = new ArrayList<MusicInfo>();
        Holder<String> dirHolder = new Holder<>();
        // A negative result leaves the list empty.
        int ret = StorageUtil.getTargetDataPath(AppSystem.getAppContext(), "MusicTemp", 50, dirHolder);
        if (ret < 0) {
            LogSystem.e(TAG, "Can not init music list, can not get temp storage, ret:" + ret);
            return;
        }
        String dir = dirHolder.get();
        defaultMusicInfoList = new ArrayList<MusicInfo>();
        MusicInfo musicInfo = new MusicInfo();
        musicInfo.name = "How_it_Began by Silent Partner";
        musicInfo.rawResId = R.raw.how_it_began_by_silent_partner;
        // Each track is copied, then measured, then added; if a copy fails the method returns,
        // keeping the tracks added so far and skipping the rest.
        Uri curUri = toFile(musicInfo, dir);
        if (curUri == null) return;
        musicInfo.uri = curUri;
        musicInfo.lengthMs = getDuration(musicInfo.uri);
        defaultMusicInfoList.add(musicInfo);

        musicInfo = new MusicInfo();
        musicInfo.name = "Jazz_In_Paris by Media Right Productions";
        musicInfo.rawResId = R.raw.jazz_in_paris_by_media_right_productions;
        curUri = toFile(musicInfo, dir);
        if (curUri == null) return;
        musicInfo.uri = curUri;
        musicInfo.lengthMs = getDuration(musicInfo.uri);
        defaultMusicInfoList.add(musicInfo);

        musicInfo = new MusicInfo();
        musicInfo.name = "Parasail by Silent Partner";
        musicInfo.rawResId = R.raw.parasail_by_silent_partner;
        curUri = toFile(musicInfo, dir);
        if (curUri == null) return;
        musicInfo.uri = curUri;
        musicInfo.lengthMs = getDuration(musicInfo.uri);
        defaultMusicInfoList.add(musicInfo);

        musicInfo = new MusicInfo();
        musicInfo.name = "Payday by Jason Farnham";
        musicInfo.rawResId = R.raw.payday_by_jason_farnham;
        curUri = toFile(musicInfo, dir);
        if (curUri == null) return;
        musicInfo.uri = curUri;
        musicInfo.lengthMs = getDuration(musicInfo.uri);
        defaultMusicInfoList.add(musicInfo);

        musicInfo = new MusicInfo();
        musicInfo.name = "Smart_Riot by Huma-Huma";
        musicInfo.rawResId = R.raw.smart_riot_by_huma_huma;
        curUri = toFile(musicInfo, dir);
        if (curUri == null) return;
        musicInfo.uri = curUri;
        musicInfo.lengthMs = getDuration(musicInfo.uri);
        defaultMusicInfoList.add(musicInfo);

        musicInfo = new MusicInfo();
        musicInfo.name = "Epic Dramatic Cinematic";
        musicInfo.rawResId = R.raw.epic_dramatic_cinematic;
        curUri = toFile(musicInfo, dir);
        if (curUri == null) return;
        musicInfo.uri = curUri;
        musicInfo.lengthMs = getDuration(musicInfo.uri);
        defaultMusicInfoList.add(musicInfo);

        musicInfo = new MusicInfo();
        musicInfo.name = "For Her Chill Out";
        musicInfo.rawResId = R.raw.for_her_chill_out;
        curUri = toFile(musicInfo, dir);
        if (curUri == null) return;
        musicInfo.uri = curUri;
        musicInfo.lengthMs = getDuration(musicInfo.uri);
        defaultMusicInfoList.add(musicInfo);

        musicInfo = new MusicInfo();
        musicInfo.name = "The Party Pop Corporate";
        musicInfo.rawResId = R.raw.the_party_pop_corporate;
        curUri = toFile(musicInfo, dir);
        if (curUri == null) return;
        musicInfo.uri = curUri;
        musicInfo.lengthMs = getDuration(musicInfo.uri);
        defaultMusicInfoList.add(musicInfo);
    }

    //copy the build-in resource file to data dir
    static Uri toFile(MusicInfo info, String dir) {
        // The file name is built from the track's display name, so the same track maps to the same
        // file on every run.
        String path = dir + "/" + info.name + ".mp3";
        File musicFile = new File(path);
        // An existing file is reused without copying again or checking its content.
        if (musicFile.exists()) {
            return Uri.fromFile(musicFile);
        }
        InputStream in = AppSystem.getAppContext().getResources().openRawResource(info.rawResId);
        OutputStream out;
        try {
            out = new FileOutputStream(new File(path));
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            // Any failure while opening or copying yields null, which makes the caller stop
            // loading further tracks.
            return null;
        }
        return Uri.fromFile(new File(path));
    }

    /**
     * Returns the duration of the audio file in milliseconds
     */
    private static long getDuration(Uri audioUri) {
        FFMpegAudioDecoder decoder = new FFMpegAudioDecoder(audioUri.getPath());
        // The decoder's duration is scaled by 1000 and truncated, so 95.5 becomes 95500 ms.
        long time = (long)(decoder.getDuration()*1000.0);
        // Releases the decoder right after reading the duration; no decoder is kept for the track.
        decoder.release();
        return time;
    }

}
