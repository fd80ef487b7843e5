/*
 * Shows a list of social videos with thumbnails and plays the one tapped. show checks internet
 * access before starting the activity. onCreate loads the list on a worker thread and passes it to
 * OmiSocialHelper: the first 100 videos when the static list is empty, otherwise the result of
 * getValidVideosAfterId put at its front. The adapter fills each cell and asks the helper for
 * missing thumbnails, and the helper's callback refreshes the cell that shows that video. Tapping
 * a thumbnail refreshes the Vimeo details when they are older than thirty minutes, then opens the
 * player.
 */
package com.obrorex.app.omiStudio.ui.omiSocial;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.InternetAccessHelper;
import com.obrorex.omiSocial.OmiSocialCloudProxy;
import com.obrorex.omiSocial.OmiSocialVideo;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.vimeo.VimeoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class OmiSocialMainActivity extends AppCompatActivity implements OmiSocialHelper.OmiSocialHelperListener {
	/**
	 * Static, so the list outlives the activity: a new instance reuses it, and it is also handed
	 * to SocialVideoPlayerActivity.setSource.
	 */
	static List<OmiSocialVideo> allVideos = new ArrayList<OmiSocialVideo>();

    public static void show(final Context context) {
        // The waiting dialog stays up until the access check answers. The listener unregisters
        // itself on that first answer.
        final ProgressDialog waitdlg = CommonUiUtil.showWaitingView(context);
        final InternetAccessHelper iah = new InternetAccessHelper(context);
        iah.registerListener(new InternetAccessHelper.IAHelperListener() {
            @Override
            public void onInternetAccessCheckResult(boolean bInternetAvailable) {
                iah.unregisterListener(this);
                waitdlg.dismiss();
                if (!bInternetAvailable)
                    CommonUiUtil.showAlertDlg(context, R.string.noInternetAccess);
                else {
                    Intent intent = new Intent(context, OmiSocialMainActivity.class);
                    context.startActivity(intent);
                    // JSONObject.put declares JSONException, so the tracking call sits in a try,
                    // and a failure only skips the event.
                    try {
                        AppSystem.getMixpanel().track("Main page", new JSONObject().put("Action", "OMI Social"));
                    }catch (Exception e) {}
                }
            }
        });
        iah.checkInternetAccess();

    }

    ListView listView;
	ItemListAdapter adapter;
	OmiSocialHelper omiSocialHelper;
	VimeoUtil vimeoUtil;
	Handler mainHandler;
	LayoutInflater inflater;
	int itemHeight;
	int screenWidth, screenHeight;
	ProgressDialog waitingDlg;
	Context context;
    /**
     * Holds every cell the adapter has inflated. A cell is added once, when created; recycled
     * cells are not added again. So it holds every created cell, shown or not, and
     * videoInfoFetched scans it.
     */
    List<View> visibleViews = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_omi_social);

		context = this;

		mainHandler = new Handler(Looper.getMainLooper());
		
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// The height gives a 16:9 cell; a width of 1080 gives 1080*9/16 = 607, since integer
		// division drops the .5.
		itemHeight = screenWidth*9/16;
		
		vimeoUtil = new VimeoUtil();
		// Thumbnails are made as wide as the screen and as tall as a cell.
		omiSocialHelper = new OmiSocialHelper(this, this, screenWidth, itemHeight);
		
		listView = (ListView)findViewById(R.id.listView);
		adapter = new ItemListAdapter();
		listView.setAdapter(adapter);
		
		// Dismissed in either branch once the list request answers.
		waitingDlg = CommonUiUtil.showWaitingView(this);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final OmiSocialCloudProxy instance = OmiSocialCloudProxy.getInstance();
				final List<OmiSocialVideo> addVideos = new ArrayList<OmiSocialVideo>();
				if (allVideos.size() == 0) {
					// On failure an error is shown and the list stays empty, so the next open asks
					// for the first 100 again.
					final int ret = instance.getValidVideos(0, 100, addVideos);

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							waitingDlg.dismiss();
							if (ret < 0)
								CommonUiUtil.showAlertDlg(OmiSocialMainActivity.this, R.string.errNetBusy);
							else {
								allVideos = addVideos;
								omiSocialHelper.updateVideos(allVideos);
								adapter.notifyDataSetChanged();
							}
						}
					});
				} else {
					instance.getValidVideosAfterId(0, allVideos.get(0).dbId, addVideos);

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							waitingDlg.dismiss();
							// Inserting each entry at index 0 reverses their order: addVideos [a,
							// b] in front of an old list [c] gives [b, a, c].
							for (int i = 0; i < addVideos.size(); i++)
								allVideos.add(0, addVideos.get(i));
							omiSocialHelper.updateVideos(allVideos);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();

	}
	
	/**
	 * Thumbnails are dropped from the shared static list, so the next screen reloads them from the
	 * disk cache or the network. The helper's timer is also stopped.
	 */
	void releaseResources() {
		for (OmiSocialVideo video : allVideos)
			video.thumbnail = null;
		vimeoUtil.releaseResource();		
		omiSocialHelper.releaseResource();
	}

	void playVideoAtIndex(final int playIndex) {
		final OmiSocialVideo video = allVideos.get(playIndex);
		// Details are reused when fetched less than 30 minutes (1800*1000 ms) ago. Otherwise they
		// are fetched asynchronously behind a waiting dialog, and a success renews the timestamp,
		// which also restarts the helper's five-minute wait.
		if (video.lastVimeoFetchTime != null && new Date().getTime() - video.lastVimeoFetchTime.getTime() < 1800*1000) {
			checkAndPlayVideo(video);
		} else {
		    waitingDlg = CommonUiUtil.showWaitingView(this);
			vimeoUtil.getVideoDetail(video, new VimeoUtil.VimeoGeneralListener() {
				@Override
				public void onComplete(int nResult, OmiSocialVideo video) {
					waitingDlg.dismiss();
					if (nResult < 0) {
						CommonUiUtil.showAlertDlg(context, R.string.errNetBusy);
						return;
					}
					video.lastVimeoFetchTime = new Date();
					checkAndPlayVideo(video);
				}
			});
		}
	}

	void checkAndPlayVideo(OmiSocialVideo video) {
		// A private video gets one message and an unavailable one another. Only a video that
		// passes both checks is tracked and sent to the player together with the whole list.
		if (video.isPrivateVideo) {
			CommonUiUtil.showAlertDlg(context, R.string.fileMayRemoved);
			return;
		}

		if (!video.isAvailable) {
			CommonUiUtil.showAlertDlg(context, R.string.fileIsProcessing);
			return;
		}

        try {
            AppSystem.getMixpanel().track("OMI Social", new JSONObject().put("Action", "Watch").put("dbId", video.dbId).put("vimeoId", video.vimeoUrl));
        }catch (Exception e) {}

		SocialVideoPlayerActivity.setSource(video, allVideos);
		Intent intent = new Intent(this, SocialVideoPlayerActivity.class);
		startActivityForResult(intent, 0);
	}

	void removeSocialVideo(final int videoIndex) {
	}
	
	@Override
	public void videoInfoFetched(int nResult, OmiSocialVideo video) {
		// Negative results are ignored. A result of 0 refreshes the cell even when the thumbnail
		// is still null.
		if (nResult < 0)
			return;

        int cnt = visibleViews.size();
        for (int i = 0; i < cnt; i++) {
            View cellView = visibleViews.get(i);
            ViewHolder vh = (ViewHolder)cellView.getTag();
            // The match is by object identity, so only a cell now bound to this video is
            // refreshed. If none is bound, getView shows the thumbnail when a cell is later bound
            // to it.
            if (vh != null && vh.omiSocialVideo == video) {
                fillCellViewInfo(vh);
                break;
            }
        }
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			onBackClicked(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both the back key and the back button end here, so resources are released before finish.
	 */
	public void onBackClicked(View view) {
		releaseResources();
		this.finish();
	}

	@Override
	protected void onDestroy() {
		// Back, the only finish, has released them already.
		if (!isFinishing())
			releaseResources();
		super.onDestroy();
	}

	void fillCellViewInfo(ViewHolder vh) {
		OmiSocialVideo video = vh.omiSocialVideo;
		Bitmap thumb = video.thumbnail;

		// A null thumbnail clears the image, so a recycled cell does not keep the previous video's
		// picture.
		vh.imageView.setImageBitmap(thumb);
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
		vh.tvDate.setText(sdfDate.format(video.postDate));
		vh.tvTitle.setText(video.title);
		vh.tvUserName.setText(video.userName);
		// videoDuration is split into minutes and seconds; 125 gives "02:05".
		String strDuration = String.format("%02d:%02d", video.videoDuration/60, video.videoDuration%60);
		vh.tvDuration.setText(strDuration);
		vh.btnDelete.setVisibility(View.INVISIBLE);
	}
	
	static public class ViewHolder {
		OmiSocialVideo omiSocialVideo;
		ImageView imageView;
		TextView tvDate, tvTitle, tvUserName, tvDuration;
		CustomImageButton btnDelete;
		int position;
	}
	
	public class ItemListAdapter extends BaseAdapter {
		@Override
		public int getCount() {			
			return allVideos.size();
		}

		@Override
		public Object getItem(int position) {
			// The position itself is returned, not the video.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
            View cellView;
			ViewHolder vh;
			if (convertView == null) {
				// A new cell is sized to the screen width and the 16:9 item height, and its holder
				// is stored as the tag for reuse.
				vh = new ViewHolder();
				
				cellView = inflater.inflate(R.layout.omi_social_cell, parent, false);

				ViewGroup.LayoutParams params = cellView.getLayoutParams();
				params.width = screenWidth;
				params.height = itemHeight;
				cellView.setLayoutParams(params);
				
				vh.imageView = (ImageView)cellView.findViewById(R.id.imageView);
				vh.tvDate = (TextView)cellView.findViewById(R.id.tvDate);
				vh.tvTitle = (TextView)cellView.findViewById(R.id.tvTitle);
				vh.tvUserName = (TextView)cellView.findViewById(R.id.tvUserName);
				vh.tvDuration = (TextView)cellView.findViewById(R.id.tvDuration);
				vh.btnDelete = (CustomImageButton)cellView.findViewById(R.id.btnDelete);

				cellView.setTag(vh);
                visibleViews.add(cellView);
			} else {
                cellView = convertView;
                vh = (ViewHolder) convertView.getTag();
			}
			
			vh.position = position;
			vh.omiSocialVideo = allVideos.get(position);
			if (vh.omiSocialVideo.thumbnail == null)
				omiSocialHelper.queueFetchInfo(vh.omiSocialVideo);

			fillCellViewInfo(vh);
			
			ImageView imageView = (ImageView)cellView.findViewById(R.id.imageView);
			// Listeners are set again on every bind, so a recycled cell acts on the position it
			// now shows.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playVideoAtIndex(position);
				}
			});
			
			vh.btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUiUtil.showAlertDlg(context, R.string.deleteStory, R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							removeSocialVideo(position);
						}
					}, R.string.cancel, null);
				}
			});
			
			return cellView;
		}		
	}
}
