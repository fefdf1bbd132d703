/*
 * Shows a three-page swipeable introduction and then hands over to PermissionActivity. onCreate
 * records in the app preferences that the guide has been shown, and builds a ViewPager fed by
 * GuidePagerAdapter, whose getItem creates one of the three static fragment classes per position.
 * onStart attaches a page listener that reveals the skip button only on the last page, and a click
 * handler on that button that opens PermissionActivity and closes this screen. Because onStart
 * uses viewPager and skipButton, onCreate must have assigned them first.
 */
package com.jalvetor.mymap.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvetor.mymap.R;
import com.jalvetor.mymap.app.AppInstance;
import com.squareup.picasso.Picasso;

import me.relex.circleindicator.CircleIndicator;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.AppUtils;

/**
 * Welcome screen
 */
public class GuideActivity extends ActionBarActivity {

    private ViewPager viewPager;
    private TextView appTitleView;
    private Button skipButton;

    /**
     * Wrapping the base context lets Calligraphy apply custom fonts to views inflated by this
     * activity, so it has to happen before setContentView.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        // The flag is written before any page is shown, so it is stored even if the user leaves
        // the guide early; commit writes it synchronously.
        SharedPreferences.Editor editor = AppInstance.getPreferences().edit();
        editor.putBoolean("user_intro_guides", true);
        editor.commit();

        // Apply font to the title
        appTitleView = ((TextView)findViewById(R.id.splash_app_title));
        appTitleView.setTypeface(AppUtils.loadTypeface(this));

        skipButton = ((Button)findViewById(R.id.guide_skip));
        // Hidden at start because the pager opens on page 0; only onPageSelected makes it visible
        // again.
        skipButton.setVisibility(View.GONE);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 5 exceeds the 3 pages, so every page stays alive and is not rebuilt while
        // swiping.
        viewPager.setOffscreenPageLimit(5);
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator_default);
        GuidePagerAdapter pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The indicator is linked after the adapter is set, since it reads the pager's adapter to
        // draw one dot per page.
        indicator.setViewPager(viewPager);


    }

    @Override
    protected void onStart() {
        super.onStart();

        // set viewPager listener to show the skipButton only on the last page
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // 2 is the last index because getCount returns 3, so this value must move with the
                // page count.
                if(position == 2){
                    skipButton.setVisibility(View.VISIBLE);
                }else{
                    skipButton.setVisibility(View.GONE);
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Launch the permission activity and finish this activity
                Intent intent = new Intent(GuideActivity.this, PermissionActivity.class);

                startActivity(intent);
                // Finishing removes the guide from the back stack, so Back from PermissionActivity
                // does not return here.
                finish();
            }
        });
    }

    /**
     * The default screen
     */
    public static class DefaultGuideFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // This page keeps the layout's own texts and image and only applies the loaded
            // typeface to the title.
            View v = inflater.inflate(R.layout.fragment_offlinemap, container, false);
            ((TextView)v.findViewById(R.id.screen_title_1)).setTypeface(AppUtils.loadTypeface(getActivity()));
            return v;
        }
    }

    /**
     * Offline Search
     */
    public static class OfflineSearchFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_offlinemap, container, false);
            ((TextView)v.findViewById(R.id.screen_title_1)).setTypeface(AppUtils.loadTypeface(getActivity()));
            ((TextView)v.findViewById(R.id.screen_title_1)).setText("Offline Search");
            ((TextView)v.findViewById(R.id.screen_descp_1)).setText("Search for your favourite place with our offline search engine. " +
                    "Search among the most used categories");
            ImageView thumbnail = (ImageView) v.findViewById(R.id.screen_thumbnail);
            // The thumbnail is loaded through Picasso rather than set directly from the
            // resource.
            Picasso.with(getActivity()).load(R.drawable.ic_guide_offline_search).into(thumbnail);
            return v;
        }
    }

    /**
     * Offline Routing
     */
    public static class OfflineRoutingFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_offlinemap, container, false);
            ((TextView)v.findViewById(R.id.screen_title_1)).setTypeface(AppUtils.loadTypeface(getActivity()));
            ((TextView)v.findViewById(R.id.screen_title_1)).setText("Offline Routing");
            ((TextView)v.findViewById(R.id.screen_descp_1)).setText("Get fastest and shortest directions to your favourite place with our offline routing and navigation feature.");
            ImageView thumbnail = (ImageView) v.findViewById(R.id.screen_thumbnail);
            // The routing page reuses the same layout as the search page, with only the texts and
            // the drawable changed.
            Picasso.with(getActivity()).load(R.drawable.ic_guide_offline_routing).into(thumbnail);

            return v;
        }
    }

    /**
     * Welcome screen page adapter
     */
    public class GuidePagerAdapter extends FragmentPagerAdapter {

        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Maps positions to pages: 1 gives search, 2 gives routing, and 0 or any other value gives
         * the default page. FragmentPagerAdapter calls this only when it has no fragment for that
         * position yet.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment;
            switch (i){
                case 1:
                    fragment = new OfflineSearchFragment();
                    break;
                case 2:
                    fragment = new OfflineRoutingFragment();
                    break;
                default:
                    fragment = new DefaultGuideFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Bounds the pager to positions 0 to 2, which match the cases handled in getItem.
            return 3;
        }
    }
}
