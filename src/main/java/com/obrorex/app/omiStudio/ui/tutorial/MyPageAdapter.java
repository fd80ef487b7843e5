/*
 * Supplies the pages of a tutorial pager from parallel lists that share one index per page:
 * prebuilt page views, titles, image resource arrays and descriptions. When the pager asks for a
 * page, it fills that page's title and description, adds one image per resource to the page's
 * flipper and starts cycling them. It shows a Wi-Fi status line only on the page whose title
 * matches one particular string resource. The object handed back to the pager is the page view
 * itself, and destroying a page only detaches that view from the container.
 */
package com.obrorex.app.omiStudio.ui.tutorial;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;

import java.util.ArrayList;

public class MyPageAdapter extends PagerAdapter {
    /**
     * One prebuilt view per page; its size is the page count, so the title, flipper and content
     * lists must hold at least as many entries, in the same order.
     */
    private ArrayList<View> mData;
    private Camera curCamera;
    private ArrayList<String> titleList;
    private ArrayList<int[]> flipperList;
    private ArrayList<String> contentList;
    private String strWifiStatus;
    private int curPosition;

    public MyPageAdapter(ArrayList<View> mData, ArrayList<String> titleList, ArrayList<int[]> flipperList, ArrayList<String> contentList, String strWifiStatus) {
        this.mData = mData;
        this.titleList = titleList;
        this.flipperList = flipperList;
        this.contentList = contentList;
        this.strWifiStatus = strWifiStatus;
        // The camera is fetched once here; its online state is read again each time a page is
        // instantiated.
        curCamera = CameraSystem.getCamera();
    }


    @Override
    public int getCount() {
        return mData.size();
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        TextView tvTitle = (TextView) mData.get(position).findViewById(R.id.tvTitle);
        ViewFlipper flipper = (ViewFlipper) mData.get(position).findViewById(R.id.flipper);
        TextView tvDescribe = (TextView) mData.get(position).findViewById(R.id.tvDescribe);
        TextView tvName = (TextView) mData.get(position).findViewById(R.id.tvName);
        TextView tvStatus = (TextView) mData.get(position).findViewById(R.id.tvStatus);

        tvTitle.setText(titleList.get(position));
        tvDescribe.setText(contentList.get(position));
        // Records the most recently instantiated page, which need not be the visible one, since
        // the pager may create neighbouring pages ahead of time.
        curPosition = position;

        String strTemp = mData.get(position).getContext().getString(R.string.main3Title);

        // The name and status rows appear only on the page titled with main3Title; in the main
        // tutorial set that is the third page.
        if (titleList.get(position).equals(strTemp)) {
            tvName.setVisibility(View.VISIBLE);
            tvStatus.setVisibility(View.VISIBLE);
            if (curCamera.isOnline()){
                tvStatus.setTextColor(Color.GREEN);
                tvStatus.setText(R.string.wifiOnline);
            }else{
                tvStatus.setText(R.string.wifiOffline);
            }
        }
        else{
            tvName.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
        }
        // One ImageView per resource id, so the second main page with three ids gets three
        // children, switched every 2000 ms.
        for (int i = 0; i < flipperList.get(position).length; i++) {
            flipper.addView(getImageView(flipperList.get(position)[i], mData.get(position)));
        }
        flipper.setFlipInterval(2000);
        flipper.startFlipping();

        //add the view
        container.addView(mData.get(position));
        return mData.get(position);
    }


    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Matching by identity works because instantiateItem returns the page view itself as the
        // key.
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in mData, so the same instance is added again if the page is instantiated
        // later.
        container.removeView(mData.get(position));
    }

    /**
     * The resource is applied as the view's background, not as its image content.
     */
    private ImageView getImageView(int id, View view) {

        ImageView imageView = new ImageView(view.getContext());
        imageView.setBackgroundResource(id);
        return imageView;
    }

    public void setStrWifiStatus(String strWifiStatus) {
        this.strWifiStatus = strWifiStatus;
    }

    private void updateUi(boolean isOnline){
        TextView tvStatus = (TextView) mData.get(curPosition).findViewById(R.id.tvStatus);

        if (isOnline){
            tvStatus.setText(R.string.wifiOnline);
        }
        else{
            tvStatus.setText(R.string.wifiOffline);
        }
    }
}
