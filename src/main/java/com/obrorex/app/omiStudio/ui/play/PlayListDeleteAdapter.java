/*
 * Builds the selectable list for a media delete screen from cloud entries and local mp4/jpg files,
 * and deletes the chosen entries from the lists, the MediaStore and the disk. The constructor
 * collects cloud entries, then local ones, sorts them, splits them by extension into video and
 * photo lists, and starts a ThumbnailInfoLoader whose results come back through
 * onThumbnailInfoLoaded. Each entry takes two ListView rows, an item at an even position and a
 * separator at the next odd one, so row positions are halved to index the current list.
 * currentPlaySourceList points at one of three lists, and deletePlaySourceList keeps the selection
 * across filter switches. The activity must be set through setPlayListDeleteViewActivity before
 * clicks, deletion or thumbnail callbacks reach it, since they all call it.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.util.OmiCloudManager;
import com.obrorex.cloudService.ODCJobStatus;
import com.obrorex.log.LogSystem;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PlayListDeleteAdapter extends BaseAdapter implements ThumbnailInfoLoader.ThumbnailInfoLoaderListener{

    final static private String TAG = "PlayListDeleteAdapter";

    /**
     * Receives title and cell updates. It is null until setPlayListDeleteViewActivity is called.
     */
    PlayListDeleteViewActivity playListDeleteActivity;

    /**
     * Row types: even ListView positions use TYPE_ITEM and odd positions use TYPE_SEPARATOR, as
     * getItemViewType decides.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private LayoutInflater mInflater;

    int screenWidth, screenHeight;

    private Context mContext;
    private List<String> filePaths;
    private List<String> omiCloudFilePaths;
    ThumbnailInfoLoader thumbnailInfoLoader;
    /**
     * Thumbnail results in the order they arrive. getView searches it linearly by file path, so an
     * entry whose result has not arrived yet shows blank fields.
     */
    private ArrayList<ThumbnailInfoLoader.ThumbnailInfoWrapper> tInfoWrapperList = new ArrayList<ThumbnailInfoLoader.ThumbnailInfoWrapper>();

    /**
     * Holds a reference to one of the three lists below, not a copy. releaseResource sets it to
     * null, after which getCount returns 0.
     */
    private ArrayList<PlaySource> currentPlaySourceList = null;
    private ArrayList<PlaySource> allPlaySourceList = new ArrayList<PlaySource>();
    private ArrayList<PlaySource> allVideoPlaySourceList = new ArrayList<PlaySource>();
    private ArrayList<PlaySource> allPhotoPlaySourceList = new ArrayList<PlaySource>();
    /**
     * Holds PlaySource references, not row positions, so a selection survives switching between
     * the all, video and photo filters.
     */
    private ArrayList<PlaySource> deletePlaySourceList = new ArrayList<PlaySource>();

    /**
     * Separator rows also get a ViewHolder, but only its default fields are set.
     */
    public static class ViewHolder {
        boolean isSelected;
        FrameLayout mask;
        ImageView ivPick;
        ImageView imageView;
        RelativeLayout resolutionLayout;
        TextView tvResolution;
        TextView tvDate;
        TextView tvDuration;
        RelativeLayout cloudStateLayout;
        TextView tvCloudStatus;
    }

    int itemHeight;
    /**
     * onDeleteClicked sets this to true once at least one entry is deleted. Only the constructor
     * sets it back to false.
     */
    boolean isListChanged;

    public PlayListDeleteAdapter(Context context, int w, int h) {

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        screenWidth = w;
        screenHeight = h;

        // Gives each item a 16:9 height from the width. For example, w = 1080 gives 1080*9/16 =
        // 607 with integer division.
        itemHeight = w*9/16;

        isListChanged = false;
        // Cloud entries are added before local ones. The sort that follows sets the final order
        // through PlaySource's own ordering, and because Collections.sort is stable, ties keep
        // cloud entries first.
        prepareCloudFiles();
        prepareLocalFiles();

        Collections.sort(allPlaySourceList);

        // Runs after the sort, so the video and photo lists and the loader's path list follow the
        // sorted order.
        prepareThumbnails();

        currentPlaySourceList = allPlaySourceList;
    }

    @SuppressLint("DefaultLocale")
    boolean checkFilePathSupport(String _filePath) {
        // Takes the text after the last dot: "/x/clip.MP4" gives "MP4", and the compare below
        // ignores case. A path with no dot yields the whole path, which matches neither mp4 nor
        // jpg.
        String ext = _filePath.substring(_filePath.lastIndexOf(".") + 1);//使用lastIndexOf(".")得到文件扩展名
        if(ext.compareToIgnoreCase("mp4") == 0) {

            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

            int iWidth;
            int iHeight;
            try {
                mediaMetadataRetriever.setDataSource(_filePath);
                // extractMetadata can return null for a missing key, and Integer.valueOf then
                // throws, which the catch below turns into a rejection.
                iWidth = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                iHeight = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (Exception e) {
                LogSystem.e(TAG, "checkFilePathSupport Exception: " + e);
                try { mediaMetadataRetriever.release(); } catch (Exception ignored) { }
                return false;
            }

            try { mediaMetadataRetriever.release(); } catch (Exception ignored) { }
            // An mp4 is kept only if its width or height is at least 1024. A file the retriever
            // can't read, or missing metadata, makes the try throw, which rejects the file. The
            // retriever is released on both paths.
            return (iWidth >= 1024 || iHeight >= 1024);
        }
        else {
            // Any file that is not mp4 is kept only with a jpg extension, so for example ".jpeg"
            // or ".png" is skipped.
            return (ext.compareToIgnoreCase("jpg") == 0);
        }
    }

    /**
     * Cloud entries skip the size and extension check that local files go through. Only
     * directories are skipped, and each entry is filled by OmiCloudManager.getCloudObject.
     */
    void prepareCloudFiles() {
        omiCloudFilePaths = OmiCloudManager.getAllCloudObject(mContext);
        Iterator<String> _i;
        for (_i = omiCloudFilePaths.iterator(); _i.hasNext();) {
            String _filePath = _i.next();
            File _file = new File(_filePath);
            if (_file.isDirectory())
                continue;

            PlaySource _playSource = new PlaySource();
            OmiCloudManager.getCloudObject(_filePath, _playSource);
            allPlaySourceList.add(_playSource);
        }
    }

    void prepareLocalFiles() {
        // Local files are kept only if they are not directories and pass checkFilePathSupport.
        // Their last-modified time is recorded as the date.
        filePaths = StorageUtil.getAllMediaFilePaths(mContext);
        Iterator<String> iterator;
        for (iterator = filePaths.iterator(); iterator.hasNext(); ) {
            String filePath = iterator.next();
            File file = new File(filePath);
            if (file.isDirectory())
                continue;

            // 跳过尺寸过小的视频和不支持的文件
            if (!checkFilePathSupport(filePath))
                continue;
            // File.lastModified returns 0 when the file cannot be read, which gives the epoch as
            // the date.
            Date lastModifiedDate = new Date(file.lastModified());
            PlaySource _playSource = new PlaySource();
            _playSource.filePath = filePath;
            _playSource.lastModifiedDate = lastModifiedDate;
            _playSource.isOmiCloudFile = false;
            allPlaySourceList.add(_playSource);
        }
    }

    @SuppressLint("DefaultLocale")
    void prepareThumbnails() {
        ArrayList<String> filePathList = new ArrayList<String>();
        for (PlaySource ps : allPlaySourceList) {
            String _filePath = ps.filePath;
            // Splits by extension alone: mp4 goes to the video list, and every other extension,
            // including cloud entries, goes to the photo list.
            String ext = _filePath.substring(_filePath.lastIndexOf(".") + 1);//使用lastIndexOf(".")得到文件扩展名
            if(ext.compareToIgnoreCase("mp4") == 0) {
                allVideoPlaySourceList.add(ps);
            }
            else {
                allPhotoPlaySourceList.add(ps);
            }
            filePathList.add(_filePath);
        }

        // The loader gets every path in sorted order. After registerListener, each result arrives
        // through onThumbnailInfoLoaded.
        thumbnailInfoLoader = new ThumbnailInfoLoader(mContext, filePathList);
        thumbnailInfoLoader.registerListener(this);
        thumbnailInfoLoader.startToLoad();
    }

    /**
     * _position is an index into the current list, not a ListView row, which would first have to
     * be halved.
     */
    public String getFilePath(int _position) {
        PlaySource _playSource = currentPlaySourceList.get(_position);
        return _playSource.filePath;
    }

    public int getTotalFilesCount() {
        return currentPlaySourceList.size();
    }

    private String timeToString(double duration) {
        // Rounds to the nearest second, then formats as m:ss. For example, 125.6 becomes 126 and
        // then "2:06". Minutes are not capped, so 3700 gives "61:40".
        int tm0 = (int)(duration+0.5);

        int tm1 = tm0/60;
        int tm2 = tm0%60;

        return String.format("%d:%02d", tm1, tm2);
    }

    public void onAllClicked() {
        // The filter buttons only swap which list is shown. The selection in deletePlaySourceList
        // is left as it is.
        currentPlaySourceList = allPlaySourceList;
        notifyDataSetChanged();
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
     * For each selected entry: removes it from every list, removes its MediaStore row for mp4 or
     * jpg, or its matching upload tar for any other extension, and then deletes the file itself if
     * it still exists. Afterwards the title count is reset to 0 and the selection is cleared.
     */
    public void onDeleteClicked() {
        for (PlaySource ps : deletePlaySourceList) {
            // Set inside the loop, so it stays unchanged when nothing is selected.
            isListChanged = true;
            allVideoPlaySourceList.remove(ps);
            allPhotoPlaySourceList.remove(ps);
            allPlaySourceList.remove(ps);
            // currentPlaySourceList is one of the three lists already handled above, so this
            // removal normally finds nothing left to remove.
            currentPlaySourceList.remove(ps);

            String _filePath = ps.filePath;
            String ext = _filePath.substring(_filePath.lastIndexOf(".") + 1);
            if(ext.compareToIgnoreCase("mp4") == 0) {
                String[] mMediaProjection = {MediaStore.Video.Media._ID};
                // Matches the DATA column against the exact file path. Only the first matching
                // row's _ID is used for the delete.
                String selection = MediaStore.Video.Media.DATA + " = ?";
                String[] mSelectionArgs = {ps.filePath};

                ContentResolver contentResolver = mContext.getContentResolver();
                Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        mMediaProjection, selection, mSelectionArgs, null);

                // When no MediaStore row matches, only the file deletion further below takes
                // place.
                if (cursor.moveToFirst()) {
                    long _id = cursor.getLong(cursor.getColumnIndex(mMediaProjection[0]));

                    contentResolver.delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, _id), null, null);
                }
                cursor.close();
            }
            else if(ext.compareToIgnoreCase("jpg") == 0) {
                String[] mMediaProjection = {MediaStore.Images.Media._ID};
                String selection = MediaStore.Images.Media.DATA + " = ?";
                String[] mSelectionArgs = {ps.filePath};

                ContentResolver contentResolver = mContext.getContentResolver();
                Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mMediaProjection, selection, mSelectionArgs, null);

                if (cursor.moveToFirst()) {
                    long _id = cursor.getLong(cursor.getColumnIndex(mMediaProjection[0]));

                    contentResolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _id), null, null);
                }
                cursor.close();
            }
            else {
                /* 删除对应的上传 tar 文件 */
                String shortFileName = _filePath.substring(_filePath.lastIndexOf("/") + 1, _filePath.lastIndexOf("."));
                String uploadTarFilePath = StorageUtil.getUploadFolderPath(mContext) + "/" + shortFileName + ".tar";
                File uploadTarFile = new File(uploadTarFilePath);
                if (uploadTarFile.exists()) {
                    uploadTarFile.delete();
                }
            }

            // Runs for every extension, after the MediaStore or tar step. The exists check skips
            // files that the delete above has already removed.
            File file = new File(_filePath);
            if (file.exists()) {
                file.delete();
            }
        }

        // The title is reset before the selection is cleared, matching the empty selection that
        // follows.
        playListDeleteActivity.updateTitle(0);
        deletePlaySourceList.clear();

        notifyDataSetChanged();
    }

    /**
     * Afterwards getCount returns 0 because the current list is null. The loader is unregistered
     * and dropped, and the stored thumbnail results are cleared.
     */
    public void releaseResource() {
        currentPlaySourceList = null;
        allVideoPlaySourceList.clear();
        allPhotoPlaySourceList.clear();
        allPlaySourceList.clear();

        thumbnailInfoLoader.unregisterListener(this);
        thumbnailInfoLoader = null;

        tInfoWrapperList.clear();
    }

    public void setPlayListDeleteViewActivity(PlayListDeleteViewActivity _playListDeleteActivity) {
        playListDeleteActivity = _playListDeleteActivity;
    }

    /**
     * Returns the number of selected entries, the same figure passed to updateTitle.
     */
    public int getDeleteListCount() {
        return deletePlaySourceList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Alternates row types. With three entries, rows 0, 2 and 4 are items and rows 1, 3 and 5
        // are separators.
        if (position%2 == 0)
            return TYPE_ITEM;
        else
            return TYPE_SEPARATOR;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // Each entry takes two rows, an item and a separator, so the row count is twice the size
        // of the current list.
        if (null == currentPlaySourceList)
            return 0;
        else
            return currentPlaySourceList.size()*2;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row position itself, not the PlaySource. getItemId does the same.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both rows of a pair map to the same entry. For example, position 5 gives index 2, the
        // separator after the third item.
        PlaySource playSource = currentPlaySourceList.get(position/2);
        String _filePath = playSource.filePath;
        String ext = _filePath.substring(_filePath.lastIndexOf(".") + 1);

        int type = getItemViewType(position);

        ViewHolder holder;
        // getViewTypeCount returns 2, so a recycled convertView always has the same type as the
        // row. That is why the cast below yields an item holder for item rows.
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == TYPE_ITEM) {
                convertView = mInflater.inflate(R.layout.playlist_cell_delete_container, parent, false);
                holder.mask = convertView.findViewById(R.id.mask);
                holder.ivPick = convertView.findViewById(R.id.ivPick);
                holder.imageView = convertView.findViewById(R.id.imageView);
                holder.resolutionLayout = convertView.findViewById(R.id.resolutionLayout);
                holder.tvResolution = convertView.findViewById(R.id.tvResolution);
                holder.tvDate = convertView.findViewById(R.id.tvDate);
                holder.tvDuration = convertView.findViewById(R.id.tvDuration);
                holder.cloudStateLayout = convertView.findViewById(R.id.cloudStateLayout);
                holder.tvCloudStatus = convertView.findViewById(R.id.tvCloudStatus);
                holder.isSelected = false;
            }
            else {
                convertView = mInflater.inflate(R.layout.playlist_cell_separator, parent, false);
            }

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        if (type == TYPE_ITEM) {
            // Width and height are forced on every bind, so each item fills the screen width at
            // the 16:9 height.
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = itemHeight;
            convertView.setLayoutParams(layoutParams);

            // The picked state is rebuilt from deletePlaySourceList on every bind, so a recycled
            // row does not carry over the previous entry's state.
            if (deletePlaySourceList.contains(playSource)) {
                holder.isSelected = true;
                holder.mask.setVisibility(View.VISIBLE);
                holder.ivPick.setImageResource(R.drawable.ico_picked);
            }
            else {
                holder.isSelected = false;
                holder.mask.setVisibility(View.INVISIBLE);
                holder.ivPick.setImageResource(R.drawable.ico_unpicked);
            }

            // Fields are cleared first, because later steps fill only what is known, such as
            // thumbnail info that has arrived or a matching extension.
            holder.tvResolution.setText("");
            holder.tvDate.setText("");
            holder.tvDuration.setText("");
            holder.imageView.setImageBitmap(null);
            holder.cloudStateLayout.setVisibility(View.GONE);

            // A new listener is set on every bind and captures this row's holder and PlaySource,
            // so a recycled row toggles the entry it currently shows.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.isSelected = !holder.isSelected;

                    if (holder.isSelected) {
                        holder.mask.setVisibility(View.VISIBLE);
                        holder.ivPick.setImageResource(R.drawable.ico_picked);
                        deletePlaySourceList.add(playSource);
                    }
                    else {
                        holder.mask.setVisibility(View.GONE);
                        holder.ivPick.setImageResource(R.drawable.ico_unpicked);
                        deletePlaySourceList.remove(playSource);
                    }

                    // The activity title shows the current selection count after each toggle.
                    playListDeleteActivity.updateTitle(deletePlaySourceList.size());
                }
            });

            int i;
            // The loop ends with i equal to the list size when no thumbnail result for this path
            // has arrived yet. In that case the fields stay blank.
            for (i = 0; i < tInfoWrapperList.size(); ++i) {
                ThumbnailInfoLoader.ThumbnailInfoWrapper tiWrapper = tInfoWrapperList.get(i);
                if (_filePath.compareTo(tiWrapper.filePath) == 0)
                    break;
            }

            if (i < tInfoWrapperList.size()) {
                ThumbnailInfoLoader.ThumbnailInfoWrapper _tiWrapper = tInfoWrapperList.get(i);
                // Video info takes priority over photo info. A wrapper that has neither shows the
                // cloud state layout instead.
                if (_tiWrapper.v360ThumbnailInfo != null) {
                    String startDateString = "", endDateString = "";
                    if (_tiWrapper.v360ThumbnailInfo.dtStart != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd"); //这一句必须用小写，不能用大写
                        startDateString = sdf.format(_tiWrapper.v360ThumbnailInfo.dtStart);
                    }
                    // A missing end date falls back to the start date, so a single date is shown
                    // instead of a range.
                    if (_tiWrapper.v360ThumbnailInfo.dtTill != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd"); //这一句必须用小写，不能用大写
                        endDateString = sdf.format(_tiWrapper.v360ThumbnailInfo.dtTill);
                    }
                    else
                        endDateString = startDateString;

                    if (startDateString.equals(endDateString))
                        holder.tvDate.setText(startDateString);
                    else
                        holder.tvDate.setText(startDateString + " ~ " + endDateString);
                    // The duration is cast to int and formatted as mm:ss. For example, 125 gives 2
                    // minutes and 5 seconds, "02:05". Unlike timeToString, this does not round.
                    int durationInInt = (int) _tiWrapper.v360ThumbnailInfo.duration;
                    int seconds = durationInInt % 60;
                    durationInInt /= 60;
                    int minutes = durationInInt;
                    String timeText = String.format("%02d:%02d", minutes, seconds);
                    holder.tvDuration.setText(timeText);
                    holder.imageView.setImageBitmap(_tiWrapper.v360ThumbnailInfo.thumbnail);
                }
                else if (_tiWrapper.p360ThumbnailInfo != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd"); //这一句必须用小写，不能用大写
                    String takenDateString = sdf.format(_tiWrapper.p360ThumbnailInfo.dtTaken);
                    holder.tvDate.setText(takenDateString);
                    holder.imageView.setImageBitmap(_tiWrapper.p360ThumbnailInfo.thumbnail);
                }
                else {
                    // 没有缩略图信息时显示云状态
                    holder.cloudStateLayout.setVisibility(View.VISIBLE);
                }
            }

            // For mp4 files the resolution label comes from the video height read here. For
            // example, 2160 gives "4K(2160s)".
            if (ext.compareToIgnoreCase("mp4") == 0) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(_filePath);
                int iHeight = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                try { mediaMetadataRetriever.release(); } catch (Exception ignored) { }

                String heightString = heightToString(iHeight);
                holder.tvResolution.setText(heightString);
            }
            else if (ext.compareToIgnoreCase("jpg") == 0) {
                holder.tvResolution.setText(mContext.getString(R.string.PHOTO));
            }
            else if (ext.compareToIgnoreCase("ocf") == 0) {
                // Takes height, duration, start time and job status from the PlaySource fields. A
                // status below ENGINE_DEWARPING shows press4upload, ENGINE_DEWARPING shows
                // inprogress, and WAITING_DOWNLOAD shows ready4download. Any other status leaves
                // tvCloudStatus unchanged.
                PlaySource ps = currentPlaySourceList.get(position/2);
                holder.tvResolution.setText(heightToString(ps.height));
                holder.tvDuration.setText(timeToString(ps.duration));
                holder.tvDate.setText(ps.startTime);
                if (ps.odcJobStatus.status < ODCJobStatus.ODC_JOB_STATUS_ENGINE_DEWARPING)
                    holder.tvCloudStatus.setText(mContext.getResources().getString(R.string.press4upload));
                else if (ps.odcJobStatus.status == ODCJobStatus.ODC_JOB_STATUS_ENGINE_DEWARPING)
                    holder.tvCloudStatus.setText(mContext.getResources().getString(R.string.inprogress));
                else if (ps.odcJobStatus.status == ODCJobStatus.ODC_JOB_STATUS_WAITING_DOWNLOAD)
                    holder.tvCloudStatus.setText(mContext.getResources().getString(R.string.ready4download));
                holder.cloudStateLayout.setVisibility(View.VISIBLE);
            }
            else {
                LogSystem.e(TAG, "getView: this file extension not mp4, jpg, ocf");
            }

            // The resolution layout is shown for every item row, including ones whose label stayed
            // empty.
            holder.resolutionLayout.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Only exact heights have a label. Any other value, such as 720, gives "???".
     */
    public String heightToString(int height) {
        if (1080 == height)
            return "FHD(1080s)";
        else if (1440 == height)
            return "2.5K(1440s)";
        else if (2160 == height)
            return "4K(2160s)";
        else if (2016 == height)
            return "Original";
        else if (1024 == height)
            return "Square_1024";
        else
            return "???";
    }

    @Override
    public void onThumbnailInfoLoaded(ThumbnailInfoLoader.ThumbnailInfoWrapper _tiWrapper) {
        // Stores the result for later binds, then looks up the first entry in the current list
        // with the same path and asks the activity to refresh that cell. The flags mean local
        // video (true, false, false), photo (false, true, false) or cloud video (false, false,
        // true). i is the index in the current list, not the ListView row. When the current filter
        // does not include the path, no cell is refreshed, but getView still uses the stored
        // result.
        tInfoWrapperList.add(_tiWrapper);

        for (int i = 0; i < currentPlaySourceList.size(); ++i) {
            PlaySource ps = currentPlaySourceList.get(i);
            if (ps.filePath.compareTo(_tiWrapper.filePath) == 0) {
                if (_tiWrapper.v360ThumbnailInfo != null) {
                    if (_tiWrapper.isOmiCloudFile) {
                        playListDeleteActivity.updateListCell(false, false, true, _tiWrapper, i);
                    } else {
                        playListDeleteActivity.updateListCell(true, false, false, _tiWrapper, i);
                    }
                } else if (_tiWrapper.p360ThumbnailInfo != null) {
                    playListDeleteActivity.updateListCell(false, true, false, _tiWrapper, i);
                } else {
                    Log.e(TAG, "onThumbnailInfoLoaded: _tiWrapper.v&p360ThumbnailInfo ===== null");
                }
                break;
            }
        }
    }
}
