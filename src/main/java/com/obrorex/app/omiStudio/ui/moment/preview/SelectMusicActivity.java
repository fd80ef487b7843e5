/*
 * Builds the chooser in initUi once SoundSelectManager's built-in list is ready: one MusicListView
 * row per built-in track in viewDefaultMusic, and the remembered custom track, if still readable,
 * in viewMyMusic. Tapping a row calls musicSelected, which highlights it, replaces the activity's
 * MediaPlayer, hands it to the single MusicPlayerView and moves that view right under the row. The
 * player view holds startTimeMs and endTimeMs, moved by its two handles and read back by
 * onSaveClicked. A track picked in the system chooser is copied into a private data folder, and
 * its path is kept in SharedPreferences for the next opening.
 */
package com.obrorex.app.omiStudio.ui.moment.preview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSelectMusicActivity;
import com.obrorex.log.LogSystem;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.util.GeneralOnDone;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;
import com.obrorex.util.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Music chooser of the Moment preview: the built-in tracks, one custom track ("my music") and a
 * range player to trim the part that is used. Save stores the choice in SoundSelectManager and
 * returns RESULT_FIRST_USER; back returns RESULT_CANCELED. The music Uri is always a file Uri.
 */
public class SelectMusicActivity extends AppCompatActivity {
    static final String TAG = "SelectMusicActivity";

    /**
     * Request code of the audio chooser; onActivityResult ignores results with any other code.
     */
    private static final int PICK_AUDIO = 100;
    /**
     * Preference key, in the preferences file named by TAG, holding the path of the copied custom
     * track.
     */
    private static final String MY_MUSIC_KEY = "MyMusic";

    List<SoundSelectManager.MusicInfo> defaultMusicInfoList = null;
    /**
     * Holds zero or one track: initUi and onActivityResult each rebuild it with at most one entry.
     */
    List<SoundSelectManager.MusicInfo> myMusicInfoList = null;

    LinearLayout viewDefaultMusic;
    LinearLayout viewMyMusic;

    MusicListView curMusicListView = null;
    /**
     * The selected track and its row; musicSelected ignores a tap on the track that is already
     * current, so its playback and range survive.
     */
    SoundSelectManager.MusicInfo curMusicInfo = null;
    MusicPlayerView musicPlayerView;
    /**
     * Owned by the activity: released on each new selection and in onDestroy, while
     * MusicPlayerView only holds a reference.
     */
    MediaPlayer mediaPlayer;

