/*
 * Keeps one process-wide, static selection of a sound mode and a background track, with a trim
 * range, for the instant-sharing editor. The first call to initOnce starts a plain thread. That
 * thread copies each bundled raw audio resource into a temp storage directory as an .mp3 file and
 * measures its length with an FFmpeg decoder, building defaultMusicInfoList in a fixed order. When
 * loading ends, whether it succeeds or fails, a main-thread post sets DONE, picks a random default
 * through initToDefault and calls the one waiter stored by needWait. The selection fields stay
 * null until that post runs, so callers should check needWait before reading them.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.edit;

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

public class ISSoundSelectManager {
	static public enum SOUND_TYPE {
		MUTE, VIDEO_ONLY, MIXED, MUSIC_ONLY
	}

	/**
	 * One bundled track: display name, the raw resource id it is copied from, the file Uri of that
	 * copy, and its length in milliseconds as measured by the decoder.
	 */
	public static class MusicInfo {
		String name;
		Uri uri;
		int rawResId;
		long lengthMs;
	}

	private final static String TAG = "ISSoundSelectManager";

	/**
	 * Only one pending callback is held: a second needWait call made before loading ends replaces
	 * the first. It is cleared after it is called.
	 */
	private static GeneralOnDone waitWhenDone;

	enum INIT_STATE { NONE, INITING, DONE }
	/**
	 * Moves from NONE to INITING on the first initOnce call, and from INITING to DONE only inside
	 * a main-thread post; it never returns to NONE, so loading starts at most once per process.
	 */
	private static INIT_STATE initState = INIT_STATE.NONE;

	public static void initOnce() {
		if (initState != INIT_STATE.NONE) {
			return;
		}
		initState = INIT_STATE.INITING;

		new Thread(new Runnable() {
			@Override
			public void run() {
				_initMusicInfos();
			}
		}).start();
	}

	/**
	 * Expects a non-empty track list. For example, with 8 tracks, Math.random() times 8 lies in
	 * [0, 8), and the cast truncates it to an index from 0 to 7. The trim range covers the whole
	 * track.
	 */
	public static void initToDefault() {
		initOnce();

		soundType = SOUND_TYPE.VIDEO_ONLY;
		int selIndex = (int)(Math.random() * defaultMusicInfoList.size());
		MusicInfo mi =  defaultMusicInfoList.get(selIndex);
		musicUri = mi.uri;
		musicName = mi.name;
		startTimeMs = 0;
		endTimeMs = mi.lengthMs;
	}

	/**
	 * Returns false when loading is finished, and then wwd is not kept. Otherwise wwd is stored
	 * and later called on the main thread with onDone(null, 0, null).
	 */
	static boolean needWait(GeneralOnDone wwd) {
		initOnce();

		if (initState != INIT_STATE.DONE) {
			waitWhenDone = wwd;
			return true;
		}
		return false;
	}

	private static SOUND_TYPE soundType;

	public static void setSoundType(SOUND_TYPE st) {
		initOnce();
		soundType = st;
	}

	public static SOUND_TYPE getSoundType() {
		initOnce();
		return soundType;
	}

	private static List<MusicInfo> defaultMusicInfoList;

	static List<MusicInfo> getDefaultMusicInfoList() {
		initOnce();
		return defaultMusicInfoList;
	}

	/**
	 * Replaces the whole selection without calling initOnce and without checking the uri against
	 * the default list; times are milliseconds.
	 */
	static void setMusicInfo(Uri uri, String name, long startTime, long endTime) {
		musicUri = uri;
		musicName = name;
		startTimeMs = startTime;
		endTimeMs = endTime;
	}

	private static Uri musicUri;
	private static String musicName;
	private static long startTimeMs;
	private static long endTimeMs;

	public static Uri getMusicUri() {
		initOnce();
		return musicUri;
	}

	public static String getMusicName() {
		initOnce();
		return musicName;
	}

	public static long getStartTimeMs() {
		initOnce();
		return startTimeMs;
	}

	public static long getEndTimeMs() {
		initOnce();
		return endTimeMs;
	}

	/**
	 * Changes only the uri, leaving the name and trim range as they were.
	 */
	public static void setCurMusicUri(Uri uri) {
		musicUri = uri;
	}

	public static Uri getCurMusicUri() {
		return musicUri;
	}

	/**
	 * Uris are matched by reference, so only Uri objects taken from defaultMusicInfoList select a
	 * track. When nothing matches, the music fields stay unchanged, but the sound type is still
	 * set.
	 */
	public static void setSelectMusic(Uri uri, SOUND_TYPE st) {
		for (MusicInfo mi : defaultMusicInfoList) {
			if (uri == mi.uri) {
				musicUri = mi.uri;
				musicName = mi.name;
				startTimeMs = 0;
				endTimeMs = mi.lengthMs;
			}
		}
		soundType = st;
	}

	/**
	 * Runs on the worker thread. Each track is copied first and then measured, and any copy
	 * failure ends loading with the tracks added so far.
	 */
	private static void _initMusicInfos() {
		// list
		defaultMusicInfoList = new ArrayList<>();

		// to file
		Holder<String> musicDirPathHolder = new Holder<String>();
		// A negative result means no storage path could be obtained; on success the directory path
		// is returned through the holder.
		int ret = StorageUtil.getTargetDataPath(AppSystem.getAppContext(),
				"MusicTemp", 50, musicDirPathHolder);
		// Any return before the final post goes through postInitFailed, which still sets DONE,
		// chooses a default from the tracks loaded so far and calls the waiter.
		if (ret<0) {
			LogSystem.e(TAG, "Can not init music list, can not get temp storage, ret:" + ret);
			postInitFailed();
			return;
		}
		String musicDirPath = musicDirPathHolder.get();

		defaultMusicInfoList = new ArrayList<>();
		Uri uri;

		MusicInfo mi1 = new MusicInfo();
		mi1.name = "How_it_Began by Silent Partner";
		mi1.rawResId = R.raw.how_it_began_by_silent_partner;
		uri = toFile(mi1, musicDirPath);
		if (uri == null) { postInitFailed(); return; }
		mi1.uri = uri;
		mi1.lengthMs = getDuration(uri);
		defaultMusicInfoList.add(mi1);

		MusicInfo mi2 = new MusicInfo();
		mi2.name = "Jazz_In_Paris by Media Right Productions";
		mi2.rawResId = R.raw.jazz_in_paris_by_media_right_productions;
		uri = toFile(mi2, musicDirPath);
		if (uri == null) { postInitFailed(); return; }
		mi2.uri = uri;
		mi2.lengthMs = getDuration(uri);
		defaultMusicInfoList.add(mi2);

		MusicInfo mi3 = new MusicInfo();
		mi3.name = "Parasail by Silent Partner";
		mi3.rawResId = R.raw.parasail_by_silent_partner;
		uri = toFile(mi3, musicDirPath);
		if (uri == null) { postInitFailed(); return; }
		mi3.uri = uri;
		mi3.lengthMs = getDuration(uri);
		defaultMusicInfoList.add(mi3);

		MusicInfo mi4 = new MusicInfo();
		mi4.name = "Payday by Jason Farnham";
		mi4.rawResId = R.raw.payday_by_jason_farnham;
		uri = toFile(mi4, musicDirPath);
		if (uri == null) { postInitFailed(); return; }
		mi4.uri = uri;
		mi4.lengthMs = getDuration(uri);
		defaultMusicInfoList.add(mi4);

		MusicInfo mi5 = new MusicInfo();
		mi5.name = "Smart_Riot by Huma-Huma";
		mi5.rawResId = R.raw.smart_riot_by_huma_huma;
		uri = toFile(mi5, musicDirPath);
		if (uri == null) { postInitFailed(); return; }
		mi5.uri = uri;
		mi5.lengthMs = getDuration(uri);
		defaultMusicInfoList.add(mi5);

		MusicInfo mi6 = new MusicInfo();
		mi6.name = "Epic Dramatic Cinematic";
		mi6.rawResId = R.raw.epic_dramatic_cinematic;
		uri = toFile(mi6, musicDirPath);
		if (uri == null) { postInitFailed(); return; }
		mi6.uri = uri;
		mi6.lengthMs = getDuration(uri);
		defaultMusicInfoList.add(mi6);

		MusicInfo mi7 = new MusicInfo();
		mi7.name = "For Her Chill Out";
		mi7.rawResId = R.raw.for_her_chill_out;
		uri = toFile(mi7, musicDirPath);
		if (uri == null) { postInitFailed(); return; }
		mi7.uri = uri;
		mi7.lengthMs = getDuration(uri);
		defaultMusicInfoList.add(mi7);

		MusicInfo mi8 = new MusicInfo();
		mi8.name = "The Party Pop Corporate";
		mi8.rawResId = R.raw.the_party_pop_corporate;
		uri = toFile(mi8, musicDirPath);
		if (uri == null) { postInitFailed(); return; }
		mi8.uri = uri;
		mi8.lengthMs = getDuration(uri);
		defaultMusicInfoList.add(mi8);

		// Setting the state, the default selection and the waiter callback all happen in one
		// main-thread task, so the waiter sees DONE and a filled selection.
		Handler mH = new Handler(Looper.getMainLooper());
		mH.post(new Runnable() {
			@Override
			public void run() {
				initState = INIT_STATE.DONE;

				initToDefault();

				if (waitWhenDone != null) {
					waitWhenDone.onDone(null,0,null);
					waitWhenDone = null;
				}
			}
		});
	}

	/**
	 * When no track was loaded, initToDefault is skipped and the music fields keep their previous
	 * values.
	 */
	private static void postInitFailed() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				initState = INIT_STATE.DONE;
				if (!defaultMusicInfoList.isEmpty()) {
					initToDefault();
				}
				if (waitWhenDone != null) {
					waitWhenDone.onDone(null,0,null);
					waitWhenDone = null;
				}
			}
		});
	}

	/**
	 * The file name comes from the track name. An existing file is reused as it is, so the copy
	 * runs only when the file is absent; otherwise the resource is copied in 1 KB chunks.
	 */
	static Uri toFile(MusicInfo mi, String musicDirPath) {
		String filePath = musicDirPath+"/"+mi.name+".mp3";
		File f = new File(filePath);
		if (f.exists()) {
			return Uri.fromFile(f);
		}
		InputStream ins = AppSystem.getAppContext().getResources().openRawResource(mi.rawResId);
		try {
			OutputStream fos = new FileOutputStream(new File(filePath));
			byte[] b = new byte[1024];
			int r;
			while ((r = ins.read(b)) != -1) {
				fos.write(b, 0, r);
			}
			fos.close();
			ins.close();
		} catch (Exception e) {
			// Any I/O failure yields null, which the loader treats as a failed load.
			return null;
		}
		return Uri.fromFile(new File(filePath));
	}

	private static long getDuration(Uri uri) {
		FFMpegAudioDecoder dec = new FFMpegAudioDecoder(uri.getPath());
		// The decoder's duration is multiplied by 1000 and truncated, so for example 12.3456
		// becomes 12345 milliseconds.
		long len = (long)(dec.getDuration()*1000);
		dec.release();
		return len;
	}
}
