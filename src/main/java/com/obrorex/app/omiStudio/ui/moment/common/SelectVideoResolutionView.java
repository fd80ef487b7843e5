/*
 * Offers 1080P, 1440P and 2160P output, each labelled with an estimated generation time, plus a
 * save-by-merge option when useForSave is set. Options above the device's supported recording
 * height are greyed out and disabled. The save option is greyed out unless a decoder for a bundled
 * 2016×2016 test video can be created and configured. That check copies the test file to storage
 * once and probes it synchronously with MediaExtractor and MediaCodec during construction.
 */
package com.obrorex.app.omiStudio.ui.moment.common;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SelectVideoResolutionView extends RelativeLayout {
    /**
     * duration is passed to each generation-time estimate; useForSave switches the description
     * text and shows or hides the save row.
     */
    public SelectVideoResolutionView(Context context, double duration, boolean useForSave) {
        super(context);
        initView(duration, useForSave);
    }

    TextView tvSR1080P;
    TextView tvSR1440P;
    TextView tvSR2160P;
    TextView tvSave;
    TextView hintSave;

    private void initView(double duration, boolean useForSave) {
        // Inflated without a parent, wired up, then added as this view's only child at the end of
        // initView.
        View container = inflate(getContext(), R.layout.view_select_video_resolution, null);

        if (useForSave) {
            TextView tvSRDescription = (TextView) container.findViewById(R.id.tvSRDescription);
            tvSRDescription.setText(getResources().getString(R.string.selectResolutionSaveDescription));
        }

        tvSR1080P = (TextView) container.findViewById(R.id.tvSR1080P);
        tvSR1440P = (TextView) container.findViewById(R.id.tvSR1440P);
        tvSR2160P = (TextView) container.findViewById(R.id.tvSR2160P);
        tvSave = (TextView) container.findViewById(R.id.tvSave);
        hintSave = (TextView) container.findViewById(R.id.hintSave);
        View layoutSave = container.findViewById(R.id.layoutSave);

        //region 1080P
        int generateTime1080P = GenVideoTimeUtil.measureGenerateTime(duration, GenVideoTimeUtil.VIDEO_SIZE.SIZE_1080P);
        // The localized format receives the integer estimate from measureGenerateTime.
        String title1080P = String.format(getResources().getString(R.string.selectResolution1080P), generateTime1080P);
        tvSR1080P.setText(title1080P);//1920×1080P
        //endregion

        //region 1440P
        int generateTime1440P = GenVideoTimeUtil.measureGenerateTime(duration, GenVideoTimeUtil.VIDEO_SIZE.SIZE_1440P);
        String title1440P = String.format(getResources().getString(R.string.selectResolution1440P), generateTime1440P);
        tvSR1440P.setText(title1440P);//2560×1440P
        //endregion

        //region 2160P
        int generateTime2160P = GenVideoTimeUtil.measureGenerateTime(duration, GenVideoTimeUtil.VIDEO_SIZE.SIZE_4K);
        String title2160P = String.format(getResources().getString(R.string.selectResolution2160P), generateTime2160P);
        tvSR2160P.setText(title2160P);//3840×2160P
        //endregion

        if (useForSave) {
            //region 保存by合并
            int generateTimeSave = GenVideoTimeUtil.measureGenerateTime(duration, GenVideoTimeUtil.VIDEO_SIZE.MERGE);
            String titleSave = String.format(getResources().getString(R.string.selectSave), generateTimeSave);
            tvSave.setText(titleSave);
            //endregion
        } else {
            container.findViewById(R.id.seperator4Save).setVisibility(View.GONE);
            container.findViewById(R.id.layoutSave).setVisibility(View.GONE);
        }


        // The checks cascade: a height of 1440 disables only 2160P, while a height of 720 disables
        // all three options.
        int recordingHeight = AppSystem.getSupportedRecordingHeight();
        if (recordingHeight < 2160) {
            tvSR2160P.setTextColor(0xFF808080);
            tvSR2160P.setEnabled(false);
        }
        if (recordingHeight < 1440) {
            tvSR1440P.setTextColor(0xFF808080);
            tvSR1440P.setEnabled(false);
        }
        if (recordingHeight < 1080) {
            tvSR1080P.setTextColor(0xFF808080);
            tvSR1080P.setEnabled(false);
        }


        //----------------------------------------------
//		保存到手机需要2016×2016视频，检查当前机器是否支持打开该视频
//		解码2016视频，若支持则开放保存功能，否则置灰按钮不予支持
        if (useForSave) {
            // The file copy and decoder probe run here on the constructing thread.
            if (!SelectVideoResolutionView.is2016x2016Playable()) {
                tvSave.setTextColor(0xFF808080);
                hintSave.setTextColor(0xFF808080);
                // The whole save row is disabled, not just its label.
                layoutSave.setEnabled(false);
            }
        }
        //----------------------------------------------

        addView(container);
    }


    //--------------------------------------------------
//	保存到手机需要2016×2016视频，检查当前机器是否支持打开该视频
//	解码2016视频，若支持则开放保存功能，否则置灰按钮不予支持

    private static void prepare2016x2016TestMp4(String targetFilePath) {

        // An existing file is reused as it is, whatever its size; otherwise the raw resource is
        // copied in 1 KB chunks. IO errors are swallowed, and both streams are closed separately
        // so one failed close does not skip the other.
        File f = new File(targetFilePath);

        if (f.exists()) {

            return;

        }

        InputStream is = null;

        FileOutputStream fos = null;

        try {

            is = AppSystem.getAppContext().getResources().openRawResource(R.raw._2016x2016_play_test);

            fos = new FileOutputStream(f);

            byte[] buffer = new byte[1024];

            int len = 0;

            // read returns −1 at end of stream, which ends the loop.
            while ((len = is.read(buffer)) > 0) {

                fos.write(buffer, 0, len);

            }

        } catch (IOException e) {

        } finally {

            if (is != null) {

                try {

                    is.close();

                } catch (IOException e) {

                }

            }

            if (fos != null) {

                try {

                    fos.close();

                } catch (IOException e) {

                }

            }

        }

    }

    /**
     * Resolves the "Preload" data path, makes sure the test file is there, and probes its first
     * video track. It returns true once a decoder for that MIME type is created and configured,
     * and false if there is no video track or any step throws.
     */
    private static boolean is2016x2016Playable() {
        Holder<String> holderOutPath = new Holder<String>();
        StorageUtil.getTargetDataPath(AppSystem.getAppContext(), "Preload", 4096, holderOutPath);
        String videoPath = holderOutPath.get() + "/_2016x2016_PlayTest.mp4";//TODO:需要优化
        SelectVideoResolutionView.prepare2016x2016TestMp4(videoPath);
        try {

            MediaExtractor extractor = new MediaExtractor();

            extractor.setDataSource(videoPath);

            for (int i = 0; i < extractor.getTrackCount(); i++) {

                MediaFormat format = extractor.getTrackFormat(i);

                String mime = format.getString(MediaFormat.KEY_MIME);

                // Only the first video track is probed; the method returns as soon as that track
                // passes.
                if (mime.startsWith("video/")) {

                    extractor.selectTrack(i);

                    MediaCodec decoder = MediaCodec.createDecoderByType(mime);

                    try {
                        // With no surface and no crypto, and flags 0 meaning decoder mode,
                        // configure throws if the device cannot handle the track's format, which
                        // is the point of this test.
                        decoder.configure(format, null, null, 0);

                        // The decoder is configured only to test support, then reset and released.
                        decoder.reset();
                    } finally {
                        decoder.release();
                    }

                    return true;

                }

            }

        } catch (Exception e) {

            return false;

        }

        return false;
    }
    //--------------------------------------------------
}
