/*
 * Splits camera media into per-day groups, scores each day in 15-minute sections and automatically
 * picks clips from the heaviest sections. organizeDateGroups fills the static lists, and each
 * group then runs prepareSceneRelatedData to choose up to five sections. When nearby photos need a
 * similarity check, the caller must alternate loadNextOrgThumbnail and onOrgThumbnailLoaded until
 * the former returns false; until then autoPick returns null. autoPick then walks the chosen
 * sections through _addVideoSrc and _fillPickedSrcList, which write play times and transition IDs
 * into the shared SrcMedia objects.
 */
package com.obrorex.app.omiStudio.ui.moment;

import android.graphics.Bitmap;

import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia.CAMERA_MIDIA_TYPE;
import com.obrorex.support.datetime.DatetimeUtil;
import com.obrorex.util.BitUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * @brief 撮影日ごとにCameraMediaをソース(媒体)としてまとめ、
 *        自動選択するためのモジュール。
 */
public class SrcDateGroup implements ResultCodes {
    /**
     * @brief 時間歸戸して作られたすべてのグループ
     */
    static public List<SrcDateGroup>    allDateGroups;
    /**
     * Every SrcMedia created by organizeDateGroups, in input order; removeMediaList keeps it in
     * step with the groups.
     */
    static public List<SrcMedia>        allMediaList;
    /**
     * Reset to null by cleanup together with the other static lists.
     */
    static public List<SrcMedia>        srcList;
    static public SrcMedia              targetMedia;
    static public SrcDateGroup          autoPickingGroup;

    /**
     * Transition ID carried between _fillPickedSrcList calls, so the next section's first clip
     * starts with the ID that ended the previous section.
     */
    private int                 transID;
    public List<SrcMedia>       mediaList = new ArrayList<SrcMedia>();  // 所属媒体
    public boolean              canAutoPick = false;                    // 自動的に選択できるフラグ
    /**
     * One bit per mediaList index marking photos to compare with their neighbour; set to null once
     * there is nothing left to check, which is what autoPick waits for.
     */
    private int[]               photoCheckRequiredBitFlags = null;      // 写真の類似度チェックに必要のbitmap
    private int[]               photoDiscardBitFlags = null;            // 写真の類似度チェックによっていらないものに目印を付ける
    /**
     * Index of the item whose thumbnail is being loaded; -1 means the scan has not started.
     */
    private int                 ndxLoadingOrgThumbnail = -1;            // 現在読んていたオリジサムネールのインデックス
    /**
     * Scaled 32x32 copy of the previous loaded thumbnail, the reference for the next similarity
     * comparison.
     */
    private Bitmap              lastFeature = null;                     // 直前オリジナル写真のサムネール(特徴表す)
    /**
     * Indices (0..95) of the chosen 15-minute sections, stored from highest index to lowest.
     */
    private List<Integer>       pickedSectionNdx = new ArrayList<>();

    private static native double calculateSimilarity(Bitmap bitmap1, Bitmap bitmap2);


    /**
     * Groups by comparing each item with the first item of the current group, so a change of day
     * between adjacent items opens a new group; if the same day appears again later in the list it
     * gets a separate group. Each group's scene data is prepared as soon as the group is closed.
     */
    static public void organizeDateGroups(List<CameraMedia> cameraMediaList) {
        allDateGroups = new ArrayList<SrcDateGroup>();
        allMediaList  = new ArrayList<SrcMedia>();

        // Empty input leaves both lists empty rather than null.
        if (cameraMediaList.size() == 0) {
            return;
        }

        SrcDateGroup group;
        CameraMedia firstMedia, media;
        SrcMedia    srcMedia;
        int         ndxMedia, cntMedia;

        // 最初のカチゴリを用意
        group = new SrcDateGroup();
        allDateGroups.add(group);

        // 最初にメディアを追加
        cntMedia = cameraMediaList.size();
        firstMedia = cameraMediaList.get(0);
        srcMedia   = new SrcMedia(firstMedia);
        group.mediaList.add(srcMedia);
        allMediaList.add(srcMedia);

        // 同歸戸のデータを追加
        for(ndxMedia = 1; ndxMedia < cntMedia; ndxMedia ++) {
            // When this item is on a different day, the finished group is prepared before a new
            // one starts, and this item becomes the new reference for the day test.
            media = cameraMediaList.get(ndxMedia);

            // 違う日の写真か?
            if (!DatetimeUtil.isSameDay(firstMedia.getTime(), media.getTime())) {
                // セクション選択用のデータを用意
                group.prepareSceneRelatedData();

                // 新しいカチゴリを用意
                group = new SrcDateGroup();
                allDateGroups.add(group);

                firstMedia = media;
            }

            // 写真を追加
            srcMedia   = new SrcMedia(media);
            group.mediaList.add(srcMedia);
            allMediaList.add(srcMedia);
        }

        // The last group is never closed inside the loop, so it is prepared here.
        group.prepareSceneRelatedData();
    }

