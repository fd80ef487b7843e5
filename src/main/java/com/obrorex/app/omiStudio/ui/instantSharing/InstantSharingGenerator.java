/*
 * Turns a list of ISSrcMedia into shareable photos and videos while a GenISMediaProgressView
 * overlay shows progress. The constructor adds the overlay and starts at once: original files are
 * downloaded from the camera, then cvDownloadComplete fixes how many outputs to make and steps
 * through prepareNextShareContent. Each step writes either one JPEG in genImageWith or one MP4
 * through ISVideoGenerator in genVideoWith. Each finished output is appended to isMediaList and
 * triggers the next step: images directly, videos through vGenListener.videoGenerated. After the
 * last output the overlay is removed and the listener gets code 0 and the list. Failures open a
 * retry dialog; giving up reports -2 and a user cancel reports ERR_CANCELLED_BY_USER, both with a
 * null list.
 */
package com.obrorex.app.omiStudio.ui.instantSharing;

import com.obrorex.BasicResultCodes;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.ui.util.BlurBuilder;
import com.obrorex.log.LogSystem;
import com.obrorex.support.instantSharing.ISVideoGenerator;
import com.obrorex.support.instantSharing.VideoGenSource;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InstantSharingGenerator {
	private static final String TAG = "ISGen";
	public interface Listener {
		void videoGenerateFinished(int errCode, List<InstantSharingMedia> isMediaList);
	}

	ISVideoGenerator vGenerator;
	Context context;
	ViewGroup rootView;
	InstantSharingManager.ISM_PLATFORM sharePlatform;
	InstantSharingManager.ISM_TYPE shareType;
	List<ISSrcMedia> srcMediaList;
	/**
	 * Starts at -1 because prepareNextShareContent increments before use, so the first output is
	 * index 0.
	 */
	int curGenNdx = -1;
	/**
	 * Cleared on every download completion, so a retry does not keep outputs from the failed pass.
	 */
	List<InstantSharingMedia> isMediaList = new ArrayList<>();
	Listener listener;
	GenISMediaProgressView genProgressView;
	int totalGenCount;
	/**
	 * The last generator index seen in progressUpdated, used to mark the previous item's generate
	 * line finished once the index moves on.
	 */
	int lastProgressNdx = -1;
	String workingDir;
	int videoWidth;
	int videoHeight;
	int contentWidth;
	int contentHeight;

	InstantSharingGenerator(Context context, ViewGroup rootView, InstantSharingManager.ISM_PLATFORM sharePlatform,
							InstantSharingManager.ISM_TYPE shareType, List<ISSrcMedia> srcMediaList, Listener listener) {
		this.context = context;
		this.rootView = rootView;
		this.sharePlatform = sharePlatform;
		this.shareType = shareType;
		// The list itself is copied, so later changes to the caller's list do not affect
		// generation; the elements are shared.
		this.srcMediaList = new ArrayList<>(srcMediaList);
		this.listener = listener;
		Holder<String> workingDirH = new Holder<>();
		// The directory path comes back through the Holder, not as the return value.
		StorageUtil.getTargetDataPath(context, "InstantSharing", 1024, workingDirH);
		this.workingDir = workingDirH.get();
		// Output defaults to a 1024 square. Story uses a 1920x1080 frame with 1080x1080 content.
		videoWidth = videoHeight = contentWidth = contentHeight = 1024;
		if (shareType == InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY) {
			videoWidth = 1920;
			videoHeight = 1080;
			contentWidth = contentHeight = videoHeight;
		}

		// Generation starts inside the constructor. If no download is needed and every output is
		// an image, the listener can run before gen() returns.
		genProgressView = new GenISMediaProgressView(context, srcMediaList.size(), onCancelGen);
		rootView.addView(genProgressView);
		doGenerate();
	}

	static InstantSharingGenerator gen(Context context, ViewGroup rootView, InstantSharingManager.ISM_PLATFORM sharePlatform,
									   InstantSharingManager.ISM_TYPE shareType, List<ISSrcMedia> srcMediaList, Listener listener) {
		return new InstantSharingGenerator(context, rootView, sharePlatform, shareType, srcMediaList, listener);
	}

	/**
	 * Stops downloads, removes the overlay, aborts any video in progress and reports a cancel with
	 * a null list. vGenListener.failed ignores ERR_CANCELLED_BY_USER, so an abort reported with
	 * that code cannot also open the retry dialog.
	 */
	GenISMediaProgressView.OnCancelGen onCancelGen = new GenISMediaProgressView.OnCancelGen() {
		@Override
		public void onCancelGen() {
			CameraSystem.getCamera().cancelAllDownloads();
			if (genProgressView != null) {
				rootView.removeView(genProgressView);
				genProgressView = null;
			}
			if (vGenerator != null) {
				vGenerator.abort();
			}
			listener.videoGenerateFinished(BasicResultCodes.ERR_CANCELLED_BY_USER, null);
		}
	};

	private void doGenerate() {
		// This local list shadows the field and holds only each source's cameraMedia, in the same
		// order.
		List<CameraMedia> srcMediaList = new ArrayList<>();
		for (ISSrcMedia isSrcMedia : this.srcMediaList)
			srcMediaList.add(isSrcMedia.cameraMedia);
		int rst = CameraSystem.getCamera().downloadOriFiles(srcMediaList, new Camera.MediaDownloadProgress() {
			@Override
			public void onUpdate(int index, int total, float progress, float totalProgress) {
				// The fractional progress becomes a percentage; 0.42 shows as 42.
				int ndx = index;
				int progressInNdx = (int)(progress * 100);
				genProgressView.updateDownloadText(ndx, progressInNdx);
			}

			@Override
			public void onDone(int result, List<CameraMedia> targets) {
				cvDownloadComplete(result);
			}
		});
		// Files are already downloaded
		if (rst == BasicResultCodes.RESULT_NO_NEED_DOWNLOAD)
			cvDownloadComplete(0);
	}

	/**
	 * A negative result only offers a retry. Otherwise output state is reset. Feed or YT yields
	 * one combined output; a story on any other platform yields one output per source, so 3
	 * sources give 3 outputs.
	 */
	void cvDownloadComplete(int result) {
		if (result < 0) {
			showRetryGenDlg();
			return;
		}

		curGenNdx = -1;
		isMediaList.clear();
		if (shareType == InstantSharingManager.ISM_TYPE.ISM_TYPE_FEED || sharePlatform == InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_YT) {
			totalGenCount = 1;
		}
		else
			totalGenCount = srcMediaList.size();

		// The download line is forced to complete and the other two lines are enabled.
		genProgressView.updateDownloadText(srcMediaList.size(), 100);
		genProgressView.setIATextEnable(true);
		genProgressView.setGenerateTextEnable(true);
		prepareNextShareContent();
	}

	void prepareNextShareContent() {
		// With totalGenCount 3, the calls at indexes 0, 1 and 2 generate outputs and the call at 3
		// finishes.
		curGenNdx += 1;
		if (curGenNdx >= totalGenCount) {
			rootView.removeView(genProgressView);
			genProgressView = null;
			listener.videoGenerateFinished(0, isMediaList);
			return;
		}

		// Before starting output n, the lines for output n-1 are set to 100.
		if (curGenNdx >= 1) {
			genProgressView.updateIAText(curGenNdx - 1, 100);
			genProgressView.updateGenerateText(curGenNdx - 1, 100);
		}

		// YT always puts every source into one video, whatever the share type.
		if (sharePlatform == InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_YT) {
			genVideoWith(srcMediaList);
		}
		else if (shareType == InstantSharingManager.ISM_TYPE.ISM_TYPE_FEED) {
			// A single feed source becomes a JPEG when toVGenSrc marks it as a single image,
			// meaning a photo or a snap-photo video.
			if ((srcMediaList.size() > 1)) {
				genVideoWith(srcMediaList);
			}
			else {
				VideoGenSource vGenSrc = toVGenSrc(srcMediaList.get(0));
				if (vGenSrc.isSingleImage)
					genImageWith(vGenSrc);
				else {
					genVideoWith(srcMediaList);
				}
			}
		}
		else if (shareType == InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY) {
			// For a non-YT story, totalGenCount equals the list size, so curGenNdx indexes the
			// sources directly.
			ISSrcMedia srcMedia = srcMediaList.get(curGenNdx);
			VideoGenSource vGenSrc = toVGenSrc(srcMedia);
			if (vGenSrc.isSingleImage) {
				genImageWith(vGenSrc);
			}
			else {
				List<ISSrcMedia> srcMediaList = new ArrayList<>();
				srcMediaList.add(srcMedia);
				genVideoWith(srcMediaList);
			}
		}
	}

	void genVideoWith(List<ISSrcMedia> srcMediaList) {
		// The file name is the time of day plus the index, for example 142305_1.mp4. A file with
		// the same name is deleted first.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmss");
		Date date = new Date();
		String videoPathItem = String.format("%s_%d.mp4", dateFormat.format(date), curGenNdx);
		String videoPath = workingDir + "/" + videoPathItem;
		new File(videoPath).delete();

		// A story video gets rotation 90 with the 1920x1080 frame.
		int rotation = 0;
		if (shareType == InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY)
			rotation = 90;

		// Kept in the field so that cancel and give-up can abort it.
		vGenerator = new ISVideoGenerator(context, videoPath, videoWidth, videoHeight, 12500000, rotation, vGenListener);
		// Volume and music come from the first source only and apply to the whole video.
		ISSrcMedia srcMedia1 = srcMediaList.get(0);
		vGenerator.setVideoVolume(srcMedia1.videoVolume);
		vGenerator.setMusicSource(srcMedia1.musicFile, srcMedia1.musicStartTime, srcMedia1.musicEndTime, srcMedia1.musicVolume);
		for (int i = 0; i < srcMediaList.size(); i++) {
			ISSrcMedia srcMedia = srcMediaList.get(i);
			VideoGenSource vGenSrc = toVGenSrc(srcMedia);
			// For a YT story this branch is not taken, so its sources use the plain projection.
			if (shareType == InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY && sharePlatform != InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_YT) {
				vGenerator.addProjectionWithBlurGenSource(vGenSrc, contentWidth, contentHeight);
			}
			else
				vGenerator.addProjectionGenSource(vGenSrc);
		}
		// Called after all sources are added; the result arrives through vGenListener.
		vGenerator.closeVideoGeneration();
	}

	void genImageWith(VideoGenSource vGenSrc) {
		// A null frame goes to failed(-1), which opens the retry dialog.
		Bitmap bm = vGenSrc.firstImage(contentWidth, contentHeight);
		if (bm == null) {
			LogSystem.e(TAG, "Get content image failed!");
			vGenListener.failed(-1);
			return;
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmss");
		Date date = new Date();
		String imagePathItem = String.format("%s_%d.jpg", dateFormat.format(date), curGenNdx);
		String imagePath = workingDir + "/" + imagePathItem;
		new File(imagePath).delete();

		if (shareType == InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY) {
			Bitmap blurBM = BlurBuilder.fastBlur(bm, 1.f, 60);
			// The blurred copy is scaled to 1080 wide by 1920 tall, which swaps the video
			// dimensions. The native appendImage then receives it together with the original
			// content bitmap.
			Bitmap targetBitmap = Bitmap.createScaledBitmap(blurBM, videoHeight, videoWidth, false);
			appendImage(targetBitmap, bm);
			bm = targetBitmap;
		}

		// JPEG quality 90. The stream is closed by try-with-resources, and an IOException goes to
		// failed(-2).
		try (FileOutputStream fos = new FileOutputStream(imagePath)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} catch (IOException e) {
			e.printStackTrace();
			LogSystem.e(TAG, "Save image failed!");
			vGenListener.failed(-2);
			return;
		}

		// Image outputs are added and advance synchronously, with no generator callback.
		InstantSharingMedia isMedia = new InstantSharingMedia();
		isMedia.localPath = imagePath;
		isMedia.mediaType = InstantSharingMedia.IS_MEDIA_TYPE.IS_MEDIA_TYPE_PHOTO;
		this.isMediaList.add(isMedia);
		prepareNextShareContent();
	}

	VideoGenSource toVGenSrc(ISSrcMedia srcMedia) {
		VideoGenSource vGenSrc = new VideoGenSource();
		// Degrees to radians, so 90 becomes about 1.5708.
		vGenSrc.fingerRotationX = (float)(srcMedia.fingerRotationX / 180.f * Math.PI);
		vGenSrc.fingerRotationY = (float)(srcMedia.fingerRotationY / 180.f * Math.PI);
		vGenSrc.overture = srcMedia.overture + 2;
		vGenSrc.rGamma = srcMedia.rGamma;
		vGenSrc.gGamma = srcMedia.gGamma;
		vGenSrc.bGamma = srcMedia.bGamma;
		CameraMedia cameraMedia = srcMedia.cameraMedia;
		vGenSrc.sourcePath = cameraMedia.getOriFile();
		vGenSrc.eyePath = cameraMedia.getEyeFile();
		// A negative startTime is clamped to 0. VLT_5_SEC with a start of 3.5 ends at 8.5, and a
		// snap photo gets no end time. Any single image gets duration 4.
		if (srcMedia.cameraMedia.isVideo()) {
			vGenSrc.isVideo = true;
			vGenSrc.startTime = srcMedia.startTime;
			if (vGenSrc.startTime < 0)
				vGenSrc.startTime = 0;
			if (srcMedia.lengthType == ISSrcMedia.VGEN_LENGTH_TYPE.VLT_SNAP_PHOTO)
				vGenSrc.isSingleImage = true;
			else if (srcMedia.lengthType == ISSrcMedia.VGEN_LENGTH_TYPE.VLT_5_SEC)
				vGenSrc.endTime = vGenSrc.startTime + 5;
			else if (srcMedia.lengthType == ISSrcMedia.VGEN_LENGTH_TYPE.VLT_10_SEC)
				vGenSrc.endTime = vGenSrc.startTime + 10;
		}
		else {
			vGenSrc.isVideo = false;
			vGenSrc.isSingleImage = true;
		}
		if (vGenSrc.isSingleImage)
			vGenSrc.duration = 4;
		return vGenSrc;
	}

	ISVideoGenerator.Listener vGenListener = new ISVideoGenerator.Listener() {
		@Override
		public void progressUpdated(int curGenNdx, int genNdx, int totalProgress, int progress) {
			// A non-YT story video has one source, so the output index plus one replaces the
			// generator's index.
			if (shareType == InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY && sharePlatform != InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_YT) {
				genNdx = InstantSharingGenerator.this.curGenNdx + 1;
			}
			// Generator progress is split in half. For example, 30 sets the updateIAText line to
			// 60, and 80 sets it to 100 and the generate line to 60.
			if (progress <= 50)
				genProgressView.updateIAText(genNdx, progress * 2);
			else {
				genProgressView.updateIAText(genNdx, 100);
				genProgressView.updateGenerateText(genNdx, (progress - 50) * 2);
			}
			// When the index changes to 2 or more, the previous index's generate line is set to
			// 100.
			if (lastProgressNdx != genNdx) {
				lastProgressNdx = genNdx;
				if (lastProgressNdx >= 2)
					genProgressView.updateGenerateText(lastProgressNdx - 1, 100);
			}
		}

		@Override
		public void videoGenerated(String localPath) {
			InstantSharingMedia isMedia = new InstantSharingMedia();
			isMedia.localPath = localPath;
			isMedia.mediaType = InstantSharingMedia.IS_MEDIA_TYPE.IS_MEDIA_TYPE_VIDEO;
			isMediaList.add(isMedia);
			prepareNextShareContent();
		}

		@Override
		public void failed(int errCode) {
			// A cancel has already been reported, so it must not also raise the retry dialog.
			if (errCode == BasicResultCodes.ERR_CANCELLED_BY_USER)
				return;
			showRetryGenDlg();
		}
	};

	/**
	 * Give up tears down exactly as cancel does but reports -2. Retry reruns doGenerate from the
	 * download step, and cvDownloadComplete then clears earlier outputs.
	 */
	void showRetryGenDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.retryGenISVideo);
		builder.setNegativeButton(R.string.giveup, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CameraSystem.getCamera().cancelAllDownloads();
				if (genProgressView != null) {
					rootView.removeView(genProgressView);
					genProgressView = null;
				}
				if (vGenerator != null) {
					vGenerator.abort();
				}
				listener.videoGenerateFinished(-2, null);
			}
		});
		builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doGenerate();
			}
		});
		builder.show();
	}

	/**
	 * Implemented natively; called with the scaled blurred target first and the content bitmap
	 * second.
	 */
	private static native void appendImage(Bitmap output, Bitmap bitmap);
}
