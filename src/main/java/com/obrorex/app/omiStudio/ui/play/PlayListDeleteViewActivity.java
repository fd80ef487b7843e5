/*
 * Presents the playlist in a selectable list so the user can delete items, with All, Video and
 * Photo filters. onCreate reads the screen size, looks up the views and hands a
 * PlayListDeleteAdapter the list and a reference back to this activity. Filter and delete buttons
 * forward their work to the adapter, while this activity keeps the button highlight in step with
 * the current mode. The adapter can call updateTitle and the updateListCell methods to refresh the
 * title, the delete button colour and single visible rows in place. A confirmed delete sets a
 * flag, and leaving then reports REASON_FILE_LIST_CHANGED as the result.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.cloudService.ODCJobStatus;

import java.text.SimpleDateFormat;

public class PlayListDeleteViewActivity extends AppCompatActivity {
    private final static String TAG = "PLDeleteViewActivity";

    enum ViewMode {
        VIEW_ALL,
        VIEW_VIDEO,
        VIEW_PHOTO
    }

    Context mContext;

    PlayListDeleteAdapter mAdapter;

    int screenWidth;
    int screenHeight;
    float screenDensity;

    /**
     * Starts as VIEW_ALL to match btnAll being marked selected in onCreate.
     */
    ViewMode mode = ViewMode.VIEW_ALL;

    RelativeLayout topLayout;

    Button btnAll;
    Button btnVideo;
    Button btnPhoto;
    Button btnDelete;
    TextView tvTitle;
    ListView mListView;

    /**
     * Set only after a confirmed delete, and read on exit to choose the activity result.
     */
    boolean isFileListChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_list_delete_viewer);

        mContext = this;


        // The pixel size is read before the adapter is built, because the adapter takes the width
        // and height in its constructor.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenDensity = getResources().getDisplayMetrics().density;

        topLayout = (RelativeLayout)findViewById(R.id.topLayout);
        btnAll = (Button)findViewById(R.id.buttonAll);
        btnAll.setSelected(true);
        btnVideo = (Button)findViewById(R.id.buttonVideo);
        btnPhoto = (Button)findViewById(R.id.buttonPhoto);
        btnDelete = (Button)findViewById(R.id.btnDelete);
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        mListView = (ListView)findViewById(R.id.listView);

        mAdapter = new PlayListDeleteAdapter(mContext, screenWidth, screenHeight);
        // Gives the adapter a back-reference so it can call updateTitle and updateListCell on this
        // activity.
        mAdapter.setPlayListDeleteViewActivity(this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void releaseResources() {
        mAdapter.releaseResource();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to the same exit path as the on-screen back button and is consumed, so
        // the default handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);
            return true;
        }

        return super.onKeyDown(keyCode, event) ;
    }

    /*
     * Event handlers
     */
    public void onBackClicked(View v) {
        // With no confirmed delete, no result is set here, so the caller gets whatever result was
        // set before.
        if (isFileListChanged)
            setResult(PlayListViewActivity.REASON_FILE_LIST_CHANGED);

        releaseResources();
        finish();
    }

    /**
     * Does nothing when no item is selected; otherwise asks for confirmation first.
     */
    public void onDeleteClicked(View v) {
        if (mAdapter.getDeleteListCount() == 0)
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setMessage(R.string.deleteStory);
        // A null negative listener means Cancel only closes the dialog; the flag and the deletion
        // happen only on the positive button.
        builder.setCancelable(true).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.DELETE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                isFileListChanged = true;
                mAdapter.onDeleteClicked();
            }
        }).show();
    }

    public void onAllClicked(View v) {
        // Returns early when this filter is already active, so the adapter is not asked to refill
        // the list again.
        if (ViewMode.VIEW_ALL == mode)
            return;

        mode = ViewMode.VIEW_ALL;
        btnAll.setSelected(true);
        btnVideo.setSelected(false);
        btnPhoto.setSelected(false);

        mAdapter.onAllClicked();
    }

    public void onVideoClicked(View v) {
        if (ViewMode.VIEW_VIDEO == mode)
            return;

        mode = ViewMode.VIEW_VIDEO;
        btnAll.setSelected(false);
        btnVideo.setSelected(true);
        btnPhoto.setSelected(false);

        mAdapter.onVideoClicked();
    }

    public void onPhotoClicked(View v) {
        if (ViewMode.VIEW_PHOTO == mode)
            return;

        mode = ViewMode.VIEW_PHOTO;
        btnAll.setSelected(false);
        btnVideo.setSelected(false);
        btnPhoto.setSelected(true);
        
        mAdapter.onPhotoClicked();
    }

    /**
     * The count picks one of three title strings; zero also gives the delete button a pale red
     * text colour, and any other count gives full red.
     */
    public void updateTitle(int count) {
        if (count == 0) {
            tvTitle.setText(getString(R.string.select0Moments));
            btnDelete.setTextColor(0xffffaaaa);

        } else if (count == 1) {
            tvTitle.setText(getString(R.string.select1Moment));
            btnDelete.setTextColor(0xffff0000);

        } else {
            tvTitle.setText(getString(R.string.selectNMoments, count));
            btnDelete.setTextColor(0xffff0000);

        }
    }

    public void updateListCell(int position, ODCJobStatus odcJobStatus) {
        // Maps a data position to a child index as position * 2 minus the first visible position,
        // for example position 3 with first visible 2 gives child 4; getChildAt returns null for
        // rows that are not on screen, and the update is skipped.
        View view = mListView.getChildAt(position * 2 - mListView.getFirstVisiblePosition());
        if (view == null){
            return;
        }

        TextView tvStatus = (TextView)view.findViewById(R.id.tvCloudStatus);

        // Statuses below ENGINE_DEWARPING show the upload prompt; any status that matches none of
        // the three branches leaves the label as it was.
        if (odcJobStatus.status < ODCJobStatus.ODC_JOB_STATUS_ENGINE_DEWARPING) {
            tvStatus.setText(mContext.getResources().getString(R.string.press4upload));

        } else if (odcJobStatus.status == ODCJobStatus.ODC_JOB_STATUS_ENGINE_DEWARPING) {
            tvStatus.setText(mContext.getResources().getString(R.string.inprogress));

        } else if (odcJobStatus.status == ODCJobStatus.ODC_JOB_STATUS_WAITING_DOWNLOAD) {
            tvStatus.setText(mContext.getResources().getString(R.string.ready4download));

        }
    }

    public void updateListCell(boolean isVideo, boolean isPhoto, boolean isThumbnailOnly, ThumbnailInfoLoader.ThumbnailInfoWrapper thumbnailInfo, int position) {
        View view = mListView.getChildAt(position * 2 - mListView.getFirstVisiblePosition());
        if (view == null){
            return;
        }

        ImageView thumbnail = (ImageView)view.findViewById(R.id.imageView);
        TextView tvDate = (TextView)view.findViewById(R.id.tvDate);
        TextView tvDuration = (TextView)view.findViewById(R.id.tvDuration);

        if (isVideo) {
            String startTime = "";
            if (thumbnailInfo.v360ThumbnailInfo.dtStart != null)
                startTime = new SimpleDateFormat("yyyy/MM/dd").format(thumbnailInfo.v360ThumbnailInfo.dtStart);

            String endTime;
            if (thumbnailInfo.v360ThumbnailInfo.dtTill != null)
                endTime = new SimpleDateFormat("yyyy/MM/dd").format(thumbnailInfo.v360ThumbnailInfo.dtTill);
            else
                endTime = startTime;

            if (startTime.equals(endTime))
                tvDate.setText(startTime);
            else
                tvDate.setText(startTime + " ~ " + endTime);

            // The duration is truncated to whole seconds and split into minutes and seconds, for
            // example 125 gives "02:05"; minutes are not wrapped into hours.
            int totalDuration = (int)thumbnailInfo.v360ThumbnailInfo.duration;
            int seconds = totalDuration % 60;
            int minutes = totalDuration / 60;
            tvDuration.setText(String.format("%02d:%02d", minutes, seconds));

            thumbnail.setImageBitmap(thumbnailInfo.v360ThumbnailInfo.thumbnail);

        } else if (isPhoto) {
            tvDate.setText(new SimpleDateFormat("yyyy/MM/dd").format(thumbnailInfo.p360ThumbnailInfo.dtTaken));

            thumbnail.setImageBitmap(thumbnailInfo.p360ThumbnailInfo.thumbnail);

        } else if (isThumbnailOnly) {
            thumbnail.setImageBitmap(thumbnailInfo.v360ThumbnailInfo.thumbnail);

        }
    }

}
