/*
 * Drives instant sharing from start to finish. A static entry point checks that the camera is
 * online, has a usable SD card and is not recording, switches it to playback, and then opens the
 * pick screen. A single manager, created lazily, holds the chosen platform, the share type and the
 * list of generated media. Media come from InstantSharingGenerator, either all at once through
 * prepareISMediaList or one at a time through updateISMedia, and each successful change is saved
 * as JSON in the working folder so a later run can resume the same share screen. Sharing copies
 * the file once into a DCIM subfolder and hands it to Instagram or Facebook through an intent.
 */
package com.obrorex.app.omiStudio.ui.instantSharing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.app.omiStudio.ui.instantSharing.edit.ISEditAudioColorActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.edit.ISEditAudioColorActivity2;
import com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSoundSelectManager;
import com.obrorex.app.omiStudio.ui.instantSharing.pick.ISPickActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.preview.ISShareFeedActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.preview.ISShareStoryActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.preview.ISShareYTActivity;
import com.obrorex.log.LogSystem;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.util.FileUtil;
import com.obrorex.util.GeneralOnDone;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理Instant Sharing的生成与存储.
 */

public class InstantSharingManager implements CameraDefines {
	private static final String TAG = "ISManager";
	/**
	 * The single instance, created by the first getManager call and kept for the rest of the
	 * process.
	 */
	private static InstantSharingManager manager = null;
	/**
	 * The int values are what saveShareList writes and parseShareList reads back, so changing them
	 * breaks files that are already saved.
	 */
	public enum ISM_PLATFORM  {
		ISM_PLATFORM_NONE	(-1),
		ISM_PLATFORM_IG		(0),
		ISM_PLATFORM_FB		(1),
		ISM_PLATFORM_YT		(2);
		
		private final int v;
		ISM_PLATFORM(int v) {this.v = v;}
		public int getValue() {return v;}
		/**
		 * A value with no match falls back to IG, so fromValue(7) returns ISM_PLATFORM_IG, while
		 * -1 still maps to NONE.
		 */
		public static ISM_PLATFORM fromValue(int v) {
			for (ISM_PLATFORM e : ISM_PLATFORM.values()) {
				if (e.getValue() == v) return e;
			}
			return ISM_PLATFORM_IG;
		}
	}

	public enum ISM_TYPE  {
		ISM_TYPE_STORY		(0),
		ISM_TYPE_FEED		(1);
		
		private final int v;
		ISM_TYPE(int v) {this.v = v;}
		public int getValue() {return v;}
		/**
		 * A value with no match falls back to STORY, so fromValue(5) returns ISM_TYPE_STORY.
		 */
		public static ISM_TYPE fromValue(int v) {
			for (ISM_TYPE e : ISM_TYPE.values()) {
				if (e.getValue() == v) return e;
			}
			return ISM_TYPE_STORY;
		}
	}
	/**
	 * The current target, restored from the JSON file or, when no media were restored, chosen in
	 * the constructor by which app is installed.
	 */
	ISM_PLATFORM sharePlatfoem = ISM_PLATFORM.ISM_PLATFORM_IG;
	ISM_TYPE shareType = ISM_TYPE.ISM_TYPE_STORY;
	/**
	 * Set by resume and cleared by show just before the pick screen opens, so callers can tell a
	 * reopened session from a new one.
	 */
	private boolean resuming = false;
	
	//the generated sharing media.
	List<InstantSharingMedia> sharingMediaList = new ArrayList<>();
	
	//the working path for the Instant Sharing files
	String workingDir;
	
	//the json for store InstantSharinMedia information.
	String shareListFile;
	
	//the dcim path for copy the upload files
	String dcimDir; 
	
	//This class generates the sharing files(image or video).
	//When finished, the listener will be called. 
	InstantSharingGenerator generator;
	
