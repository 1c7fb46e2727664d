/*
 * Shows paged book search results for a query that comes in the arguments under "SEARCH_TEXT" or
 * is typed into a SearchView opened from the options menu. getResult runs one background request
 * through DBFunctions and, back on the main thread, parses the "books" array into BookItem rows
 * that are appended to the SearchAdapter. The field lastFetched holds the offset of the next page
 * and isLast stops further paging; submitting a new query resets both. The scroll listener asks
 * for the next page once the footer is in view, and the first reply of each query builds a fresh
 * adapter and decides whether the no-result panel shows.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.GlideApp;
import com.valtevik.kitapsozleri.ListItems.BookItem;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchBook extends Fragment {

    private View header;
    private ListView listResult;
    private TextView txtNoResult;
    private RelativeLayout layoutNoResult;
    private View footer;
    private ArrayList<BookItem> arrayOfSearchResult;
    SearchAdapter adapter;
    View v;
    SearchView searchView;
    Bundle b;
    String myJSON, searchText;
    AMLFunctions amlFunctions;
    DBFunctions dbFunctions=new DBFunctions();
    /**
     * Set once a page comes back shorter than requested; while it is true the scroll listener
     * requests nothing more.
     */
    private boolean isLast;
    /**
     * Offset of the next page to request. Each request asks for 11 rows and then moves this on by
     * 10, because the eleventh row only signals that more rows exist.
     */
    private int lastFetched=0;


    /**
     * Binds BookItem rows to the list_item_book layout, inflating a row only when the list does
     * not hand back a recycled convertView.
     */
    public class SearchAdapter extends ArrayAdapter<BookItem> {
        public SearchAdapter(Context context, ArrayList<BookItem> books) {
            super(context, 0, books);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            BookItem book = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_book, parent, false);
            }
            TextView txtName = convertView.findViewById(R.id.txtCatMovieName1);
            TextView txtAuthor = convertView.findViewById(R.id.txt_book_author);
            ImageView imgBook = convertView.findViewById(R.id.imgPoster);
            ImageView imgAuthor = convertView.findViewById(R.id.img_book_author);
            TextView txtLikeCount=convertView.findViewById(R.id.txt_like_count);

            txtLikeCount.setText(String.valueOf(book.likeCount));
            // The author picture is keyed by author ID, e.g. author "42" loads AUTHOR_IMAGE_URL +
            // "42.jpg"; the user drawable shows until it arrives, and DiskCacheStrategy.ALL keeps
            // both the downloaded and the resized image on disk.
            String imgURL = Constants.AUTHOR_IMAGE_URL + book.authorID + ".jpg";
            GlideApp.with(getContext())
                    .load(imgURL)
                    .placeholder(R.drawable.user)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgAuthor);
            // The poster is keyed the same way by book ID under POSTER_FOLDER_URL, through plain
            // Glide and with no placeholder.
            Glide.with(getContext())
                    .load(Constants.POSTER_FOLDER_URL + book.bookID + ".jpg")
                    .into(imgBook);
            // Populate the data into the template view using the data object
            txtName.setText(book.name);
            txtAuthor.setText(book.authorName);
            // Return the completed view to render on screen
            return convertView;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Arguments are optional; without them searchText is not set here.
        b = getArguments();
        if (b != null) {
            searchText = b.getString("SEARCH_TEXT", "");
        }
        lastFetched=0;
        amlFunctions = new AMLFunctions();
        v = inflater.inflate(R.layout.fragment_search_results, container, false);
        listResult = v.findViewById(R.id.resultListView);
        layoutNoResult = v.findViewById(R.id.panel_no_search_result);
        txtNoResult = v.findViewById(R.id.textview_no_search_result);
        // The footer is added as a non-selectable item after the books, so getCount is one more
        // than the number of books.
        footer = getActivity().getLayoutInflater().inflate(R.layout.footer_main, null);
        listResult.addFooterView(footer, null, false);

        // Stays hidden until a first reply comes back with no books.
        layoutNoResult.setVisibility(View.GONE);

        listResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // No header view is added, so the click position indexes straight into the
                // adapter.
                BookItem book=adapter.getItem(position);

                AMLFunctions.gotoBook(getActivity(), book.bookID);
            }
        });

        listResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        // Load the next page once the list is scrolled to the end
                        if (listResult.getLastVisiblePosition() >= listResult.getCount() - 1 && !isLast) {
                            // The footer sits at the last position, so with 10 books getCount is
                            // 11 and position 10 must be visible. The request takes 11 rows at the
                            // current offset, and the offsets then run 0, 10, 20 as each page's
                            // extra row is dropped.
                            getResult(lastFetched,11,false);
                            lastFetched = lastFetched + 11 - 1;
                        }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
        });
        // An empty search text skips the first fetch and leaves the list empty.
        if (!searchText.equals(""))
        {
            v.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
            isLast=false;
            getResult(lastFetched,11,true);
            lastFetched = lastFetched + 11 - 1;
        }
        return v;
    }

    /**
     * Starts one background request for count rows beginning at offset lastFetched. The parameter
     * shadows the field, so each caller advances the field itself. With isFirstCall the reply
     * replaces the adapter and sets the no-result panel; otherwise it only appends rows.
     */
    public void getResult(int lastFetched, int count,boolean isFirstCall) {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            int lastFetched,count;
            public GetDataJSON(int lastFetched,int count) {
                this.lastFetched = lastFetched;
                this.count= count;
            }
            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread and reads the searchText field when the task runs, not
                // when the task was created.
                return dbFunctions.getSearchResults(searchText,lastFetched,count,"1");
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;

                // The reply can arrive after the fragment has been detached, when getResources and
                // getContext can no longer be used, so it is dropped.
                if (!isAdded())
                    return;

                if (myJSON!=null&&!myJSON.equals("")) {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        JSONArray arr = jsonObj.getJSONArray("books");
                        // A fresh list is made for each reply, but only a first call hands it to a
                        // new adapter; rows from later pages go through adapter.add into the list
                        // the adapter already holds.
                        arrayOfSearchResult = new ArrayList<>();

                        String authorName, authorID, bookName, bookID;
                        int likeCount;
                        if (isFirstCall) {
                            if (arr.length()==0){
                                layoutNoResult.setVisibility(View.VISIBLE);
                                // The message quotes the search text and then appends the
                                // search_no_book string, and the miss is logged as a Firebase
                                // event along with the text.
                                txtNoResult.setText("\""+searchText+"\""+" "+getResources().getString(R.string.search_no_book));
                                AMLFunctions.firebaseEvent(getContext(),"search_not_found_book","search_text", searchText);
                            }
                            else
                                layoutNoResult.setVisibility(View.GONE);

                            if (isAdded()) {
                                adapter = new SearchAdapter(getContext(), arrayOfSearchResult);
                                // Attach the adapter to a ListView
                                listResult.setAdapter(adapter);
                            }
                        }
                        int loopCount=0;

                        // A full page means more results follow; the extra item is not shown
                        if (arr.length() == count) {
                            // E.g. count 11 with 11 rows back: only rows 0 to 9 are added. With 7
                            // rows back the results are exhausted, so all 7 are added, isLast is
                            // set and the footer is hidden.
                            loopCount=count-1;
                        } else {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                            loopCount=arr.length();
                        }

                        for (int i = 0; i < loopCount; i++) {
                            authorName = arr.getJSONObject(i).getString("AuthorName");
                            bookID = arr.getJSONObject(i).getString("BookID");
                            bookName = arr.getJSONObject(i).getString("BookName");
                            authorID = arr.getJSONObject(i).getString("AuthorID");
                            likeCount = arr.getJSONObject(i).getInt("LikeCount");
                            BookItem book = new BookItem(bookName,"", bookID, authorID, authorName, likeCount, false);
                            // ArrayAdapter.add refreshes the list after each row it appends.
                            adapter.add(book);
                        }
                        v.findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                    } catch (JSONException e) {
                        // A malformed reply also ends the loading, and says so.
                        e.printStackTrace();
                        v.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        Toast.makeText(getContext(), getString(R.string.null_json), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A null or empty reply shows the no-result panel without changing its text.
                    layoutNoResult.setVisibility(View.VISIBLE);
                }

            }
        }
        new GetDataJSON(lastFetched,count).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // Each time the search item is chosen, a new SearchView built on the action bar's
            // themed context replaces the item's action view and opens expanded and focused.
            searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());
            MenuItemCompat.setActionView(item, searchView);
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    lastFetched = 0;
                    // The new query pages again from its first page, whatever the old one reached.
                    isLast = false;
                    footer.setVisibility(View.VISIBLE);
                    // Detaching the adapter clears the old rows at once; the first-call reply then
                    // attaches a new adapter.
                    listResult.setAdapter(null);
                    searchText = query;
                    onResume();

                    getResult(lastFetched, 11,true);
                    lastFetched = lastFetched + 11 - 1;

                    // Returning false lets SearchView go on with its own default handling of the
                    // submit.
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


    @Override
    public void onResume() {
        super.onResume();
    }

}