    /**
     * Drops every static reference; organizeDateGroups must run again before removeMediaList or
     * the other static helpers that read these lists.
     */
    static public void cleanup() {
        allDateGroups = null;
        allMediaList  = null;
        srcList       = null;
        targetMedia   = null;
        autoPickingGroup = null;
    }

    /**
     * Scores an item for section selection. Videos score their estimated length minus one second,
     * capped at 12; a 9 s video scores 8, a 20 s video 12, and a 2.5 s video gives 1.5, which
     * falls below 2 and scores 0. Photos score 4.1, so they slightly outrank a lifelog video at
     * 4.0.
     */
    private static double mediaWeight(SrcMedia media) {
        switch(media.cameraMedia.getMediaType()) {
            case MEDIA_TYPE_VIDEO:
            case MEDIA_TYPE_TIMELAPESE_VIDEO:
                double dur = media.cameraMedia.getEstimatedDuration();
                dur --;
                if (dur < 2) {
                    break;  // 2秒未満なら捨てる
                }
                // 映像の場合、最大で12秒
                if (dur > 12.0) {
                    return 12.0;
                }
                return dur;

            case MEDIA_TYPE_PHOTO:
                return 4.1;
            case MEDIA_TYPE_LIFELOG_VIDEO:
                return 4.0;
            case MEDIA_TYPE_LIFELOG_PHOTO:
                return 2.0;
            default:
        }
        return 0;
    }

    /**
     * Per-section accumulator; bit 0x1 of flag marks a section already chosen.
     */
    private static class SceneDecisionGroup {
        double      totalWeight = 0;
        int         flag = 0;           // 1: 選択された
    }