	/**
	 * Reports to onDone with a code: -1 no activity, -2 camera offline (Wi-Fi settings are
	 * opened), -3 SD card not usable, -4 status refresh failed, -5 camera recording, -6 playback
	 * switch failed, and 0 once the pick screen has started. The last four arrive asynchronously,
	 * after this method has returned.
	 */
	public static void show(Activity rootActivity, int requestCode, GeneralOnDone onDone) {
		if (rootActivity == null) {
			if (onDone != null)
				onDone.onDone(null, -1, null);
			return;
		}
		
		final Camera camera = CameraSystem.getCamera();
		if (!camera.isOnline()) {
			CommonUiUtil.gotoSystemWifiSetting(rootActivity);
			if (onDone != null)
				onDone.onDone(null, -2, null);
			return;
		}
		
		// ERROR and REMOVED each choose their own message and send a tracking event, and any
		// failure of that event call is ignored.
		if (camera.getSdStatus() != SD_CARD_STATUS.ST_SD_OK) {
			int rid = 0;
			if (camera.getSdStatus() == SD_CARD_STATUS.ST_SD_ERROR) {
				rid = R.string.sdCardError;
				try {
					AppSystem.getMixpanel().track("Enter moment error", new JSONObject().put("Error","sdCardError"));
				} catch (Exception ex) {}
			}
			else if (camera.getSdStatus() == SD_CARD_STATUS.ST_SD_REMOVED) {
				rid = R.string.sdCardNotDetect;
				try {
					AppSystem.getMixpanel().track("Enter moment error", new JSONObject().put("Error","sdCardNotDetect"));
				} catch (Exception ex) {}
			}
			CommonUiUtil.showAlertDlg(rootActivity, rid);
			if (onDone != null)
				onDone.onDone(null, -3, null);
			return;
		}
		
		final ProgressDialog waitingDlg = CommonUiUtil.showWaitingView(rootActivity);
		// The status is refreshed first so that the recording check below sees the camera's
		// current state.
		camera.updateAllCameraStatus(new CameraGeneraOnDone() {
			@Override
			public void onDone(int result) {
				waitingDlg.dismiss();
				if (result < 0) {
					CommonUiUtil.showAlertDlg(rootActivity, R.string.cameraCmdFailed);
					if (onDone != null)
						onDone.onDone(null, -4, null);
					return;
				}
				
				if (camera.getCameraStatus() == ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING) {
					CommonUiUtil.showAlertDlg(rootActivity, R.string.stopRecordingToContinue);
					if (onDone != null)
						onDone.onDone(null, -5, null);
					return;
				}
				
				final ProgressDialog dialog = CommonUiUtil.showWaitingView(rootActivity);
				// The pick screen is opened only after the camera has entered playback mode.
				camera.enterPlaybackMode(new CameraGeneraOnDone() {
					@Override
					public void onDone(int result) {
						dialog.dismiss();
						if (result < 0) {
							CommonUiUtil.showAlertDlg(rootActivity, R.string.cameraCmdFailed);
							if (onDone != null)
								onDone.onDone(null, -6, null);
							return;
						}
						// Marks a new session rather than a resumed one.
						getManager().resuming = false;
						Intent intent = new Intent();
						intent.setClass(rootActivity, ISPickActivity.class);
						// A negative requestCode starts the screen without waiting for a result.
						if (requestCode >= 0)
							rootActivity.startActivityForResult(intent, requestCode);
						else
							rootActivity.startActivity(intent);
						if (onDone != null)
							onDone.onDone(null, 0, null);
					}
				});
			}
		});
	}
	
	/**
	 * Gets the working folder from StorageUtil, keeps the saved list there as videos.json, and
	 * makes the DCIM share folder.
	 */
	private InstantSharingManager() {
		final Context context = AppSystem.getAppContext();
		Holder<String> pathHolder = new Holder<String>();
		StorageUtil.getTargetDataPath(context, "InstantSharing", 1024, pathHolder);
		workingDir = pathHolder.get();
		shareListFile = workingDir + "/videos" + ".json";
		
		dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/OmiCam Share";
		// mkdir creates only the last folder and leaves one that already exists alone.
		new File(dcimDir).mkdir();
		// The saved list is loaded before the checks below, because both of them depend on its
		// size.
		parseShareList();
		
		//if sharing list is zero, delete all the sharing files
		if (sharingMediaList.size() == 0) {
			File workingPath = new File(workingDir);
			String[] fileList = workingPath.list();
			for (int index = 0; index < fileList.length; index++)
				new File(workingPath, fileList[index]).delete();
		}
			
		// When nothing was restored, the target is the first installed app out of Instagram,
		// Facebook and YouTube, in that order, with YouTube set to feed. If none is installed the
		// platform becomes NONE and the type keeps its current value.
		if (sharingMediaList.size() == 0) {
			if (canShare(ISM_PLATFORM.ISM_PLATFORM_IG)) {
				sharePlatfoem = ISM_PLATFORM.ISM_PLATFORM_IG;
				shareType = ISM_TYPE.ISM_TYPE_STORY;
			} else if (canShare(ISM_PLATFORM.ISM_PLATFORM_FB)) {
				sharePlatfoem = ISM_PLATFORM.ISM_PLATFORM_FB;
				shareType = ISM_TYPE.ISM_TYPE_STORY;
			} else if (canShare(ISM_PLATFORM.ISM_PLATFORM_YT)) {
				sharePlatfoem = ISM_PLATFORM.ISM_PLATFORM_YT;
				shareType = ISM_TYPE.ISM_TYPE_FEED;
			} else {
				sharePlatfoem = ISM_PLATFORM.ISM_PLATFORM_NONE;
			}
		}
	}
	
