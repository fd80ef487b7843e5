/*
 * Builds and shows a dialog that pages through a tutorial chosen by name, with a row of dots
 * marking the current page and a checkbox that stores whether that tutorial should appear again.
 * The constructor does all the work: it fills the parallel title, image, content and view lists
 * for the named set and adds the dots. It then reads the stored show flag, wires the pager adapter
 * and close button, and shows the dialog. A camera status listener is registered while the dialog
 * exists and removed on dismiss; it pushes online or offline text to the adapter and asks it to
 * refresh. Selecting a page moves the enabled state from the previous dot to the new one.
 */
package com.obrorex.app.omiStudio.ui.tutorial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.ui.rangeseekbar.PixelUtil;

import java.util.ArrayList;

public class Tutorial extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = Tutorial.class.getSimpleName();
    ArrayList<View> viewList;
    ArrayList<String> titleList;
    ArrayList<Integer> imgList;
    ArrayList<int[]> flipperList;
    ArrayList<String> contentList;
    String strWifiStatus;
    View view;
    MyPageAdapter myPageAdapter;
    private final Context mContext;
    private final LayoutInflater layoutInflater;
    private LinearLayout dotLayout;
    int dotSize;
    AlertDialog dialog;
    CheckBox cbDialog;
    boolean isShow;
    SharedPreferences.Editor editor;

    private String strPage;

    /**
     * The page name selects the tutorial set and is also the preference key for the show flag. The
     * dot count is independent of how many pages get built. A name that matches no set leaves
     * every list empty, so the pager has no pages.
     */
    public Tutorial(Context context, int dotNum, String page) {
        mContext = context;
        layoutInflater = LayoutInflater.from(mContext);
        strPage = page;
        // Converts 15 dp to pixels; the result is both the width and the height of each dot.
        dotSize = PixelUtil.dpToPx(mContext, 15);
        view = layoutInflater.inflate(R.layout.activity_tutorial, null);

        viewList = new ArrayList<>();
        titleList = new ArrayList<>();
        imgList = new ArrayList<>();
        flipperList = new ArrayList<>();
        contentList = new ArrayList<>();

        // Names match regardless of case, so "Main" and "MAIN" both select the main set.
        if (page.compareToIgnoreCase("main") == 0)
            showMainTutorial();
        else if (page.compareToIgnoreCase("recording") == 0)
            showRecordingTutorial();
        else if (page.compareToIgnoreCase("lifeLog") == 0)
            showLifeLogTutorial();
        else if (page.compareToIgnoreCase("instantSharing") == 0)
            showInstantSharingTutorial();
        else if (page.compareToIgnoreCase("cameraAlbum") == 0)
            showCameraAlbumTutorial();

        Camera camera = CameraSystem.getCamera();
        CameraSystem.registerListener(cameraStatusListener);
        // Sets the initial status text from the camera's current state; later changes arrive
        // through the listener.
        if (camera.isOnline()){
            strWifiStatus = view.getResources().getString(R.string.wifiOnline);
        }else{
            strWifiStatus = view.getResources().getString(R.string.wifiOffline);
        }
        dotLayout = (LinearLayout) view.findViewById(R.id.dotLayout);
        // Dots are created only when there is more than one, and the first is enabled to mark page
        // 0 as current.
        if (dotNum > 1){
            getData(dotNum);
            dotLayout.getChildAt(0).setEnabled(true);
        }

        cbDialog = (CheckBox) view.findViewById(R.id.cbTutorialShowHide);
        // Each tutorial name is its own key in the "TUT" preferences; a missing key reads as true,
        // meaning the tutorial is shown.
        SharedPreferences pref = view.getContext().getSharedPreferences("TUT", MODE_PRIVATE);
        editor = pref.edit();
        isShow = pref.getBoolean(strPage, true);

        // The box means "don't show again": checking it stores false for this page and unchecking
        // stores true, each applied at once.
        cbDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    editor.putBoolean(strPage, false).apply();
                else
                    editor.putBoolean(strPage,true).apply();
            }
        });
        isShow = pref.getBoolean(strPage, true);
        // Because this runs after the listener is attached, setChecked can fire it; a stored false
        // checks the box, which writes false back unchanged.
        checkBoxDisplay();

        myPageAdapter = new MyPageAdapter(viewList, titleList, flipperList, contentList, strWifiStatus);
        ViewPager mViewPager = (ViewPager) view.findViewById(R.id.myViewPager);

        mViewPager.setAdapter(myPageAdapter);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageButton btnClose = (ImageButton) view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(onCloseClicked);

        // The builder uses the inflater's context, which is the context passed to the constructor.
        AlertDialog.Builder builder = new AlertDialog.Builder(layoutInflater.getContext());
        dialog = builder.create();
        dialog.setView(view);
        // However the dialog closes, its camera listener goes with it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CameraSystem.unregisterListener(cameraStatusListener);
            }
        });
        dialog.show();

    }

    View.OnClickListener onCloseClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancelling also dismisses the dialog, so the dismiss listener still unregisters the
            // camera listener.
            dialog.setCancelable(true);
            dialog.cancel();
        }
    };

    /**
     * Index of the dot currently enabled; it starts at 0 to match the dot enabled in the
     * constructor.
     */
    int firstNum = 0;
    @Override
    public void onPageSelected(int position) {
        // Moving from page 0 to page 2 disables dot 0, enables dot 2 and stores 2 for the next
        // change.
        dotLayout.getChildAt(firstNum).setEnabled(false);
        dotLayout.getChildAt(position).setEnabled(true);
        firstNum = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Adds dotNum disabled circles to the dot row. Each is dotSize square with a 20-pixel left
     * margin, and enabled state marks the current page.
     */
    private void getData(int dotNum){
        View view;
        for (int i = 0; i < dotNum; i++){
            view = new View(layoutInflater.getContext());
            view.setBackgroundResource(R.drawable.tutorial_circle_bg);
            view.setEnabled(false);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            if (dotNum > 1)
                layoutParams.leftMargin = 20;
            dotLayout.addView(view, layoutParams);
        }
    }

    /**
     * All three callbacks replace the adapter's status text and request a refresh. A general
     * status update is treated as online.
     */
    SimpleCameraStatusListener cameraStatusListener = new SimpleCameraStatusListener() {
        @Override
        public void detectCameraOnline(Camera camera) {
            // The listener is registered before the adapter is created, so a callback arriving in
            // between would find it null.
            if (myPageAdapter != null) {
                myPageAdapter.setStrWifiStatus(view.getResources().getString(R.string.wifiOnline));
                myPageAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void detectCameraOffline(Camera camera) {
            if (myPageAdapter != null) {
                myPageAdapter.setStrWifiStatus(view.getResources().getString(R.string.wifiOffline));
                myPageAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void cameraStatusUpdated() {
            if (myPageAdapter != null) {
                myPageAdapter.setStrWifiStatus(view.getResources().getString(R.string.wifiOnline));
                myPageAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * isShow true leaves the box unchecked; false checks it, matching the box's "don't show again"
     * meaning.
     */
    private void checkBoxDisplay() {
        if (isShow){ //true -> 보여줌
            cbDialog.setChecked(false);
        }
        else { //false -> 안보여줌
            cbDialog.setChecked(true);
        }
    }

    /**
     * Four pages whose entries must line up by index across the four lists. The third page has
     * five flipper images and the main3Title title, which makes the adapter show the Wi-Fi status
     * on it.
     */
    private void showMainTutorial(){
        titleList.add(layoutInflater.getContext().getString(R.string.main1Title));
        titleList.add(layoutInflater.getContext().getString(R.string.main2Title));
        titleList.add(layoutInflater.getContext().getString(R.string.main3Title));
        titleList.add(layoutInflater.getContext().getString(R.string.main4Title));

        int[] main1 = {R.drawable.tut_main1};
        int[] main4 = {R.drawable.tut_main4};
        flipperList.add(main1);
        flipperList.add(new int[]{R.drawable.tut_main2_1, R.drawable.tut_main2_2, R.drawable.tut_main2_3});
        flipperList.add(new int[]{R.drawable.tut_main3_1, R.drawable.tut_main3_2, R.drawable.tut_main3_3, R.drawable.tut_main3_4, R.drawable.tut_main3_5});
        flipperList.add(main4);

        contentList.add(layoutInflater.getContext().getString(R.string.main1Content));
        contentList.add(layoutInflater.getContext().getString(R.string.main2Content));
        contentList.add(layoutInflater.getContext().getString(R.string.main3Content));
        contentList.add(layoutInflater.getContext().getString(R.string.main4Content));

        viewList.add(layoutInflater.inflate(R.layout.tutorial_page, null));
        viewList.add(layoutInflater.inflate(R.layout.tutorial_page, null));
        viewList.add(layoutInflater.inflate(R.layout.tutorial_page, null));
        viewList.add(layoutInflater.inflate(R.layout.tutorial_page, null));
    }

    /**
     * A single page with one image; its one-entry lists give the pager exactly one page.
     */
    private void showRecordingTutorial(){
        titleList.add(layoutInflater.getContext().getString(R.string.recordingTitle));
        int[] rec = {R.drawable.tut_rec1};
        flipperList.add(rec);
        contentList.add(layoutInflater.getContext().getString(R.string.recordingContent));
        viewList.add(layoutInflater.inflate(R.layout.tutorial_page, null));
    }

    private void showLifeLogTutorial(){
        titleList.add(layoutInflater.getContext().getString(R.string.lifeLogTitle));
        int[] lifelog = {R.drawable.tut_lifelog};
        flipperList.add(lifelog);
        contentList.add(layoutInflater.getContext().getString(R.string.lifeLogContent));
        viewList.add(layoutInflater.inflate(R.layout.tutorial_page, null));
    }

    /**
     * Three pages, each with one image, so their flippers have nothing to cycle between.
     */
    private void showInstantSharingTutorial(){
        titleList.add(layoutInflater.getContext().getString(R.string.instantSharing1Title));
        titleList.add(layoutInflater.getContext().getString(R.string.instantSharing2Title));
        titleList.add(layoutInflater.getContext().getString(R.string.instantSharing3Title));
        int[] share1 = {R.drawable.tut_instant_share1};
        int[] share2 = {R.drawable.tut_instant_share2};
        int[] share3 = {R.drawable.tut_instant_share3};
        flipperList.add(share1);
        flipperList.add(share2);
        flipperList.add(share3);
        contentList.add(layoutInflater.getContext().getString(R.string.instantSharing1Content));
        contentList.add(layoutInflater.getContext().getString(R.string.instantSharing2Content));
        contentList.add(layoutInflater.getContext().getString(R.string.instantSharing3Content));
        viewList.add(layoutInflater.inflate(R.layout.tutorial_page, null));
        viewList.add(layoutInflater.inflate(R.layout.tutorial_page, null));
        viewList.add(layoutInflater.inflate(R.layout.tutorial_page, null));
    }

    /**
     * Three pages, one image each, added in the same order as the titles and contents so that
     * indexes stay paired.
     */
    private void showCameraAlbumTutorial(){
        titleList.add(layoutInflater.getContext().getString(R.string.cameraAlbum1Title));
        titleList.add(layoutInflater.getContext().getString(R.string.cameraAlbum2Title));
        titleList.add(layoutInflater.getContext().getString(R.string.cameraAlbum3Title));
        int[] album1 = {R.drawable.tut_album_edit1};
        int[] album2 = {R.drawable.tut_album_edit2};
        int[] album3 = {R.drawable.tut_album_edit3};
        flipperList.add(album1);
        flipperList.add(album2);
        flipperList.add(album3);
        contentList.add(layoutInflater.getContext().getString(R.string.cameraAlbum1Content));
        contentList.add(layoutInflater.getContext().getString(R.string.cameraAlbum2Content));
        contentList.add(layoutInflater.getContext().getString(R.string.cameraAlbum3Content));
        viewList.add(layoutInflater.inflate(R.layout.tutorial_page, null));
        viewList.add(layoutInflater.inflate(R.layout.tutorial_page, null));
        viewList.add(layoutInflater.inflate(R.layout.tutorial_page, null));
    }
}
