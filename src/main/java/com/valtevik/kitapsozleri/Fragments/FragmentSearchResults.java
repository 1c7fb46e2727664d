/*
 * Hosts a search screen with three tabs, for books, quotes and users, and hands the same search
 * text to the fragment of each tab. The action bar shows the text in quotes with an up arrow.
 * onResume puts the title and arrow back, onStop removes the arrow, and choosing home acts as the
 * back key. The options menu is emptied so that this screen shows no menu items.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.R;

public class FragmentSearchResults extends Fragment {

    String searchText;
    String title;
    Bundle bundle;
    View view;
    View header;

    AppCompatActivity activity;
    Context context;
    ActionBar actionBar;

    SearchView searchView;
    DBFunctions dbFunctions = new DBFunctions();
    private AMLFunctions amlFunctions = new AMLFunctions();

    private ViewPager mPager;
    private ViewPagerAdapter mAdapter;
    private TabLayout tabLayout;
    /**
     * One page for each of the three tab fragments built in ViewPagerAdapter.getItem.
     */
    static final int NUM_ITEMS = 3;
    private SearchView.OnQueryTextListener queryTextListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getContext();

        setHasOptionsMenu(true);

        bundle = getArguments();
        if (bundle != null) {
            searchText = bundle.getString("SEARCH_TEXT", "");
            // Example: a search text of abc gives the title "abc" with the quotes shown in the
            // bar.
            title = "\"" + searchText + "\"";
        }

        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        view = inflater.inflate(R.layout.fragment_search_pager, container, false);
        header = getActivity().getLayoutInflater().inflate(R.layout.single_banner, null);

        // The child fragment manager ties the tab fragments to this fragment rather than to the
        // activity.
        mAdapter = new ViewPagerAdapter(getChildFragmentManager(), NUM_ITEMS);
        mPager = view.findViewById(R.id.pager);
        tabLayout = view.findViewById(R.id.tab_layout);
        mPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(mPager);

        // Keeps the selected tab in step while the pager is swiped.
        mPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Links the tabs to the pager a second time once the tab layout has been laid out.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(mPager);
            }
        });

        return view;
    }



    @Override
    public void onResume() {
        super.onResume();

        // Restores the title, the up arrow onStop turned off and the bar when returning, in case
        // another screen changed them.
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The up arrow is turned off on leaving, since it is enabled only for this screen; onResume
        // turns it on again.
        actionBar.setDisplayHomeAsUpEnabled(false);
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes any items other screens put in the menu.
        menu.clear();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // No break is needed: this is the only case, and control falls through to the
                // super call.
                getActivity().onBackPressed();

        }

        return super.onOptionsItemSelected(item);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {

        int mNumOfTabs;

        public ViewPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);

            this.mNumOfTabs = NumOfTabs;
        }


        /**
         * The pager calls this only when it has no fragment yet for a position; each new fragment
         * gets the current searchText under "SEARCH_TEXT".
         */
        @Override
        public Fragment getItem(int position) {

            Bundle bundle = new Bundle();
            bundle.putString("SEARCH_TEXT", searchText);


            if ( position == 0 ) {
                FragmentSearchBook tab1 = new FragmentSearchBook();
                tab1.setArguments(bundle);

                return tab1;
            }

            else if ( position == 1 ){
                FragmentSearchQuote tab2 = new FragmentSearchQuote();
                tab2.setArguments(bundle);

                return tab2;
            }

            else {
                FragmentSearchUser tab3 = new FragmentSearchUser();
                tab3.setArguments(bundle);

                return tab3;
            }


        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch(position) {

                case 0:
                    return getResources().getString(R.string.books);

                case 1:
                    return getResources().getString(R.string.quotes);

                case 2:
                    return getResources().getString(R.string.users);

            }

            // Only reached for a position outside 0 to 2.
            return " ";
        }
    }

    /**
     * Calls dbFunctions.setSearchCount with the given text on a background thread and does nothing
     * with the result.
     */
    private class SetSearchCount extends AsyncTask<String, Void, String> {

        String text;

        public SetSearchCount(String text) {
            this.text = text;
        }


        @Override
        protected String doInBackground(String... params) {
            try {
                return dbFunctions.setSearchCount(text);

            } catch (Exception e) {
                Log.e("Error",String.valueOf(e.getMessage()));
                e.printStackTrace();
            }

            // Reached only after an exception has been logged.
            return "";
        }


        @Override
        protected void onPostExecute(String result) {



        }
    }

}