    /**
     * Buckets the group's media into 96 quarter-hour sections of the first item's day, sums the
     * weights in each, marks photos that need a similarity check, and keeps up to five heaviest
     * sections. Reads mediaList.get(0), so the list must not be empty.
     */
    private void prepareSceneRelatedData() {
        // この日にあるカチゴリインデックスを用意
        SceneDecisionGroup  dayGroups[] = new SceneDecisionGroup[24 * 4];
        for(int I = 0; I < 24 * 4; I ++) {
            dayGroups[I] = new SceneDecisionGroup();
        }

        int         ndxSection, cntMedia = mediaList.size();
        // 15 minutes in milliseconds; 96 such sections make one day.
        long        sectionMillis = 15 * 60 * 1000;
        SrcMedia    firstMedia;
        Date        dateStart;
        SrcMedia    media;
        long        msStart;
        double      weight, maxTotalWeightInOneDate = 0;
        int         needSimilarityCheck = 0;

        // 15分単位のセクションに分ける
        firstMedia = mediaList.get(0);
        dateStart  = DatetimeUtil.cutToDate(firstMedia.cameraMedia.getTime());
        long msDayStart = dateStart.getTime();

        // 写真の類似度チェックが必要かチェック
        photoCheckRequiredBitFlags = BitUtil.allocBitFlags(cntMedia);
        // A rerun restarts any thumbnail scan from the beginning.
        ndxLoadingOrgThumbnail = -1;
        for(int ndxMedia = cntMedia - 1; ndxMedia >= 0; ndxMedia --) {
            media = mediaList.get(ndxMedia);
            msStart = media.cameraMedia.getTime().getTime();

            // Minutes since midnight divided by 15; an item at 10:20 is 620 minutes in, giving
            // section 41.
            ndxSection = (int)(msStart - msDayStart) / (int)sectionMillis;
            weight = mediaWeight(media);

            // 隣の写真間の撮像時間は一分以下か?
            if (media.cameraMedia.getMediaType() == CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO) {
                // A photo is flagged when the preceding list entry is also a photo and that
                // entry's time minus this one's is under 60 000 ms.
                if (ndxMedia > 0) {
                    SrcMedia prevMedia = mediaList.get(ndxMedia - 1);
                    if (    prevMedia.cameraMedia.getMediaType() == CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO
                            && prevMedia.cameraMedia.getTime().getTime() - media.cameraMedia.getTime().getTime() < 60 * 1000) {
                        // この写真は類似度チェックの対象
                        BitUtil.setFlag(photoCheckRequiredBitFlags, ndxMedia);
                        needSimilarityCheck = 1;
                    }
                }
            }

            dayGroups[ndxSection].totalWeight += weight;
            if (dayGroups[ndxSection].totalWeight > maxTotalWeightInOneDate) {
                maxTotalWeightInOneDate = dayGroups[ndxSection].totalWeight;
            }
        }

        // Without flagged photos the check is skipped and an empty discard bitmap is created here,
        // since _addVideoSrc reads it.
        if (needSimilarityCheck == 0) {
            photoCheckRequiredBitFlags = null;
            photoDiscardBitFlags = BitUtil.allocBitFlags(cntMedia);
        }

        // この日に価値のない映像はスキップ
        if (maxTotalWeightInOneDate == 0.0) {
            return;
        }
        // Reached only when at least one section has positive weight.
        canAutoPick = true;

        // 重さのある時間帯を5セクション以内に選ぶ
        int i, ndxMax;
        double max;

        // Each pass takes the heaviest unchosen section; the strict comparison keeps the lowest
        // index on ties and never picks a zero-weight section, so fewer than five are chosen when
        // fewer sections carry weight.
        for(i = 0; i < 5; i ++) {
            // 最大重さのグルプを捜す
            ndxMax = -1;
            max = 0;
            for(int ndx = 0; ndx < 24 * 4; ndx ++) {
                if ((dayGroups[ndx].flag & 0x1) != 0) {
                    continue;
                }
                if (dayGroups[ndx].totalWeight > max) {
                    max = dayGroups[ndx].totalWeight;
                    ndxMax = ndx;
                }
            }
            if (ndxMax < 0) {
                break;
            }
            dayGroups[ndxMax].flag |= 0x1;
        }

        // 選ばれたセクションのインデックスを新しい順に保存
        pickedSectionNdx.clear();
        // Walking from the last section down stores the chosen indices highest first.
        for(ndxSection = 24 * 4 - 1; ndxSection >= 0; ndxSection --) {
            if ((dayGroups[ndxSection].flag & 0x1) ==0) {
                continue;
            }
            pickedSectionNdx.add(ndxSection);
        }
    }

    /**
     * @brief ソースの推定合計時間を計算する
     * @return 合計時間(秒)
     */
    static public double  calculateTotalEstimatedDuration(List<SrcMedia> mediaList) {
        // Uses an explicit duration when one is set; otherwise a video counts its estimated length
        // minus any positive startTime, a photo 4 s and any other type 2 s.
        CameraMedia cameraMedia;
        double      totalDuration = 0.0;

        for(SrcMedia media:mediaList) {
            if (media.duration > 0) {
                totalDuration += media.duration;
                continue;
            }

            cameraMedia = media.cameraMedia;
            if (cameraMedia.isVideo()) {
                totalDuration += cameraMedia.getEstimatedDuration();
                if (media.startTime > 0) {
                    totalDuration -= media.startTime;
                }
            } else {
                if (cameraMedia.getMediaType() == CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO) {
                    totalDuration += 4.0;
                } else {
                    totalDuration += 2.0;
                }
            }
        }
        return totalDuration;
    }

