/*
 * Supplies the home grid's cells from an array of block values, where each value picks a
 * background, icon, label and click action. Views are recycled, and each bind sets the images,
 * text and click listener again, so a recycled cell takes on its new block's behavior. Preview and
 * lifelog record an analytics event and open their screens directly. Sharing and editing hand off
 * to MainActivity, and gallery and explore launch their activities.
 */
package com.obrorex.app.omiStudio.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.camera.lifelog.CameraLifelogActivity2;
import com.obrorex.app.omiStudio.ui.camera.preview.CameraPreviewManager;
import com.obrorex.app.omiStudio.ui.omiSocial.OmiSocialMainActivity;
import com.obrorex.app.omiStudio.ui.play.PlayListViewActivity;

import org.json.JSONObject;

public class MainGridAdapter extends BaseAdapter {
	private final Context mContext;
	private final MainActivity mainActivity;
	private int[] blocks;

	/**
	 * The activity is kept twice: as a Context for inflation and launches, and with its own type
	 * for the sharing and editing callbacks.
	 */
	public MainGridAdapter(MainActivity mainActivity, int [] blocks) {
		this.mainActivity = mainActivity;
		this.mContext = mainActivity;
		this.blocks = blocks;
	}

	@Override
	public int getCount() {
		return blocks.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled view is offered. The parent is passed for layout params
		// but the view is not attached, as an adapter requires.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.maingrid_cell_container, parent, false);
		}

		ImageView  ivStatus = (ImageView) convertView.findViewById(R.id.ivStatus);
		ImageView ivBackground = (ImageView) convertView.findViewById(R.id.ivBackground);
		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
		TextView tvName = (TextView) convertView.findViewById(R.id.tvName);

		// The switch is on the block value, not the position, so reordering the array moves cells
		// without changing this code.
		switch(blocks[position]) {
			case 0:
				ivBackground.setImageResource(R.drawable.main_preview_bg);
				ivIcon.setImageResource(R.drawable.ico_main_preview);
				tvName.setText(R.string.preview);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{ AppSystem.getMixpanel().track("Main page", new JSONObject().put("Action", "Preview")); } catch (Exception e) {}
						// mContext is the MainActivity passed in, so the cast to Activity holds.
						CameraPreviewManager.showPreview((Activity) mContext);
					}
				});
				break;
			case 1:
				ivBackground.setImageResource(R.drawable.main_lifelog_bg);
				ivIcon.setImageResource(R.drawable.ico_main_lifelog);
				tvName.setText(R.string.lifelog);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{ AppSystem.getMixpanel().track("Main page", new JSONObject().put("Action", "Lifelog")); } catch (Exception e) {}
						CameraLifelogActivity2.show((Activity)mContext);
					}
				});
				break;
			case 2:
				ivBackground.setImageResource(R.drawable.main_sharing_bg);
				ivIcon.setImageResource(R.drawable.ico_main_sharing);
				tvName.setText(R.string.sharing);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// MainActivity records the analytics event itself, and only after sharing
						// reports result 0.
						mainActivity.onSharingClicked();
					}
				});
				break;
			case 3:
				ivBackground.setImageResource(R.drawable.main_editing_bg);
				ivIcon.setImageResource(R.drawable.ico_main_editing);
				tvName.setText(R.string.editing);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mainActivity.onEditingClicked();
					}
				});
				break;

			case 4:
				// Gallery and explore hide the status dot that MainActivity colors from camera
				// state.
				ivStatus.setVisibility(View.INVISIBLE);
				ivBackground.setImageResource(R.drawable.main_gallery_bg);
				ivIcon.setImageResource(R.drawable.ico_main_gallery);
				tvName.setText(R.string.myVideo);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Gallery starts its activity with a plain explicit intent and records no
						// analytics event.
						mContext.startActivity(new Intent(mContext, PlayListViewActivity.class));
					}
				});
				break;

			case 5:
				ivStatus.setVisibility(View.INVISIBLE);
				ivBackground.setImageResource(R.drawable.main_social_bg);
				ivIcon.setImageResource(R.drawable.ico_main_social);
				tvName.setText(R.string.explore);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OmiSocialMainActivity.show(mContext);
					}
				});
				break;

			case 6:
				ivBackground.setImageResource(R.drawable.main_livestream_bg);
				ivIcon.setImageResource(R.drawable.ico_main_live);
				tvName.setText(R.string.liveStream);
				break;
			default:
				break;
		}

		return convertView;
	}
}
