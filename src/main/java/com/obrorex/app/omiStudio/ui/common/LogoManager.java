package com.obrorex.app.omiStudio.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.log.LogSystem;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The logos drawn on generated videos: the default logo first, then the user's logos. Every logo
 * is kept as a PNG in the "Logo" data folder; user logos stay there across starts.
 */
public class LogoManager {
    private static final String TAG = "LogoManager";
    private static final String DEFAULT_LOGO_FILE = "default.png";
    private static final String USER_LOGO_PREFIX = "logo_";
    // Longest side of a logo bitmap kept in memory
    private static final int MAX_THUMBNAIL_SIZE = 512;

    private static List<LogoInfo> logoInfos;
    private static LogoInfo curLogo;

    public static class LogoInfo {
        private final String imgPath;
        private final boolean defaultLogo;
        private final Bitmap thumbnail;

        LogoInfo(String imgPath, boolean defaultLogo, Bitmap logo) {
            this.imgPath = imgPath;
            this.defaultLogo = defaultLogo;
            int size = Math.max(logo.getWidth(), logo.getHeight());
            if (size > MAX_THUMBNAIL_SIZE) {
                logo = Bitmap.createScaledBitmap(logo, logo.getWidth() * MAX_THUMBNAIL_SIZE / size,
                        logo.getHeight() * MAX_THUMBNAIL_SIZE / size, true);
            }
            this.thumbnail = logo.copy(Bitmap.Config.ARGB_8888, false);
        }

        public boolean isDefaultLogo() {
            return defaultLogo;
        }

        public Bitmap getThumbnail() {
            return thumbnail;
        }

        /**
         * The PNG file of the logo.
         */
        public String getImgPath() {
            return imgPath;
        }
    }

    private static String getLogoFolder() {
        Holder<String> holder = new Holder<String>();
        StorageUtil.getTargetDataPath(AppSystem.getAppContext(), "Logo", 10, holder);
        return holder.get();
    }

    private static boolean savePNG(Bitmap bmp, String path) {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return true;
        } catch (Exception e) {
            LogSystem.e(TAG, "Cannot write logo " + path, e);
            return false;
        }
    }

    private static synchronized void init() {
        if (logoInfos != null) {
            return;
        }
        logoInfos = new ArrayList<LogoInfo>();
        Context ctx = AppSystem.getAppContext();
        String folder = getLogoFolder();

        Bitmap defaultBmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.obrorex_mark);
        String defaultPath = folder + "/" + DEFAULT_LOGO_FILE;
        savePNG(defaultBmp, defaultPath);
        logoInfos.add(new LogoInfo(defaultPath, true, defaultBmp));

        String[] names = new File(folder).list();
        Arrays.sort(names);
        for (String name : names) {
            if (!name.startsWith(USER_LOGO_PREFIX)) {
                continue;
            }
            Bitmap bmp = BitmapFactory.decodeFile(folder + "/" + name);
            if (bmp != null) {
                logoInfos.add(new LogoInfo(folder + "/" + name, false, bmp));
            }
        }
        curLogo = logoInfos.get(0);
    }

    /**
     * All logos, the default ones first.
     */
    public static List<LogoInfo> getLogoInfos() {
        init();
        return logoInfos;
    }

    public static LogoInfo getCurLogo() {
        init();
        return curLogo;
    }

    public static int getCurLogoIndex() {
        init();
        return logoInfos.indexOf(curLogo);
    }

    public static void setCurLogo(LogoInfo logo) {
        init();
        curLogo = logo;
    }

    public static void setCurLogoToDefault() {
        init();
        curLogo = logoInfos.get(0);
    }

    /**
     * Stores the bitmap as a new user logo, appended at the end of the list. Returns null when it
     * cannot be written.
     */
    public static LogoInfo addLogo(Bitmap logo) {
        init();
        String path = getLogoFolder() + "/" + USER_LOGO_PREFIX + System.currentTimeMillis() + ".png";
        if (!savePNG(logo, path)) {
            return null;
        }
        LogoInfo info = new LogoInfo(path, false, logo);
        logoInfos.add(info);
        return info;
    }

    /**
     * Removes a user logo and its file. If it was the current logo, the default one becomes
     * current and is returned; otherwise null.
     */
    public static LogoInfo removeLogo(LogoInfo logo) {
        init();
        logoInfos.remove(logo);
        new File(logo.getImgPath()).delete();
        if (logo == curLogo) {
            curLogo = logoInfos.get(0);
            return curLogo;
        }
        return null;
    }
}
