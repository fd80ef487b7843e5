/*
 * Feeds camera frames into a 360 dewarp renderer and pairs each frame with a rotation matrix
 * chosen from timestamped attitude samples. start() picks the source by camera mode and arms a
 * watchdog timer that each received frame re-arms. In photo mode the source is the HTTP JPEG
 * receiver; otherwise it is an RTSP stream. The instance lock guards the attitude sample list and
 * the count of pending HLS conversions.
 */
package com.obrorex.app.omiStudio.ui.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.app.omiStudio.ui.util.GL360DewarpRender;
import com.obrorex.stream.RtspStream;
import com.obrorex.support._360.MS360CircleInfo;
import com.obrorex.support._360.MS360Geometry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamManager implements CameraDefines,RtspStream.RtspStreamListener,HLSReceiver.HLSReceiverListener{
    public interface StreamManagerListener{
        public void receiveStreamTimeout();
    }

    /**
     * Cap on the attitude sample list; EYE_DELAY_MS is added to each sample's time before it is
     * matched against frame timestamps.
     */
    static final int QUEUE_Q_DATA_COUNT = 100;
    static final int EYE_DELAY_MS = 145;

    boolean receivingRtsp;
    boolean isStarted;
    Camera camera;
    GL360DewarpRender gl360Render;
    HLSReceiver hlsReceiver;

    /**
     * Attitude samples in arrival order, trimmed from the front when the cap is reached and when a
     * lookup moves past older samples.
     */
    ArrayList<QData> qDatas;
    Handler mainHandler;
    Timer streamCheckTimer = null;
    MS360CircleInfo circleInfo = null;

    int queuecount = 0;
    int openStreamRetryCount = 0;
    boolean needCheckingStreamFailed = true;

    public StreamManagerListener listener = null;

    int dewarpWidth,dewarpHeight;

    public StreamManager(Camera camera,GL360DewarpRender gl360View) {
        this.camera = camera;
        gl360Render = gl360View;
        isStarted = false;
        mainHandler = new Handler(Looper.getMainLooper());
        hlsReceiver = new HLSReceiver(this);
        qDatas = new ArrayList<>();
        dewarpWidth = AppSystem.getSuggestPreviewDewarpWidth();
        dewarpHeight = AppSystem.getSuggestPreviewDewarpHeight();
        circleInfo = new MS360CircleInfo();
        circleInfo.centerX = camera.getPreviewCenterX();
        circleInfo.centerY = camera.getPreviewCenterY();
        circleInfo.radius = camera.getPreviewCenterRadious();
        // Pool of 5 to 10 threads with a one-second idle timeout that also applies to core
        // threads. It is fed by the static ten-slot queue shared by all instances.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 10, 1L, TimeUnit.SECONDS, DEFAULT_WORK_QUEUE, DEFAULT_THREAD_FACTORY);
        pool.allowCoreThreadTimeOut(true);
        dewarpExecutor = pool;
        System.currentTimeMillis();
    }

    public void releaseResource(){
        stop();
        listener = null;
    }

    public void start(){
        if(isStarted){
            return;
        }
        isStarted = true;
        // receivingRtsp records which source was started, so stop() shuts down that same source.
        if(camera.getCameraMode() == ST_CAMERA_MODE.ST_CAMERA_MODE_PHOTO){
            receivingRtsp = false;
            hlsReceiver.start();
        }else {
            receivingRtsp = true;
            RtspStream.startRtspStream(camera.getRtspPath(), this);
        }
        startStreamCheckTimer();
    }

    public void stop(){
        if(!isStarted){
            return;
        }
        isStarted = false;
        if(streamCheckTimer != null){
            streamCheckTimer.cancel();
            streamCheckTimer = null;
        }
        if(receivingRtsp){
            RtspStream.stopRtspStream();
        }else{
            hlsReceiver.stop();
        }
    }

    /**
     * Watchdog that fires 3000 ms after it was last armed. The first three expiries without a
     * frame restart the stream, and start() re-arms the timer. The fourth calls
     * receiveStreamTimeout and arms nothing further. Each frame resets the retry count to zero.
     */
    void startStreamCheckTimer(){
        if(streamCheckTimer != null){
            streamCheckTimer.cancel();
        }

        streamCheckTimer = new Timer();
        streamCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The check is posted to the main looper, the same thread where frame callbacks
                // re-arm the timer.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!isStarted){ //force to stop
                            return;
                        }
                        openStreamRetryCount++;
                        if(openStreamRetryCount <= 3){
                            stop();
                            start();
                        }else{
                            if(listener != null){
                                listener.receiveStreamTimeout();
                            }
                        }
                    }
                });
            }
        },3000);
    }

    public void setNeedCheckingStreamFailed(boolean needCheckingStreamFailed) {
        this.needCheckingStreamFailed = needCheckingStreamFailed;
    }

    public void updateQurternionsData(double[] data) {
        synchronized (this) {
            // Each sample is keyed 145 ms later, so a frame is matched with attitude measured at
            // least that long before its timestamp. Removal happens after adding, so at most 99
            // samples remain afterwards.
            long tsTime = RtspStream.getCurrentSystenMs() + EYE_DELAY_MS;
            qDatas.add(new QData(tsTime, data));

            if (qDatas.size() >= QUEUE_Q_DATA_COUNT) {
                qDatas.remove(0);
            }
        }
    }

    double[][] getRotationMatrix(long ts) {
        synchronized (this) {
            // isUseGyroDate starts false, so the standard matrix is returned until
            // setIsUseGyroData(true) is called and samples exist.
            if(!isUseGyroDate || qDatas.size() == 0) {
                return MS360Geometry.getStarndardRMatrix();
            }

            QData cqData = qDatas.get(0);
            int i = 0;
            int index = 0;
            // Finds the latest sample keyed at or before ts, or the first sample if all are later.
            // E.g. keys 100, 200, 300 and ts 250 pick 200, and the list is cut to 200, 300 so
            // later lookups start there.
            for (i = 1; i < qDatas.size(); i++) {
                cqData = qDatas.get(i);
                if (cqData.ts > ts) {
                    if (i > 0) {
                        cqData = qDatas.get(i - 1);
                    }
                    break;
                }
                index = i;
            }
            i = index;
            if (i > 0) {
                cqData = qDatas.get(i);
                qDatas = new ArrayList<QData>(qDatas.subList(i, qDatas.size()));
            }
            return MS360Geometry.getMS360RMByAttitude(cqData.qData);
        }
    }

    boolean isUseGyroDate;
    public void setIsUseGyroData(boolean isUsed) {
        isUseGyroDate = isUsed;
    }

    public void changeRender(GL360DewarpRender gl360Render){
        this.gl360Render = gl360Render;
    }

    @Override
    public void imageReceived(byte[] data, long timestamp) {
        openStreamRetryCount = 0;
        // Frames are passed on with a fixed 800 by 800 size and the circle read from the camera at
        // construction.
        gl360Render.setSrcData(data,800,800,circleInfo.centerX,circleInfo.centerY,circleInfo.radius,
                getRotationMatrix(timestamp));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!isStarted){ //force to stop
                    return;
                }
                startStreamCheckTimer();
            }
        });
    }

    @Override
    public void receivedHlsImage(Bitmap bitmap) {

        // HLSReceiver delivers this on the main thread, so the watchdog is re-armed directly.
        openStreamRetryCount = 0;
        startStreamCheckTimer();
        synchronized (this){
            // Drops the frame while three conversion threads are waiting to start.
            if(queuecount>=3){
                return;
            }
            queuecount++;
        }
        // The timestamp is taken on receipt, so the attitude lookup uses the arrival time.
        long ts = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (StreamManager.this){
                    queuecount--;
                }
                // Copies the bitmap's raw pixels into a heap buffer whose backing array goes to
                // the renderer.
                ByteBuffer buf = ByteBuffer.allocate(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(buf);
                gl360Render.setSrcData(buf.array(),800,800,circleInfo.centerX,circleInfo.centerY,circleInfo.radius,
                        getRotationMatrix(ts));
            }
        }).start();
    }

    class QData {
        double[] qData;
        long ts;

        QData(long ts, double[] qData) {
            this.ts = ts;
            this.qData = qData;
        }
    }

    /**
     * Names pool threads "StreamManager #1", "#2" and so on, using one counter shared by all
     * instances.
     */
    private static final ThreadFactory DEFAULT_THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            String name = "StreamManager #" + this.counter.incrementAndGet();
            return new Thread(r, name);
        }
    };
    private static final BlockingQueue<Runnable> DEFAULT_WORK_QUEUE = new LinkedBlockingQueue<>(10);
    Executor dewarpExecutor;
}