    ProgressDialog waitDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_sharing_music_select);

        viewDefaultMusic = (LinearLayout) findViewById(R.id.viewDefaultMusic);
        viewMyMusic = (LinearLayout) findViewById(R.id.viewMyMusic);

        Button btnSelectMyMusic = (Button) findViewById(R.id.btnSelectMyMusic);
        btnSelectMyMusic.setPaintFlags(btnSelectMyMusic.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // One player view for the whole screen; musicSelected moves it between the two lists
        // instead of creating another.
        musicPlayerView = new MusicPlayerView(this);

        // The built-in tracks are copied out on a background thread; wait for them if needed.
        if (SoundSelectManager.needWait(new GeneralOnDone() {
            @Override
            public void onDone(Object sender, int resultCode, Object param) {
                waitDlg.dismiss();
                waitDlg = null;
                initUi();
            }
        })) {
            waitDlg = CommonUiUtil.showWaitingView(this);
        } else {
            initUi();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releaseResource nulls the view's handler and player, so a poll already queued runs once,
        // finds no player and stops reposting.
        musicPlayerView.releaseResource();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the screen leaves the foreground and resumes only through the play
        // button.
        musicPlayerView.pause();
    }

    void initUi() {
        defaultMusicInfoList = SoundSelectManager.getDefaultMusicInfoList();
        LinearLayout.LayoutParams param = rowParams();
        MusicListView selectedView = null;
        SoundSelectManager.MusicInfo selectedInfo = null;
        for (SoundSelectManager.MusicInfo info : defaultMusicInfoList) {
            MusicListView view = new MusicListView(this);
            view.setMusicInfo(info);
            viewDefaultMusic.addView(view, param);
            // The row whose Uri equals the stored music Uri becomes the selection; if none
            // matches, selectedInfo stays null and musicSelected returns at once, leaving nothing
            // highlighted and no player shown.
            if (info.uri.equals(SoundSelectManager.getMusicUri())) {
                selectedView = view;
                selectedInfo = info;
            }
        }

        // The last custom track copied in onActivityResult; left out if it can't be read any more.
        myMusicInfoList = new ArrayList<SoundSelectManager.MusicInfo>();
        String path = getSharedPreferences(TAG, MODE_PRIVATE).getString(MY_MUSIC_KEY, "");
        boolean curIsMyMusic = false;
        if (StrUtil.isValid(path)) {
            try {
                // A missing file or missing duration metadata makes readMusicInfo throw; the empty
                // catch then leaves the custom list empty.
                SoundSelectManager.MusicInfo info = readMusicInfo(Uri.fromFile(new File(path)), path);
                myMusicInfoList.add(info);
                curIsMyMusic = info.uri.equals(SoundSelectManager.getMusicUri());
            } catch (Exception e) {
            }
        }

        // The stored range is restored on whichever row is current: the custom row through
        // updateMyMusicView, otherwise the matching built-in row.
        if (curIsMyMusic) {
            updateMyMusicView(true, SoundSelectManager.getStartTimeMs(), SoundSelectManager.getEndTimeMs());
        } else {
            // false builds the custom row unselected, so the -1 bounds are never used.
            updateMyMusicView(false, -1, -1);
            musicSelected(selectedView, selectedInfo, SoundSelectManager.getStartTimeMs(),
                    SoundSelectManager.getEndTimeMs());
        }
    }

    LinearLayout.LayoutParams rowParams() {
        // Rows are 60 dp high; at a density of 2.0 that is 120 px.
        float dpr = getResources().getDisplayMetrics().density;
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (60 * dpr));
    }

    SoundSelectManager.MusicInfo readMusicInfo(Uri uri, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, uri);
        SoundSelectManager.MusicInfo info = new SoundSelectManager.MusicInfo();
        info.uri = uri;
        info.name = getMusicTitle(retriever, path);
        // Duration metadata is in milliseconds; when it is absent, parseLong gets null and throws,
        // which is why the caller in initUi wraps this call in try.
        info.lengthMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try { retriever.release(); } catch (Exception ignored) { }
        return info;
    }

    /**
     * Rows are rebuilt from myMusicInfoList; selected is cleared after the first row, so at most
     * the first track is selected with the given range.
     */
    void updateMyMusicView(boolean selected, long startMs, long endMs) {
        viewMyMusic.removeAllViews();
        for (SoundSelectManager.MusicInfo info : myMusicInfoList) {
            MusicListView view = new MusicListView(this);
            view.setMusicInfo(info);
            viewMyMusic.addView(view, rowParams());
            if (selected) {
                selected = false;
                musicSelected(view, info, startMs, endMs);
            }
        }
    }

    void musicSelected(MusicListView listView, SoundSelectManager.MusicInfo info, long startMs, long endMs) {
        // A null info comes from initUi when no built-in track matched; an equal info is the
        // current track, so nothing is restarted.
        if (info == null || info.equals(curMusicInfo)) {
            return;
        }

        if (curMusicListView != null) {
            curMusicListView.setSelected(false);
        }
        curMusicInfo = info;
        curMusicListView = listView;
        curMusicListView.setSelected(true);

        // The old player is released first and its reference cleared in the view, so the 100 ms
        // poll never touches a released player; if prepare then fails, the view keeps player null
        // and its handles do nothing.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            musicPlayerView.player = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(this, info.uri);
            mediaPlayer.prepare();
            // Bounds of -1, as sent by a row tap, mean the whole track; see updateMediaPlayer.
            musicPlayerView.updateMediaPlayer(mediaPlayer, startMs, endMs);
        } catch (IOException e) {
            LogSystem.e(TAG, "Can not play " + info.uri + ": " + e);
        }

        // The player view sits right below the selected row.
        viewDefaultMusic.removeView(musicPlayerView);
        viewMyMusic.removeView(musicPlayerView);
        if (defaultMusicInfoList.contains(info)) {
            viewDefaultMusic.addView(musicPlayerView, defaultMusicInfoList.indexOf(info) + 1);
        } else {
            viewMyMusic.addView(musicPlayerView, myMusicInfoList.indexOf(info) + 1);
        }
    }

    public void onSelectMyMusicClicked(View v) {
        // Playback is paused before the chooser covers the screen.
        musicPlayerView.pause();
        Intent intent = new Intent();
        // Asks the chooser for audio/mpeg (MP3) content.
        intent.setType("audio/mpeg");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.selectMyMusic)), PICK_AUDIO);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        if (reqCode != PICK_AUDIO || resCode != RESULT_OK) {
            return;
        }
        try {
            Uri uri = data.getData();
            // The resolved file path serves only the extension of the copy and the title
            // fallbacks.
            String realPath = ISSelectMusicActivity.getPath(this, uri);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this, uri);
            // Duration in milliseconds; missing metadata throws here and lands in the catch at the
            // end, so nothing is copied.
            long lengthMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            String title = getMusicTitle(retriever, realPath);
            retriever.release();

            // Only the latest custom track is kept, copied into the app's data folder so the
            // natives can read it as a file.
            Holder<String> pathHolder = new Holder<String>();
            int err = StorageUtil.getTargetDataPath(this, "MomentCustomMusic", 10, pathHolder);
            if (err < 0) {
                LogSystem.e(TAG, "getTargetDataPath failed: " + err);
                return;
            }
            File folder = new File(pathHolder.get());
            // Every file already in the folder, including the previous music copy, is deleted
            // before the new copy is written.
            for (String name : folder.list()) {
                new File(folder, name).delete();
            }
            String ext = "mp3";
            // The extension is kept only when the last dot follows the last slash, i.e. lies in
            // the file name: "/x/song.m4a" gives m4a, while "/x.d/song" keeps the mp3 default.
            int dotPos = realPath.lastIndexOf('.');
            if (dotPos > realPath.lastIndexOf('/')) {
                ext = realPath.substring(dotPos + 1);
            }
            File target = new File(folder, "music." + ext);
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(target);
            // The bytes are read from the content Uri through the resolver, 1 KB at a time, until
            // read returns no more.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();

            // The new track replaces any earlier one in the list, matching the single file left in
            // the folder.
            myMusicInfoList = new ArrayList<SoundSelectManager.MusicInfo>();
            SoundSelectManager.MusicInfo info = new SoundSelectManager.MusicInfo();
            info.uri = Uri.fromFile(target);
            info.name = title;
            info.lengthMs = lengthMs;
            myMusicInfoList.add(info);
            // true selects the new row at once and starts it over the whole track.
            updateMyMusicView(true, -1, -1);

            // initUi reads this path back on the next opening and rebuilds the custom row from the
            // file.
            getSharedPreferences(TAG, MODE_PRIVATE).edit().putString(MY_MUSIC_KEY, target.getPath()).commit();
        } catch (Exception e) {
            LogSystem.e(TAG, "Can not add my music: " + e);
        }
    }

    public void onBackClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onSaveClicked(View view) {
        // Without a selection the activity stays open and nothing is stored.
        if (curMusicInfo == null) {
            return;
        }
        try {
            // The tracking event is best effort; any failure is swallowed so it never blocks the
            // save.
            AppSystem.getMixpanel().track("Moment customize page",
                    new JSONObject().put("Action", "music select").put("name:", curMusicInfo.name));
        } catch (Exception e) {
        }
        // The range comes from the player view in milliseconds, as last set by updateMediaPlayer
        // or a handle drag.
        SoundSelectManager.setMusicInfo(curMusicInfo.uri, curMusicInfo.name, musicPlayerView.startTimeMs,
                musicPlayerView.endTimeMs);
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * Title from the file's metadata, else from MediaStore, else the URL-decoded file name without
     * extension.
     */
    String getMusicTitle(MediaMetadataRetriever retriever, String path) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (StrUtil.isValid(title)) {
            return title;
        }
        // Matches MediaStore rows whose _data column equals the resolved path and takes the first
        // row's title.
        Cursor cur = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE}, "_data=?", new String[]{path}, null);
        if (cur != null) {
            String title2 = cur.moveToFirst() ? cur.getString(0) : null;
            cur.close();
            if (StrUtil.isValid(title2)) {
                return title2;
            }
        }
        // Example: "/music/My%20Song.mp3" becomes "My%20Song" and then "My Song"; dotPos > 0 keeps
        // a name such as ".mp3" whole.
        String name = new File(path).getName();
        int dotPos = name.lastIndexOf('.');
        if (dotPos > 0) {
            name = name.substring(0, dotPos);
        }
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * One row of either list; tapping its content button selects its track with bounds -1, so a
     * newly tapped track starts with its whole length as range.
     */
    public class MusicListView extends RelativeLayout {
        TextView tvMusicLength;
        TextView tvMusicName;
        SoundSelectManager.MusicInfo musicInfo;

        public MusicListView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.view_music_list, this, true);
            tvMusicLength = (TextView) findViewById(R.id.tvMusicLength);
            tvMusicName = (TextView) findViewById(R.id.tvMusicName);
            findViewById(R.id.btnContent).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    musicSelected(MusicListView.this, musicInfo, -1, -1);
                }
            });
        }

        public void setMusicInfo(SoundSelectManager.MusicInfo musicInfo) {
            this.musicInfo = musicInfo;
            // Whole seconds, minutes not capped at 59: 185000 ms shows 03:05, 3725000 ms shows
            // 62:05.
            long sec = musicInfo.lengthMs / 1000;
            tvMusicLength.setText(String.format("%02d:%02d", sec / 60, sec % 60));
            tvMusicName.setText(musicInfo.name);
        }

        @Override
        public void setSelected(boolean selected) {
            // Only the two labels change colour; this is how musicSelected marks the current row.
            int color = selected ? Color.parseColor("#F5AA2D") : Color.WHITE;
            tvMusicLength.setTextColor(color);
            tvMusicName.setTextColor(color);
        }
    }

    /**
     * Plays the current track in a loop over the chosen range; two handles set the start and the
     * end. Times are in ms, margins in px.
     */
    public class MusicPlayerView extends RelativeLayout {
        /**
         * Borrowed from the activity, which releases it; cleared by musicSelected and
         * releaseResource.
         */
        MediaPlayer player;

        View viewCurrentTime;
        View viewTimeRangeL;
        View viewTimeRangeR;
        View viewTimeRangeLHit;
        View viewTimeRangeRHit;
        View viewTimeRangeInner;
        CustomImageButton btnPlay;
        CustomImageButton btnPause;
        TextView txStartTime;
        TextView txEndTime;
        View layoutSlider;

        Handler mainHandler;
        /**
         * The chosen range in ms; the poll seeks back to startTimeMs once the position reaches
         * endTimeMs.
         */
        int startTimeMs;
        int endTimeMs;
        /**
         * Margin offset that centres a hit view on its handle, set after layout: a 20 px handle
         * with a 60 px hit view gives -20.
         */
        int hitViewDiffX;
        /**
         * Smallest gap in px kept between the handles: the start label's width plus 4.
         */
        int minDiffX;

        /**
         * Finger x and handle margin at ACTION_DOWN; a drag adds the finger's travel to that
         * margin.
         */
        float pressDownX;
        int pressDownMargin;

        public MusicPlayerView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.music_player_view, this, true);
            btnPlay = (CustomImageButton) findViewById(R.id.btnPlay);
            btnPause = (CustomImageButton) findViewById(R.id.btnPause);
            txStartTime = (TextView) findViewById(R.id.txStartTime);
            txEndTime = (TextView) findViewById(R.id.txEndTime);
            layoutSlider = findViewById(R.id.layoutSlider);
            viewTimeRangeL = findViewById(R.id.viewTimeRangeL);
            viewTimeRangeR = findViewById(R.id.viewTimeRangeR);
            viewTimeRangeLHit = findViewById(R.id.viewTimeRangeLHit);
            viewTimeRangeRHit = findViewById(R.id.viewTimeRangeRHit);
            viewTimeRangeInner = findViewById(R.id.viewTimeRangeInner);
            viewCurrentTime = findViewById(R.id.viewCurrentTime);

            btnPlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnPlay.setVisibility(INVISIBLE);
                    btnPause.setVisibility(VISIBLE);
                    viewCurrentTime.setVisibility(VISIBLE);
                    if (player != null) {
                        player.start();
                    }
                }
            });
            btnPause.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pause();
                }
            });
            viewTimeRangeLHit.setOnTouchListener(onLRangeChanged);
            viewTimeRangeRHit.setOnTouchListener(onRRangeChanged);

            mainHandler = new Handler(Looper.getMainLooper());
            // Starts the 100 ms poll right away; it keeps reposting until releaseResource nulls
            // the handler.
            updateCurrentPos();

            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Once, when the views have sizes: place the handles again.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Before layout every width is 0, so margins set earlier came out 0; with no
                    // player yet, updateMediaPlayer returns without change.
                    hitViewDiffX = (viewTimeRangeL.getWidth() - viewTimeRangeLHit.getWidth()) / 2;
                    minDiffX = txStartTime.getWidth() + 4;
                    updateMediaPlayer(player, startTimeMs, endTimeMs);
                }
            });
        }

        void releaseResource() {
            mainHandler = null;
            player = null;
        }

        /**
         * Slider width less both handle widths, the span the margins map onto: a 600 px slider
         * with 30 px handles leaves 540 px.
         */
        int trackWidth() {
            return layoutSlider.getWidth() - viewTimeRangeL.getWidth() * 2;
        }

        void setLeftMargin(View view, int margin) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view.getLayoutParams();
            param.leftMargin = margin;
            view.setLayoutParams(param);
        }

        void setRightMargin(View view, int margin) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view.getLayoutParams();
            param.rightMargin = margin;
            view.setLayoutParams(param);
        }

        // Polls every 100 ms: moves the position mark and loops back at the range end.
        void updateCurrentPos() {
            if (mainHandler == null) {
                return;
            }
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (player != null) {
                        // The mark's margin scales the position over the whole slider: 30 s of a
                        // 120 s track on 600 px gives 150 px.
                        setLeftMargin(viewCurrentTime, layoutSlider.getWidth() * player.getCurrentPosition() / player.getDuration());
                        // setLooping only covers the track's own end; this seek ends a shorter
                        // range.
                        if (player.getCurrentPosition() >= endTimeMs) {
                            player.seekTo(startTimeMs);
                        }
                    }
                    updateCurrentPos();
                }
            }, 100);
        }

        void updateMediaPlayer(MediaPlayer player, long startMs, long endMs) {
            if (player == null) {
                return;
            }
            this.player = player;
            // A negative bound means the whole track.
            startTimeMs = (int) (startMs < 0 ? 0 : startMs);
            endTimeMs = (int) (endMs < 0 ? player.getDuration() : endMs);
            player.setLooping(true);
            // Playback starts at once from the range start, so choosing a row also plays it.
            player.seekTo(startTimeMs);
            player.start();
            viewCurrentTime.setVisibility(VISIBLE);
            txStartTime.setText(fromMs(startTimeMs));
            txEndTime.setText(fromMs(endTimeMs));
            btnPlay.setVisibility(INVISIBLE);
            btnPause.setVisibility(VISIBLE);

            // Times map onto margins over trackWidth: start 30000 and end 90000 of 120000 ms on a
            // 540 px track give 135 px left and 135 px right.
            int startMargin = startTimeMs * trackWidth() / player.getDuration();
            int endMargin = (player.getDuration() - endTimeMs) * trackWidth() / player.getDuration();
            setLeftMargin(viewTimeRangeL, startMargin);
            // Hit views sit hitViewDiffX off their handles so their centres line up.
            setLeftMargin(viewTimeRangeLHit, startMargin + hitViewDiffX);
            setLeftMargin(txStartTime, startMargin);
            setRightMargin(viewTimeRangeR, endMargin);
            setRightMargin(viewTimeRangeRHit, endMargin + hitViewDiffX);
            setRightMargin(txEndTime, endMargin);
            setLeftMargin(viewTimeRangeInner, startMargin);
            setRightMargin(viewTimeRangeInner, endMargin);
        }

        View.OnTouchListener onLRangeChanged = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // No track could be opened.
                if (player == null) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressDownX = event.getX();
                    // The drag starts from the handle's current left margin; playback pauses while
                    // dragging.
                    pressDownMargin = ((RelativeLayout.LayoutParams) viewTimeRangeL.getLayoutParams()).leftMargin;
                    player.pause();
                    viewCurrentTime.setVisibility(INVISIBLE);
                    return true;
                }
                // Any other action, such as a cancel, is consumed with no change, leaving playback
                // paused.
                if (event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                // New margin is the margin at press plus the finger's travel, never below 0.
                int curMargin = Math.max(0, (int) (pressDownMargin + event.getX() - pressDownX));
                // The start handle stays minDiffX left of the end handle so the labels don't overlap.
                if (curMargin + minDiffX > viewTimeRangeR.getLeft()) {
                    curMargin = viewTimeRangeR.getLeft() - minDiffX;
                }
                setLeftMargin(viewTimeRangeL, curMargin);
                setLeftMargin(txStartTime, curMargin);
                setLeftMargin(viewTimeRangeInner, curMargin + 4);
                // Inverse of the mapping in updateMediaPlayer: margin 135 on a 540 px track of
                // 120000 ms gives 30000 ms.
                startTimeMs = player.getDuration() * curMargin / trackWidth();
                txStartTime.setText(fromMs(startTimeMs));

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The hit view moves only on release: event x is measured in the touched view,
                    // so moving it mid-drag would shift the reference of every later event.
                    setLeftMargin(viewTimeRangeLHit, curMargin + hitViewDiffX);
                    btnPlay.setVisibility(INVISIBLE);
                    btnPause.setVisibility(VISIBLE);
                    player.seekTo(startTimeMs);
                    player.start();
                    viewCurrentTime.setVisibility(VISIBLE);
                }
                return true;
            }
        };

        View.OnTouchListener onRRangeChanged = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // No track could be opened.
                if (player == null) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressDownX = event.getX();
                    // The end handle is placed by its right margin, so the drag arithmetic is
                    // mirrored.
                    pressDownMargin = ((RelativeLayout.LayoutParams) viewTimeRangeR.getLayoutParams()).rightMargin;
                    player.pause();
                    viewCurrentTime.setVisibility(INVISIBLE);
                    return true;
                }
                if (event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                // Dragging left grows the right margin.
                int curMargin = Math.max(0, (int) (pressDownMargin + pressDownX - event.getX()));
                // Keeps the end handle's left edge at least minDiffX right of the start handle's
                // right edge: a 600 px slider, start right edge 200 and minDiffX 50 cap the margin
                // at 350.
                if (layoutSlider.getWidth() - curMargin - viewTimeRangeL.getRight() < minDiffX) {
                    curMargin = layoutSlider.getWidth() - minDiffX - viewTimeRangeL.getRight();
                }
                setRightMargin(viewTimeRangeR, curMargin);
                setRightMargin(txEndTime, curMargin);
                setRightMargin(viewTimeRangeInner, curMargin + 4);
                // A right margin of 135 on a 540 px track of 120000 ms gives an end of 90000 ms.
                endTimeMs = player.getDuration() * (trackWidth() - curMargin) / trackWidth();
                txEndTime.setText(fromMs(endTimeMs));

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setRightMargin(viewTimeRangeRHit, curMargin + hitViewDiffX);
                    btnPlay.setVisibility(INVISIBLE);
                    btnPause.setVisibility(VISIBLE);
                    // Replay the last 4 s before the new end, not before the start.
                    player.seekTo(Math.max(startTimeMs, endTimeMs - 4000));
                    player.start();
                    viewCurrentTime.setVisibility(VISIBLE);
                }
                return true;
            }
        };

        public void pause() {
            // Shows play and hides the position mark; the player keeps its position, so play
            // resumes from it.
            btnPlay.setVisibility(VISIBLE);
            btnPause.setVisibility(INVISIBLE);
            viewCurrentTime.setVisibility(INVISIBLE);
            if (player != null) {
                player.pause();
            }
        }

        String fromMs(int ms) {
            // Truncates to whole seconds: 65999 ms shows 01:05.
            ms /= 1000;
            return String.format("%02d:%02d", ms / 60, ms % 60);
        }
    }
}
