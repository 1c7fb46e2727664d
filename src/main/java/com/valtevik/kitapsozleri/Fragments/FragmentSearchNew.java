/*
 * Runs the search start page: it hides the action bar while shown, puts a FloatingSearchView on
 * top with suggestions drawn from the stored search history, and fills a 12-column grid with
 * users, authors, books and most-searched texts for the current user. A typed query or a picked
 * suggestion is trimmed and lower-cased, counted on the server through SetSearchCount, saved to
 * the history and opened in a FragmentSearchResults pushed onto the back stack. getSearchData
 * fetches one page in the background, appends each parsed array to its matching list field and
 * hands those lists to SearchAdapter, whose view types decide each cell's span.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.SearchAdapter;
import com.valtevik.kitapsozleri.Functions.SearchHistorySuggestion;
import com.valtevik.kitapsozleri.Functions.SharedPrefHelper;
import com.valtevik.kitapsozleri.ListItems.AuthorListItem;
import com.valtevik.kitapsozleri.ListItems.BookItem;
import com.valtevik.kitapsozleri.ListItems.MostSearchedListItem;
import com.valtevik.kitapsozleri.Models.UserInfo;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchNew extends Fragment {


    private boolean loading = false;
    private int page = 0;
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisibleItems;
    private RecyclerView rvSearch;
    private SharedPrefHelper prefHelper;
    List<String> prefList;
    FloatingSearchView floatingSearchView;
    private FragmentActivity context;
    DBFunctions dbFunctions = new DBFunctions();
    private boolean hide_loader = false;
    ActionBar actionBar;
    AppCompatActivity activity;
    SearchAdapter adapter;
    View view;
    GridLayoutManager gridLayoutManager;
    private static int itemCountTotal;

    RelativeLayout loadingLayout;
    /**
     * Running lists kept across pages; each reply is appended to them, and the adapter is built
     * over these same list objects.
     */
    List<UserInfo> listUsersAll = new ArrayList<>();
    List<AuthorListItem> listAuthorsAll = new ArrayList<>();
    List<BookItem> listBooksAll = new ArrayList<>();
    List<MostSearchedListItem> listAllSearches = new ArrayList<>();
    /**
     * Width of the grid in spans; the span sizes below are shares of it.
     */
    private int column_count = 12;
    private int itemCountPerPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed for onCreateOptionsMenu to be called, where the activity's menu is cleared.
        setHasOptionsMenu(true);
        context = (FragmentActivity) getContext();
        view = inflater.inflate(R.layout.fragment_search_new, container, false);
        this.prefHelper = new SharedPrefHelper(context);

        activity = ((AppCompatActivity) getActivity());
        actionBar = activity.getSupportActionBar();
        // The floating search bar takes the action bar's place; onResume hides it again and onStop
        // shows it.
        actionBar.hide();
        floatingSearchView = view.findViewById(R.id.floating_search_view);
        loadingLayout = view.findViewById(R.id.loadingPanel);
        floatingSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
            }
        });

        floatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                // A suggestion's body is normalised the same way as a typed query before it is
                // counted, opened and saved.
                String curSearchText = ((SearchHistorySuggestion) searchSuggestion).getBody().trim().toLowerCase();
                new SetSearchCount(curSearchText).execute();
                FragmentSearchResults f = new FragmentSearchResults();
                Bundle b = new Bundle();
                b.putString("SEARCH_TEXT", curSearchText);
                f.setArguments(b);
                // Uses add rather than replace, so this fragment stays underneath and comes back
                // on back press; commitAllowingStateLoss lets the commit run even after state is
                // saved, at the cost of losing it if the state is restored.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, f, "search").addToBackStack("search").commitAllowingStateLoss();
                // Only the suggestion path writes the text into the bar and clears focus; the
                // typed path leaves the bar as it is.
                floatingSearchView.setSearchBarTitle(curSearchText);
                floatingSearchView.clearFocus();
                prefHelper.addToList(Constants.SEARCH_HISTORY_LIST, curSearchText);

            }

            @Override
            public void onSearchAction(String currentQuery) {
                String curSearchText = currentQuery.trim().toLowerCase();
                new SetSearchCount(curSearchText).execute();
                FragmentSearchResults f = new FragmentSearchResults();
                Bundle b = new Bundle();
                b.putString("SEARCH_TEXT", curSearchText);
                f.setArguments(b);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, f, "search").addToBackStack("search").commitAllowingStateLoss();

                prefHelper.addToList(Constants.SEARCH_HISTORY_LIST, curSearchText);
            }
        });

        floatingSearchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                // Deleting the history takes effect on the next focus, when the suggestions are
                // reloaded.
                if (item.getItemId() == R.id.action_delete_history)
                    prefHelper.deleteList(Constants.SEARCH_HISTORY_LIST);
            }
        });

        floatingSearchView.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
            @Override
            public void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition) {

                // Every suggestion row gets the same text colour and history icon.
                textView.setTextColor(getResources().getColor(R.color.quote_color));
                leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_history_black_18dp));
            }
        });

        floatingSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                // Show the search history, newest first
                prefList = prefHelper.getList(Constants.SEARCH_HISTORY_LIST);
                if (prefList != null) {
                    // Reversed so that the last stored entry shows at the top; a null history
                    // gives an empty suggestion list.
                    Collections.reverse(prefList);
                }
                List<SearchSuggestion> suggestions = new ArrayList<>();
                if (prefList != null) {
                    for (String search : prefList) {
                        suggestions.add(new SearchHistorySuggestion(search));
                    }
                }
                // An empty or missing history swaps in an empty list, which clears any suggestions
                // already shown.
                floatingSearchView.swapSuggestions(suggestions);


            }

            @Override
            public void onFocusCleared() {

            }
        });

        rvSearch = view.findViewById(R.id.rv_users);
        gridLayoutManager = new GridLayoutManager(context, column_count);
        rvSearch.setLayoutManager(gridLayoutManager);
        // Tells RecyclerView that its size does not depend on the adapter's contents, so item
        // changes do not force a full relayout.
        rvSearch.setHasFixedSize(true);
        getSearchData(page);

        return view;
    }

    /**
     * Fetches one page for the current user, so Constants.myUserInfo must be set before this runs;
     * page is final so the background task can read it.
     */
    private void getSearchData(final int page) {
        hide_loader = false;
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.getSearchData(Constants.myUserInfo.getUserID(), page);
            }

            @Override
            protected void onPostExecute(String myJSON) {

                // The loading panel is hidden before parsing, so it goes away whether or not the
                // reply parses.
                loadingLayout.setVisibility(View.GONE);

                try {
                    // All four arrays must be present; a missing key throws JSONException before
                    // anything is appended, so the lists stay as they were.
                    JSONObject jsonObj = new JSONObject(myJSON);
                    JSONArray arrUsers = jsonObj.getJSONArray("users");
                    JSONArray arrAuthors = jsonObj.getJSONArray("authors");
                    JSONArray arrBooks = jsonObj.getJSONArray("books");
                    JSONArray arrSearches = jsonObj.getJSONArray("searches");

                    List<UserInfo> listUsersPartial = new ArrayList<>();
                    List<AuthorListItem> listAuthorsPartial = new ArrayList<>();
                    List<BookItem> listBooksPartial = new ArrayList<>();
                    List<MostSearchedListItem> listSearchesPartial = new ArrayList<>();

                    for (int i = 0; i < arrUsers.length(); i++) {
                        String userID = arrUsers.getJSONObject(i).getString("UserID");
                        String firebaseID = arrUsers.getJSONObject(i).getString("FirebaseID");
                        String userName = arrUsers.getJSONObject(i).getString("Username");
                        String imageUrl = arrUsers.getJSONObject(i).getString("ImageURL");

                        listUsersPartial.add(new UserInfo(userID, firebaseID, userName, imageUrl, "", null, null, "", "", "", "", "", 0, "0", "0", false, ""));
                    }

                    for (int i = 0; i < arrBooks.length(); i++) {
                        String bookID = arrBooks.getJSONObject(i).getString("ID");
                        String bookName = arrBooks.getJSONObject(i).getString("Name");
                        String likeCount = arrBooks.getJSONObject(i).getString("LikeCount");

                        listBooksPartial.add(new BookItem(bookName, "", bookID, "", "", 0, false));
                    }

                    for (int i = 0; i < arrAuthors.length(); i++) {
                        String authorID = arrAuthors.getJSONObject(i).getString("ID");
                        String authorName = arrAuthors.getJSONObject(i).getString("Name");
                        String imageURL = "0";
                        String likeCount = arrAuthors.getJSONObject(i).getString("LikeCount");

                        listAuthorsPartial.add(new AuthorListItem(authorID, authorName, imageURL, likeCount));
                    }

                    for (int i = 0; i < arrSearches.length(); i++) {
                        String name = arrSearches.getJSONObject(i).getString("Text");
                        int count = arrSearches.getJSONObject(i).getInt("Count");

                        listSearchesPartial.add(new MostSearchedListItem(name, count));
                    }

                    // Appending happens only after every array has parsed, so one bad entry leaves
                    // all four running lists unchanged.
                    listUsersAll.addAll(listUsersPartial);
                    listBooksAll.addAll(listBooksPartial);
                    listAuthorsAll.addAll(listAuthorsPartial);
                    listAllSearches.addAll(listSearchesPartial);

                    // Compares the field page, not the parameter. While the field is 0, each reply
                    // builds a new adapter over the running lists and scrolls to the top;
                    // otherwise the existing adapter is told about changed and inserted items.
                    if (FragmentSearchNew.this.page == 0) {
                        adapter = new SearchAdapter(context, listUsersAll, listAuthorsAll, listBooksAll, listAllSearches, page);
                        rvSearch.setAdapter(adapter);
                        rvSearch.scrollToPosition(0);
                    } else {
                        adapter.showLoading(false);
                        adapter.notifyItemChanged(20);
                        adapter.notifyItemRangeInserted(20 + 1, 1);
                    }
                    adapter.showLoading(false);

                    // The lookup is set again on every reply and asks the current adapter for each
                    // position's view type.
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // Span width per view type of the search adapter
                            switch (adapter.getItemViewType(position)) {

                                // Types 0 and 99 fill a whole row of 12; types 1 and 3 take 3
                                // spans, so four sit in a row; type 2 takes 6, so two sit in a
                                // row.
                                case 0:
                                    return column_count;
                                case 99:
                                    return column_count;
                                case 1:
                                    return 3;
                                case 3:
                                    return 3;
                                case 2:
                                    return 6;
                                default:
                                    return -1;
                            }
                        }
                    });
                } catch (JSONException e) {
                    // Parse errors are only printed, and the grid keeps whatever it showed before.
                    e.printStackTrace();
                }
            }
        }
        new GetDataJSON().execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes the items the activity put in the menu, leaving only the floating search bar's
        // own menu.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden again each time the fragment resumes, since onStop shows the action bar.
        actionBar.hide();

    }

    @Override
    public void onStop() {
        super.onStop();
        actionBar.show();
    }

    /**
     * Sends one search text to the server to be counted, off the main thread; nothing reads the
     * reply.
     */
    private class SetSearchCount extends AsyncTask<String, Void, String> {
        String text;

        public SetSearchCount(String text) {
            this.text = text;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Any failure is logged and an empty response is returned, so the exception does not
            // escape doInBackground.
            String response = "";
            try {
                response = dbFunctions.setSearchCount(text);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
