/*
 * Hosts four pages of a user's favorites (quotes, books, authors, posts) in a ViewPager tied to
 * tabs, opening on the page given by the "Order" argument. onCreate reads the arguments,
 * onCreateView builds the pager and tabs, and onResume sets the action bar title. Every page
 * receives the user ID under "USER_ID".
 */
package com.valtevik.kitapsozleri.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valtevik.kitapsozleri.R;

public class FragmentFavorites extends Fragment {
	/**
	 * The page to open first; stays 0 when no arguments are given.
	 */
	private int order;
	private String userID;
	private TabLayout tabFavorites;
	private ViewPager pagerFavorites;
	private ViewPagerAdapter adapterPager;
	private AppCompatActivity activity;
	private ActionBar actionBar;

	public FragmentFavorites() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			order = getArguments().getInt("Order");
			// Read here under "userID", but passed to the pages under "USER_ID".
			userID = getArguments().getString("userID");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_favorites, container,
				false);
		activity = (AppCompatActivity) getActivity();
		actionBar = activity.getSupportActionBar();
		actionBar.show();

		pagerFavorites = view.findViewById(R.id.pager_favorites);
		tabFavorites = view.findViewById(R.id.tab_favorites);

		// Pages are created through the child fragment manager, so they belong to this fragment.
		// The count of 4 matches the cases in getItem and getPageTitle.
		adapterPager = new ViewPagerAdapter(getChildFragmentManager(), 4);
		pagerFavorites.setAdapter(adapterPager);
		// Selected before the tabs are bound; setupWithViewPager then marks the pager's current
		// item as the selected tab.
		pagerFavorites.setCurrentItem(order);

		tabFavorites.setupWithViewPager(pagerFavorites);

		pagerFavorites.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabFavorites));

		// Repeats the binding once the UI thread reaches this posted task, after the work now
		// running on it.
		tabFavorites.post(new Runnable() {
			@Override
			public void run() {
				tabFavorites.setupWithViewPager(pagerFavorites);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar belongs to the activity, so its title and visibility are set again each
		// time this fragment resumes.
		actionBar.setTitle(getResources().getString(R.string.title_fragment_fav_type));
		actionBar.show();
	}

	class ViewPagerAdapter extends FragmentPagerAdapter {
		// Declare the number of ViewPager pages

		int mNumOfTabs;

		public ViewPagerAdapter(FragmentManager fm, int NumOfTabs) {
			super(fm);
			this.mNumOfTabs = NumOfTabs;
		}

		@Override
		public Fragment getItem(int position) {
			// Each position gets a new fragment with a bundle holding the user ID. Any position
			// past 2 falls through to the posts page.
			Bundle bundle = new Bundle();
			bundle.putString("USER_ID", userID);
			if (position == 0) // if the position is 0 we are returning the First
			{
				FragmentFavoriteQuotes favoriteQuotes = new FragmentFavoriteQuotes();
				favoriteQuotes.setArguments(bundle);
				return favoriteQuotes;
			} else if (position == 1) {
				FragmentFavoriteBooks favoriteBooks = new FragmentFavoriteBooks();
				favoriteBooks.setArguments(bundle);
				return favoriteBooks;
			}
			else if (position == 2) {
				FragmentFavoriteAuthors favoriteAuthors = new FragmentFavoriteAuthors();
				favoriteAuthors.setArguments(bundle);
				return favoriteAuthors;
			}
			FragmentFavoritePosts favoritePosts = new FragmentFavoritePosts();
			favoritePosts.setArguments(bundle);
			return favoritePosts;
		}

		// This determines the number of ViewPager pages
		@Override
		public int getCount() {
			return mNumOfTabs;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0: {
					// Resources are read only while the fragment is attached; otherwise the title
					// is a single space.
					if (isAdded()) {
						return getResources().getString(R.string.quotes);
					} else {
						return " ";
					}
				}
				case 1: {
					if (isAdded()) {
						return getResources().getString(R.string.books);
					} else {
						return " ";
					}
				}
				case 2: {
					if (isAdded()) {
						return getResources().getString(R.string.title_authors);
					} else {
						return " ";
					}
				}
				case 3: {
					if (isAdded()) {
						return getResources().getString(R.string.title_posts);
					} else {
						return " ";
					}
				}
				default:
					return " ";
			}
		}
	}
}
