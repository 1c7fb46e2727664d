/*
 * Lists the favourite books for the user ID in the fragment arguments, fetched in pages by a
 * background AsyncTask that calls DBFunctions.getFavorites and parses the "fav_books" array.
 * onCreateView sets up the list, a loading footer and listeners, and loads the first page. Further
 * pages load when scrolling stops with the footer visible, until a short page sets isLast. Each
 * request asks for 11 rows and shows at most 10, so the offset advances by 10 and the unshown row
 * heads the next page. Tapping a book opens FragmentBook for its ID.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.GlideApp;
import com.valtevik.kitapsozleri.ListItems.BookItem;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFavoriteBooks extends Fragment {
    /**
     * Null without arguments, the empty string when arguments lack USER_ID; sent unchanged with
     * each request.
     */
    private String userID;
    Context context;
    private DBFunctions dbFunctions = new DBFunctions();
    private FavoriteMoviesAdapter favoriteMoviesAdapter;
    private View footer;
    Bundle bundle;
    private RelativeLayout layoutNoMovie;
    private ListView listViewFavMovie;
    /**
     * Raw response of the most recent finished request.
     */
    private String myJSON;
    private RelativeLayout loadingLayout;
    private TextView textViewNoMovie;
    /**
     * Becomes true on the first short page and is not reset, which stops all further page
     * requests.
     */
    private boolean isLast;
    /**
     * Created by the first successful page and backing the adapter; later pages append rows to it.
     */
    private ArrayList<BookItem> listFavoriteMovies;
    /**
     * Start offset of the next request, advanced as soon as a request is launched rather than when
     * its result arrives.
     */
    private int lastFetched;
    View view;

    public FragmentFavoriteBooks() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_favorite_books, container, false);
        context = getContext();
        bundle = getArguments();
        if (bundle != null) {
            userID = bundle.getString("USER_ID", "");
        }
        listViewFavMovie = this.view.findViewById(R.id.listViewFavoriteMovies);
        loadingLayout = this.view.findViewById(R.id.loadingPanel_favMovie);
        layoutNoMovie = view.findViewById(R.id.panel_no_fav_movie);
        textViewNoMovie = view.findViewById(R.id.textview_no_fav_movie);
        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is added as unselectable, so clicks on it are ignored and positions below it
        // map straight to adapter items.
        listViewFavMovie.addFooterView(footer, null, false);
        // The no-results panel starts hidden and appears only for a null or empty response.
        layoutNoMovie.setVisibility(View.GONE);
        lastFetched = 0;
        // The first request is offset 0, count 11; lastFetched jumps to 10 since row 11 is only a
        // look-ahead and is fetched again next time.
        getFavoriteMovies(lastFetched, 11, true);
        lastFetched += 11 - 1;
        listViewFavMovie.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount() counts the footer, so this fires
                // when scrolling stops with the footer visible.
                if (scrollState == SCROLL_STATE_IDLE && listViewFavMovie.getLastVisiblePosition() >= listViewFavMovie.getCount() - 1) {
                    if (!isLast) {
                        // Each later page repeats the step, e.g. offset 10 count 11, then offset
                        // 20 count 11.
                        getFavoriteMovies(lastFetched, 11, false);
                        lastFetched += 11 - 1;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listViewFavMovie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentBook fragmentBook = new FragmentBook();
                Bundle args = new Bundle();
                // The tapped row's bookID is the only argument FragmentBook receives.
                args.putString("BOOK_ID", favoriteMoviesAdapter.getItem(position).bookID);
                fragmentBook.setArguments(args);
                // The book screen is added over this fragment and placed on the back stack so Back
                // returns here; commitAllowingStateLoss allows the commit after state has been
                // saved.
                getActivity().getSupportFragmentManager().beginTransaction().
                        add(R.id.container, fragmentBook, "movie").addToBackStack("movie").commitAllowingStateLoss();
            }
        });


        return view;
    }

    public void getFavoriteMovies(int from, int count, boolean _firstTry) {
        // Local AsyncTask whose from and count fields mirror the method parameters, while
        // _firstTry is read straight from the enclosing call.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int count;
            int from;

            public GetDataJSON(int _from, int _count) {
                this.from = _from;
                this.count = _count;
            }

            /**
             * Runs on a background thread and hands the raw response string to onPostExecute.
             */
            protected String doInBackground(String... params) {
                return dbFunctions.getFavorites(from, count, "1", Constants.DEV_ID, userID);
            }

            /**
             * Runs on the main thread once the request ends, so view updates here are allowed.
             */
            protected void onPostExecute(String result) {
                myJSON = result;
                // A null or empty response leaves the list untouched and shows the no-results
                // panel.
                if (result == null || result.equals("")) {
                    layoutNoMovie.setVisibility(View.VISIBLE);
                } else {
                    try {
                        JSONArray jsonArray = new JSONObject(myJSON).getJSONArray("fav_books");
                        String bookid;
                        String authorname;
                        String authorid;
                        String bookname;
                        String bookyear;
                        int likeCount;
                        // Only the first page sets up the list and adapter; later pages add to the
                        // same list.
                        if (_firstTry) {
                            listFavoriteMovies = new ArrayList<>();
                            favoriteMoviesAdapter = new FavoriteMoviesAdapter(context, listFavoriteMovies);
                            listViewFavMovie.setAdapter(favoriteMoviesAdapter);
                        }
                        // A full page means more entries remain; its last row is not shown
                        int n;
                        if (jsonArray.length() == count) {
                            n = count - 1;
                        } else {
                            // Any short page, even an empty one, is the last: e.g. 6 rows gives n
                            // = 6, sets isLast and hides the footer.
                            isLast = true;
                            footer.setVisibility(View.GONE);
                            n = (jsonArray.length());
                        }
                        layoutNoMovie.setVisibility(View.GONE);
                        // Each row must hold Name, BookID, Year, AuthorID and AuthorName as
                        // strings; a missing key makes getString throw and ends the loop.
                        for (int i = 0; i < n; i++) {
                            bookname = jsonArray.getJSONObject(i).getString("Name");
                            bookid = jsonArray.getJSONObject(i).getString("BookID");
                            bookyear = jsonArray.getJSONObject(i).getString("Year");
                            authorid = jsonArray.getJSONObject(i).getString("AuthorID");
                            authorname = jsonArray.getJSONObject(i).getString("AuthorName");
                            // getInt throws JSONException when LikeCount is missing or not
                            // numeric. That ends the loop, earlier rows of the page stay in the
                            // list, and the user is told.
                            likeCount = jsonArray.getJSONObject(i).getInt("LikeCount");
                            // The last argument is always false for books built here.
                            BookItem favMovie = new BookItem(bookname, bookyear, bookid, authorid, authorname, likeCount, false);
                            listFavoriteMovies.add(favMovie);
                        }

                        // Redraws the list so the appended rows appear.
                        favoriteMoviesAdapter.notifyDataSetChanged();


                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        // Redraws even on failure so rows added before the bad row still appear;
                        // the null check covers a first page that failed before the adapter
                        // existed.
                        if (favoriteMoviesAdapter != null)
                            favoriteMoviesAdapter.notifyDataSetChanged();
                        // getString requires the fragment to be attached, and the task can outlive
                        // it.
                        if (isAdded())
                            Toast.makeText(context, getString(R.string.null_json), Toast.LENGTH_LONG).show();
                    }
                }
                // The loading panel hides after every response, whatever its outcome.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        new GetDataJSON(from, count).execute();
    }

    public class FavoriteMoviesAdapter extends ArrayAdapter<BookItem> {
        /**
         * Resource 0 is passed because getView inflates list_item_book itself.
         */
        public FavoriteMoviesAdapter(Context context, ArrayList<BookItem> users) {
            super(context, 0, users);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            BookItem book = getItem(position);
            // Inflates a row only when no recycled view is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_book, parent, false);
            }
            TextView txtCatMovieName = convertView.findViewById(R.id.txtCatMovieName1);
            TextView txtCatMovieYear = convertView.findViewById(R.id.txtCatMovieYear);
            ImageView imgCatMovie = convertView.findViewById(R.id.imgPoster);
            ImageView imgBookAuthor = convertView.findViewById(R.id.img_book_author);
            TextView txtLikeCount = convertView.findViewById(R.id.txt_like_count);
            TextView txtBookAuthor = convertView.findViewById(R.id.txt_book_author);

            // likeCount is an int, so it is turned into text; passing the int itself would be read
            // as a string resource ID.
            txtLikeCount.setText(String.valueOf(book.likeCount));

            // The author picture comes from AUTHOR_IMAGE_URL plus the author ID and ".jpg", shows
            // the user drawable while loading, and is kept in the disk cache.
            GlideApp.with(getContext())
                    .load(Constants.AUTHOR_IMAGE_URL + book.authorID + ".jpg")
                    .placeholder(R.drawable.user)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgBookAuthor);
            txtCatMovieName.setText(book.name);
            txtCatMovieYear.setText(book.year);
            txtBookAuthor.setText(book.authorName);
            // The cover comes from POSTER_FOLDER_URL plus the book ID and ".jpg", e.g. book 7
            // loads the folder address plus "7.jpg".
            Glide.with(context).load(Constants.POSTER_FOLDER_URL + book.bookID + ".jpg").into(imgCatMovie);

            return convertView;
        }
    }

}