	/**
	 * The first call builds the manager, which reads the saved list from storage.
	 */
	public static InstantSharingManager getManager() {
		if (manager == null)
			manager = new InstantSharingManager();
		return manager;
	}
	
	/**
	 * Reopens the preview screen that matches the stored platform and type, and returns false
	 * without starting anything when no media exist. IG and FB choose the story or feed screen by
	 * type, and any other platform, NONE included, opens the YouTube screen.
	 */
	public boolean resume(Activity activity, int requestCode) {
		if (sharingMediaList.size() == 0)
			return false;
		
		Intent intent = null;
		if (sharePlatfoem == ISM_PLATFORM.ISM_PLATFORM_IG) {
			if (shareType == ISM_TYPE.ISM_TYPE_STORY) 
				intent = new Intent(activity, ISShareStoryActivity.class); 
			else 
				intent = new Intent(activity, ISShareFeedActivity.class);
		}
		else if (sharePlatfoem == ISM_PLATFORM.ISM_PLATFORM_FB) {
			if (shareType == ISM_TYPE.ISM_TYPE_STORY) 
				intent = new Intent(activity, ISShareStoryActivity.class); 
			else 
				intent = new Intent(activity, ISShareFeedActivity.class);
		} else {
			intent = new Intent(activity, ISShareYTActivity.class);
		}
		
		activity.startActivityForResult(intent, requestCode);
		resuming = true;
		return true;
	}
	
	public boolean isResuming() {
		return resuming;
	}
	
	public void setSharePlatform(ISM_PLATFORM platform) {
		sharePlatfoem = platform;
	}
	
	public void setShareType(ISM_TYPE type) {
		shareType = type;
	}
	
	public ISM_PLATFORM getSharePlatfoem() {
		return sharePlatfoem;
	}
	
