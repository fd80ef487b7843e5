/*
 * Shows a screen of camera settings where each setting is a row of buttons, and each button's tag
 * holds the value that a tap asks for. onCreate gets the shared camera and works out a firmware
 * flag that relabels three rows. It then wires every row and highlights the camera's current value
 * through updateButtons. Each of the ten camera rows follows one flow: skip if the value is
 * already set, show a wait dialog, send the value through the camera setter, then dismiss the
 * dialog, report any nonzero result and highlight again from the camera getter. The stabilization
 * row only flips a static flag, and the default button resets the camera and then refreshes the
 * ten camera rows.
 */
package com.obrorex.app.omiStudio.ui.camera;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.util.StrUtil;

import java.util.ArrayList;

public class CameraSettingActivity extends AppCompatActivity implements CameraDefines, BasicResultCodes {

    /**
     * Public and static, so its value is shared by every instance of this activity in the process
     * and survives the activity being recreated. The stabilization buttons only change this flag;
     * no camera command is sent for it.
     */
    public static boolean isUsingGyro = true;

    /**
     * Each button is also kept in a list such as evBtns, and the handlers and updateButtons work
     * on that list rather than on the single fields.
     */
    Button btnEvN20, btnEvN15, btnEvN10, btnEvN05, btnEv00, btnEvP05, btnEvP10, btnEvP15, btnEvP20;
    ArrayList<Button> evBtns = new ArrayList<>();

