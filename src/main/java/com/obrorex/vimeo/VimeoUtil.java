/*
 * Fetches one Vimeo video's record with an HTTP GET and copies its title, size, availability,
 * privacy, MP4 file links and picture links into an OmiSocialVideo. Both entry points go through
 * fetch(), which fills a fresh object and returns a result code. The caller's video is updated
 * only when that code is non-negative, so a failed or half-parsed reply leaves it untouched.
 * getVideoDetail runs fetch on a single worker thread and posts the outcome to the main looper,
 * where the listener is called unless releaseResource has run. getVideoDetailDirectly blocks its
 * caller instead.
 */
package com.obrorex.vimeo;

import android.os.Handler;
import android.os.Looper;

import com.obrorex.BasicResultCodes;
import com.obrorex.log.LogSystem;
import com.obrorex.omiSocial.OmiSocialVideo;
import com.obrorex.support.http.HttpUtil;
import com.obrorex.util.StrUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a video's details, direct file links and pictures from the Vimeo API
 * (GET {API_URL}/videos/{vimeoId}).
 */
public class VimeoUtil implements BasicResultCodes {
    private static final String TAG = "VimeoUtil";
    // Setting: the API base URL, a Java system property.
    private static final String API_URL = System.getProperty("omi.vimeoApiUrl", "https://api.vimeo.com");
    private static final String ACCESS_TOKEN = "YOUR_VIMEO_ACCESS_TOKEN";

    public interface VimeoGeneralListener {
        void onComplete(int result, OmiSocialVideo video);
    }

    /**
     * One thread, so requests run one at a time in the order they were submitted, and a slow
     * request delays the ones queued after it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile because it is read in the runnable posted to the main thread and may be written
     * from another thread.
     */
    private volatile boolean released = false;

    /**
     * Stops the worker; results still pending are not delivered.
     */
    public void releaseResource() {
        // Set before the shutdown so that a result already posted to the main handler is dropped
        // when it runs.
        released = true;
        // shutdownNow discards requests that have not started and interrupts the one that is
        // running.
        executor.shutdownNow();
    }

    /**
     * Fetches on a worker thread; the listener is called on the main thread, after the details are
     * copied into video.
     */
    public void getVideoDetail(final OmiSocialVideo video, final VimeoGeneralListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The worker fills this object, never the caller's; the copy into video happens on
                // the main thread.
                final OmiSocialVideo fetched = new OmiSocialVideo();
                final int result = fetch(video.vimeoId, fetched);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After release the listener is not called at all, not even with an error
                        // code.
                        if (released)
                            return;
                        if (result >= 0) {
                            video.copyVimeoInfo(fetched);
                        }
                        // Called for every result; video is left unchanged when the code is
                        // negative.
                        listener.onComplete(result, video);
                    }
                });
            }
        });
    }

    /**
     * Fetches on the calling thread; returns a negative code on error.
     */
    public int getVideoDetailDirectly(OmiSocialVideo video) {
        OmiSocialVideo fetched = new OmiSocialVideo();
        int result = fetch(video.vimeoId, fetched);
        if (result >= 0) {
            video.copyVimeoInfo(fetched);
        }
        return result;
    }

    /**
     * A video that is gone (404) or hidden from the app (403) is reported as private.
     */
    private int fetch(String vimeoId, OmiSocialVideo out) {
        // A null or empty id fails at once, without a request.
        if (!StrUtil.isValid(vimeoId))
            return ERR_ILLEGAL_PARAMETERS;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(API_URL + "/videos/" + vimeoId).openConnection();
            // A connect or read that exceeds its 15 s limit throws, and the general catch below
            // turns that into ERR_NETWORK_UNREACHABLE.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Authorization", "bearer " + ACCESS_TOKEN);
            conn.setRequestProperty("Accept", "application/vnd.vimeo.*+json;version=3.4");
            int responseCode = conn.getResponseCode();
            // Only these two flags are set; the rest of out keeps its defaults.
            if (responseCode == 404 || responseCode == 403) {
                out.isPrivateVideo = true;
                out.isAvailable = false;
                return GENERAL_OK;
            }
            if (responseCode != 200) {
                LogSystem.e(TAG, "Video " + vimeoId + ": HTTP " + responseCode);
                return ERR_NETWORK_UNKNOWN;
            }
            parse(new JSONObject(HttpUtil.readAllResult(conn.getInputStream())), out);
            return GENERAL_OK;
        } catch (org.json.JSONException e) {
            LogSystem.e(TAG, "Video " + vimeoId + ": unexpected reply", e);
            return ERR_GENERAL_INCONSIST;
        } catch (Exception e) {
            LogSystem.e(TAG, "Video " + vimeoId + ": " + e);
            return ERR_NETWORK_UNREACHABLE;
        } finally {
            // conn stays null only if building or opening the URL threw; on every other path,
            // including the 403/404 and error returns, the connection is closed.
            if (conn != null)
                conn.disconnect();
        }
    }

    private static void parse(JSONObject json, OmiSocialVideo out) throws org.json.JSONException {
        // optString and optInt give an empty string and 0 for missing keys, so absent fields do
        // not fail the parse.
        out.title = json.optString("name");
        out.videoWidth = json.optInt("width");
        out.videoHeight = json.optInt("height");
        out.isAvailable = "available".equals(json.optString("status"));
        // privacy is required: getJSONObject throws when it is missing.
        String view = json.getJSONObject("privacy").optString("view");
        // Only these three view values count as public; any other value, including an empty one,
        // marks the video private.
        out.isPrivateVideo = !(view.equals("anybody") || view.equals("unlisted") || view.equals("disable"));

        // Progressive MP4 files (no HLS), one per height, sorted by ascending height.
        JSONArray files = json.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            // Skips entries not typed video/mp4, entries whose quality is hls, and entries without
            // a link.
            if (!"video/mp4".equals(f.optString("type")) || "hls".equals(f.optString("quality"))
                    || !StrUtil.isValid(f.optString("link")))
                continue;
            OmiSocialVideo.LinkInfo link = toLinkInfo(f);
            // Keeps the first entry for each height in reply order: heights 720, 360, 720 keep the
            // first 720 and the 360, which the sort then orders as 360, 720.
            boolean sameHeight = false;
            for (OmiSocialVideo.LinkInfo l : out.linkList)
                sameHeight |= l.height == link.height;
            if (!sameHeight)
                out.linkList.add(link);
        }
        Collections.sort(out.linkList, new Comparator<OmiSocialVideo.LinkInfo>() {
            @Override
            public int compare(OmiSocialVideo.LinkInfo a, OmiSocialVideo.LinkInfo b) {
                return a.height - b.height;
            }
        });
        // With no usable MP4 the video counts as unavailable, even when its status was available.
        if (out.linkList.size() == 0)
            out.isAvailable = false;

        JSONObject pictures = json.optJSONObject("pictures");
        JSONArray sizes = pictures == null ? null : pictures.optJSONArray("sizes");
        // Picture sizes are appended in reply order with no filtering; a missing pictures object
        // or sizes array adds none.
        for (int i = 0; sizes != null && i < sizes.length(); i++) {
            out.thumbsList.add(toLinkInfo(sizes.getJSONObject(i)));
        }
    }

    private static OmiSocialVideo.LinkInfo toLinkInfo(JSONObject o) {
        OmiSocialVideo.LinkInfo link = new OmiSocialVideo.LinkInfo();
        link.link = o.optString("link");
        link.width = o.optInt("width");
        link.height = o.optInt("height");
        return link;
    }
}
