/*
 * Hosts a pager of two timeline feeds with tabs, shown under the activity's action bar.
 * onCreateView inflates the layout and shows the action bar. onActivityCreated runs once the view
 * exists; it attaches a ViewPagerAdapter on the child fragment manager and links the TabLayout to
 * the pager. Both pages are FragmentTimeline instances that differ only in their USER_ID argument.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.R;

public class FragmentTimelinePager extends Fragment {

    private TabLayout tabLayout;
    private ViewPager mPager;
    private ViewPagerAdapter mAdapter;
    ActionBar actionBar;
    AppCompatActivity activity;
    String title;
    /**
     * The tab count passed to the adapter; getItem and getPageTitle give pages and titles for
     * positions 0 and 1.
     */
    static final int NUM_ITEMS = 2;
    Tracker mTracker;
    DBFunctions dbFunctions = new DBFunctions();

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeline_pager, container, false);
        title = getResources().getString(R.string.title_timeline);

        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager makes the page fragments belong to this fragment, so they go
        // away with it.
        mAdapter = new ViewPagerAdapter(getChildFragmentManager(), NUM_ITEMS);
        mPager = getView().findViewById(R.id.pager);
        tabLayout = getView().findViewById(R.id.tab_layout);

        mPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(mPager);
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Repeats the tab link in a message posted to the TabLayout, so it runs again after the
        // current setup has finished.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(mPager);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Empties the options menu the activity shares, removing any items added before this
        // callback.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity's action bar is shared, so the title is set again each time this fragment
        // resumes.
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.show();
        }
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {

        int mNumOfTabs;

        public ViewPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);

            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            final Bundle args = new Bundle();
            FragmentTimeline fragment = new FragmentTimeline();

            // Position 0 gets an empty USER_ID and position 1 the signed-in user's ID; any
            // position other than 0 takes the second branch.
            if (position == 0) {
                args.putString("USER_ID", "");
                fragment.setArguments(args);
                return fragment;
            } else {
                args.putString("USER_ID", Constants.myUserInfo.getUserID());
                fragment.setArguments(args);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // getResources fails when the fragment is not attached, so a fragment that is
                    // not attached, or a position other than 0 or 1, gets a single space.
                    if (FragmentTimelinePager.this.isAdded()) {
                        return getResources().getString(R.string.timeline_allusers);
                    }
                    break;
                case 1:
                    if (FragmentTimelinePager.this.isAdded()) {
                        return getResources().getString(R.string.timeline_following);
                    }
                    break;
            }
            return " ";
        }
    }
} //end of FragmentTimelinePager