    /**
     * Returns a new list in ascending time order: each pass finds the newest remaining item and
     * inserts it at the front. Times 5, 9, 7 give [9], then [7, 9], then [5, 7, 9]. Cost grows
     * with the square of the list size.
     */
    static public List<SrcMedia>    sortMediaList(List<SrcMedia> inputMediaList)
    {
        List<SrcMedia> result = new ArrayList<>();
        List<SrcMedia> media  = new ArrayList<>(inputMediaList);
        SrcMedia    newest = null;

        while(media.size() > 0) {
            long        newestTime = 0, curTime;

            for(SrcMedia cur : media) {
                curTime = cur.cameraMedia.getTime().getTime();
                if (curTime > newestTime) {
                    newest = cur;
                    newestTime = curTime;
                }
            }
            result.add(0, newest);
            media.remove(newest);
        }

        return result;
    }

    /**
     * Removing from the back keeps the indices still to be visited valid. Scene data is rebuilt
     * only when something was removed and items remain, because prepareSceneRelatedData needs a
     * first item.
     */
    private void    removeMediaList4DateGroup(List<SrcMedia> delList) {
        int I, cntAlbum, cntRemain;

        // 削除対象を外す
        cntAlbum = mediaList.size();
        for(I = cntAlbum - 1; I >= 0; I --) {
            if (delList.contains(mediaList.get(I))) {
                // アルバムから外す
                mediaList.remove(I);
            }
        }

        cntRemain = mediaList.size();
        if (cntRemain != cntAlbum && cntRemain > 0) {
            prepareSceneRelatedData();
        }
    }

    /**
     * Deletes the items from the flat list and from every group, and drops groups left empty;
     * requires organizeDateGroups to have run.
     */
    static public void  removeMediaList(List<SrcMedia> delList) {
        int I, cntAlbum;

        // 全メディアから削除対象を外す
        cntAlbum = allMediaList.size();
        for(I = cntAlbum - 1; I >= 0; I --) {
            if (delList.contains(allMediaList.get(I))) {
                // アルバムから外す
                allMediaList.remove(I);
            }
        }

        // 各グループから削除対象を外す
        cntAlbum = allDateGroups.size();
        for(I = cntAlbum - 1; I >= 0; I --) {
            SrcDateGroup group = allDateGroups.get(I);
            group.removeMediaList4DateGroup(delList);
            if (group.mediaList.size() == 0) {
                // アルバムから外す
                allDateGroups.remove(I);
            }
        }
    }

    /**
     * @brief 類似度チェックが必要か
     */
    public boolean isSimilarityCheckRquired() {
        return photoCheckRequiredBitFlags != null;
    }

    /**
     * @brief 次のオリジサムネールを読み込む
     * @return true->読み込んだ false->読み込めない
     */
    public boolean loadNextOrgThumbnail() {
        // A null bitmap means there was never anything to check, or the scan has finished.
        if (photoCheckRequiredBitFlags == null) {
            // この日類似度チェックが必要ない
            return false;
        }
        int cntMedia = mediaList.size(), newNdx;
        if (photoDiscardBitFlags == null) {
            photoDiscardBitFlags = BitUtil.allocBitFlags(cntMedia);
        }

        if (ndxLoadingOrgThumbnail < 0) {
            ndxLoadingOrgThumbnail = 0;
        }

        // An item is loaded when it is flagged or the next item is flagged, since it then serves
        // as the reference for that next photo. With flags on items 1 and 2 of four, item 0 loads
        // as reference, 1 and 2 are compared, and 3 is skipped.
        for(newNdx = ndxLoadingOrgThumbnail; newNdx < cntMedia; newNdx ++) {
            if (    !BitUtil.isFlagOn(photoCheckRequiredBitFlags, newNdx)
                &&  (newNdx == cntMedia - 1 || !BitUtil.isFlagOn(photoCheckRequiredBitFlags, newNdx + 1))) {
                lastFeature = null;
                continue;
            }

            // Remembered so onOrgThumbnailLoaded can verify its callback and continue from here.
            ndxLoadingOrgThumbnail = newNdx;
            mediaList.get(ndxLoadingOrgThumbnail).cameraMedia.loadOriThumbnailAndIncRef();
            return true;
        }

        // Clearing the flags marks the check as done, which lets autoPick proceed.
        photoCheckRequiredBitFlags = null;
        lastFeature = null;
        return false;
    }

