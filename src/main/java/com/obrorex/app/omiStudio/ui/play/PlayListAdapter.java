/*
 * Builds the rows of a media play grid from two sources: cloud job entries from OmiCloudManager,
 * and local files from StorageUtil that pass checkFilePathSupport. All entries are sorted by
 * PlaySource's natural ordering and split into all, video and photo lists that share the same
 * PlaySource objects. currentPlaySourceList points at one of those lists, and every entry fills
 * two adapter rows, a cell followed by a separator. ThumbnailInfoLoader delivers thumbnails
 * asynchronously to onThumbnailInfoLoaded, which caches them for getView. Cloud job progress
 * arrives through updatePlaySource and the update* methods, whose indexes refer to
 * currentPlaySourceList; playListActivity is set only by setPlayListViewActivity and is used by
 * those callbacks and by click handlers.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.util.OmiCloudManager;
import com.obrorex.cloudService.ODCCloudService;
import com.obrorex.cloudService.ODCJobStatus;
import com.obrorex.log.LogSystem;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PlayListAdapter extends BaseAdapter implements ThumbnailInfoLoader.ThumbnailInfoLoaderListener {
    private static final String TAG = "PlayListAdapter";
    /**
     * Even adapter positions are cells and odd ones are separators, as getItemViewType decides.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Every media path StorageUtil reported, including directories and unsupported files that
     * prepareLocalFiles skips.
     */
    private List<String> filePaths;
    /**
     * Whether this list is empty decides if the constructor asks the server for job statuses.
     */
    private List<String> omiCloudFilePaths;
    /**
     * Starts as every thumbnail file; entries whose title matches a source are removed, and
     * whatever remains is deleted.
     */
    private List<String> zombieThumbnailPaths;		// thumbnails without a matching source file
    ThumbnailInfoLoader thumbnailInfoLoader;
    PlayListViewActivity playListActivity;
    int screenWidth, screenHeight;
    /**
     * A 16:9 height for full-width cells, e.g. width 1080 gives 1080 * 9 / 16 = 607 after integer
     * truncation.
     */
    int itemHeight;

    /**
     * Thumbnail results in arrival order, searched linearly by file path in getView.
     */
    private ArrayList<ThumbnailInfoLoader.ThumbnailInfoWrapper> tInfoWrapperList =
            new ArrayList<ThumbnailInfoLoader.ThumbnailInfoWrapper>();
    /**
     * A reference to one of the three lists below, not a copy; it is null after releaseResource,
     * and getCount then returns 0.
     */
    private ArrayList<PlaySource> currentPlaySourceList = null;
    private ArrayList<PlaySource> allPlaySourceList = new ArrayList<PlaySource>();
    /**
     * Both this list and the photo list hold the same objects as allPlaySourceList, so a status
     * change made through one is seen in the others.
     */
    private ArrayList<PlaySource> allVideoPlaySourceList = new ArrayList<PlaySource>();
    private ArrayList<PlaySource> allPhotoPlaySourceList = new ArrayList<PlaySource>();

    // for ODC Cloud service
    void updatePlaySource(ODCJobStatus jobStatus) {
        // Searches only the displayed list, so a job whose entry is filtered out (e.g. under the
        // photo filter) is not updated here; the first entry with the same jobID gets status, GD
        // id and GD filename copied.
        if (currentPlaySourceList == null)
            return;
        int i, nCount = currentPlaySourceList.size();
        int rowIndex = -1;

        for (i = 0; i < nCount; i++) {
            PlaySource playSource = currentPlaySourceList.get(i);
            if (playSource.odcJobStatus.jobID == jobStatus.jobID) {
                playSource.odcJobStatus.status = jobStatus.status;
                playSource.odcJobStatus.videoGDID = jobStatus.videoGDID;
                playSource.odcJobStatus.videoGDFilename = jobStatus.videoGDFilename;
                rowIndex = i;
                break;
            }
        }
        // row index
        if (rowIndex >= 0) {
            // rowIndex is an index into currentPlaySourceList, not the doubled adapter position.
            playListActivity.updateListCell(rowIndex, jobStatus);
        }
    }

    /**
     * Order matters: cloud and local entries are collected first and sorted before
     * prepareThumbnails, so the video and photo lists inherit the sorted order and the loader gets
     * sorted paths.
     */
    public PlayListAdapter(Context context, int screenWidth, int screenHeight) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.itemHeight = screenWidth * 9 / 16;
        prepareCloudFiles();		// ODC CLOUD 파일 -> PlaySource
        prepareLocalFiles();		// 로컬 미디어 파일 -> PlaySource
        Collections.sort(allPlaySourceList);    // 파일 최근순 정렬
        prepareThumbnails();
        currentPlaySourceList = allPlaySourceList;  // 초기 로드에 all

        // log: play grid page set
        try {
            JSONObject properties = new JSONObject();
            properties.put("VideoCount", allVideoPlaySourceList.size());
            properties.put("PhotoCount", allPhotoPlaySourceList.size());
            // Any exception from building or sending the analytics event is swallowed, so
            // construction continues.
            AppSystem.getMixpanel().track ("Play grid page", properties);
        }
        catch (Exception e) {
        }

        // 1. get job_statuses from api server
        if (omiCloudFilePaths.size() == 0)
            return;
        // The request is made only when at least one cloud entry exists; a negative responseCode
        // is ignored, and of the returned statuses only WAITING_DOWNLOAD ones are applied to the
        // rows and stored locally.
        ODCCloudService.ODCFuncOnGotJobsStatus onGotJobsStatus = new ODCCloudService.ODCFuncOnGotJobsStatus() {
            @Override
            public void onDone(Object tag, int responseCode, List<ODCJobStatus> jobStatusList) {
                if (responseCode >= 0) {
                    for (int i = 0, count = jobStatusList.size(); i < count; i++) {
                        ODCJobStatus jobStatus = jobStatusList.get(i);
                        if (jobStatus.status == ODCJobStatus.ODC_JOB_STATUS_WAITING_DOWNLOAD) {
                            // update the matching list item
                            updatePlaySource(jobStatus);
                            // job status local db update
                            OmiCloudManager.updateCloudObjectFetched(mContext, jobStatus);
                        }
                    }
                }
            }
        };
        AppSystem.getCommService().clientGetJobsSatus(true, onGotJobsStatus, mContext);
    }

    /**
     * Directories are skipped; every other cloud path becomes a PlaySource filled in by
     * OmiCloudManager.getCloudObject and added to allPlaySourceList.
     */
    void prepareCloudFiles() {
        omiCloudFilePaths = OmiCloudManager.getAllCloudObject(mContext);
        final int fileCountOfAllCloudFiles = omiCloudFilePaths.size();
        for (int i = 0; i < fileCountOfAllCloudFiles; i++) {
            File file = new File(omiCloudFilePaths.get(i));
            if (file.isDirectory())
                continue;
            PlaySource playSource = new PlaySource();
            OmiCloudManager.getCloudObject(omiCloudFilePaths.get(i), playSource);
            allPlaySourceList.add(playSource);
        }
    }

    /**
     * Keeps only non-directory files that checkFilePathSupport accepts, storing each file's
     * last-modified time on its PlaySource and marking it as not a cloud file.
     */
    void prepareLocalFiles() {
        // 로컬 디렉토리 미디어 파일 리스트 추출
        filePaths = StorageUtil.getAllMediaFilePaths(mContext);		// get all file paths
        final int fileCountOfAllFiles = filePaths.size();

        for (int i = 0; i < fileCountOfAllFiles; i++) {
            String filePath = filePaths.get(i);
            File file = new File(filePath);
            if (file.isDirectory())
                continue;

            // For mp4 files this opens the file's metadata, so the cost grows with the number of
            // videos.
            if (!checkFilePathSupport(filePath)) {
                continue;
            }

            Date lastModifiedDate = new Date(file.lastModified());
            PlaySource playSource = new PlaySource();
            playSource.filePath = filePath;
            playSource.lastModifiedDate = lastModifiedDate;		// 파일 최근순 정렬값
            playSource.isOmiCloudFile = false;
            allPlaySourceList.add(playSource);
        }
    }

    /**
     * Sorts entries into photos (extension "jpg" in any case) and videos (every other extension,
     * including cloud "ocf" entries), prunes orphaned thumbnails, then starts one loader over all
     * source paths.
     */
    void prepareThumbnails() {
        // prepare  thumbnails
        zombieThumbnailPaths = StorageUtil.getAllThumbnailFilePaths(mContext);
        ArrayList<String> sourcePathList = new ArrayList<String>();
        for (PlaySource playSource : allPlaySourceList) {
            String filePath = playSource.filePath;
            int index = filePath.lastIndexOf(".");
            if (filePath.substring(index + 1).compareToIgnoreCase("jpg") == 0) {
                allPhotoPlaySourceList.add(playSource);
            } else {
                allVideoPlaySourceList.add(playSource);
            }
            sourcePathList.add(filePath);

            // The title is the file name without directory and last extension, e.g.
            // "/dir/clip.mp4" gives "clip".
            index = filePath.lastIndexOf("/");
            String shortName = filePath.substring(index + 1);
            index = shortName.lastIndexOf(".");
            String title = shortName.substring(0, index);
            // see if zombie
            checkZombieThumbnail(title);    // check if a thumbnail exists in source file name
        }
        // delete thumbnails
        deleteZombieThumbnails();
        // The loader gets every source path, local and cloud, in sorted order.
        thumbnailInfoLoader = new ThumbnailInfoLoader(mContext, sourcePathList);
        thumbnailInfoLoader.registerListener(this);
        thumbnailInfoLoader.startToLoad();
    }

    /**
     * The result of delete is not checked; the list is cleared afterwards, so a later call deletes
     * nothing.
     */
    void deleteZombieThumbnails() {
        for (String path : zombieThumbnailPaths) {
            File file = new File(path);
            try {
                file.delete();
            } catch (Exception e) {
                LogSystem.e(TAG, "deleteZombieThumbnails Exception: e = " + e);
            }
        }
        zombieThumbnailPaths.clear();
    }

    /**
     * Compares titles with case-sensitive equals and removes only the first match, so a second
     * thumbnail with the same title but another extension stays in the list and is deleted.
     */
    void checkZombieThumbnail(String title) {
        int index = -1;
        for (int i = 0; i < zombieThumbnailPaths.size(); i++) {
            String path = zombieThumbnailPaths.get(i);
            int index2 = path.lastIndexOf("/");
            path = path.substring(index2 + 1);
            index2 = path.lastIndexOf(".");
            String title1 = path.substring(0, index2);
            if (title1.equals(title)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            zombieThumbnailPaths.remove(index);
        }
    }

    /**
     * A jpg is accepted without reading it; an mp4 is accepted only if its metadata width or
     * height is at least 1024, e.g. 1920x1080 and 1280x720 pass while 960x540 fails. Any other
     * extension, including "ocf", returns false.
     */
    boolean checkFilePathSupport(String filePath) {
        int supportedFilesCount = 0;

        // get the extension of the file
        int dotPosition = filePath.lastIndexOf(".");    // def_dir/filename.mp4
        String extension = filePath.substring(dotPosition + 1);    // mp4

        // check the extension
        if (extension.compareToIgnoreCase("mp4") == 0) {
            // check metadata of the video to verify
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                // If a metadata key is missing, Integer.valueOf(null) throws
                // NumberFormatException; the catch below turns that into a rejected file.
                Integer width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                Integer height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                if (width >= 1024 || height >= 1024)
                    supportedFilesCount = 1;
            } catch (Exception ex2) {
                LogSystem.e("PlayListAdapter", "checkFilePathSupport Exception: " + ex2);
            }
            // Release sits outside the first try so it runs after both success and failure.
            try { retriever.release(); } catch (Exception ignored) { }
        } else if (extension.compareToIgnoreCase("jpg") == 0) {
            supportedFilesCount = 1;
        }

        return (supportedFilesCount > 0);
    }

    /**
     * When deep is false, the thumbnail loader is not restarted. Zombie thumbnails are not checked
     * in either case.
     */
    public void rescan(boolean deep) {

        // Rebuilds every list from storage and resets the filter to all entries, even if video or
        // photo was selected. Without deep, tInfoWrapperList keeps results keyed by path, so
        // unchanged files keep their thumbnails while new ones get none.
        omiCloudFilePaths.clear();
        filePaths.clear();
        allVideoPlaySourceList.clear();
        allPhotoPlaySourceList.clear();
        allPlaySourceList.clear();
        prepareCloudFiles();
        prepareLocalFiles();

        Collections.sort(allPlaySourceList);    // 파일 최근순 정렬
        currentPlaySourceList = allPlaySourceList;

        ArrayList<String> sourcePathList = new ArrayList<String>();
        for (PlaySource playSource : allPlaySourceList) {
            String filePath = playSource.filePath;
            int index = filePath.lastIndexOf(".");
            if (filePath.substring(index + 1).compareToIgnoreCase("jpg") == 0) {
                allPhotoPlaySourceList.add(playSource);
            } else {
                allVideoPlaySourceList.add(playSource);
            }
            sourcePathList.add(filePath);
        }
        if (deep) {	// with thumbnail reload
            // The old loader is unregistered before the cache is cleared, so its late results do
            // not land in the new cache.
            if (thumbnailInfoLoader != null)
                thumbnailInfoLoader.unregisterListener(this);
            tInfoWrapperList.clear();
            thumbnailInfoLoader = new ThumbnailInfoLoader(mContext, sourcePathList);
            thumbnailInfoLoader.registerListener(this);
            thumbnailInfoLoader.startToLoad();
        }
        notifyDataSetChanged();
    }   // rescan

    /**
     * position is an index into currentPlaySourceList, not the doubled adapter position.
     */
    public String getFilePath(int position) {
        return currentPlaySourceList.get(position).filePath;
    }

    public int getTotalFilesCount() {
        return currentPlaySourceList.size();
    }

    /**
     * The filter methods only swap the reference; indexes passed to the update* methods afterwards
     * refer to the newly selected list.
     */
    public void onAllClicked() {
        currentPlaySourceList = allPlaySourceList;
        notifyDataSetChanged();    // list view update
    }

    public void onVideoClicked() {
        currentPlaySourceList = allVideoPlaySourceList;
        notifyDataSetChanged();
    }

    public void onPhotoClicked() {
        currentPlaySourceList = allPhotoPlaySourceList;
        notifyDataSetChanged();
    }

    /**
     * filePaths and omiCloudFilePaths are left as they are; nulling currentPlaySourceList makes
     * getCount report 0 rows.
     */
    public void releaseResource() {
        // deallocate resource
        currentPlaySourceList = null;
        allVideoPlaySourceList.clear();
        allPhotoPlaySourceList.clear();
        allPlaySourceList.clear();
        thumbnailInfoLoader.unregisterListener(this);
        thumbnailInfoLoader = null;
        tInfoWrapperList.clear();
    }

    public void setPlayListViewActivity(PlayListViewActivity playListActivity) {
        this.playListActivity = playListActivity;
    }

    @Override
    public int getItemViewType(int position) {
        // e.g. position 5 is odd, so it is a separator belonging to data index 2.
        return ((position % 2) == 0) ? TYPE_ITEM : TYPE_SEPARATOR;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns the boxed position itself, not a PlaySource.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public int getCount() {
        if (currentPlaySourceList == null)
            return 0;
        // Two rows per entry, e.g. 3 entries give 6 rows, the last being a separator.
        return currentPlaySourceList.size() * 2;
    }

    /**
     * Only cell rows fill these fields; separator rows carry an empty holder.
     */
    public static class ViewHolder {
        ImageView imageView;
        TextView tvResolution;
        TextView tvDate;
        TextView tvDuration;
        RelativeLayout cloudStateLayout;
        TextView tvCloudStatus;
        RelativeLayout resolutionLayout;
    }

    /**
     * Only these exact heights get a label and anything else gives "???"; getView also uses 2016
     * and 1024 to pick the player.
     */
    public String heightToString(int height) {
        String strHeight = "???";
        if (1080 == height)
            strHeight = "FHD(1080s)";
        else if (1440 == height)
            strHeight = "2.5K(1440s)";
        else if (2160 == height)
            strHeight = "4K(2160s)";
        else if (2016 == height)		// ODC
            strHeight = "Original";
        else if (1024 == height)		// ODC
            strHeight = "Square_1024";
        return strHeight;
    }
    /**
     * Maps the adapter row to a data index, inflates or reuses the view for its type, clears
     * recycled content, fills it from the cached thumbnail, then sets the resolution text and
     * click action by file extension.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // e.g. row 7 maps to entry 3 and is that entry's separator.
        final int position = i / 2;	// actual position without separator
        final String filePath = currentPlaySourceList.get(position).filePath;

        int type = getItemViewType(i);	// separator or cell ?
        String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.playlist_cell_container, parent, false);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    holder.resolutionLayout =(RelativeLayout) convertView.findViewById(R.id.resolutionLayout);
                    holder.tvResolution = (TextView)convertView.findViewById(R.id.tvResolution);
                    holder.tvDate = (TextView)convertView.findViewById(R.id.tvDate);
                    holder.tvDuration = (TextView)convertView.findViewById(R.id.tvDuration);
                    holder.cloudStateLayout = (RelativeLayout)convertView.findViewById(R.id.cloudStateLayout);
                    holder.tvCloudStatus = (TextView)convertView.findViewById(R.id.tvCloudStatus);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.playlist_cell_separator, parent, false);
                    break;
            }
            // The tag is set on separators too, so the reuse branch can always call getTag.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(type == TYPE_ITEM) {
            // Each cell is forced to full screen width and the 16:9 itemHeight.
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = itemHeight;
            convertView.setLayoutParams(layoutParams);

            // Reset because a recycled view may still show a previous entry's data.
            holder.tvResolution.setText("");
            holder.tvDate.setText("");
            holder.tvDuration.setText("");
            holder.imageView.setImageBitmap(null);
            holder.cloudStateLayout.setVisibility(View.GONE);
            // The first cached wrapper with an equal path wins; with no match the cell stays blank
            // until onThumbnailInfoLoaded makes the activity refresh it.
            for(int tInfoIndex = 0; tInfoIndex < tInfoWrapperList.size(); tInfoIndex++) {
                ThumbnailInfoLoader.ThumbnailInfoWrapper tiWrapper = tInfoWrapperList.get(tInfoIndex);
                if(filePath.compareTo(tiWrapper.filePath) == 0) { // if it matches
                    if(tiWrapper.v360ThumbnailInfo != null) {
                        String strStartDate = "";
                        if(tiWrapper.v360ThumbnailInfo.dtStart != null)
                            strStartDate = (new SimpleDateFormat("yyyy/MM/dd")).format(tiWrapper.v360ThumbnailInfo.dtStart);
                        // The end date falls back to the start date, so one date is shown when
                        // there is no end; if both are null both strings are empty and the date
                        // text stays empty.
                        String strTillDate = strStartDate;
                        if(tiWrapper.v360ThumbnailInfo.dtTill != null)
                            strTillDate = (new SimpleDateFormat("yyyy/MM/dd")).format(tiWrapper.v360ThumbnailInfo.dtTill);
                        if(strStartDate.equals(strTillDate))
                            holder.tvDate.setText(strStartDate);
                        else
                            holder.tvDate.setText(strStartDate + " ~ " + strTillDate);
                        String strDuration = timeToString(tiWrapper.v360ThumbnailInfo.duration);
                        holder.tvDuration.setText(strDuration);

                        holder.imageView.setImageBitmap(tiWrapper.v360ThumbnailInfo.thumbnail);
                    } else if(tiWrapper.p360ThumbnailInfo != null) {
                        String strDateTaken = (new SimpleDateFormat("yyyy/MM/dd")).format(tiWrapper.p360ThumbnailInfo.dtTaken);
                        holder.tvDate.setText(strDateTaken);
                        holder.imageView.setImageBitmap(tiWrapper.p360ThumbnailInfo.thumbnail);
                    } else {
                        // A wrapper holding neither video nor photo info shows the cloud state
                        // layout instead.
                        holder.cloudStateLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }

            // The video height is read from the file's metadata each time this row is bound.
            if (fileExtension.compareToIgnoreCase("mp4") == 0) {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(filePath);
                Integer height = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                try { metaRetriever.release(); } catch (Exception ignored) { }

                String strResolution = heightToString(height);
                holder.tvResolution.setText(strResolution);

                // Height 2016 opens the fisheye player, 1024 the square player (which only gets
                // the path), and any other height the 360 video player.
                if(height == 2016) {
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The handler reads currentPlaySourceList at click time with the bound
                            // position, so it uses whichever list is current then.
                            FishEyeVideoPlayerActivity.setFilePath(currentPlaySourceList.get(position).filePath,
                                    position, currentPlaySourceList.size(), false, playListActivity);
                            Intent intent = new Intent(playListActivity, FishEyeVideoPlayerActivity.class);
                            playListActivity.startActivityForResult(intent, 0);
                        }
                    });
                } else if(height == 1024) {
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SquareVideoPlayerActivity.setFilePath(currentPlaySourceList.get(position).filePath,
                                    playListActivity);
                            Intent intent = new Intent(playListActivity, SquareVideoPlayerActivity.class);
                            playListActivity.startActivityForResult(intent, 0);
                        }
                    });
                } else { // 360 videos
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            VideoPlayerActivity.setFilePath(currentPlaySourceList.get(position).filePath, position,
                                    currentPlaySourceList.size(), false, playListActivity);
                            Intent intent = new Intent(playListActivity, VideoPlayerActivity.class);
                            playListActivity.startActivityForResult(intent, 0);
                        }
                    });
                }
            } else if (fileExtension.compareToIgnoreCase("jpg") == 0) {
                holder.tvResolution.setText(mContext.getString(R.string.PHOTO));
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PhotoPlayerActivity.setFilePath(currentPlaySourceList.get(position).filePath, position,
                                currentPlaySourceList.size(), false, playListActivity);
                        Intent intent = new Intent(playListActivity, PhotoPlayerActivity.class);
                        playListActivity.startActivityForResult(intent, 0);
                    }
                });
            } else if (fileExtension.compareToIgnoreCase("ocf") == 0) {
                // For cloud entries the resolution, duration and date come from the PlaySource
                // fields that OmiCloudManager.getCloudObject filled, not from file metadata.
                PlaySource playSource = currentPlaySourceList.get(position);
                String strResolution = heightToString(playSource.height);
                holder.tvResolution.setText(strResolution);

                String strDuration = timeToString(playSource.duration);
                holder.tvDuration.setText(strDuration);
                holder.tvDate.setText(playSource.startTime);

                // set text in accordance to job status
                if(playSource.odcJobStatus.status < ODCJobStatus.ODC_JOB_STATUS_ENGINE_DEWARPING)
                    holder.tvCloudStatus.setText(mContext.getResources().getString(R.string.press4upload));
                else if(playSource.odcJobStatus.status == ODCJobStatus.ODC_JOB_STATUS_ENGINE_DEWARPING)
                    holder.tvCloudStatus.setText(mContext.getResources().getString(R.string.inprogress));
                else if(playSource.odcJobStatus.status == ODCJobStatus.ODC_JOB_STATUS_WAITING_DOWNLOAD)
                    holder.tvCloudStatus.setText(mContext.getResources().getString(R.string.ready4download));

                // Each click advances the cloud job one step: unallocated requests a job ID,
                // allocated starts the upload, uploaded submits the job, dewarping does nothing,
                // and waiting-download prepares the download.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PlaySource playSource = currentPlaySourceList.get(position);
                        if (playSource.odcJobStatus.status == ODCJobStatus.ODC_JOB_STATUS_ID_UNALLOCATED) { // job_id & file_id
                            playListActivity.requestJobID(position, playSource.filePath, playSource.tarPath, true);
                        } else if (playSource.odcJobStatus.status == ODCJobStatus.ODC_JOB_STATUS_ID_ALLOCATED) {
                            playListActivity.startCloudUpload(position, playSource.filePath, playSource.tarPath, playSource.odcJobStatus.jobID, playSource.odcJobStatus.videoGDFilename, true);
                        } else if (playSource.odcJobStatus.status == ODCJobStatus.ODC_JOB_STATUS_SRC_UPLOADED) { // file upload success
                            playListActivity.submitJob(position, playSource.filePath, playSource.tarPath, playSource.odcJobStatus.jobID, playSource.odcJobStatus.videoGDFilename,
                                    playSource.odcJobStatus.videoGDID, true);
                        } else if (playSource.odcJobStatus.status == ODCJobStatus.ODC_JOB_STATUS_ENGINE_DEWARPING) { // ignore cuz in progress
                        } else if (playSource.odcJobStatus.status == ODCJobStatus.ODC_JOB_STATUS_WAITING_DOWNLOAD) { // prepareDownload
                            playListActivity.prepareCloudDownload(position, playSource.filePath, playSource.odcJobStatus.jobID, playSource.odcJobStatus.videoGDID);
                        }

                        // isOmiCloudFile becomes false once updatePlaySourceCompleted has swapped
                        // in the downloaded path, and from then on a click also opens a player
                        // chosen by height as for mp4.
                        if(playSource.isOmiCloudFile == false) {
                            if (playSource.height == 2016) {
                                FishEyeVideoPlayerActivity.setFilePath(currentPlaySourceList.get(position).filePath, position,
                                        currentPlaySourceList.size(), false, playListActivity);
                                Intent intent = new Intent(playListActivity, FishEyeVideoPlayerActivity.class);
                                playListActivity.startActivityForResult(intent, 0);
                            } else if (playSource.height == 1024) {
                                SquareVideoPlayerActivity.setFilePath(currentPlaySourceList.get(position).filePath,
                                        playListActivity);
                                Intent intent = new Intent(playListActivity, SquareVideoPlayerActivity.class);
                                playListActivity.startActivityForResult(intent, 0);
                            } else { // 360 videos
                                VideoPlayerActivity.setFilePath(currentPlaySourceList.get(position).filePath, position,
                                        currentPlaySourceList.size(), false, playListActivity);
                                Intent intent = new Intent(playListActivity, VideoPlayerActivity.class);
                                playListActivity.startActivityForResult(intent, 0);
                            }
                        }
                    }
                });

                // set showing cloud state icon & text
                holder.cloudStateLayout.setVisibility(View.VISIBLE);
            } else {
                LogSystem.e(TAG, "getView: this file extension not mp4, jpg, ocf");
            }
            // Shown for every cell, including files with an unrecognised extension.
            holder.resolutionLayout.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * The update* methods index currentPlaySourceList directly and do not call
     * notifyDataSetChanged, leaving the row refresh to the caller.
     */
    public void updatePlaySourceStatus(int index, int jobStatus) {
        PlaySource playSource = currentPlaySourceList.get(index);
        playSource.odcJobStatus.status = jobStatus;
    }

    /**
     * Replaces the cloud path with the downloaded file, marks the entry local so clicks open a
     * player, and queues the new path for a thumbnail that onThumbnailInfoLoaded can match; the
     * entry's photo or video list is not changed.
     */
    public void updatePlaySourceCompleted(int index, String filePath, int jobStatus) {
        PlaySource playSource = currentPlaySourceList.get(index);    // 파일명 변경
        playSource.filePath = filePath;
        playSource.odcJobStatus.status = jobStatus;
        playSource.isOmiCloudFile = false;
        thumbnailInfoLoader.addSourcePathToLoad(filePath);
    }

    public void updatePlaySourceUploaded2GD(int index, int jobStatus, String id) {
        PlaySource playSource = currentPlaySourceList.get(index);
        playSource.odcJobStatus.status = jobStatus;
        playSource.odcJobStatus.videoGDID = id;
    }

    /**
     * Stores the job ID, status and GD filename that the next steps (upload, submit) read back
     * from this entry.
     */
    public void updatePlaySourceRequestedJobID(int index, int jobID, int statusFileidSet, String gdFileName) {
        PlaySource playSource = currentPlaySourceList.get(index);
        playSource.odcJobStatus.jobID = jobID;
        playSource.odcJobStatus.status = statusFileidSet;
        playSource.odcJobStatus.videoGDFilename = gdFileName;
    }

    /**
     * Rounds to the nearest second and never rolls minutes into hours, e.g. 125.6 gives 126 and
     * "2:06", 59.4 gives "0:59", 3725 gives "62:05".
     */
    private String timeToString(double time) {
        int ntime = (int)(time + 0.5);

        int minute = ntime / 60;
        int sec = ntime % 60;
        String str = String.format("%d:%02d", minute, sec);

        return str;
    }

    @Override
    public void onThumbnailInfoLoaded(ThumbnailInfoLoader.ThumbnailInfoWrapper tiWrapper) {
        // The wrapper is cached before the search, so getView can use it later even when its path
        // is not in the displayed list.
        tInfoWrapperList.add(tiWrapper);

        // Only the first displayed entry with the same path gets its row refreshed; the flag
        // pattern passed depends on whether video info exists and on the wrapper's cloud flag.
        for (int i = 0; i < currentPlaySourceList.size(); i++) {
            PlaySource playSource = currentPlaySourceList.get(i);
            if (playSource.filePath.compareTo(tiWrapper.filePath) == 0) {
                if(tiWrapper.v360ThumbnailInfo != null) {
                    if (tiWrapper.isOmiCloudFile) {
                        playListActivity.updateListCell(false, false, true, tiWrapper, i);
                    } else {
                        playListActivity.updateListCell(true, false, false, tiWrapper, i);
                    }
                } else if (tiWrapper.p360ThumbnailInfo != null) {
                    playListActivity.updateListCell(false, true, false, tiWrapper, i);
                } else {
                    Log.e(TAG, "onThumbnailInfoLoaded: _tiWrapper.v&p360ThumbnailInfo ===== null");
                }
                break;
            }
        }
    }
}
