/*
 * Shows trending content in four tabs (quotes, books, authors, posts) and opens search results
 * from the action bar. onCreateView turns on the options menu, shows the action bar, shows an
 * interstitial ad, logs a Firebase page view and builds a SearchView. onActivityCreated then
 * attaches the pager adapter and links the tabs. Selecting the search item installs that
 * SearchView as the item's action view, and a submitted query adds FragmentSearchResults on top of
 * the activity's container.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.R;

public class FragmentTrending extends Fragment {

    private TabLayout tabLayout;
    private ViewPager mPager;
    private ViewPagerAdapter mAdapter;
    ActionBar actionBar;
    AppCompatActivity activity;
    String title;
    /**
     * getItem has a page for each of positions 0 to 3, which matches this count.
     */
    static final int NUM_ITEMS = 4;
    SearchView searchView;
    Tracker mTracker;
    InterstitialAd mInterstitialAd;
    Context context;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        title = getResources().getString(R.string.title_trending);

        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();

        //Show interstitial
        AMLFunctions.showInterstitialAd(getActivity());

        View view = inflater.inflate(R.layout.fragment_trending, container, false);

        //Firebase page view
        AMLFunctions.firebasePage(context, getActivity(), "Trending");

        //Search
        searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView is not null here; the pages belong to the child
        // fragment manager.
        mAdapter = new ViewPagerAdapter(getChildFragmentManager(), NUM_ITEMS);
        mPager = getView().findViewById(R.id.pager);
        tabLayout = getView().findViewById(R.id.tab_layout);

        mPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(mPager);
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Links the tabs again in a posted message, so the link is redone after the current setup.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(mPager);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // actionBar is the activity's shared bar taken in onCreateView, so the title is put back
        // on each resume.
        if (isAdded()) {
            actionBar.setTitle(title);
            actionBar.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {

            case R.id.action_search:

                // Each selection of the search item installs the same SearchView and replaces its
                // listeners.
                MenuItemCompat.setActionView(mi, searchView);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        FragmentSearchResults resultsFragment = new FragmentSearchResults();
                        Bundle args = new Bundle();
                        args.putString("SEARCH_TEXT", query);
                        resultsFragment.setArguments(args);

                        // add keeps this fragment beneath the results, and the back stack entry
                        // named search lets Back remove them. commitAllowingStateLoss does not
                        // throw if the activity has already saved its state.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.container, resultsFragment, "search")
                                .addToBackStack("search").commitAllowingStateLoss();
                        // Returning false lets the SearchView carry out its own default submit
                        // handling as well.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });

                searchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        }
        // Every item, search included, is also passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(mi);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {

        int mNumOfTabs;

        public ViewPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new FragmentTrendingQuotes();
            } else if (position == 1) {
                return new FragmentTrendingBooks();
            } else if (position == 2) {
                return new FragmentTrendingAuthors();
            } else if (position == 3) {
                return new FragmentTrendingPosts();
            }
            // Reached only for positions outside 0 to 3, and the count of NUM_ITEMS keeps the
            // pager from asking for those.
            return null;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles need resources, which are available only while the fragment is attached;
            // otherwise a single space is returned.
            switch (position) {
                case 0:
                    if (FragmentTrending.this.isAdded()) {
                        return getResources().getString(R.string.quotes);
                    }
                    break;
                case 1:
                    if (FragmentTrending.this.isAdded()) {
                        return getResources().getString(R.string.books);
                    }
                    break;
                case 2:
                    if (FragmentTrending.this.isAdded()) {
                        return getResources().getString(R.string.title_authors);
                    }
                    break;
                case 3:
                    if (FragmentTrending.this.isAdded()) {
                        return getResources().getString(R.string.title_posts);
                    }
                    break;
            }
            return " ";
        }
    }
} //end of FragmentTrending
