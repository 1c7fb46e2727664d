/*
 * Shows the quote results for one search text as an endlessly scrolling list, reading the text
 * from the fragment arguments or from a query typed into a search view. getResult runs each
 * request in a background task, then parses the "quotes" array on the main thread and appends the
 * rows to the adapter. Each request asks for 11 rows but shows at most 10, and the extra row only
 * signals that another page exists. lastFetched, isLast and the footer are shared by the first
 * load, the scroll listener and new queries, and each new query resets all three.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.ListItems.SearchItem;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchQuote extends Fragment {

    private ListView listResult;
    private ArrayList<SearchItem> arrayOfSearchResult;
    /**
     * Offset of the next page to ask for; it moves forward by 10 at the moment a request is sent,
     * not when its answer arrives.
     */
    private int lastFetched = 0;
    private RelativeLayout layoutNoResult;
    private TextView txtNoResult;

    String searchText;
    String myJSON;
    Bundle bundle;

    View view;
    View header;
    private View footer;

    /**
     * Created only when a first page comes back; later pages append to this same adapter.
     */
    SearchAdapter adapter;
    DBFunctions dbFunctions = new DBFunctions();
    AMLFunctions amlFunctions;
    SearchView searchView;

    /**
     * Set once a page comes back short, which stops the scroll listener from asking for more.
     */
    private boolean isLast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        bundle = getArguments();
        if (bundle != null) {
            // A missing key yields an empty text, which skips the initial load further down.
            searchText = bundle.getString("SEARCH_TEXT", "");
        }

        lastFetched = 0;

        amlFunctions = new AMLFunctions();

        view = inflater.inflate(R.layout.fragment_search_results, container, false);
        listResult = view.findViewById(R.id.resultListView);
        layoutNoResult = view.findViewById(R.id.panel_no_search_result);
        txtNoResult = view.findViewById(R.id.textview_no_search_result);

        // The footer is added as not selectable, so tapping it never reaches the item click
        // listener.
        footer = getActivity().getLayoutInflater().inflate(R.layout.footer_main, null);
        listResult.addFooterView(footer, null, false);

        layoutNoResult.setVisibility(View.GONE);

        listResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions map straight to adapter rows because the list has no header view and
                // the footer cannot be clicked.
                SearchItem searchItem = adapter.getItem(position);
                AMLFunctions.goToQuote(getActivity(), searchItem.quoteID);

            }
        });

        listResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Load the next page once the list has been scrolled to the end
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // getCount includes the footer, so this holds once the footer row itself is on
                    // screen.
                    if (listResult.getLastVisiblePosition() >= listResult.getCount() - 1 && !isLast) {
                        getResult(lastFetched, 11, false);
                        // Example: the first load asks for rows 0 to 10 and sets lastFetched to
                        // 10, so this call asks for rows 10 to 20 and moves it to 20.
                        lastFetched = lastFetched + 11 - 1;
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        if (!searchText.equals("")) {
            view.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

            isLast = false;

            getResult(lastFetched, 11, true);

            lastFetched = lastFetched + 11 - 1;
        }


        return view;
    }


    /**
     * Fetches count rows starting at from; _firstTry builds a new adapter and decides whether to
     * show the no-result panel, while later pages only append.
     */
    public void getResult(int from, int count, boolean _firstTry) {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from;
            int count;

            public GetDataJSON(int from, int count) {
                this.from = from;
                this.count = count;
            }

            @Override
            protected String doInBackground(String... params){

                // Runs off the main thread; the returned string is parsed in onPostExecute.
                return dbFunctions.getSearchResults(searchText, from, count, "2");
            }


            @Override
            protected void onPostExecute(String result){

                myJSON = result;

                // When the fragment is no longer attached, the result is dropped before any view
                // or resource is touched.
                if (!isAdded()) {
                    return;
                }

                try {

                    if (myJSON != null && !myJSON.equals("")) {

                        JSONObject jsonObject = new JSONObject(myJSON);
                        JSONArray quotes = jsonObject.getJSONArray("quotes");

                        // This list reaches the list view only through the adapter built on the
                        // first page; later pages go in through adapter.add.
                        arrayOfSearchResult = new ArrayList<SearchItem>();

                        int end;

                        if (_firstTry) {


                            if (quotes.length() == 0) {
                                layoutNoResult.setVisibility(View.VISIBLE);

                                txtNoResult.setText("\"" + searchText + "\" " + getResources().getString(R.string.search_no_quote));

                                AMLFunctions.firebaseEvent(getContext(),"search_not_found_quote", "search_text", searchText);
                            } else {
                                layoutNoResult.setVisibility(View.GONE);

                            }


                            adapter = new SearchAdapter(getContext(), arrayOfSearchResult);
                            listResult.setAdapter(adapter);
                        }


                        // A full page means more results follow; its last row is not shown
                        if (quotes.length() == this.count) {
                            // Example: 11 rows back for count 11 means only rows 0 to 9 are shown,
                            // and row 10 comes again as the first row of the next request.
                            end = this.count - 1;
                        } else {

                            isLast = true;

                            footer.setVisibility(View.GONE);

                            // A short page, including an empty one, is shown in full and ends
                            // paging.
                            end = quotes.length() ;

                        }

                        for (int i =0; i< end; i++) {

                            String newName = quotes.getJSONObject(i).getString("BookName");
                            String newID = quotes.getJSONObject(i).getString("QuoteID");
                            String newBookID = quotes.getJSONObject(i).getString("BookID");
                            String newQuote = quotes.getJSONObject(i).getString("Text");

                            SearchItem item = new SearchItem(newName, newID, newBookID,newQuote);
                            adapter.add(item);

                        }


                        view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                    } else {
                        // A null or empty response shows the no-result panel.
                        layoutNoResult.setVisibility(View.VISIBLE);

                    }

                } catch (JSONException error) {
                    // Malformed JSON ends the loading and says so; the list stays as it was.
                    error.printStackTrace();
                    view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    Toast.makeText(getContext(), getString(R.string.null_json), Toast.LENGTH_LONG).show();
                }

            }
        }

        new GetDataJSON(from, count).execute();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_search) {

            // Each time the search item is selected, a new SearchView built with the action bar's
            // themed context replaces the item's action view.
            searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());

            MenuItemCompat.setActionView(item, searchView);

            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // A new query restarts at offset 0 with paging open again, and old rows are
                    // dropped before its first page arrives.
                    lastFetched = 0;
                    isLast = false;
                    footer.setVisibility(View.VISIBLE);

                    // Detaching the adapter empties the screen at once; the first page of the new
                    // query will attach a new one.
                    listResult.setAdapter(null);

                    // The new text is used both by later page requests and by the adapter's
                    // highlighting.
                    searchText = query;

                    onResume();

                    getResult(lastFetched, 11, true);
                    lastFetched = lastFetched + 11 - 1;

                    // Returning false leaves the submit to the SearchView's own default handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    return false;
                }
            });
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each SearchItem to a result row with its book cover, its book name and its quote text.
     */
    public class SearchAdapter extends ArrayAdapter<SearchItem> {

        public SearchAdapter(Context context, ArrayList<SearchItem> items) {
            super(context, 0, items);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SearchItem item = getItem(position);

            if (convertView == null) {
                // Rows are inflated only when the list has none to recycle; a recycled row has all
                // of its views set again below.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_search_result, parent, false);
            }

            final TextView txtSearchMovieTitle = convertView.findViewById(R.id.txtSearchMovieTitle);
            final TextView txtSearchMovieQuote = convertView.findViewById(R.id.txtSearchMovieQuote);
            ImageView imgSearchPoster = convertView.findViewById(R.id.imgSearchPoster);

            // The cover is loaded by Glide from a URL made of the poster folder, the book ID and
            // ".jpg".
            Glide.with(getContext()).load(Constants.POSTER_FOLDER_URL + item.bookID + ".jpg").into(imgSearchPoster);

            // Highlighting reads the current searchText, so rows drawn after a new query mark the
            // new text.
            txtSearchMovieTitle.setText(amlFunctions.setHighLight(item.name, searchText));
            txtSearchMovieQuote.setText(amlFunctions.setHighLight(item.quote, searchText));

            return convertView;
        }

    }


    @Override
    public void onResume() {
        super.onResume();
    }


}