	public ISM_TYPE getShareType() {
		return shareType;
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made by the caller show up in what
	 * saveShareList writes.
	 */
	public List<InstantSharingMedia> getSharingMediaList() {
		return sharingMediaList;
	}
	
	/**
	 * A platform counts as available when its app package is installed, and NONE always returns
	 * true.
	 */
	public boolean canShare(ISM_PLATFORM platform) {
		if (platform == ISM_PLATFORM.ISM_PLATFORM_IG) 
			return isPackageInstalled(AppSystem.getAppContext(), "com.instagram.android");
		else if (platform == ISM_PLATFORM.ISM_PLATFORM_FB) 
			return isPackageInstalled(AppSystem.getAppContext(), "com.facebook.katana");
		else if (platform == ISM_PLATFORM.ISM_PLATFORM_YT)
			return isPackageInstalled(AppSystem.getAppContext(), "com.google.android.youtube");
		return true;
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * exception becomes false.
	 */
	public static boolean isPackageInstalled(Context context, String packagename) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	public interface PrepareISMediaOnDone {
		void onDone(int result, List<InstantSharingMedia> sharingMediaList);
	}
	
	/**
	 * Sets the sound mode for the target and then starts generation. On success the generated list
	 * replaces the stored one and is saved before onDone runs, while on failure the stored list is
	 * left as it was.
	 */
	public void prepareISMediaList(Activity activity, ViewGroup progressView, List<ISSrcMedia> srcMediaList, 
			final PrepareISMediaOnDone onDone) 
	{	
		// An IG or FB story keeps only each clip's own sound. Feeds and every YouTube share get
		// the default music, attached to the first source item, which means srcMediaList must hold
		// at least one item here.
		if (shareType == ISM_TYPE.ISM_TYPE_STORY && sharePlatfoem != ISM_PLATFORM.ISM_PLATFORM_YT) {
			//for stories, keep only the video's own sound.
			ISSoundSelectManager.setSoundType(ISSoundSelectManager.SOUND_TYPE.VIDEO_ONLY);
		} else {
			//otherwise, add the default music.
			ISSoundSelectManager.initToDefault();
			srcMediaList.get(0).musicFile = ISSoundSelectManager.getMusicUri();
			ISSoundSelectManager.setSoundType(ISSoundSelectManager.SOUND_TYPE.MIXED);
		}
		
		generator = InstantSharingGenerator.gen(activity, progressView, sharePlatfoem, shareType, srcMediaList, 
				new InstantSharingGenerator.Listener() 
		{
			@Override
			public void videoGenerateFinished(int result, List<InstantSharingMedia> sharingMediaList) {
				if (result >= 0) {
					InstantSharingManager.this.sharingMediaList = sharingMediaList;
					saveShareList();
				}
				
				onDone.onDone(result, sharingMediaList);
			}
		});
	}
	
	public interface UpdateISMediaOnDone {
		void onDone(int result, int index, InstantSharingMedia updatedMedia);
	}
	
	/**
	 * Regenerates the item at index, swaps it into the list in place after deleting the old file,
	 * saves, and then tells the matching edit screen whether generation succeeded.
	 */
	public void updateISMedia(Activity activity, ViewGroup progressView, final int index, 
			final List<ISSrcMedia> srcMediaList, final UpdateISMediaOnDone onDone) 
	{
		// Only the upper bound is checked, so an index past the end fails at once with -1.
		if (index >= sharingMediaList.size()) {
			LogSystem.e(TAG, "update media failed, index >= sharing media list");
			onDone.onDone(-1, index, null);
			return;
		}
		
		// An IG or FB story with several sources has one output per source, so only the source at
		// index is regenerated; for example, with three sources and index 1 the temporary list
		// holds source 1 only. A single-source story, a feed or a YouTube share is regenerated
		// from the whole list.
		if (shareType == ISM_TYPE.ISM_TYPE_STORY && sharePlatfoem != ISM_PLATFORM.ISM_PLATFORM_YT && srcMediaList.size() != 1) {
			List<ISSrcMedia> tmpSrcMediaList = new ArrayList<>();
			tmpSrcMediaList.add(srcMediaList.get(index));
			generator = InstantSharingGenerator.gen(activity, progressView, sharePlatfoem, shareType, tmpSrcMediaList, 
				new InstantSharingGenerator.Listener() 
			{
				@Override
				public void videoGenerateFinished(int result, List<InstantSharingMedia> sharingMediaList) {
					InstantSharingMedia updateMedia = null;
					if (result >= 0) {
						// The first generated item replaces the old entry at the same position, so
						// the other entries keep their order.
						updateMedia = sharingMediaList.get(0);
						InstantSharingMedia media = InstantSharingManager.this.sharingMediaList.get(index);
						// The old file is deleted before its entry is replaced so that it does not
						// stay behind in the working folder.
						new File(media.localPath).delete();
						InstantSharingManager.this.sharingMediaList.remove(index);
						InstantSharingManager.this.sharingMediaList.add(index, updateMedia);
						saveShareList();
						
						// Story edits always report to ISEditAudioColorActivity.
						ISEditAudioColorActivity.setVideoGenFinished(true, srcMediaList, index);
					} else {
						ISEditAudioColorActivity.setVideoGenFinished(false, srcMediaList, index);
					}

					onDone.onDone(result, index, updateMedia);
				}
			});
		}
		else {
			generator = InstantSharingGenerator.gen(activity, progressView, sharePlatfoem, shareType, srcMediaList, 
					new InstantSharingGenerator.Listener() 
			{
				@Override
				public void videoGenerateFinished(int result, List<InstantSharingMedia> sharingMediaList) {
					InstantSharingMedia updateMedia = null;
					if (result >= 0) {
						updateMedia = sharingMediaList.get(0);
						InstantSharingMedia media = InstantSharingManager.this.sharingMediaList.get(index);
						new File(media.localPath).delete();
						InstantSharingManager.this.sharingMediaList.remove(index);
						InstantSharingManager.this.sharingMediaList.add(index, updateMedia);
						saveShareList();
						
						// A single video source reports to ISEditAudioColorActivity, while a photo
						// or several sources report to ISEditAudioColorActivity2.
						if (srcMediaList.size() == 1 && srcMediaList.get(0).cameraMedia.isVideo())
							ISEditAudioColorActivity.setVideoGenFinished(true, srcMediaList, index);
						else
							ISEditAudioColorActivity2.setVideoGenFinished(true, srcMediaList, index);
					} else {
						if (srcMediaList.size() == 1 && srcMediaList.get(0).cameraMedia.isVideo())
							ISEditAudioColorActivity.setVideoGenFinished(false, srcMediaList, index);
						else
							ISEditAudioColorActivity2.setVideoGenFinished(false, srcMediaList, index);
					}
					
					onDone.onDone(result, index, updateMedia);
				}
			});
		}
	}
	
	/**
	 * Deletes each generated file and the saved JSON and empties the list. The copies in DCIM
	 * stay, and the platform and type keep their values.
	 */
	public void removeSharingFiles() {
		for (int index = 0; index < sharingMediaList.size(); index++) {
			InstantSharingMedia is = sharingMediaList.get(index);
			File videoFile = new File(is.localPath);
			videoFile.delete();
		}
		sharingMediaList.clear();
		
		new File(shareListFile).delete();
	}
	
	/**
	 * Copies the file at most once, then shares it according to the platform; YouTube and NONE are
	 * only marked as clicked. The clicked flag and DCIM path are saved right away so they survive
	 * a restart.
	 */
	public void shareMedia(InstantSharingMedia media, Activity activity, int requestCode) {
		//copy the file to the dcim path once, named by the current time; a failed copy is
		//removed and tried again at the next share
		if (media.dcimPath.length() == 0) {
			// The extension keeps its dot, so a.mp4 gives .mp4 and the copy is named with the
			// yyyyMMdd_HHmmss time stamp followed by .mp4.
			String ext = media.localPath.substring(media.localPath.lastIndexOf("."));
			String filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			media.dcimPath = dcimDir + "/" + filename + ext;
			if (!FileUtil.copyFile(media.localPath, media.dcimPath)) {
				new File(media.dcimPath).delete();
				media.dcimPath = "";
			}
		}

		if (sharePlatfoem == ISM_PLATFORM.ISM_PLATFORM_IG) 
			shareToIG(media, activity, requestCode);
		else if (sharePlatfoem == ISM_PLATFORM.ISM_PLATFORM_FB) 
			shareToFB(media, activity, requestCode);

		media.isShareClicked = true;
		saveShareList();
	}
	
	/**
	 * On Android N and later the file is passed as a FileProvider content URI, because a file URI
	 * given to another app fails there; earlier versions use a plain file URI.
	 */
	private void shareToIG(InstantSharingMedia media, Activity activity, int requestCode) {
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(AppSystem.getAppContext(), "com.obrorex.app.omiStudio", new File(media.localPath));
		} else {
			uri = Uri.fromFile(new File(media.localPath));
		}
		
		Intent share = null;
		// A story uses Instagram's ADD_TO_STORY action with the URI as its data. A feed uses
		// ACTION_SEND aimed at the Instagram package with the URI as EXTRA_STREAM.
		if (shareType == ISM_TYPE.ISM_TYPE_STORY) {
			share = new Intent("com.instagram.share.ADD_TO_STORY");
			if (media.mediaType == InstantSharingMedia.IS_MEDIA_TYPE.IS_MEDIA_TYPE_VIDEO)  
				share.setDataAndType(uri, "video/*");
			else 
				share.setDataAndType(uri, "image/*");
			share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.setPackage("com.instagram.android");
			if (media.mediaType == InstantSharingMedia.IS_MEDIA_TYPE.IS_MEDIA_TYPE_VIDEO)  
				share.setType("video/mp4");
			else 
				share.setType("image/jpg");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else { 
				share.putExtra(Intent.EXTRA_STREAM, uri);
			}
		}
		
		// make sure someone can handle the intent
		Intent chooserIntent = Intent.createChooser(share, activity.getString(R.string.share));
		// The chooser is started only if an activity resolves it; otherwise nothing opens and no
		// result comes back.
		if (activity.getPackageManager().resolveActivity(chooserIntent, requestCode) != null) 
			activity.startActivityForResult(chooserIntent, requestCode);
	}
	
	/**
	 * shareType is set to STORY before the check, so the Facebook stories intent runs and the
	 * manager's type stays STORY for later calls and saves.
	 */
	private void shareToFB(InstantSharingMedia media, Activity activity, int requestCode) {
		//Facebook sharing always uses the story type.
		shareType = ISM_TYPE.ISM_TYPE_STORY;
		if (shareType == ISM_TYPE.ISM_TYPE_STORY) {			
			Uri fileUri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				fileUri = FileProvider.getUriForFile(AppSystem.getAppContext(), "com.obrorex.app.omiStudio", new File(media.localPath));
			} else {
				fileUri = Uri.fromFile(new File(media.localPath));
			}
			
			// The file URI is the data, read permission is granted, and the app id goes along as
			// an extra; the intent starts only when an activity resolves it.
			Intent fbIntent = new Intent("com.facebook.stories.ADD_TO_STORY");
			if (media.mediaType == InstantSharingMedia.IS_MEDIA_TYPE.IS_MEDIA_TYPE_VIDEO)  
				fbIntent.setDataAndType(fileUri, "video/*");
			else 
				fbIntent.setDataAndType(fileUri, "image/*");
			fbIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			//pass the facebook app id with the intent.
			fbIntent.putExtra("com.facebook.platform.extra.APPLICATION_ID", activity.getString(R.string.facebook_app_id));
			
			// make sure someone can handle the intent
			if (activity.getPackageManager().resolveActivity(fbIntent, 0) != null) 
				activity.startActivityForResult(fbIntent, requestCode);
		
		} else {
			if (media.mediaType == InstantSharingMedia.IS_MEDIA_TYPE.IS_MEDIA_TYPE_VIDEO) {
				Uri videoUri = Uri.fromFile(new File(media.localPath));
				ShareVideo shareVideo = new ShareVideo.Builder()
		                .setLocalUrl(videoUri)
		                .build();
				ShareVideoContent content = new ShareVideoContent.Builder()
		                .setVideo(shareVideo)
		                .build();
				ShareDialog shareDialog = new ShareDialog(activity);
				shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
			} else {
				Uri imageUri = Uri.fromFile(new File(media.localPath));
				SharePhoto photo = new SharePhoto.Builder()
		                .setImageUrl(imageUri)
		                .build();
				List<SharePhoto> list = new ArrayList<SharePhoto>();
				list.add(photo);
				SharePhotoContent content = new SharePhotoContent.Builder()
		                .setPhotos(list)
		                .build();
				ShareDialog shareDialog = new ShareDialog(activity);
				shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
			}
		}
	}
	
