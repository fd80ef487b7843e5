package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.media;

import com.obrorex.log.LogSystem;

import java.util.ArrayList;
import java.util.List;

/*
This class is for the long video recorded by a camera:
   the video is sliced into small (shorter) partial files, one minute per file.
 */
public class STCameraGroupVideo extends STCameraVideo {
	static final String TAG = "STCameraGroupVideo";
	/**
	 * Shared by all groups and never reset, so each new group takes the next value as its
	 * groupIndex.
	 */
	static int groupIndexCount = 0;
	List<STCameraVideo> partialVideos = new ArrayList<>();

	public STCameraGroupVideo(CameraFileInfo info) {
		super(info);

		addPartialVideo(info);
		groupIndex = groupIndexCount ++;
	}

	public List<STCameraVideo> getPartialVideos() {
		return partialVideos;
	}

	/**
	 * Keeps partialVideos sorted by videoIdx and returns false for a duplicate index. Example:
	 * with indexes [1, 3], adding 2 inserts at position 1.
	 */
	public boolean addPartialVideo(CameraFileInfo info) {
		for(int i = 0; i < partialVideos.size(); ++ i)
			if(partialVideos.get(i).info.videoIdx == info.videoIdx) {
				LogSystem.e(TAG, String.format("Can not add partial video, index is the same, name:%s",
						info.fullName));
				return false;
			}
		STCameraVideo video = new STCameraVideo(info);

		int toIdx = partialVideos.size();
		for(int i = 0; i < partialVideos.size(); ++ i)
			if(partialVideos.get(i).info.videoIdx > info.videoIdx) {
				toIdx = i;
				break;
			}
		partialVideos.add(toIdx, video);

		//make the attributes of all partial videos equal to that of the first partial video
		CameraFileInfo firstPartialVideoInfo = partialVideos.get(0).info;
		for(int i = 0; i < partialVideos.size(); ++ i) {
			partialVideos.get(i).info.eyePath = firstPartialVideoInfo.eyePath;
			partialVideos.get(i).info.eyeRemovePath = firstPartialVideoInfo.eyeRemovePath;
			partialVideos.get(i).groupIndex = groupIndex;
		}

		return true;
	}
}