    /**
     * @brief オリジサムネールを読み終わって呼ばれる関数
     */
    public void onOrgThumbnailLoaded(CameraMedia media, Bitmap bmp) {
        double      similarity;

        // A callback for any other item than the one requested is ignored.
        if (mediaList.get(ndxLoadingOrgThumbnail).cameraMedia != media) {
            // Wrong call
            return ;
        }


        // 特徴を抽出
        if (BitUtil.isFlagOn(photoCheckRequiredBitFlags, ndxLoadingOrgThumbnail)) {
            // 前の写真と比較して同じなら無視
            bmp = Bitmap.createScaledBitmap(bmp, 32, 32, true);
            // The 32x32 copy is compared with the previous loaded thumbnail; a score above 0.8
            // marks this photo as a duplicate to drop.
            similarity = calculateSimilarity(bmp, lastFeature);

            if (similarity > 0.8) {
                // 同じ写真なら破棄の目印を付ける
                BitUtil.setFlag(photoDiscardBitFlags, ndxLoadingOrgThumbnail);
            }
            // Either branch keeps the newest thumbnail as reference, so each photo is compared
            // only with its immediate neighbour.
            lastFeature = bmp;
        } else {
            // 比較なしに特徴だけを用意
            lastFeature = Bitmap.createScaledBitmap(bmp, 32, 32, true);
        }

        // Advancing here makes the next loadNextOrgThumbnail call continue after this item.
        ndxLoadingOrgThumbnail ++;
    }

    /**
     * Sets the play window used in the output. A video starts 1 s in and plays its estimated
     * length minus one, limited to 12 s at 13 s or more and to 8 s between 8 and 12. Estimates of
     * 5, 10 and 14 s give 4, 8 and 12 s.
     */
    private static void fillAutoPickParameters(SrcMedia media) {
        CameraMedia cameraMedia = media.cameraMedia;
        double  dur;

        switch(media.cameraMedia.getMediaType()) {
            case MEDIA_TYPE_VIDEO:
            case MEDIA_TYPE_TIMELAPESE_VIDEO:
                // 始まりを一秒ずらす
                media.startTime = 1;
                dur = media.cameraMedia.getEstimatedDuration() - 1;
                // 12秒以上は12秒、8秒超は8秒に制限
                if (dur >= 12.0) {
                    dur = 12.0;
                } else if (dur > 8) {
                    dur = 8;
                }
                media.duration = dur;
                break;
            case MEDIA_TYPE_PHOTO:
                media.duration = 4.0;
                break;
            case MEDIA_TYPE_LIFELOG_VIDEO:
                media.startTime = 1.0;
                media.duration  = 4.0;
                break;
            case MEDIA_TYPE_LIFELOG_PHOTO:
                media.duration = 2.0;
                break;
            default:
        }
    }

    /**
     * Appends the flagged items from the highest index down. Only the first appended item starts
     * with the current transID; the last one ends with a random ID from 0 to 2, which is also
     * stored in transID for the next section.
     */
    private void    _fillPickedSrcList(List<SrcMedia> picked, int[] pickedIndex) {
        SrcMedia    media = null;
        int I, cnt = mediaList.size();
        boolean firstMedia = true;

        for(I = cnt - 1; I >= 0; I --) {
            if (!BitUtil.isFlagOn(pickedIndex, I)) {
                continue;
            }

            media = mediaList.get(I);

            fillAutoPickParameters(media);

            if (firstMedia) {
                media.startTransitionID = transID;
                firstMedia = false;
            } else {
                media.startTransitionID = -1;
            }
            media.endTransitionID = -1;

            picked.add(media);
        }

        if (media != null) {
            // 最後にTransitionを加える
            media.endTransitionID = transID = (new Random().nextInt(3));
        }
    }

