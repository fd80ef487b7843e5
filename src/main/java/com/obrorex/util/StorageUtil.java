/*
 * Chooses and lists app storage directories across the non-null external volumes the app can see:
 * media folders for movies and pictures, per-subdirectory data folders, and cache folders. Each
 * volume becomes a path paired with its free bytes. getTargetPath picks one of these, preferring
 * the directory it last stored in SharedPreferences under a per-kind key while that one still has
 * room, and creates it. Cache helpers instead take the volume with the most free space. The naming
 * helpers probe the chosen movie folder and the omiCloud data folder to build a name that is free
 * in both, and the listing helpers flatten directory contents into full paths.
 */
package com.obrorex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil implements BasicResultCodes {

    private final static String TAG = "Storage";

    /**
     * Returns the text after the last '/'. When there is no slash, lastIndexOf gives -1, the
     * substring starts at 0 and the whole string comes back.
     */
    public static String getFilename(String fullPath) {

        return fullPath.substring(fullPath.lastIndexOf('/') + 1);
    }

    /**
     * Bytes available to the app on the filesystem holding path, as reported by StatFs.
     */
    public static long getFreeSpace(String path) {

        return new StatFs(path).getAvailableBytes();
    }

    /**
     * Returns the lexicographically greatest entry name among all readable directories, or null
     * when none has entries. Starting from the empty string lets any non-empty name win the first
     * comparison.
     */
    private static String getLastFilename(List<String> dirs) {

        String last = "";

        for(String dir:dirs) {

            File dirFile = new File(dir);
            if(dirFile.exists() && dirFile.canRead()) {
                String[] items = dirFile.list();
                for(String item:items) {
                    if(item.compareTo(last) > 0) {
                        last = item;
                    }
                }
            }
        }

        if(last.length() == 0) {
            last = null;
        }

        return last;
    }

    /**
     * Flattens the entries of each existing, readable directory into dir/name paths in directory
     * order. Missing or unreadable directories contribute nothing.
     */
    private static List<String> getAllFilePaths(List<String> dirs) {

        List<String> paths = new ArrayList<String>();

        for(String dir:dirs) {

            File dirFile = new File(dir);
            if(dirFile.exists() && dirFile.canRead()) {
                String[] items = dirFile.list();
                for(String item:items) {
                    paths.add(dir + "/" + item);
                }
            }
        }

        return paths;
    }

    /**
     * One candidate directory, with the free bytes measured on its volume when the list was built.
     */
    private static class PathPair {
        String path;
        long freeSpace;
    }

    /**
     * Preference keys remembering the last chosen video and photo folders. Data folders use the
     * base key plus the subdirectory name.
     */
    private static final String LAST_TARGET_VIDEO_DIR_KEY = "com.obrorex.mysight360.lastTargetVideoDir";
    private static final String LAST_TARGET_PHOTO_DIR_KEY = "com.obrorex.mysight360.lastTargetPhotoDir";

    private static final String LAST_TARGET_DIR_KEY_BASE = "com.obrorex.mysight360.dir.";

    /**
     * Cuts everything from the first "/Android" onward, so /storage/emulated/0/Android/media/pkg
     * becomes the volume root /storage/emulated/0. The path must contain "/Android".
     */
    private final static String privateToMountPath(String path) {

        return path.substring(0, path.indexOf("/Android"));
    }

    // Picks the remembered directory if it still has enough space, else the first one that fits;
    // returns 0 when a fitting directory was found, 1 when falling back to the one with most free space.
    private static int getTargetPath(Context context, List<PathPair> srcPaths, int sizeInMB, String prefKey, Holder<String> dir) {

        // Mode 0 is MODE_PRIVATE.
        final SharedPreferences pref = context.getSharedPreferences("MySight360", 0);
        final String lastTarget = pref.getString(prefKey, "");

        PathPair fitize = null, largest = null;

        // The 1024l keeps the multiplication in long. For 4096 MB this gives 4294967296 bytes,
        // which int arithmetic would wrap to 0.
        long targetSize = sizeInMB * 1024l * 1024;

        for(PathPair pp:srcPaths) {

            // The first fitting directory is kept as a fallback. The remembered directory replaces
            // it as soon as it is seen to fit, and the loop stops there.
            if(pp.freeSpace >= targetSize) {

                if(fitize == null) {
                    fitize = pp;
                }

                if(pp.path.equals(lastTarget)) {
                    fitize = pp;
                    break;
                }
            }

            // largest tracks the most free space among the directories visited so far and is used
            // only when nothing fits.
            if(largest == null) {
                largest = pp;
            }

            if(pp.freeSpace > largest.freeSpace) {
                largest = pp;
            }
        }

        if(fitize != null) {

            // The preference is rewritten only when the choice changed, and commit writes it
            // synchronously.
            if (!fitize.path.equals(lastTarget)) {

                SharedPreferences.Editor edit = pref.edit();
                edit.putString(prefKey, fitize.path);
                edit.commit();
            }

            // mkdirs creates the chosen directory and any missing parents before the path is
            // handed back. An existing directory is left as is.
            File mediaDirFile = new File(fitize.path);
            mediaDirFile.mkdirs();

            dir.set(fitize.path);

            return 0;
        }

        // No directory has enough room, so the one with the most free bytes is returned with
        // result 1, letting callers tell that it may not fit.
        File mediaDirFile = new File(largest.path);
        mediaDirFile.mkdirs();

        dir.set(largest.path);

        return 1;
    }

    /**
     * Builds candidates from getExternalMediaDirs. On emulated storage the path is moved to the
     * shared Movies or Pictures folder named after the app. On other volumes the app's own media
     * directory is used unchanged. Free space is measured on the raw directory before the path is
     * rewritten.
     */
    private static int getTargetMediaPath44(Context context, boolean video, int sizeInMB, Holder<String> dir) {

        String prefKey = video ? LAST_TARGET_VIDEO_DIR_KEY:LAST_TARGET_PHOTO_DIR_KEY;

        String appName = context.getString(R.string.app_name);
        String secondPath = (video ? Environment.DIRECTORY_MOVIES:Environment.DIRECTORY_PICTURES) + '/' + appName;

        List<PathPair> srcPaths = new ArrayList<PathPair>();

        for(File f: context.getExternalMediaDirs()) {

            if(f != null) {

                PathPair pp = new PathPair();

                String rawPath = f.getPath();

                pp.freeSpace = getFreeSpace(rawPath);

                if (Environment.isExternalStorageEmulated(f)) {

                    pp.path = privateToMountPath(rawPath);
                    pp.path += '/' + secondPath;
                } else {
                    pp.path = rawPath;
                }

                srcPaths.add(pp);
            }
        }

        return getTargetPath(context, srcPaths, sizeInMB, prefKey, dir);
    }

    /**
     * Both SDK branches delegate to getTargetMediaPath44 with the same arguments.
     */
    public static int getTargetMediaPath(Context context, boolean video, int sizeInMB, Holder<String> dir) {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            return getTargetMediaPath44(context, video, sizeInMB, dir);
        }

        return getTargetMediaPath44(context, video, sizeInMB, dir);
    }

    /**
     * Lists three directories for each media volume: the shared Movies and Pictures app folders
     * under the volume root, and the raw media directory. Files placed by getTargetMediaPath on
     * either kind of volume therefore appear here.
     */
    public static List<String> getAllMediaFilePaths(Context context) {

        List<String> dirs = new ArrayList<String>();

        final String appName = context.getString(R.string.app_name);

        for (File f : context.getExternalMediaDirs()) {
            if (f != null) {

                String rawPath = f.getPath();

                String phonePath = privateToMountPath(rawPath);

                dirs.add(phonePath + "/" + Environment.DIRECTORY_MOVIES + '/' + appName);
                dirs.add(phonePath + "/" + Environment.DIRECTORY_PICTURES + '/' + appName);

                dirs.add(rawPath);
            }
        }

        return getAllFilePaths(dirs);
    }

    /**
     * Strips the extension and the four characters before it, so "clip1234.MP4" becomes "clip". It
     * then appends a resolution tag: 1080 gives _1080P, 1440 gives _1440P, 2160 gives _4K, and any
     * other value gives _square.
     */
    public static String getNextFileName(Context ctx, String srcFile, int pixel) {

        String hwStr = pixel == 1080 ? "_1080P" : (pixel == 1440 ? "_1440P" : (pixel == 2160 ? "_4K" : "_square"));

        srcFile = srcFile.substring(0, srcFile.lastIndexOf(".") - 4) + hwStr;

        String path;

        int i = 0;
        boolean filenameCollision = false, hasOmciCollision = false;
        // Each check returns true when its candidate file is absent, so the loop runs until index
        // i-1 is free in both folders. For example, if the plain name and -1 are taken and -2 is
        // free, i ends at 3 and the result is name-2.
        do {

            filenameCollision = checkFilePathInMovies(ctx, srcFile, i);
            hasOmciCollision = checkFilePathInOmiCloud(ctx, srcFile, i);

            i++;
        } while(!filenameCollision || !hasOmciCollision);

        if(i > 1) {
            path = String.format("%s-%d", srcFile, i - 1);
        } else {
            path = srcFile;
        }

        return path;
    }

    /**
     * Builds the base from the camera file name without its extension, or from "story_" plus the
     * capture date as yyyyMMdd. It then resolves a free -N suffix the same way as the other
     * overload.
     */
    public static String getNextFileName(Context ctx, SrcMedia sm, int pixel, boolean useCameraName) {

        String hwStr = pixel == 1080 ? "_1080P" : (pixel == 1440 ? "_1440P" : (pixel == 2160 ? "_4K" : "_square"));

        String srcFile;
        if(useCameraName) {
            srcFile = sm.cameraMedia.getName();
            srcFile = srcFile.substring(0, srcFile.lastIndexOf("."));
            srcFile += hwStr;
        } else {

            srcFile = "story_" + new SimpleDateFormat("yyyyMMdd").format(sm.cameraMedia.getTime());
            srcFile += hwStr;
        }

        int i = 0;
        boolean filenameCollision = false, hasOmciCollision = false;
        String path;
        do {

            filenameCollision = checkFilePathInMovies(ctx, srcFile, i);
            hasOmciCollision = checkFilePathInOmiCloud(ctx, srcFile, i);

            i++;

        } while(!filenameCollision || !hasOmciCollision);

        if(i > 1) {
            path = String.format("%s-%d", srcFile, i - 1);
        } else {
            path = srcFile;
        }

        return path;
    }

    /**
     * True when dir/srcFile[-index].MP4 does not exist in the movie folder that getTargetMediaPath
     * picks for a 4096 MB video. That call can also create the folder and update the stored
     * preference.
     */
    private static boolean checkFilePathInMovies(Context ctx, String srcFile, int index) {

        Holder<String> dir = new Holder<>();

        getTargetMediaPath(ctx, true, 4 * 1024, dir);

        String fileFullPath = dir.get() + '/' + srcFile;

        if(index > 0) {
            fileFullPath = String.format("%s-%d", fileFullPath, index);
        }

        fileFullPath += ".MP4";

        File f = new File(fileFullPath);
        return !f.exists();
    }

    /**
     * Runs the same test against the omiCloud data folder, using the .ocf extension.
     */
    private static boolean checkFilePathInOmiCloud(Context ctx, String srcFile, int index) {

        String fileFullPath = getOmiCloudFolderPath(ctx) + '/' + srcFile;
        if(index > 0) {

            fileFullPath = String.format("%s-%d", fileFullPath, index);
        }

        fileFullPath += ".ocf";

        File f = new File(fileFullPath);
        return !f.exists();
    }

    /**
     * Wraps each non-null external files directory for subDir with its current free space. These
     * are the candidates for the data-folder helpers.
     */
    private static List<PathPair> getAllDataPathPairs(Context context, String subDir) {

        List<PathPair> psList = new ArrayList<PathPair>();

        for(File f:context.getExternalFilesDirs(subDir)) {
            if(f != null) {

                PathPair ps = new PathPair();

                ps.path = f.getPath();

                ps.freeSpace = getFreeSpace(ps.path);

                psList.add(ps);
            }
        }

        return psList;
    }

    private static List<String> PathPairsToPaths(List<PathPair> psList) {

        List<String> paths = new ArrayList<String>();

        for(PathPair ps:psList) {
            paths.add(ps.path);
        }

        return paths;
    }

    /**
     * The upload, omiCloud and temp getters ask for 4096 MB and return the chosen folder whether
     * the selection result is 0 or 1.
     */
    public static String getUploadFolderPath(Context ctx) {

        Holder<String> bp = new Holder<String>();

        getTargetDataPath(ctx, "upload", 4 * 1024, bp);

        return bp.get();
    }

    public static String getOmiCloudFolderPath(Context ctx) {

        Holder<String> bp = new Holder<String>();

        getTargetDataPath(ctx, "omiCloud", 4 * 1024, bp);

        return bp.get();
    }

    /**
     * Lists only the currently selected omiCloud folder, not omiCloud folders on other volumes.
     */
    public static List<String> getAllOmiCloudFilesPath(Context ctx) {

        Holder<String> bp = new Holder<String>();

        getTargetDataPath(ctx, "omiCloud", 4 * 1024, bp);

        List<String> folders = new ArrayList<String>();
        folders.add(bp.get());

        return getAllFilePaths(folders);
    }

    public static String getTempFolderPath(Context ctx) {

        Holder<String> bp = new Holder<String>();

        getTargetDataPath(ctx, "temp", 4 * 1024, bp);

        return bp.get();
    }

    /**
     * Likewise lists only the selected thumbnail folder.
     */
    public static List<String> getAllThumbnailFilePaths(Context ctx) {

        Holder<String> bp = new Holder<String>();

        getTargetDataPath(ctx, "thumbnail", 4 * 1024, bp);

        List<String> folders = new ArrayList<String>();
        folders.add(bp.get());

        return getAllFilePaths(folders);
    }

    /**
     * Searches subDir on every external files volume, not just the selected one.
     */
    public static String getLastDataFilename(Context context, String subDir) {

        return getLastFilename(PathPairsToPaths(getAllDataPathPairs(context, subDir)));
    }

    public static List<String> getAllDataFilePaths(Context context, String subDir) {

        return getAllFilePaths(PathPairsToPaths(getAllDataPathPairs(context, subDir)));
    }

    /**
     * Makes the same selection as getTargetDataPath, then appends fileName to the chosen
     * directory. The directory is created, but the file is not.
     */
    public static int getTargetDataFilePath(Context context, String subDir, String fileName, int sizeInMB, Holder<String> filePath) {

        int result = StorageUtil.getTargetPath(context, getAllDataPathPairs(context, subDir), sizeInMB, LAST_TARGET_DIR_KEY_BASE + subDir, filePath);

        filePath.set(filePath.get() + '/' + fileName);

        return result;
    }

    public static int getTargetDataPath(Context context, String subDir, int sizeInMB, Holder<String> filePath) {

        return getTargetPath(context, getAllDataPathPairs(context, subDir), sizeInMB, LAST_TARGET_DIR_KEY_BASE + subDir, filePath);
    }

    private static List<PathPair> getAllCachePathPairs(Context context) {

        List<PathPair> psList = new ArrayList<PathPair>();

        for(File f:context.getExternalCacheDirs()) {
            if(f != null) {

                PathPair ps = new PathPair();

                ps.path = f.getPath();

                ps.freeSpace = getFreeSpace(ps.path);

                psList.add(ps);
            }
        }

        return psList;
    }

    /**
     * Ignores the remembered preference and takes the cache volume with the most free space,
     * creating subDir there. Returns 0 when that volume has sizeInMB free, otherwise 1.
     */
    public static int getCachePath(Context context, String subDir, int sizeInMB, Holder<String> filePath) {

        List<PathPair> ps = getAllCachePathPairs(context);

        PathPair largest = null;

        for(PathPair p:ps) {

            if(largest == null) {

                largest = p;
            } else if(p.freeSpace > largest.freeSpace) {

                largest = p;
            }
        }

        String path = largest.path + '/' + subDir;

        File f = new File(path);
        f.mkdirs();

        filePath.set(path);

        return largest.freeSpace >= sizeInMB*1024L*1024 ? 0 : 1;
    }

    /**
     * Returns 0 with the existing path when fileName is found under subDir on any cache volume,
     * checked in volume order. Otherwise it points filePath at a new location on the roomiest
     * volume and returns 101 when that volume has enough space, or -7 when it does not.
     */
    public static int lookForCacheFile(Context context, String subDir, String fileName, int sizeInMB, Holder<String> filePath) {

        List<PathPair> pps = getAllCachePathPairs(context);

        for(PathPair pp:pps) {

            String path = pp.path + '/' + subDir + '/' + fileName;

            File f = new File(path);

            if(f.exists()) {

                filePath.set(path);

                return 0;
            }
        }

        int result = getCachePath(context, subDir, sizeInMB, filePath) == 0 ? 101 : -7;

        filePath.set(filePath.get() + '/' + fileName);

        return result;
    }

    /**
     * Returns the greatest entry name in subDir across all cache volumes, or null if there are
     * none.
     */
    public static String getLastCacheFilename(Context context, String subDir) {

        List<String> dirs = new ArrayList<String>();

        List<PathPair> cacheFilesPairs = getAllCachePathPairs(context);
        for(PathPair pp:cacheFilesPairs) {

            String dir = pp.path + '/' + subDir;
            dirs.add(dir);
        }

        return getLastFilename(dirs);
    }

    /**
     * Deletes each entry directly inside subDir on every cache volume. File.delete fails on
     * non-empty subdirectories, and all failures are ignored, so the result is always 0.
     */
    public static int removeAllCacheFiles(Context context, String subDir) {

        List<PathPair> cacheFilesPairs = getAllCachePathPairs(context);
        for(PathPair pp:cacheFilesPairs) {

            String dir = pp.path + '/' + subDir;

            File dirFile = new File(dir);
            if(!dirFile.exists()) {
                continue;
            }

            for(String filename:dirFile.list()) {
                new File(dirFile, filename).delete();
            }
        }

        return 0;
    }
}
