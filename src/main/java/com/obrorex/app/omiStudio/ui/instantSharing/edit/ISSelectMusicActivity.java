/*
 * Lets the user pick a background track from a built-in list or one audio file of their own,
 * preview it, and trim a start and end range. onCreate waits on ISSoundSelectManager when it asks
 * to, then initUi builds one row per track and reloads the custom file saved on a previous visit.
 * Tapping a row goes through musicSelected, which swaps in a fresh MediaPlayer and moves the
 * single MusiPlayerView directly under that row. MusiPlayerView turns the positions of two drag
 * handles into milliseconds, keeps playback looping inside that range and moves a playhead every
 * 100 ms. A newly picked custom file is copied into app storage, replacing the earlier one, and
 * Save hands the track and range to the manager before finishing.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.edit;

import android.app.ProgressDialog;
import android.content.ContentUris;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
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
 * 音乐选择界面
 */
public class ISSelectMusicActivity extends AppCompatActivity
{
	static final String TAG = ISSelectMusicActivity.class.getSimpleName();

	/**
	 * Built-in tracks from the manager, and the custom tracks, which the shown code fills with at
	 * most one entry.
	 */
	List<ISSoundSelectManager.MusicInfo> defaultMusicInfoList = null;
	List<ISSoundSelectManager.MusicInfo> myMusicInfoList = null;

	LinearLayout viewDefaultMusic;
	LinearLayout viewMyMusic;

	/**
	 * The row and track currently highlighted; musicSelected is the only place that sets them and
	 * uses them to skip reselecting the same track.
	 */
	MusicListView curMusicListView = null;

	ISSoundSelectManager.MusicInfo curMusicInfo = null;
	MusiPlayerView musiPlayerView;
	/**
	 * Owned here: musicSelected releases the previous instance before creating the next one, and
	 * onDestroy releases the last.
	 */
	MediaPlayer mediaPlayer;

