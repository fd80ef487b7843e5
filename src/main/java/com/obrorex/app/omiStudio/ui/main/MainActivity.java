/*
 * Hosts the home screen: a grid of feature blocks, a battery indicator and a first-run tutorial.
 * It registers a camera status listener in onCreate and removes it in onDestroy. While the
 * listener is registered, the camera going online, going offline or changing status recolors each
 * cell's status dot and refreshes the battery display. Sharing and editing open their managers and
 * record an analytics event only when those report result code 0. The back key sends the user to
 * the home screen instead of finishing.
 */
package com.obrorex.app.omiStudio.ui.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.app.omiStudio.ui.camera.CameraUiUtil;
import com.obrorex.app.omiStudio.ui.instantSharing.InstantSharingManager;
import com.obrorex.app.omiStudio.ui.moment.MomentManager;
import com.obrorex.app.omiStudio.ui.setup.SetupActivity;
import com.obrorex.app.omiStudio.ui.tutorial.Tutorial;
import com.obrorex.fbSupport.FbUtil;
import com.obrorex.log.LogSystem;
import com.obrorex.util.GeneralOnDone;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements CameraDefines {
	private static final String TAG = "MainActivity";

	MainGridAdapter blocksAdapter;

	ImageView imgBatteryStatus;
	TextView tvBatteryStatus;
	Camera curCamera;

	GridView gridView;
	Tutorial tutorial;

	/**
	 * The block values choose each cell's look and action in MainGridAdapter. Their order is the
	 * grid order, so index 0 is the preview cell that the status code treats specially.
	 */
	int [] blocks = { 0, 1, 2, 3, 4, 5};

	SimpleCameraStatusListener cameraStatusListener = new SimpleCameraStatusListener() {
		@Override
		public void detectCameraOnline(Camera camera) {
			int count = blocksAdapter.getCount();
			for(int i = 0; i < count; i++) {
				View v = gridView.getChildAt(i);
				if (v == null) return;
				ImageView ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
				if (i == 0) {
					if (camera.getCameraStatus() == ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING) ivStatus.setImageResource(R.drawable.notification_red);
					else ivStatus.setImageResource(R.drawable.notification_yellow);
				}
				else ivStatus.setImageResource(R.drawable.notification_yellow);
			}

			CameraUiUtil.updateBatteryUi(curCamera, imgBatteryStatus, tvBatteryStatus, CameraUiUtil.BATTERY_STYLE.BLACK);
		}

		@Override
		public void detectCameraOffline(Camera camera) {
			// Going offline grays every status dot that exists.
			int count = blocksAdapter.getCount();
			for(int i = 0; i < count; i++) {
				View v = gridView.getChildAt(i);
				if (v == null) return;
				ImageView ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
				ivStatus.setImageResource(R.drawable.notification_gray);
			}
			CameraUiUtil.updateBatteryUi(curCamera, imgBatteryStatus, tvBatteryStatus, CameraUiUtil.BATTERY_STYLE.BLACK);
		}

		@Override
		public void cameraStatusUpdated() {
			int count = blocksAdapter.getCount();
			for(int i = 0; i < count; i++) {
				View v = gridView.getChildAt(i);
				if (v == null) return;
				ImageView ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
				if (i == 0) {
					// Same coloring as the online case, but the status comes from the camera held
					// since onCreate rather than from an argument.
					if (curCamera.getCameraStatus() == ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING) ivStatus.setImageResource(R.drawable.notification_red);
					else ivStatus.setImageResource(R.drawable.notification_yellow);
				}
				else ivStatus.setImageResource(R.drawable.notification_yellow);
			}
			CameraUiUtil.updateBatteryUi(curCamera, imgBatteryStatus, tvBatteryStatus, CameraUiUtil.BATTERY_STYLE.BLACK);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		curCamera = CameraSystem.getCamera();
		CameraSystem.registerListener(cameraStatusListener);

		gridView = (GridView) findViewById(R.id.gridview);
		blocksAdapter = new MainGridAdapter(this, blocks);
		gridView.setAdapter(blocksAdapter);

		SharedPreferences prefs = getSharedPreferences("TUT", Context.MODE_PRIVATE);
		// The tutorial appears unless the "main" flag in the "TUT" preferences is false; a missing
		// flag counts as true.
		if (prefs.getBoolean("main", true)) tutorial = new Tutorial(this, 4, "main");

		imgBatteryStatus = (ImageView) findViewById(R.id.imgBatteryStatus);
		tvBatteryStatus = (TextView) findViewById(R.id.tvBatteryStatus);
		// The battery UI is drawn once here and then redrawn by the camera callbacks.
		CameraUiUtil.updateBatteryUi(curCamera, imgBatteryStatus, tvBatteryStatus, CameraUiUtil.BATTERY_STYLE.BLACK);
	}

	void showError(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		FbUtil.loginSilently();
	}

	@Override
	protected void onResume() {
		super.onResume();

		LogSystem.flush();
	}

	@Override
	protected void onDestroy() {
		// Unregistering pairs with the registration in onCreate, so the camera system stops
		// calling into this activity's views.
		CameraSystem.unregisterListener(cameraStatusListener);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the launcher through a new-task HOME intent and returns true, so this
		// activity stays in its task instead of finishing. Logs are flushed first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogSystem.flush();

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onHelpClicked(View view) {
		// Tracking failures, including JSON errors, are swallowed so they never block the click's
		// action.
		try{ AppSystem.getMixpanel().track("Main page", new JSONObject().put("Action", "HelpInfo")); } catch (Exception e) {}
		// Help always shows the tutorial, whatever the stored flag says.
		tutorial = new Tutorial(this, 4, "main");
	}

	public void onSettingClicked(View view) {
		try{ AppSystem.getMixpanel().track("Main page", new JSONObject().put("Action", "Setting")); } catch (Exception e) {}
		Intent intent = new Intent(this, SetupActivity.class);
		startActivity(intent);
	}

	public void onEditingClicked() {
		MomentManager.show(this, -1, new GeneralOnDone() {
			@Override
			public void onDone(Object object, int resultCode, Object extra) {
				// The event is recorded only when the manager reports result 0.
				if (resultCode == 0) {
					try{ AppSystem.getMixpanel().track("Main page", new JSONObject().put("Action", "Edit")); } catch (Exception e) {}
				}
			}
		});
	}

	public void onSharingClicked() {
		InstantSharingManager.show(this, -1, new GeneralOnDone(){
			@Override
			public void onDone(Object object, int resultCode, Object extra) {
				if (resultCode == 0) {
					try{ AppSystem.getMixpanel().track("Main page", new JSONObject().put("Action", "InstantSharing")); } catch (Exception e) {}
				}
			}
		});
	}
}
