/*
 * Plain data record for one shared video. OmiSocialCloudProxy fills dbId through thumbnailUrl from
 * server replies and derives vimeoId from vimeoUrl, and copyVimeoInfo moves the size,
 * availability, title and link fields between instances.
 */
package com.obrorex.omiSocial;

import android.graphics.Bitmap;

import com.obrorex.util.StrUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OmiSocialVideo {
	public int dbId;
	public String vimeoUrl;
	public String fbId;
	public String userName;
	public int videoType;
	public int videoDuration;
	public String videoTimestamp;
	public Date postDate;
	public String title;
	public String thumbnailUrl;
	public String vimeoId;
	public Bitmap thumbnail; // 要記得 recycle
	public boolean isAvailable;
	public boolean isPrivateVideo;
	public int videoWidth;
	public int videoHeight;
	public Date lastVimeoFetchTime;
	public List<LinkInfo> linkList = new ArrayList<LinkInfo>();
	public List<LinkInfo> thumbsList = new ArrayList<LinkInfo>();
	
	public static class LinkInfo{
		public String link;
		public int width;
		public int height;
	}
	
	public void copyVimeoInfo(OmiSocialVideo otherVideo) {
		// Copies only these seven fields. The two lists are assigned by reference, so afterwards
		// both objects share the same list instances.
		this.isAvailable = otherVideo.isAvailable;
		this.isPrivateVideo = otherVideo.isPrivateVideo;
		this.videoWidth = otherVideo.videoWidth;
		this.videoHeight = otherVideo.videoHeight;
		this.title = otherVideo.title;
		this.linkList = otherVideo.linkList;
		this.thumbsList = otherVideo.thumbsList;
	}
	
	public String getVimeoWatchUrl() {
		// Returns null unless StrUtil.isValid accepts vimeoId; otherwise the id is appended to the
		// fixed watch-page prefix.
		if (!StrUtil.isValid(this.vimeoId)) {
			return null;
		}
		return "https://vimeo.com/" + this.vimeoId; 
	}
}