    int selectColor, unselectColor;
    /**
     * Taken from CameraSystem in onCreate; every handler and refresh reads and writes settings
     * through this one object.
     */
    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting);
        camera = CameraSystem.getCamera();
        // Background for the button that matches the current value of its row.
        selectColor = ContextCompat.getColor(this, R.color.colorFocus);
        // A color int of 0 is fully transparent in Android's ARGB format, so buttons that are not
        // selected show no background color.
        unselectColor = 0;

        // the firmware date is the second '_'-separated part of the version string.
        isFwAfter190211 = false;
        // The flag is cleared on each onCreate before parsing. A missing version, a version with
        // no '_', or a non-numeric second part leaves it false, so the default labels stay.
        if(StrUtil.isValid(camera.getFwVersion())) {
            // Example: "AB_190305" splits into ["AB", "190305"], and 190305 >= 190211 sets the
            // flag. "AB_190101" fails the comparison, and "AB_x" throws NumberFormatException,
            // which the empty catch swallows.
            String[] args = camera.getFwVersion().split("_");
            if(args.length >= 2) {
                String value = args[1];
                try {
                    int date = Integer.parseInt(value);
                    if(date >= 190211) {
                        isFwAfter190211 = true;
                    }
                } catch (Exception ex) {
                }
            }
        }

        // Back only closes the screen. Default sends a reset to the camera and refreshes the
        // highlights.
        findViewById(R.id.btnBack).setOnClickListener(onBackClicked);
        findViewById(R.id.btnDefault).setOnClickListener(onDefaultClicked);

        // setup all ev buttons.
        btnEvN20 = findViewById(R.id.btnEVN20);
        btnEvN15 = findViewById(R.id.btnEVN15);
        btnEvN10 = findViewById(R.id.btnEVN10);
        btnEvN05 = findViewById(R.id.btnEVN05);
        btnEv00 = findViewById(R.id.btnEV0);
        btnEvP05 = findViewById(R.id.btnEVP05);
        btnEvP10 = findViewById(R.id.btnEVP10);
        btnEvP15 = findViewById(R.id.btnEVP15);
        btnEvP20 = findViewById(R.id.btnEVP20);

        // These tags are what onEvClicked casts back to ST_CAMERA_EV and sends to the camera, and
        // what updateButtons compares with camera.getEv(). A button with no tag, or a tag of
        // another type, would break the cast in the handler.
        btnEvN20.setTag(ST_CAMERA_EV.ST_EV_N20);
        btnEvN15.setTag(ST_CAMERA_EV.ST_EV_N15);
        btnEvN10.setTag(ST_CAMERA_EV.ST_EV_N10);
        btnEvN05.setTag(ST_CAMERA_EV.ST_EV_N05);
        btnEv00.setTag(ST_CAMERA_EV.ST_EV_00);
        btnEvP05.setTag(ST_CAMERA_EV.ST_EV_P05);
        btnEvP10.setTag(ST_CAMERA_EV.ST_EV_P10);
        btnEvP15.setTag(ST_CAMERA_EV.ST_EV_P15);
        btnEvP20.setTag(ST_CAMERA_EV.ST_EV_P20);

        evBtns.add(btnEvN20);
        evBtns.add(btnEvN15);
        evBtns.add(btnEvN10);
        evBtns.add(btnEvN05);
        evBtns.add(btnEv00);
        evBtns.add(btnEvP05);
        evBtns.add(btnEvP10);
        evBtns.add(btnEvP15);
        evBtns.add(btnEvP20);
        // All nine buttons share one listener, which tells them apart only by their tags.
        for (int i = 0; i < evBtns.size(); i ++) {
            evBtns.get(i).setOnClickListener(onEvClicked);
        }
        // Sets the first highlight from the camera's current EV. The value must not be null,
        // because updateButtons calls equals on it.
        updateButtons(evBtns, camera.getEv());


        // setup all wb buttons.
        btnWbAuto = findViewById(R.id.btnWbAuto);
        btnWbDaylight = findViewById(R.id.btnWbDaylight);
        btnWbCloudy = findViewById(R.id.btnWbCloudy);
        btnWbFluorescent = findViewById(R.id.btnWbFluorescent);
        btnWbTungsten = findViewById(R.id.btnWbTungsten);
        btnWbUnderwater = findViewById(R.id.btnWbUnderwater);

        btnWbAuto.setTag(ST_WB.ST_WB_AUTO);
        btnWbDaylight.setTag(ST_WB.ST_WB_DATLIGHT);
        btnWbCloudy.setTag(ST_WB.ST_WB_CLOUDY);
        btnWbFluorescent.setTag(ST_WB.ST_WB_FLUORESCE);
        btnWbTungsten.setTag(ST_WB.ST_WB_TUNGSTEN);
        btnWbUnderwater.setTag(ST_WB.ST_WB_UNDERWATER);

        wbBtns.add(btnWbAuto);
        wbBtns.add(btnWbDaylight);
        wbBtns.add(btnWbCloudy);
        wbBtns.add(btnWbFluorescent);
        wbBtns.add(btnWbTungsten);
        wbBtns.add(btnWbUnderwater);
        for (int i = 0; i < wbBtns.size(); i ++) {
            wbBtns.get(i).setOnClickListener(onWbClicked);
        }
        updateButtons(wbBtns, camera.getWb());

        // setup all iso buttons.
        btnIsoAuto = findViewById(R.id.btnIsoAuto);
        btnIso100 = findViewById(R.id.btnIso100);
        btnIso200 = findViewById(R.id.btnIso200);
        btnIso400 = findViewById(R.id.btnIso400);
        btnIso800 = findViewById(R.id.btnIso800);
        btnIso1600 = findViewById(R.id.btnIso1600);

        btnIsoAuto.setTag(ST_CAMERA_ISO.ST_IOS_AUTO);
        btnIso100.setTag(ST_CAMERA_ISO.ST_IOS_100);
        btnIso200.setTag(ST_CAMERA_ISO.ST_IOS_200);
        btnIso400.setTag(ST_CAMERA_ISO.ST_IOS_400);
        btnIso800.setTag(ST_CAMERA_ISO.ST_IOS_800);
        btnIso1600.setTag(ST_CAMERA_ISO.ST_IOS_1600);

        isoBtns.add(btnIsoAuto);
        isoBtns.add(btnIso100);
        isoBtns.add(btnIso200);
        isoBtns.add(btnIso400);
        isoBtns.add(btnIso800);
        isoBtns.add(btnIso1600);
        for (int i = 0; i < isoBtns.size(); i ++) {
            isoBtns.get(i).setOnClickListener(onIsoClicked);
        }
        updateButtons(isoBtns, camera.getISO());

        // setup all hdr buttons.
        btnHdroff = findViewById(R.id.btnHdroff);
        btnHdron = findViewById(R.id.btnHdron);
        btnHdroff.setTag(ST_CAMERA_HDR.ST_HDR_OFF);
        btnHdron.setTag(ST_CAMERA_HDR.ST_HDR_ON);
        hdrBtns.add(btnHdroff);
        hdrBtns.add(btnHdron);
        for (int i = 0; i < hdrBtns.size(); i ++) {
            hdrBtns.get(i).setOnClickListener(onHdrClicked);
        }
        updateButtons(hdrBtns, camera.getHdr());

        // setup photo timer buttons.
        btnFtOff = findViewById(R.id.btnFtOff);
        btnFt3sec = findViewById(R.id.btnFt3sec);
        btnFt5sec = findViewById(R.id.btnFt5sec);
        btnFtOff.setTag(ST_PHOTO_TIMER.ST_PT_OFF);
        btnFt3sec.setTag(ST_PHOTO_TIMER.ST_PT_3SEC);
        btnFt5sec.setTag(ST_PHOTO_TIMER.ST_PT_5SEC);
        ftBtns.add(btnFtOff);
        ftBtns.add(btnFt3sec);
        ftBtns.add(btnFt5sec);
        for (int i = 0; i < ftBtns.size(); i ++) {
            ftBtns.get(i).setOnClickListener(onPhotoTimerClicked);
        }
        updateButtons(ftBtns, camera.getPhotoTimer());

        // setup photo interval buttons.
        btnIpl30sec = findViewById(R.id.btnIpl30sec);
        btnIpl60sec = findViewById(R.id.btnIpl60sec);
        btnIpl120sec = findViewById(R.id.btnIpl120sec);
        btnIpl30sec.setTag(ST_PHOTO_LIFELOG_INTERVAL.ST_PLI_30SEC);
        btnIpl60sec.setTag(ST_PHOTO_LIFELOG_INTERVAL.ST_PLI_60SEC);
        btnIpl120sec.setTag(ST_PHOTO_LIFELOG_INTERVAL.ST_PLI_120SEC);
        iplBtns.add(btnIpl30sec);
        iplBtns.add(btnIpl60sec);
        iplBtns.add(btnIpl120sec);
        for (int i = 0; i < iplBtns.size(); i ++) {
            iplBtns.get(i).setOnClickListener(onIplClicked);
        }
        updateButtons(iplBtns, camera.getPhotoLifelogInterval());

        // setup video life interval buttons.
        btnIvl3min = findViewById(R.id.btnIvl3min);
        btnIvl5min = findViewById(R.id.btnIvl5min);
        btnIvl10min = findViewById(R.id.btnIvl10min);
        // Only the visible text changes. The tags set below are the same enum constants either
        // way, so with the flag set, the button tagged ST_VLI_3MIN reads as 1 through varMin but
        // still sends ST_VLI_3MIN.
        if(isFwAfter190211) {
            btnIvl3min.setText(getString(R.string.varMin, 1));
            btnIvl5min.setText(getString(R.string.varMin, 3));
            btnIvl10min.setText(getString(R.string.varMin, 5));
        }
        // Tags are set after any relabeling and do not depend on isFwAfter190211.
        btnIvl3min.setTag(ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_3MIN);
        btnIvl5min.setTag(ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_5MIN);
        btnIvl10min.setTag(ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_10MIN);
        ivlBtns.add(btnIvl3min);
        ivlBtns.add(btnIvl5min);
        ivlBtns.add(btnIvl10min);
        for (int i = 0; i < ivlBtns.size(); i ++) {
            ivlBtns.get(i).setOnClickListener(onIvlClicked);
        }
        updateButtons(ivlBtns, camera.getVideoLifelogInterval());

        // setup video life duration buttons.
        btnDvl5sec = findViewById(R.id.btnDvl5sec);
        btnDvl10sec = findViewById(R.id.btnDvl10sec);
        btnDvl15sec = findViewById(R.id.btnDvl15sec);
        // Same scheme as the interval row: new text through varSec, with the ST_VLD_ tags left as
        // they are.
        if(isFwAfter190211) {
            btnDvl5sec.setText(getString(R.string.varSec, 5));
            btnDvl10sec.setText(getString(R.string.varSec, 15));
            btnDvl15sec.setText(getString(R.string.varSec, 30));
        }
        btnDvl5sec.setTag(ST_VIDEO_LIFELOG_DURATION.ST_VLD_5SEC);
        btnDvl10sec.setTag(ST_VIDEO_LIFELOG_DURATION.ST_VLD_10SEC);
        btnDvl15sec.setTag(ST_VIDEO_LIFELOG_DURATION.ST_VLD_15SEC);
        dvlBtns.add(btnDvl5sec);
        dvlBtns.add(btnDvl10sec);
        dvlBtns.add(btnDvl15sec);
        for (int i = 0; i < dvlBtns.size(); i ++) {
            dvlBtns.get(i).setOnClickListener(onDvlClicked);
        }
        updateButtons(dvlBtns, camera.getVideoLifelogDuration());

        // set up  lifelog mode.
        btnLlModeRegular = findViewById(R.id.btnLlModeRegular);
        btnLlLongPeriod = findViewById(R.id.btnLlLongPeriod);
        btnLlModeRegular.setTag(ST_CAMERA_LIFELOG_MODE.ST_CAMERA_LIFELOG_REGULAR);
        btnLlLongPeriod.setTag(ST_CAMERA_LIFELOG_MODE.ST_CAMERA_LIFELOG_LONG_PERIOD);
        lifelogModeBtns.add(btnLlModeRegular);
        lifelogModeBtns.add(btnLlLongPeriod);
        for (int i = 0; i < lifelogModeBtns.size(); i ++) {
            lifelogModeBtns.get(i).setOnClickListener(onlifelogModeClicked);
        }
        updateButtons(lifelogModeBtns, camera.getLifelogMode());

        // setup timelapse video buttons.
        btnItl1Sec = findViewById(R.id.btnItl1Sec);
        btnItl2Sec = findViewById(R.id.btnItl2Sec);
        btnItl5Sec = findViewById(R.id.btnItl5Sec);
        btnItl10Sec = findViewById(R.id.btnItl10Sec);
        btnItl30Sec = findViewById(R.id.btnItl30Sec);
        // The first three labels pass a float to varfSec and the last two pass an int to varSec,
        // so each value must match the format in its own string resource.
        if(isFwAfter190211) {
            btnItl1Sec.setText(getString(R.string.varfSec, 0.1f));
            btnItl2Sec.setText(getString(R.string.varfSec, 0.2f));
            btnItl5Sec.setText(getString(R.string.varfSec, 0.5f));
            btnItl10Sec.setText(getString(R.string.varSec, 1));
            btnItl30Sec.setText(getString(R.string.varSec, 2));
        }
        // As in the other relabeled rows, each ST_TIMELAPSE_ constant stays on its button whatever
        // text it shows.
        btnItl1Sec.setTag(ST_VIDEO_TIMELAPSE.ST_TIMELAPSE_1SEC);
        btnItl2Sec.setTag(ST_VIDEO_TIMELAPSE.ST_TIMELAPSE_2SEC);
        btnItl5Sec.setTag(ST_VIDEO_TIMELAPSE.ST_TIMELAPSE_5SEC);
        btnItl10Sec.setTag(ST_VIDEO_TIMELAPSE.ST_TIMELAPSE_10SEC);
        btnItl30Sec.setTag(ST_VIDEO_TIMELAPSE.ST_TIMELAPSE_30SEC);
        itlBtns.add(btnItl1Sec);
        itlBtns.add(btnItl2Sec);
        itlBtns.add(btnItl5Sec);
        itlBtns.add(btnItl10Sec);
        itlBtns.add(btnItl30Sec);
        for (int i = 0; i < itlBtns.size(); i ++) {
            itlBtns.get(i).setOnClickListener(onItlClicked);
        }
        updateButtons(itlBtns, camera.getVideoTimelapse());

        // setup stable camera buttons.
        btnStableOff = findViewById(R.id.btnStableOff);
        btnStableOn = findViewById(R.id.btnStableOn);
        // The tags are autoboxed Booleans. updateButtons compares them with the autoboxed
        // isUsingGyro, and Boolean.equals matches true only with true.
        btnStableOff.setTag(false);
        btnStableOn.setTag(true);
        stableBtns.add(btnStableOff);
        stableBtns.add(btnStableOn);
        for (int i = 0; i < stableBtns.size(); i ++) {
            stableBtns.get(i).setOnClickListener(onStableClicked);
        }
        // Highlights from the static flag rather than from the camera, because this row never
        // talks to the camera.
        updateButtons(stableBtns, isUsingGyro);
    }

    // on ev clicked.
    View.OnClickListener onEvClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag set in onCreate gives the value this button asks for.
            ST_CAMERA_EV value = (ST_CAMERA_EV)view.getTag();
            // Returning early when the value already matches means no wait dialog and no camera
            // command for a repeated tap.
            if(camera.getEv().equals(value)) {
                // already set.
                return;
            }

            // The dialog is a local captured by the callback below, so each command dismisses its
            // own dialog when the camera reports back.
            ProgressDialog waitDlg = CommonUiUtil.showWaitingView(CameraSettingActivity.this);
            camera.setEv(value, new CameraGeneraOnDone() {
                @Override
                public void onDone(int retCode) {
                    waitDlg.dismiss();
                    // Any nonzero code is treated as failure and shows cameraCmdFailed. The
                    // highlight is still refreshed on the next line in both cases.
                    if (retCode != 0) {
                        CommonUiUtil.showInfoDlg(CameraSettingActivity.this, R.string.cameraCmdFailed);
                    }
                    // Refreshes from the getter, not from the clicked value, so the highlight
                    // follows whatever the camera object reports after the command.
                    updateButtons(evBtns, camera.getEv());
                }
            });
        }
    };

    /**
     * These fields sit between the handlers, but field initializers all run during construction,
     * before onCreate. So every list exists and is empty when onCreate fills it.
     */
    Button btnWbAuto, btnWbDaylight, btnWbCloudy, btnWbFluorescent, btnWbTungsten, btnWbUnderwater;
    ArrayList<Button> wbBtns = new ArrayList<>();
    // on wb clicked.
    View.OnClickListener onWbClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same flow as onEvClicked, with ST_WB tags and camera.setWb.
            ST_WB value = (ST_WB)view.getTag();
            if(camera.getWb().equals(value)) {
                // already set.
                return;
            }

            ProgressDialog waitDlg = CommonUiUtil.showWaitingView(CameraSettingActivity.this);
            camera.setWb(value, new CameraGeneraOnDone() {
                @Override
                public void onDone(int retCode) {
                    waitDlg.dismiss();
                    if (retCode != 0) {
                        CommonUiUtil.showInfoDlg(CameraSettingActivity.this, R.string.cameraCmdFailed);
                    }
                    updateButtons(wbBtns, camera.getWb());
                }
            });
        }
    };

    Button btnIsoAuto, btnIso100, btnIso200, btnIso400, btnIso800, btnIso1600;
    ArrayList<Button> isoBtns = new ArrayList<>();
    // on iso clicked.
    View.OnClickListener onIsoClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the tag as an ST_CAMERA_ISO. The getter is named getISO while the setter is
            // setIso.
            ST_CAMERA_ISO value = (ST_CAMERA_ISO)view.getTag();
            if(camera.getISO().equals(value)) {
                // already set.
                return;
            }

            ProgressDialog waitDlg = CommonUiUtil.showWaitingView(CameraSettingActivity.this);
            camera.setIso(value, new CameraGeneraOnDone() {
                @Override
                public void onDone(int retCode) {
                    waitDlg.dismiss();
                    if (retCode != 0) {
                        CommonUiUtil.showInfoDlg(CameraSettingActivity.this, R.string.cameraCmdFailed);
                    }
                    updateButtons(isoBtns, camera.getISO());
                }
            });
        }
    };

    Button btnHdroff, btnHdron;
    ArrayList<Button> hdrBtns = new ArrayList<>();
    // on hdr clicked.
    View.OnClickListener onHdrClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The HDR row has two tags, off and on, and uses the same compare, command and refresh
            // flow.
            ST_CAMERA_HDR value = (ST_CAMERA_HDR)view.getTag();
            if(camera.getHdr().equals(value)) {
                // already set.
                return;
            }

            ProgressDialog waitDlg = CommonUiUtil.showWaitingView(CameraSettingActivity.this);
            camera.setHdr(value, new CameraGeneraOnDone() {
                @Override
                public void onDone(int retCode) {
                    waitDlg.dismiss();
                    if (retCode != 0) {
                        CommonUiUtil.showInfoDlg(CameraSettingActivity.this, R.string.cameraCmdFailed);
                    }
                    updateButtons(hdrBtns, camera.getHdr());
                }
            });
        }
    };

    Button btnFtOff, btnFt3sec, btnFt5sec;
    ArrayList<Button> ftBtns = new ArrayList<>();
    // on photo timer clicked.
    View.OnClickListener onPhotoTimerClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Photo timer values come from the tags ST_PT_OFF, ST_PT_3SEC and ST_PT_5SEC set in
            // onCreate.
            ST_PHOTO_TIMER value = (ST_PHOTO_TIMER)view.getTag();
            if(camera.getPhotoTimer().equals(value)) {
                // already set.
                return;
            }

            ProgressDialog waitDlg = CommonUiUtil.showWaitingView(CameraSettingActivity.this);
            camera.setPhotoTimer(value, new CameraGeneraOnDone() {
                @Override
                public void onDone(int retCode) {
                    waitDlg.dismiss();
                    if (retCode != 0) {
                        CommonUiUtil.showInfoDlg(CameraSettingActivity.this, R.string.cameraCmdFailed);
                    }
                    updateButtons(ftBtns, camera.getPhotoTimer());
                }
            });
        }
    };

    Button btnIpl30sec, btnIpl60sec, btnIpl120sec;
    ArrayList<Button> iplBtns = new ArrayList<>();
    // on photo interval clicked.
    View.OnClickListener onIplClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Photo interval values come from the three ST_PLI_ tags set in onCreate.
            ST_PHOTO_LIFELOG_INTERVAL value = (ST_PHOTO_LIFELOG_INTERVAL)view.getTag();
            if(camera.getPhotoLifelogInterval().equals(value)) {
                // already set.
                return;
            }

            ProgressDialog waitDlg = CommonUiUtil.showWaitingView(CameraSettingActivity.this);
            camera.setPhotoLifelogInterval(value, new CameraGeneraOnDone() {
                @Override
                public void onDone(int retCode) {
                    waitDlg.dismiss();
                    if (retCode != 0) {
                        CommonUiUtil.showInfoDlg(CameraSettingActivity.this, R.string.cameraCmdFailed);
                    }
                    updateButtons(iplBtns, camera.getPhotoLifelogInterval());
                }
            });
        }
    };

    Button btnIvl3min, btnIvl5min, btnIvl10min;
    ArrayList<Button> ivlBtns = new ArrayList<>();
    // on video lifelog interval clicked.
    View.OnClickListener onIvlClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Sends the tag constant itself, whatever label the button shows after the firmware
            // relabeling.
            ST_VIDEO_LIFELOG_INTERVAL value = (ST_VIDEO_LIFELOG_INTERVAL)view.getTag();
            if(camera.getVideoLifelogInterval().equals(value)) {
                // already set.
                return;
            }

            ProgressDialog waitDlg = CommonUiUtil.showWaitingView(CameraSettingActivity.this);
            camera.setVideoLifelogInterval(value, new CameraGeneraOnDone() {
                @Override
                public void onDone(int retCode) {
                    waitDlg.dismiss();
                    if (retCode != 0) {
                        CommonUiUtil.showInfoDlg(CameraSettingActivity.this, R.string.cameraCmdFailed);
                    }
                    updateButtons(ivlBtns, camera.getVideoLifelogInterval());
                }
            });
        }
    };

    Button btnDvl5sec, btnDvl10sec, btnDvl15sec;
    ArrayList<Button> dvlBtns = new ArrayList<>();
    // on video lifelog duration clicked.
    View.OnClickListener onDvlClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // As with the interval row, the relabeled text does not change the ST_VLD_ constant
            // that is sent.
            ST_VIDEO_LIFELOG_DURATION value = (ST_VIDEO_LIFELOG_DURATION)view.getTag();
            if(camera.getVideoLifelogDuration().equals(value)) {
                // already set.
                return;
            }

            ProgressDialog waitDlg = CommonUiUtil.showWaitingView(CameraSettingActivity.this);
            camera.setVideoLifelogDuration(value, new CameraGeneraOnDone() {
                @Override
                public void onDone(int retCode) {
                    waitDlg.dismiss();
                    if (retCode != 0) {
                        CommonUiUtil.showInfoDlg(CameraSettingActivity.this, R.string.cameraCmdFailed);
                    }
                    updateButtons(dvlBtns, camera.getVideoLifelogDuration());
                }
            });
        }
    };

    ArrayList<Button> lifelogModeBtns = new ArrayList<>();
    Button btnLlModeRegular, btnLlLongPeriod;
    // on lifelog mode clicked.
    View.OnClickListener onlifelogModeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Switches between the regular and long period lifelog modes through
            // camera.setLifelogMode.
            ST_CAMERA_LIFELOG_MODE value = (ST_CAMERA_LIFELOG_MODE)view.getTag();
            if(camera.getLifelogMode().equals(value)) {
                // already set.
                return;
            }

            ProgressDialog waitDlg = CommonUiUtil.showWaitingView(CameraSettingActivity.this);
            camera.setLifelogMode(value, new CameraGeneraOnDone() {
                @Override
                public void onDone(int retCode) {
                    waitDlg.dismiss();
                    if (retCode != 0) {
                        CommonUiUtil.showInfoDlg(CameraSettingActivity.this, R.string.cameraCmdFailed);
                    }
                    updateButtons(lifelogModeBtns, camera.getLifelogMode());
                }
            });
        }
    };

    /**
     * Starts false and is set in onCreate before any relabeling code reads it.
     */
    boolean isFwAfter190211;
    ArrayList<Button> itlBtns = new ArrayList<>();
    Button btnItl1Sec, btnItl2Sec, btnItl5Sec, btnItl10Sec, btnItl30Sec;
    // on video timelapse clicked.
    View.OnClickListener onItlClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The five timelapse buttons may carry relabeled text but keep their ST_TIMELAPSE_
            // tags.
            ST_VIDEO_TIMELAPSE value = (ST_VIDEO_TIMELAPSE)view.getTag();
            if(camera.getVideoTimelapse().equals(value)) {
                // already set.
                return;
            }

            ProgressDialog waitDlg = CommonUiUtil.showWaitingView(CameraSettingActivity.this);
            camera.setVideoTimelapse(value, new CameraGeneraOnDone() {
                @Override
                public void onDone(int retCode) {
                    waitDlg.dismiss();
                    if (retCode != 0) {
                        CommonUiUtil.showInfoDlg(CameraSettingActivity.this, R.string.cameraCmdFailed);
                    }
                    updateButtons(itlBtns, camera.getVideoTimelapse());
                }
            });
        }
    };

    ArrayList<Button> stableBtns = new ArrayList<>();
    Button btnStableOff, btnStableOn;
    // on stabilization clicked.
    View.OnClickListener onStableClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Unboxes the Boolean tag set in onCreate.
            boolean value = (boolean)view.getTag();
            // Same early return as the camera rows, although here it only saves a redundant
            // refresh.
            if(isUsingGyro == value) {
                // already set.
                return;
            }
            // Only this static flag changes, with no wait dialog and no camera call, so the change
            // takes effect at once and cannot fail.
            isUsingGyro = value;
            updateButtons(stableBtns, isUsingGyro);
        }
    };

    /**
     * Highlights every button whose tag equals curValue and clears the rest. With distinct tags in
     * a row, exactly one button lights up, or none if curValue matches no tag. curValue must be
     * non-null, since equals is called on it.
     */
    void updateButtons(ArrayList<Button> btns, Object curValue) {
        for (int i = 0; i < btns.size(); i ++) {
            Button btn = btns.get(i);
            // Calls equals on the current value rather than on the tag, so Boolean values for the
            // stabilization row and enum constants for the other rows both compare by value.
            if (curValue.equals(btn.getTag())) {
                btn.setBackgroundColor(selectColor);
            } else {
                btn.setBackgroundColor(unselectColor);
            }
        }
    }

    // on default clicked. reset camera settings.
    View.OnClickListener onDefaultClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The reset goes through the same wait dialog and callback pattern as a single
            // setting.
            ProgressDialog waitDlg = CommonUiUtil.showWaitingView(CameraSettingActivity.this);
            camera.resetCameraSettings(new CameraGeneraOnDone() {
                @Override
                public void onDone(int retCode) {
                    waitDlg.dismiss();
                    // On failure no row is refreshed, so the buttons keep their previous
                    // highlights.
                    if (retCode != 0) {
                        CommonUiUtil.showInfoDlg(CameraSettingActivity.this, R.string.cameraCmdFailed);
                    } else {
                        // On success the ten camera rows are refreshed from the getters. The
                        // stabilization row is left out because the reset acts only on the camera,
                        // and isUsingGyro keeps its value.
                        updateButtons(evBtns, camera.getEv());
                        updateButtons(wbBtns, camera.getWb());
                        updateButtons(isoBtns, camera.getISO());
                        updateButtons(hdrBtns, camera.getHdr());
                        updateButtons(ftBtns, camera.getPhotoTimer());
                        updateButtons(iplBtns, camera.getPhotoLifelogInterval());
                        updateButtons(ivlBtns, camera.getVideoLifelogInterval());
                        updateButtons(dvlBtns, camera.getVideoLifelogDuration());
                        updateButtons(lifelogModeBtns, camera.getLifelogMode());
                        updateButtons(itlBtns, camera.getVideoTimelapse());
                    }
                }
            });
        }
    };

    // back button. close.
    View.OnClickListener onBackClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closing needs no save step, because each tap has already sent its value to the
            // camera or set the static flag.
            finish();
        }
    };
}