	/**
	 * Non-null only while onCreate is waiting for the manager.
	 */
	ProgressDialog waitDlg;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_instant_sharing_music_select );

		this.viewDefaultMusic = (LinearLayout) findViewById( R.id.viewDefaultMusic );
		this.viewMyMusic = (LinearLayout) findViewById( R.id.viewMyMusic );

		Button btnSelectMyMusic = (Button) findViewById( R.id.btnSelectMyMusic );
		btnSelectMyMusic.setPaintFlags( btnSelectMyMusic.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

		// If needWait returns true, the callback later dismisses the dialog and builds the list.
		// It relies on waitDlg being assigned just below, so it has to fire after needWait
		// returns. Otherwise the list is built at once.
		if( ISSoundSelectManager.needWait( new GeneralOnDone()
		{

			@Override
			public void onDone( Object obj, int error, Object tag )
			{
				waitDlg.dismiss();
				waitDlg = null;
				initUi();
			}
		} ) )
		{
			waitDlg = CommonUiUtil.showWaitingView( this );
		}
		else
		{
			initUi();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if( musiPlayerView != null )
		{
			// Stops the 100 ms position loop so that no more callbacks are queued once the
			// activity is gone.
			musiPlayerView.releaseResource();
		}
		if( mediaPlayer != null )
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// musiPlayerView is still null if the activity pauses while it is waiting for the manager.
		if( musiPlayerView != null )
		{
			musiPlayerView.pause();
		}
	}

	void initUi()
	{
		this.defaultMusicInfoList = ISSoundSelectManager.getDefaultMusicInfoList();
		float dpr = getResources().getDisplayMetrics().density;
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (60 * dpr) );
		// These locals shadow the fields on purpose; they only carry the matching row into
		// musicSelected, which sets the fields itself. Because the fields are still null, its
		// equality check cannot skip this first selection.
		MusicListView curMusicListView = null;
		ISSoundSelectManager.MusicInfo curMusicInfo = null;

		for( ISSoundSelectManager.MusicInfo info : this.defaultMusicInfoList )
		{
			MusicListView view = new MusicListView( this );
			view.setMusicInfo( info );
			viewDefaultMusic.addView( view, param );
			// The row whose URI equals the manager's current one becomes the preselected track.
			if( info.uri.equals( ISSoundSelectManager.getMusicUri() ) )
			{
				curMusicListView = view;
				curMusicInfo = info;
			}
		}

		this.myMusicInfoList = new ArrayList<ISSoundSelectManager.MusicInfo>();
		SharedPreferences preferences = getSharedPreferences( "ISSelectMusicActivity", MODE_PRIVATE );
		// The custom file path stored by onActivityResult. If the file can no longer be read, the
		// exception is swallowed and the custom list stays empty.
		String path = preferences.getString( MY_MUSIC_KEY, "" );
		boolean curIsMyMusic = false;
		if( StrUtil.isValid( path ) )
		{
			ISSoundSelectManager.MusicInfo info = new ISSoundSelectManager.MusicInfo();
			info.uri = Uri.parse( path );
			try
			{
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource( this, info.uri );
				String durationStr = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION );
				info.name = getMusicTitle( retriever, path );
				info.lengthMs = Long.parseLong( durationStr );
				this.myMusicInfoList.add( info );
				if( info.uri.equals( ISSoundSelectManager.getMusicUri() ) )
				{
					curIsMyMusic = true;
				}
			}
			catch( Exception e )
			{
			}
		}

		musiPlayerView = new MusiPlayerView( this );
		// A saved custom track reopens with its saved range. Otherwise the built-in match gets
		// that range, and musicSelected ignores a null info when no built-in row matched.
		if( curIsMyMusic )
		{
			updateMyMusicView( true, ISSoundSelectManager.getStartTimeMs(), ISSoundSelectManager.getEndTimeMs() );
		}
		else
		{
			updateMyMusicView( false, -1, -1 );
			musicSelected( curMusicListView, curMusicInfo, ISSoundSelectManager.getStartTimeMs(),
					ISSoundSelectManager.getEndTimeMs() );
		}
	}

	/**
	 * Rebuilds the custom rows. When selected is true, only the first row is selected, since the
	 * flag is cleared after the first pass.
	 */
	void updateMyMusicView( boolean selected, long startMs, long endMs )
	{
		viewMyMusic.removeAllViews();
		float dpr = getResources().getDisplayMetrics().density;
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (60 * dpr) );
		for( ISSoundSelectManager.MusicInfo info : this.myMusicInfoList )
		{
			MusicListView view = new MusicListView( this );
			view.setMusicInfo( info );
			viewMyMusic.addView( view, param );
			if( selected )
			{
				selected = false;
				musicSelected( view, info, startMs, endMs );
			}
		}
	}

	void musicSelected( MusicListView listView, ISSoundSelectManager.MusicInfo info, long startMs, long endMs )
	{
		// A tap on the row that is already selected is ignored, so the preview keeps playing
		// instead of restarting.
		if( info == null )
		{
			return;
		}
		if( info.equals( curMusicInfo ) )
		{
			return;
		}

		if( this.curMusicListView != null )
		{
			this.curMusicListView.setSelected( false );
		}
		curMusicInfo = info;
		this.curMusicListView = listView;
		this.curMusicListView.setSelected( true );
		if( mediaPlayer != null )
		{
			mediaPlayer.release();
		}
		// Each selection gets a new player prepared synchronously. On IOException the player view
		// drops its player, so its touch handlers and position loop go idle.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
		try
		{
			mediaPlayer.setDataSource( this, curMusicInfo.uri );
			mediaPlayer.prepare();
			musiPlayerView.updateMediaPlayer( mediaPlayer, startMs, endMs );
		}
		catch( IOException e )
		{
			LogSystem.e( TAG, "music prepare failed: " + e );
			musiPlayerView.player = null;
		}
		// The player view lives in one list at a time. It is removed from both lists and then
		// inserted right after the selected row, so the third built-in track (index 2) places it
		// at child index 3.
		viewDefaultMusic.removeView( musiPlayerView );
		viewMyMusic.removeView( musiPlayerView );
		if( this.defaultMusicInfoList.contains( curMusicInfo ) )
		{
			viewDefaultMusic.addView( musiPlayerView, this.defaultMusicInfoList.indexOf( curMusicInfo ) + 1 );
		}
		else
		{
			viewMyMusic.addView( musiPlayerView, this.myMusicInfoList.indexOf( curMusicInfo ) + 1 );
		}
		// Only the current URI changes here; the name and range reach the manager in
		// onSaveClicked.
		ISSoundSelectManager.setCurMusicUri( info.uri );
	}

	private static final int PICK_AUDIO = 100;
	private static final String MY_MUSIC_KEY = "MyMusic";

	/**
	 * Pauses the preview, then opens a chooser for an openable audio/mpeg document; the answer
	 * arrives in onActivityResult under PICK_AUDIO.
	 */
	public void onSelectMyMusicClicked( View v )
	{
		musiPlayerView.pause();
		Intent intent = new Intent();
		intent.setType( "audio/mpeg" );
		intent.setAction( Intent.ACTION_GET_CONTENT );
		intent.addCategory( Intent.CATEGORY_OPENABLE );
		startActivityForResult( Intent.createChooser( intent, getString( R.string.selectMyMusic ) ), PICK_AUDIO );
	}

	@Override
	public void onActivityResult( int reqCode, int resCode, Intent data )
	{
		if( reqCode == PICK_AUDIO && resCode == RESULT_OK )
		{
			Uri uri = data.getData();
			// The chosen content is turned into a file path when possible, for title lookup and
			// the extension; metadata and the copy still read from the original URI.
			String realPath = getPath( this, uri );
			if( realPath == null )
			{
				realPath = uri.toString();
			}
			Uri realUri = Uri.parse( realPath );
			try
			{
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource( this, uri );
				String durationStr = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION );
				String title = getMusicTitle( retriever, realPath );

				String targetPath;
				{
					Holder<String> pathHolder = new Holder<String>();
					// Resolves the CustomMusic folder; a negative code aborts the import and
					// leaves the current list untouched.
					int err = StorageUtil.getTargetDataPath( this, "CustomMusic", 10, pathHolder );
					if( err < 0 )
					{
						LogSystem.e( TAG, "getTargetDataPath failed: %d" + err );
						return;
					}

					// keep only the latest custom music file
					File folder = new File( pathHolder.get() );
					if( folder.isDirectory() )
					{
						String[] names = folder.list();
						for( int i = 0; i < names.length; ++i )
						{
							new File( folder, names[ i ] ).delete();
						}
					}

					// The extension defaults to mp3 when the file name has no dot. Otherwise it is
					// everything after the last dot of the file name.
					String ext = "mp3";
					int dotPos = realPath.lastIndexOf( '.' );
					// A dot that sits only in a directory name is ignored, so "/sdcard/a.b/song"
					// keeps mp3 while "/sdcard/song.m4a" gives "m4a".
					if( dotPos > realPath.lastIndexOf( '/' ) )
					{
						ext = realPath.substring( dotPos + 1 );
					}
					targetPath = pathHolder.get() + "/music." + ext;
					InputStream in = getContentResolver().openInputStream( uri );
					File inFile = new File( targetPath );
					OutputStream out = new FileOutputStream( inFile );
					final int bufferSize = 1024;
					byte[] buffers = new byte[ bufferSize ];
					int readLength = 0;
					// Copies the picked content byte by byte into the app folder, so the saved
					// path remains usable without the picker's URI grant.
					while( (readLength = in.read( buffers )) > 0 )
					{
						out.write( buffers, 0, readLength );
					}

					in.close();
					out.close();

					realUri = Uri.parse( targetPath );
				}

				// The custom list is replaced rather than appended to, matching the single file
				// kept on disk, and the new track is selected with its full length.
				this.myMusicInfoList = new ArrayList<ISSoundSelectManager.MusicInfo>();
				ISSoundSelectManager.MusicInfo info = new ISSoundSelectManager.MusicInfo();
				info.uri = realUri;
				info.name = title;
				info.lengthMs = Long.parseLong( durationStr );
				this.myMusicInfoList.add( info );
				this.updateMyMusicView( true, -1, -1 );

				SharedPreferences preferences = getSharedPreferences( "ISSelectMusicActivity", MODE_PRIVATE );
				// The path is saved only after every step above succeeded; any exception skips the
				// save and the list update.
				preferences.edit().putString( MY_MUSIC_KEY, targetPath ).commit();
			}
			catch( Exception e )
			{
			}
		}
	}

	public void onBackClicked( View view )
	{
		setResult( RESULT_CANCELED );
		finish();
	}

	public void onSaveClicked( View view )
	{
		// Nothing is saved until a track is selected; a failure while sending the analytics event
		// does not stop the save.
		if( curMusicInfo == null )
		{
			return;
		}
		try
		{
			AppSystem.getMixpanel().track( "Moment customize page",
					new JSONObject().put( "Action", "music select" ).put( "name:", curMusicInfo.name ) );
		}
		catch( Exception e )
		{
		}
		// The range comes from the player view, so it reflects the latest handle drags or the
		// defaults set in updateMediaPlayer.
		ISSoundSelectManager.setMusicInfo( curMusicInfo.uri, curMusicInfo.name, musiPlayerView.startTimeMs,
				musiPlayerView.endTimeMs );
		setResult( RESULT_FIRST_USER );
		finish();
	}

	/**
	 * Picks the first usable title from three sources: embedded metadata, then the MediaStore row
	 * whose _data equals the path, then the file name without its extension.
	 */
	String getMusicTitle( MediaMetadataRetriever retriever, String path )
	{
		String title = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE );
		if( StrUtil.isValid( title ) )
		{
			return title;
		}
		Cursor cur = getContentResolver().query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.TITLE, },
				"_data=?", new String[] { path }, null );
		if( cur != null && cur.moveToFirst() )
		{
			String title2 = cur.getString( cur.getColumnIndex( MediaStore.Audio.Media.TITLE ) );
			if( StrUtil.isValid( title2 ) )
			{
				return title2;
			}
		}

		File file = new File( path );
		String bestGuess = file.getAbsolutePath();               //获得文件的全路径

		//获得文件名,不包含路径
		String displayName = bestGuess.substring( bestGuess.lastIndexOf( "/" ) + 1 );
		// Fallback example: "/sdcard/My%20Song.mp3" gives "My%20Song", which is then URL-decoded
		// to "My Song"; if decoding throws, the raw name is kept.
		displayName = displayName.substring( 0, displayName.lastIndexOf( "." ) );
		try
		{
			displayName = URLDecoder.decode( displayName, "UTF-8" );
		}
		catch( Exception e )
		{
		}
		return displayName;
	}

	/**
	 * A single list row showing a track's name and length; tapping its button selects the track
	 * for its full length, passing -1 for both ends.
	 */
	public class MusicListView extends RelativeLayout
	{
		TextView tvMusicLength;
		TextView tvMusicName;
		ISSoundSelectManager.MusicInfo musicInfo;

		public MusicListView( Context context )
		{
			super( context );
			LayoutInflater.from( context ).inflate( R.layout.view_music_list, this, true );

			tvMusicLength = (TextView) findViewById( R.id.tvMusicLength );
			tvMusicName = (TextView) findViewById( R.id.tvMusicName );

			Button btnContent = (Button) findViewById( R.id.btnContent );
			btnContent.setOnClickListener( new OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					musicSelected( MusicListView.this, musicInfo, -1, -1 );
				}
			} );
		}

		public void setMusicInfo( ISSoundSelectManager.MusicInfo musicInfo )
		{
			this.musicInfo = musicInfo;
			// Whole seconds as mm:ss, so 185000 ms becomes 185 s and then "03:05".
			long sec = musicInfo.lengthMs / 1000;
			String lengthStr = String.format( "%02d:%02d", sec / 60, sec % 60 );
			this.tvMusicLength.setText( lengthStr );
			this.tvMusicName.setText( musicInfo.name );
		}

		@Override
		public void setSelected( boolean selected )
		{
			if( selected )
			{
				this.tvMusicLength.setTextColor( Color.parseColor( "#F5AA2D" ) );
				this.tvMusicName.setTextColor( Color.parseColor( "#F5AA2D" ) );
			}
			else
			{
				this.tvMusicLength.setTextColor( Color.WHITE );
				this.tvMusicName.setTextColor( Color.WHITE );
			}
		}
	}

	/**
	 * The preview and trim control. Start and end handles slide over layoutSlider, a playhead
	 * marks the position, and startTimeMs and endTimeMs hold the chosen range in milliseconds.
	 */
	public class MusiPlayerView extends RelativeLayout
	{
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
		int startTimeMs;
		int endTimeMs;

		/**
		 * hitViewDiffX centres each wider touch area on its handle: a 20 px handle with a 60 px
		 * hit view gives (20 - 60) / 2 = -20 px. minDiffX is the smallest pixel gap allowed
		 * between the two handles, the start label width plus 4.
		 */
		int hitViewDiffX;
		int minDiffX;

		public MusiPlayerView( Context context )
		{
			super( context );
			LayoutInflater.from( context ).inflate( R.layout.music_player_view, this, true );
			btnPlay = (CustomImageButton) findViewById( R.id.btnPlay );
			btnPause = (CustomImageButton) findViewById( R.id.btnPause );
			txStartTime = (TextView) findViewById( R.id.txStartTime );
			txEndTime = (TextView) findViewById( R.id.txEndTime );
			layoutSlider = findViewById( R.id.layoutSlider );
			viewTimeRangeL = findViewById( R.id.viewTimeRangeL );
			viewTimeRangeR = findViewById( R.id.viewTimeRangeR );
			viewTimeRangeLHit = findViewById( R.id.viewTimeRangeLHit );
			viewTimeRangeRHit = findViewById( R.id.viewTimeRangeRHit );
			viewTimeRangeInner = findViewById( R.id.viewTimeRangeInner );
			viewCurrentTime = findViewById( R.id.viewCurrentTime );

			btnPlay.setOnClickListener( this.onPlayClicked );
			btnPause.setOnClickListener( this.onPauseClicked );
			viewTimeRangeLHit.setOnTouchListener( this.onLRangeChanged );
			viewTimeRangeRHit.setOnTouchListener( this.onRRangeChanged );

			this.mainHandler = new Handler( Looper.getMainLooper() );

			updateCurrentPos();

			// Widths are zero until the first layout, so the offsets are measured here once. Then
			// updateMediaPlayer is run again to place the handles with real sizes; it does nothing
			// if no player was set yet.
			this.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					MusiPlayerView.this.getViewTreeObserver().removeOnGlobalLayoutListener( this );
					hitViewDiffX = (viewTimeRangeL.getWidth() - viewTimeRangeLHit.getWidth()) / 2;
					minDiffX = txStartTime.getWidth() + 4;
					updateMediaPlayer( player, startTimeMs, endTimeMs );
				}
			} );
		}

		void releaseResource()
		{
			// Clearing the handler ends the loop in updateCurrentPos, and clearing the player
			// makes any already queued run do nothing.
			mainHandler = null;
			player = null;
		}

		void updateCurrentPos()
		{
			if( mainHandler == null )
			{
				return;
			}
			// Reschedules itself every 100 ms on the main thread. The playhead margin is the
			// slider width times position over duration, so 30000 of 120000 ms on a 600 px slider
			// gives 150 px.
			mainHandler.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					if( player != null )
					{
						RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) viewCurrentTime.getLayoutParams();
						final int maxMargin = layoutSlider.getWidth();
						int curMargin = maxMargin * player.getCurrentPosition() / player.getDuration();
						param.leftMargin = curMargin;
						viewCurrentTime.setLayoutParams( param );

						// Looping within the range: once playback reaches the end point it jumps
						// back to the start point.
						if( player.getCurrentPosition() >= endTimeMs )
						{
							player.seekTo( startTimeMs );
						}
					}
					updateCurrentPos();
				}
			}, 100 );
		}

		void updateMediaPlayer( MediaPlayer player, long startMs, long endMs )
		{
			if( player == null )
			{
				return;
			}
			this.player = player;
			// A negative bound means "no range": the start becomes 0 and the end becomes the full
			// duration.
			if( startMs < 0 )
			{
				startMs = 0;
			}
			if( endMs < 0 )
			{
				endMs = player.getDuration();
			}
			this.startTimeMs = (int) startMs;
			this.endTimeMs = (int) endMs;
			player.setLooping( true );
			player.seekTo( this.startTimeMs );
			player.start();
			viewCurrentTime.setVisibility( VISIBLE );
			txStartTime.setText( this.fromMs( this.startTimeMs ) );
			txEndTime.setText( this.fromMs( this.endTimeMs ) );
			btnPlay.setVisibility( View.INVISIBLE );
			btnPause.setVisibility( VISIBLE );

			// The handles travel over the slider width minus both handle widths. With a 600 px
			// slider, 20 px handles, 560 px of travel and 120000 ms: start 30000 gives a 140 px
			// left margin, and end 90000 gives (120000 - 90000) * 560 / 120000 = 140 px right
			// margin.
			int startMargin = this.startTimeMs * (layoutSlider.getWidth() - viewTimeRangeL.getWidth() * 2) /
					player.getDuration();
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) viewTimeRangeL.getLayoutParams();
			param.leftMargin = startMargin;
			viewTimeRangeL.setLayoutParams( param );
			param = (RelativeLayout.LayoutParams) viewTimeRangeLHit.getLayoutParams();
			param.leftMargin = startMargin + hitViewDiffX;
			viewTimeRangeLHit.setLayoutParams( param );

			param = (RelativeLayout.LayoutParams) txStartTime.getLayoutParams();
			param.leftMargin = startMargin;
			txStartTime.setLayoutParams( param );

			int endMargin = (player.getDuration() - this.endTimeMs) *
					(layoutSlider.getWidth() - viewTimeRangeL.getWidth() * 2) / player.getDuration();
			param = (RelativeLayout.LayoutParams) viewTimeRangeR.getLayoutParams();
			param.rightMargin = endMargin;
			viewTimeRangeR.setLayoutParams( param );
			param = (RelativeLayout.LayoutParams) viewTimeRangeRHit.getLayoutParams();
			param.rightMargin = endMargin + hitViewDiffX;
			viewTimeRangeRHit.setLayoutParams( param );
			param = (RelativeLayout.LayoutParams) txEndTime.getLayoutParams();
			param.rightMargin = endMargin;
			txEndTime.setLayoutParams( param );

			param = (RelativeLayout.LayoutParams) viewTimeRangeInner.getLayoutParams();
			param.leftMargin = startMargin;
			param.rightMargin = endMargin;
			viewTimeRangeInner.setLayoutParams( param );

		}

		View.OnClickListener onPlayClicked = new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				btnPlay.setVisibility( View.INVISIBLE );
				btnPause.setVisibility( VISIBLE );
				viewCurrentTime.setVisibility( VISIBLE );
				if( player != null )
				{
					player.start();
				}
			}
		};

		View.OnClickListener onPauseClicked = new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				pause();
			}
		};

		/**
		 * Finger X and handle margin at ACTION_DOWN, shared by both handle listeners; each drag
		 * resets them before use.
		 */
		float pressDownX;
		int pressDownMargin;

		View.OnTouchListener onLRangeChanged = new View.OnTouchListener()
		{

			@Override
			public boolean onTouch( View v, MotionEvent event )
			{
				// No track could be opened.
				if( player == null )
				{
					return true;
				}
				// Playback pauses and the playhead hides for the whole drag; both come back on
				// ACTION_UP.
				if( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					pressDownX = event.getX();
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) viewTimeRangeL.getLayoutParams();
					pressDownMargin = param.leftMargin;
					player.pause();
					viewCurrentTime.setVisibility( INVISIBLE );
					return true;
				}
				if( event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_UP )
				{
					return true;
				}

				// The hit view stays put until ACTION_UP, so getX keeps measuring from the same
				// origin and the drag offset stays relative to the press point.
				float diffx = event.getX() - pressDownX;
				int curMargin = (int) (pressDownMargin + diffx);
				if( curMargin < 0 )
				{
					curMargin = 0;
				}
				// The start handle stops minDiffX pixels before the end handle's left edge, so the
				// range is never empty.
				if( curMargin + minDiffX > viewTimeRangeR.getLeft() )
				{
					curMargin = viewTimeRangeR.getLeft() - minDiffX;
				}

				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) viewTimeRangeL.getLayoutParams();
				param.leftMargin = curMargin;
				viewTimeRangeL.setLayoutParams( param );
				param = (RelativeLayout.LayoutParams) txStartTime.getLayoutParams();
				param.leftMargin = curMargin;
				txStartTime.setLayoutParams( param );
				param = (RelativeLayout.LayoutParams) viewTimeRangeInner.getLayoutParams();
				param.leftMargin = curMargin + 4;
				viewTimeRangeInner.setLayoutParams( param );

				// The inverse of the mapping in updateMediaPlayer: a 140 px margin on 560 px of
				// travel with 120000 ms gives 30000 ms.
				startTimeMs = player.getDuration() * curMargin / (layoutSlider.getWidth() - viewTimeRangeL.getWidth() * 2);
				txStartTime.setText( fromMs( startTimeMs ) );

				if( event.getAction() == MotionEvent.ACTION_UP )
				{
					param = (RelativeLayout.LayoutParams) viewTimeRangeLHit.getLayoutParams();
					param.leftMargin = curMargin + hitViewDiffX;
					viewTimeRangeLHit.setLayoutParams( param );

					btnPlay.setVisibility( View.INVISIBLE );
					btnPause.setVisibility( VISIBLE );
					// After the drag, playback restarts exactly at the new start point.
					player.seekTo( startTimeMs );
					player.start();
					viewCurrentTime.setVisibility( VISIBLE );
				}
				return true;
			}
		};

		View.OnTouchListener onRRangeChanged = new View.OnTouchListener()
		{

			@Override
			public boolean onTouch( View view, MotionEvent event )
			{
				// No track could be opened.
				if( player == null )
				{
					return true;
				}
				if( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					pressDownX = event.getX();
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) viewTimeRangeR.getLayoutParams();
					pressDownMargin = param.rightMargin;
					player.pause();
					viewCurrentTime.setVisibility( INVISIBLE );
					return true;
				}
				if( event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_UP )
				{
					return true;
				}

				// Subtracted the other way round because dragging the end handle left makes its
				// right margin larger.
				float diffx = pressDownX - event.getX();
				int curMargin = (int) (pressDownMargin + diffx);
				if( curMargin < 0 )
				{
					curMargin = 0;
				}
				// Keeps at least minDiffX pixels between the end handle and the start handle's
				// right edge.
				if( layoutSlider.getWidth() - curMargin - viewTimeRangeL.getRight() < minDiffX )
				{
					curMargin = layoutSlider.getWidth() - minDiffX - viewTimeRangeL.getRight();
				}

				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) viewTimeRangeR.getLayoutParams();
				param.rightMargin = curMargin;
				viewTimeRangeR.setLayoutParams( param );
				param = (RelativeLayout.LayoutParams) txEndTime.getLayoutParams();
				param.rightMargin = curMargin;
				txEndTime.setLayoutParams( param );
				param = (RelativeLayout.LayoutParams) viewTimeRangeInner.getLayoutParams();
				param.rightMargin = curMargin + 4;
				viewTimeRangeInner.setLayoutParams( param );

				// A 140 px right margin on 560 px of travel with 120000 ms gives 120000 * 420 /
				// 560 = 90000 ms.
				endTimeMs = player.getDuration() * (layoutSlider.getWidth() - viewTimeRangeL.getWidth() * 2 - curMargin) /
						(layoutSlider.getWidth() - viewTimeRangeL.getWidth() * 2);
				txEndTime.setText( fromMs( endTimeMs ) );

				if( event.getAction() == MotionEvent.ACTION_UP )
				{
					param = (RelativeLayout.LayoutParams) viewTimeRangeRHit.getLayoutParams();
					param.rightMargin = curMargin + hitViewDiffX;
					viewTimeRangeRHit.setLayoutParams( param );

					btnPlay.setVisibility( View.INVISIBLE );
					btnPause.setVisibility( VISIBLE );
					// replay the last few seconds before the new end point
					int curTimeMs = endTimeMs - 4000;
					// An end of 90000 seeks to 86000, but never before the start, so a start of
					// 88000 seeks to 88000.
					if( curTimeMs < startTimeMs )
					{
						curTimeMs = startTimeMs;
					}
					player.seekTo( curTimeMs );
					player.start();
					viewCurrentTime.setVisibility( VISIBLE );
				}
				return true;
			}
		};

		public void pause()
		{
			btnPlay.setVisibility( View.VISIBLE );
			btnPause.setVisibility( View.INVISIBLE );
			viewCurrentTime.setVisibility( INVISIBLE );
			if( player != null )
			{
				player.pause();
			}
		}

		String fromMs( int ms )
		{
			// Truncates to whole seconds and formats them as mm:ss, so 65432 ms becomes "01:05".
			ms /= 1000;
			int min = ms / 60;
			int sec = ms % 60;
			return String.format( "%02d:%02d", min, sec );
		}
	}

	/**
	 * Tries to turn a picked URI into a file path; it returns null when no path can be found, and
	 * the caller then falls back to the URI string.
	 */
	public static String getPath( final Context context, final Uri uri )
	{

		final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

		// DocumentProvider
		if( isKitKat && DocumentsContract.isDocumentUri( context, uri ) )
		{
			// ExternalStorageProvider
			if( isExternalStorageDocument( uri ) )
			{
				final String docId = DocumentsContract.getDocumentId( uri );
				// Document ids look like "primary:Music/a.mp3", which becomes the external storage
				// root plus "/Music/a.mp3"; other volume types fall through to null.
				final String[] split = docId.split( ":" );
				final String type = split[ 0 ];

				if( "primary".equalsIgnoreCase( type ) )
				{
					return Environment.getExternalStorageDirectory() + "/" + split[ 1 ];
				}
			}
			// DownloadsProvider
			else if( isDownloadsDocument( uri ) )
			{

				final String id = DocumentsContract.getDocumentId( uri );
				// Download document ids are parsed as a numeric row id; other ids give null.
				try
				{
					final Uri contentUri = ContentUris.withAppendedId(
							Uri.parse( "content://downloads/public_downloads" ), Long.valueOf( id ) );

					return getDataColumn( context, contentUri, null, null );
				}
				catch( NumberFormatException e )
				{
					return null;
				}
			}
			// MediaProvider
			else if( isMediaDocument( uri ) )
			{
				final String docId = DocumentsContract.getDocumentId( uri );
				// A media id such as "audio:42" selects the audio table and looks up the row with
				// _id 42.
				final String[] split = docId.split( ":" );
				final String type = split[ 0 ];

				Uri contentUri = null;
				if( "image".equals( type ) )
				{
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if( "video".equals( type ) )
				{
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if( "audio".equals( type ) )
				{
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}

				final String selection = "_id=?";
				final String[] selectionArgs = new String[] { split[ 1 ] };

				return getDataColumn( context, contentUri, selection, selectionArgs );
			}
		}
		else if( "content".equalsIgnoreCase( uri.getScheme() ) )
		{
			return getDataColumn( context, uri, null, null );
		}
		// File
		else if( "file".equalsIgnoreCase( uri.getScheme() ) )
		{
			// Returned with its scheme, as the full URI string.
			return uri.toString();
		}

		return null;
	}

	public static String getDataColumn( Context context, Uri uri, String selection,
										String[] selectionArgs )
	{

		Cursor cursor = null;
		final String column = "_data";
		// Only the _data column of the first row is read; the cursor is closed whether or not a
		// row was found.
		final String[] projection = { column };

		try
		{
			cursor = context.getContentResolver().query( uri, projection, selection, selectionArgs, null );
			if( cursor != null && cursor.moveToFirst() )
			{
				final int column_index = cursor.getColumnIndexOrThrow( column );
				return cursor.getString( column_index );
			}
		}
		finally
		{
			if( cursor != null )
			{
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is ExternalStorageProvider.
	 */
	public static boolean isExternalStorageDocument( Uri uri )
	{
		// Calling equals on the literal makes a null authority give false instead of throwing.
		return "com.android.externalstorage.documents".equals( uri.getAuthority() );
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is DownloadsProvider.
	 */
	public static boolean isDownloadsDocument( Uri uri )
	{
		return "com.android.providers.downloads.documents".equals( uri.getAuthority() );
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is MediaProvider.
	 */
	public static boolean isMediaDocument( Uri uri )
	{
		return "com.android.providers.media.documents".equals( uri.getAuthority() );
	}
}
