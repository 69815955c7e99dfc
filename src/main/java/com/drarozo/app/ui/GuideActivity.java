/*
 * Shows a swipeable guide of full-screen images, then sends the user to the login screen.
 * initViews builds one ImageView per drawable in mImgIds and wires the widgets. onCreate passes
 * those views to GuidePagerAdapter. A page-change listener switches between the dot indicator row
 * and the join button as the user swipes. Only the join button on the last page leaves this
 * screen.
 */
package com.drarozo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.drarozo.app.R;
import com.drarozo.app.ui.adapter.GuidePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager mViewPager;
    /**
     * Drawable ids of the guide pages in display order; its length sets how many pages the pager
     * gets.
     */
    private int[] mImgIds;
    /**
     * Pages handed to the adapter; filled in initViews, so initViews must run before the adapter
     * is built.
     */
    private List<View> mViews;
    private View bottomLayout;
    private ImageView btnImg1, btnImg2, btnImg3;
    private Button joinBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initViews();
        final GuidePagerAdapter adapter = new GuidePagerAdapter(mViews);
        mViewPager.setAdapter(adapter);
        // Both page callbacks apply one rule: the last page hides the dot row and shows the join
        // button, and pages 0 and 1 show the dots and mark the current one. With three pages the
        // count is 3, so position 2 takes the first branch; because the last-page test comes
        // first, a single-page guide would take it for position 0 too.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position == adapter.getCount() - 1) {
                    bottomLayout.setVisibility(View.GONE);
                    joinBtn.setVisibility(View.VISIBLE);
                } else if (position == 0) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    joinBtn.setVisibility(View.GONE);
                    // The current page's dot gets the point shape, while the other dot goes back
                    // to the selector drawable and is unselected.
                    btnImg1.setImageResource(R.drawable.shape_img_guide_point);
                    btnImg2.setImageResource(R.drawable.selector_guide_button);
                    btnImg2.setSelected(false);
                } else if (position == 1) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    joinBtn.setVisibility(View.GONE);
                    btnImg2.setImageResource(R.drawable.shape_img_guide_point);
                    btnImg1.setImageResource(R.drawable.selector_guide_button);
                    btnImg1.setSelected(false);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position == adapter.getCount() - 1) {
                    bottomLayout.setVisibility(View.GONE);
                    joinBtn.setVisibility(View.VISIBLE);
                } else if (position == 0) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    joinBtn.setVisibility(View.GONE);
                    btnImg1.setImageResource(R.drawable.shape_img_guide_point);
                    btnImg2.setImageResource(R.drawable.selector_guide_button);
                    btnImg2.setSelected(false);
                } else if (position == 1) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    joinBtn.setVisibility(View.GONE);
                    btnImg2.setImageResource(R.drawable.shape_img_guide_point);
                    btnImg1.setImageResource(R.drawable.selector_guide_button);
                    btnImg1.setSelected(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onNetworkStateChanged(int networkType) {

    }

    /**
     * Looks up the widgets, sets the starting state for page 0 (dots shown, first dot marked, join
     * button hidden) and builds one centered ImageView per entry of mImgIds.
     */
    private void initViews() {
        mViewPager = findViewById(R.id.viewpager_guidepage);
        bottomLayout = findViewById(R.id.guide_btn_layout);
        btnImg1 = findViewById(R.id.guide_btn1);
        btnImg2 = findViewById(R.id.guide_btn2);
        btnImg3 = findViewById(R.id.guide_btn3);
        joinBtn = findViewById(R.id.guide_joinin_btn);
        joinBtn.setOnClickListener(this);
        bottomLayout.setVisibility(View.VISIBLE);
        btnImg1.setImageResource(R.drawable.shape_img_guide_point);
        joinBtn.setVisibility(View.GONE);
        mImgIds = new int[]{
                R.drawable.guidepage1,
                R.drawable.guidepage2,
                R.drawable.guidepage3};
        mViews = new ArrayList<View>();
        for (int i = 0; i < mImgIds.length; i++) {
            ImageView imageView = new ImageView(this);
            if (i != mImgIds.length) {
                imageView.setImageResource(mImgIds[i]);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            mViews.add(imageView);
        }
    }

    /**
     * Opens LoginActivity and finishes this one so Back does not return to the guide; the custom
     * animation comes right after, as overridePendingTransition has to follow startActivity or
     * finish.
     */
    @Override
    public void onClick(View view) {
        if (view == joinBtn) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            this.finish();
            this.overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        }
    }
}