    /**
     * Greedily picks the highest-weight items in one section until more than 10.5 s is collected.
     * When the section runs dry, it widens by one neighbouring section not yet claimed, marks it
     * claimed in ndxSectionPicked and restarts the selection over the wider window.
     */
    private void    _addVideoSrc(List<SrcMedia> picked, int[] ndxSectionPicked, int ndxSection) {
        int         ndxMedia, cntMedia = mediaList.size();
        SrcMedia    media, bestMedia;
        long        sectionMillis = 15 * 60 * 1000;
        long        ms, msSectionStart, msSectionEnd;
        double      dur, totalDur = 0, weight, bestWeight;
        int         ndxBest;

        int[]   pickedMediaFlags = null;
        int     includeNeighborSectionStage, ndxMinSection = ndxSection - 1, ndxMaxSection = ndxSection + 1;

        long    firstMediaTime;

        // The window is measured from midnight of the group's first item.
        firstMediaTime = (mediaList.get(0).cameraMedia.getTime().getTime());
        firstMediaTime = DatetimeUtil.cutToDate(firstMediaTime);
        msSectionStart = firstMediaTime + ndxSection * sectionMillis;
        msSectionEnd   = msSectionStart + sectionMillis;

        // セクションと隣接する項目を追加
        includeNeighborSectionStage = 1;

        // 連続させた写真を選択するフラグ配列
        pickedMediaFlags = BitUtil.allocBitFlags(cntMedia);

        // Each pass of this loop restarts the selection from nothing over the current window.
        while(true) {
            BitUtil.resetAllFlags(pickedMediaFlags);
            totalDur = 0;

            while(true) {
                // 自動的に選べるメディアを選択する
                bestMedia = null;
                ndxBest = -1;
                bestWeight = 0;
                // Candidates are inside the window, not yet picked and not a photo marked as
                // duplicate.
                for(ndxMedia = cntMedia - 1; ndxMedia >= 0; ndxMedia --) {
                    media = mediaList.get(ndxMedia);

                    // 時間範囲内確認
                    ms = media.cameraMedia.getTime().getTime();
                    if (ms < msSectionStart || ms >= msSectionEnd) {
                        continue;
                    }

                    // 選ばれているか?
                    if (BitUtil.isFlagOn(pickedMediaFlags, ndxMedia)) {
                        continue;
                    }

                    // 類似した写真は無視
                    if (    media.cameraMedia.getMediaType() == CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO
                        &&  BitUtil.isFlagOn(photoDiscardBitFlags, ndxMedia)) {
                        continue;
                    }

                    // 重さが一番高いものを選ぶ
                    weight = mediaWeight(media);
                    if (weight > bestWeight) {
                        bestMedia = media;
                        bestWeight = weight;
                        ndxBest    = ndxMedia;
                    }
                }

                // Zero best weight means no usable item is left in the window.
                if (bestWeight == 0) {
                    if (!(    (ndxMinSection >= 0 && !BitUtil.isFlagOn(ndxSectionPicked, ndxMinSection))
                        ||  (ndxMaxSection <= 24 * 4 - 1 && !BitUtil.isFlagOn(ndxSectionPicked, ndxMaxSection)))
                            ) {
                        // 隣接のセクションに選ぶメディアもない. ここで作業終了
                        _fillPickedSrcList(picked, pickedMediaFlags);
                        return;
                    }

                    // The earlier neighbour is tried once first; after that the later neighbour is
                    // preferred, with the earlier one as fallback.
                    if (includeNeighborSectionStage != 0 && ndxMinSection >= 0 && !BitUtil.isFlagOn(ndxSectionPicked, ndxMinSection)) {
                        // 先ず前方のセクションを追加
                        msSectionStart -= sectionMillis;
                        BitUtil.setFlag(ndxSectionPicked, ndxMinSection --);
                        includeNeighborSectionStage = 0;
                    } else if (ndxMaxSection <= 24 * 4 - 1 && !BitUtil.isFlagOn(ndxSectionPicked, ndxMaxSection)) {
                        // 後段のセクションを追加
                        msSectionEnd += sectionMillis;
                        BitUtil.setFlag(ndxSectionPicked, ndxMaxSection ++);
                    } else {
                        // 前方のセクションを追加
                        msSectionStart -= sectionMillis;
                        BitUtil.setFlag(ndxSectionPicked, ndxMinSection --);
                    }

                    // セクションを広げて選び直す
                    break;
                }

                // 選んだメディアの長さを加算
                if (bestMedia.cameraMedia.getMediaType() == CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO) {
                    // Photos count 4 s, matching the duration fillAutoPickParameters gives them.
                    dur = 4.0;
                } else {
                    // A video counts its weight, with 8 to 12 s counted as 8. One 12 s video
                    // already exceeds 10.5 and ends the section; photos need three (12 s).
                    dur = bestWeight;
                    if (dur > 8.0 && dur < 12.0) {
                        // 8秒超12秒未満は8秒とする
                        dur = 8.0;
                    }
                }

                BitUtil.setFlag(pickedMediaFlags, ndxBest);
                totalDur += dur;

                if (totalDur > 10.5) {
                    // Section end
                    _fillPickedSrcList(picked, pickedMediaFlags);
                    return;
                }
            } // while(true)
        } // while(true)
    }

