/*
 * Holds two independent file helpers. One reorders a list of paths by each file's last-modified
 * time. The other copies a file's bytes in 4 KB chunks through plain streams.
 */
package com.obrorex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtil {

    private static class FileInfo4Compare {
        String fullPath;
        long lastModified;
    }

    public static List<String> sortPathListByTime(List<String> srcPathList, final boolean ascending) {

        List<FileInfo4Compare> sourceList = new ArrayList<>();
        for(final String path:srcPathList) {

            FileInfo4Compare fi = new FileInfo4Compare();

            File f = new File(path);
            fi.fullPath = path;
            // File.lastModified returns 0 for a missing or unreadable path, so such entries sort
            // as the oldest.
            fi.lastModified = f.lastModified();

            sourceList.add(fi);
        }

        // Collections.sort is stable, so paths with equal times keep their input order.
        Collections.sort(sourceList, new Comparator<FileInfo4Compare>() {
            @Override
            public int compare(FileInfo4Compare o1, FileInfo4Compare o2) {
                // Descending negates the result, so ascending puts the older time first and descending
                // puts the newer time first.
                int c = Long.compare(o1.lastModified, o2.lastModified);
                return ascending ? c : -c;
            }
        });

        List<String> destPathList = new ArrayList<>();
        for(FileInfo4Compare fi:sourceList) {

            destPathList.add(fi.fullPath);
        }

        return destPathList;
    }

    /**
     * Returns false when an IOException stops the copy, which leaves the target with whatever
     * bytes were already written.
     */
    public static boolean copyFile(String srcPath, String targetPath) {

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(targetPath);

            byte[] buf = new byte[4096];
            int n = 0;

            // The loop stops when read returns -1 at end of file, and each chunk writes only the n
            // bytes actually read.
            while((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            return false;
        } finally {

            // Both streams are closed in finally whether or not the copy failed. Close errors are
            // swallowed, so they never change the returned value.
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
        }
        // True is reached only when opening and the copy loop finished without an IOException.
        return true;
    }
}
