/*
 * Holds one generated share item, with its working file, its optional DCIM copy, its clicked flag
 * and its kind, and converts it to and from the JSON entries the manager saves.
 */
package com.obrorex.app.omiStudio.ui.instantSharing;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class InstantSharingMedia {
	/**
	 * Values are stored as ints, and fromValue maps any unknown value to VIDEO.
	 */
	public static enum IS_MEDIA_TYPE  {
		IS_MEDIA_TYPE_VIDEO		(0),
		IS_MEDIA_TYPE_PHOTO		(1);

		private final int v;
		IS_MEDIA_TYPE(int v) {this.v = v;}
		public int getValue() {return v;}
		public static IS_MEDIA_TYPE fromValue(int v) {
			for (IS_MEDIA_TYPE e : IS_MEDIA_TYPE.values()) {
				if (e.getValue() == v) return e;
			}
			return IS_MEDIA_TYPE_VIDEO;
		}
	}
	
	public String localPath = "";  //the image/video path in IS working path
	public String dcimPath = ""; //the dcim path after the user click the share button;
	public boolean isShareClicked = false;
	public IS_MEDIA_TYPE mediaType = IS_MEDIA_TYPE.IS_MEDIA_TYPE_VIDEO;
	
	/**
	 * Stores only file names, not folders, so the paths are rebuilt on load. dcimName is written
	 * only once a copy exists.
	 */
	JSONObject toJson() {
		JSONObject jsonObj = new JSONObject(); 
		try {
			jsonObj.put("isShareClicked", isShareClicked);
			jsonObj.put("fileName", new File(localPath).getName());
			if (dcimPath.length() > 0)
				jsonObj.put("dcimName", new File(dcimPath).getName());
			
			jsonObj.put("mediaType", mediaType.getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Needs isShareClicked, mediaType and fileName, and returns null if any of them is missing.
	 * When dcimName is absent, dcimPath stays empty and the next shareMedia call copies the file
	 * again.
	 */
	static InstantSharingMedia fromJson(JSONObject jsonObj, String workingPath, String dcimPath) {
		InstantSharingMedia is = new InstantSharingMedia();
		try {
			is.isShareClicked = jsonObj.getBoolean("isShareClicked");
			int type = jsonObj.getInt("mediaType");
			is.mediaType = IS_MEDIA_TYPE.fromValue(type);
			
			is.localPath = workingPath + "/" + jsonObj.getString("fileName");
			if (jsonObj.has("dcimName"))
				is.dcimPath = dcimPath + "/" + jsonObj.getString("dcimName");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return is;
	}
}