    /**
     * @return 自動選択したメディアのリスト, 類似度チェックが終わっていなければnull
     */
    public List<SrcMedia> autoPick() {
        int             I;
        SrcMedia        media;
        List<SrcMedia>  picked = null;

        // Still non-null while the similarity scan is unfinished.
        if (photoCheckRequiredBitFlags != null) {
            // 類似度が計算されいない
            return null;
        }

        // ある時間帶を選ぶ
        picked = new ArrayList<SrcMedia>();

        int cntPickedSection, ndxSection;

        // 連続するしているセクションを選ぶ
        cntPickedSection = pickedSectionNdx.size();
        // Marks the chosen sections so that widening in _addVideoSrc never claims one of them or a
        // section already absorbed.
        int ndxPickedSection[] = BitUtil.allocBitFlags(24 * 4);

        for(I = 0; I < cntPickedSection; I ++) {
            ndxSection = pickedSectionNdx.get(I);
            BitUtil.setFlag(ndxPickedSection, ndxSection);
        }

        CAMERA_MIDIA_TYPE   mediaType;
        double              biggestVideoDuration = 0, xVal, totalDuration = 0;
        SrcMedia            biggestVideo = null;

        //交差点を選ぶ
        transID = 1; // 交差点番ホの初期値

        // 新しいセクションから映像を集める
        for(I = cntPickedSection - 1; I >= 0; I --) {
            // Walking pickedSectionNdx backwards handles sections from lowest index to highest.
            ndxSection = pickedSectionNdx.get(I);
            _addVideoSrc(picked, ndxPickedSection, ndxSection);
        }

        cntPickedSection = picked.size();
        // The final clip always ends with transition 1, overriding the random ID set for it.
        picked.get(cntPickedSection - 1).endTransitionID = 1;
        for(I = 0; I < cntPickedSection; I ++) {
            media = picked.get(I);
            totalDuration += media.duration;

            mediaType = media.cameraMedia.getMediaType();
            if (    mediaType != CAMERA_MIDIA_TYPE.MEDIA_TYPE_VIDEO
                &&  mediaType != CAMERA_MIDIA_TYPE.MEDIA_TYPE_TIMELAPESE_VIDEO) {
                // 映像限り
                continue;
            }

            // The longest video is chosen by its full estimated length, not its assigned duration.
            xVal = media.cameraMedia.getEstimatedDuration();
            if (xVal > biggestVideoDuration) {
                biggestVideoDuration = xVal;
                biggestVideo = media;
            }
        }

        // 自動ピックの映像は最低60秒を満足させる
        if (totalDuration < 60 && biggestVideo != null) {
            // Adds the missing seconds to the longest video, limited to its length minus one
            // second and then to 15 s. With a 40 s total and a 20 s video at 12 s: 12 + 20 = 32,
            // cut to 19, then to 15.
            biggestVideo.duration += 60.0 - totalDuration;
            if (biggestVideo.duration + 1 > biggestVideoDuration) {
                biggestVideo.duration = biggestVideoDuration - 1.0;
            }
            // 最長時間は15秒に令限
            if (biggestVideo.duration > 15) {
                biggestVideo.duration = 15;
            }
        }

        return picked;
    }
}