	/**
	 * Writes the whole state as one JSON object holding mediaList, sharePlatform and shareType,
	 * overwriting the file each time. A JSON error is printed and whatever was added up to that
	 * point is still written, while an I/O error is printed and the save is skipped.
	 */
	private void saveShareList() {
		JSONObject jsonObj = new JSONObject();
		try {
			JSONArray mediaList = new JSONArray();
			for (int index = 0; index < sharingMediaList.size(); index++) 
				mediaList.put(sharingMediaList.get(index).toJson());
			jsonObj.put("mediaList", mediaList);
			
			jsonObj.put("sharePlatform", sharePlatfoem.getValue());
			jsonObj.put("shareType", shareType.getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			FileOutputStream outStream = new FileOutputStream(new File(shareListFile));
			outStream.write(jsonObj.toString().getBytes());
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing file leaves the defaults in place. Platform and type are read before the list, so
	 * a broken mediaList still keeps them. Entries that fail to parse, or whose file no longer
	 * exists, are dropped.
	 */
	private void parseShareList() {
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(shareListFile);
		} catch (FileNotFoundException e1) {
			return;
		}
		
		BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
		StringBuilder sb = new StringBuilder();
        String line;
        String text = null;
        try {
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			br.close();
			text = sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
        
		try {
			JSONObject jsonObj = new JSONObject(text);

			int platform = jsonObj.getInt("sharePlatform");
			sharePlatfoem = ISM_PLATFORM.fromValue(platform);
			
			int type = jsonObj.getInt("shareType");
			shareType = ISM_TYPE.fromValue(type);
			
			JSONArray mediaList = jsonObj.getJSONArray("mediaList");
			for (int index = 0; index < mediaList.length(); index++) {
				JSONObject mediaObj = mediaList.getJSONObject(index);
				// Paths are rebuilt from the stored names using the current folders, so a fileName
				// of a.mp4 becomes workingDir/a.mp4.
				InstantSharingMedia is = InstantSharingMedia.fromJson(mediaObj, workingDir, dcimDir);
				if (is != null && new File(is.localPath).exists()) //确认文件存在
					sharingMediaList.add(is);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}	
	}
}
