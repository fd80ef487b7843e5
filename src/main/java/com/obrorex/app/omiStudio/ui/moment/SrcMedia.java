/*
 * Wraps one camera item with the play window and transition IDs used in automatic editing. -1 in
 * any of these fields means not set. cutScenes splits a list into scene groups around its longest
 * item and writes transition IDs only at group boundaries.
 */
package com.obrorex.app.omiStudio.ui.moment;

import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * @brief 自動生成のソースとして使うメディアのクラス
 */
public class SrcMedia {
    public CameraMedia  cameraMedia;

    // オート生成で使う
    public double       startTime;  // 映像の再生始め時間(video)
    public double       duration;   // 映像の再生時間(video/photo)
    public int          startTransitionID;
    public int          endTransitionID;

    public SrcMedia(CameraMedia media) {
        cameraMedia = media;
        reset();
    }

    public void reset() {
        startTime = -1;
        duration = -1;
        startTransitionID = -1;
        endTransitionID   = -1;
    }

    /**
     * An explicit positive duration wins; otherwise photos give 4 s, lifelog photos 2 s, and other
     * types their estimated length minus any positive start time.
     */
    private double validDuration() {
        if (duration > 0) {
            return duration;
        }

        switch(cameraMedia.getMediaType()) {
            case MEDIA_TYPE_PHOTO:          return 4.0;
            case MEDIA_TYPE_LIFELOG_PHOTO:  return 2.0;
            default:
                if (startTime > 0) {
                    return cameraMedia.getEstimatedDuration() - startTime;
                }
                return cameraMedia.getEstimatedDuration();
        }
    }

    static private class SceneGroup {
        int     ndxStart, ndxEnd;
        double  totalDuration;
    }

    /**
     * Each group collects consecutive items until it reaches minDuration, building backwards from
     * the longest item and then forwards from just after it. The list must hold at least one item.
     */
    static public void cutScenes(List<SrcMedia> media) {
        List<SceneGroup>    groups = new ArrayList<>();
        int I, cntMedia = media.size(), ndxEnd;
        int maxDurationNdx = 0;
        double  duration, totalDuration = 0, maxDuration = 0, minDuration;
        SceneGroup  curGroup;

        // 開始、終わり交差点をリセット
        for(I = 0; I < cntMedia; I ++) {
            media.get(I).startTransitionID = -1;
            media.get(I).endTransitionID   = -1;
            duration = media.get(I).validDuration();
            totalDuration += duration;
            if (duration > maxDuration) {
                maxDuration = duration;
                maxDurationNdx = I;
            }
        }
        // When nothing is longer than 4 s, grouping starts at the first item.
        if (maxDuration <= 4.0) {
            // スライド写真だけの歸戸
            maxDurationNdx = 0;
        }
        // 分かれるグルプの長さをチェック
        minDuration = totalDuration / 5;
        // Groups aim for a fifth of the total, at least 12 s: 100 s gives 20, 40 s gives 12.
        if (minDuration < 12.0) {
            minDuration = 12.0;
        }

        // まとめる
        ndxEnd = maxDurationNdx + 1;
        curGroup = null;
        for(I = maxDurationNdx; I >= 0; ) {
            curGroup = new SceneGroup();
            curGroup.ndxStart = curGroup.ndxEnd = I;
            curGroup.totalDuration = media.get(I).validDuration();
            I --;       // 最大映像のグルプは既出

            for (; I >= 0 && curGroup.totalDuration < minDuration; I --) {
                curGroup.ndxStart = I;
                curGroup.totalDuration += media.get(I).validDuration();
            }

            // Insert head
            groups.add(0, curGroup);
        }

        // A single short group also takes later items until it reaches the minimum; those items
        // are then not grouped again.
        if (groups.size() == 1 && curGroup.totalDuration < minDuration) {
            // 一つだけの歸戸であり, 時間が足りない場合、後に残ったデーターまですべて選定
            for(; ndxEnd < cntMedia && curGroup.totalDuration < minDuration; ndxEnd ++) {
                curGroup.ndxEnd = ndxEnd;
                curGroup.totalDuration += media.get(ndxEnd).validDuration();
            }
        }

        I = ndxEnd;
        for(; I < cntMedia; ) {
            curGroup = new SceneGroup();
            curGroup.ndxEnd = I;
            curGroup.ndxStart = I;
            curGroup.totalDuration = media.get(I).validDuration();
            I++;
            for (; I < cntMedia && curGroup.totalDuration < minDuration; ) {
                curGroup.ndxEnd = I;
                curGroup.totalDuration += media.get(I).validDuration();
                I++;
            }

            groups.add(curGroup);
        }

        // With more than five groups, the smaller end merges into its neighbour: group 0 into
        // group 1, or group 5 into group 4, which then runs to the list end.
        if (groups.size() > 5) {
            if (groups.get(0).totalDuration < groups.get(5).totalDuration) {
                // 始まり二つのグルプをまとめる
                groups.get(1).ndxStart = 0;
                groups.remove(0);
            } else {
                // 終わり二つのグルプをまとめる
                groups.get(4).ndxEnd = cntMedia - 1;
                groups.remove(5);
            }
        }

        // Set transition id
        int cntGroup = groups.size();
        int lastTransID, curTransID;

        // Each group starts with the previous group's end ID (1 for the first) and ends with a
        // random ID from 0 to 2.
        for(I = 0, lastTransID = 1; I < cntGroup; I ++) {
            media.get(groups.get(I).ndxStart).startTransitionID = lastTransID;

            curTransID = new Random().nextInt(3);   // 0 <= curTransID < 3
            lastTransID = curTransID;

            media.get(groups.get(I).ndxEnd).endTransitionID = lastTransID;
        }

        // 最後の交差点
        media.get(groups.get(cntGroup - 1).ndxEnd).endTransitionID = 1;
    }

}
