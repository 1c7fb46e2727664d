/*
 * Shows trending books as a paged list below a header, plus a horizontal strip of recent books,
 * each loaded as JSON from DBFunctions on AsyncTask threads. onCreateView starts the recent-books
 * request and the first trending page together. A scroll listener then asks for further pages when
 * the footer row appears and isLast is false. Each trending reply is parsed into BookItem rows
 * added to the shared FavoriteMoviesAdapter, while the recent-books reply becomes clickable poster
 * cards built in code. Tapping a row opens FragmentBook for that book, and tapping a poster or a
 * row's author area navigates through AMLFunctions.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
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

public class FragmentTrendingBooks extends Fragment {

    private Context context;
    private DBFunctions dbFunctions = new DBFunctions();
    private String myJSON;
    private ArrayList<BookItem> arrayOfFavoriteMovies;
    private FavoriteMoviesAdapter favoriteMoviesAdapter;

    /**
     * Offset of the next trending page, advanced by 10 when each request is sent rather than when
     * its reply arrives.
     */
    private int lastFetched;
    /**
     * Set when a page comes back short; after that scrolling requests nothing more and the footer
     * stays hidden.
     */
    private boolean isLast;
    View view, header;
    private ListView listViewFavMovie;
    Activity titleChange;
    private TextView textViewNoMovie;
    private RelativeLayout layoutNoMovie;
    private View footer;
    private RelativeLayout loadingLayout;
    private LinearLayout lytRecentBooks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        view = inflater.inflate(R.layout.fragment_trending_movies, container, false);

        listViewFavMovie = view.findViewById(R.id.listViewFavoriteMovies);
        loadingLayout = view.findViewById(R.id.loadingPanel_favMovie);
        layoutNoMovie = view.findViewById(R.id.panel_no_fav_movie);
        textViewNoMovie = view.findViewById(R.id.textview_no_fav_movie);
        footer = inflater.inflate(R.layout.footer_main, null);
        // Footer and header are both added as non-selectable, so they never reach the click
        // listener, yet both are counted by getCount and shift click positions.
        listViewFavMovie.addFooterView(footer, null, false);
        layoutNoMovie.setVisibility(View.GONE);

        header = getActivity().getLayoutInflater().inflate(R.layout.header_trending_books, null);
        // Header and footer are attached before any adapter is set, since the adapter is only
        // created in the first onPostExecute.
        listViewFavMovie.addHeaderView(header, null, false);

        lytRecentBooks = view.findViewById(R.id.lyt_recent_books);

        lastFetched = 0;
        // The two requests run independently, so their replies may arrive in either order.
        getRecentBooks(0, 10);
        getFavoriteMovies(lastFetched, 11, true);
        // Eleven rows are requested and ten shown, so the next request begins at offset 10.
        lastFetched = lastFetched + 11 - 1;

        listViewFavMovie.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if(i == SCROLL_STATE_IDLE){
                    // getCount counts header, items and footer, so the last position is the
                    // footer; the check runs only when scrolling settles.
                    if (listViewFavMovie.getLastVisiblePosition() >= listViewFavMovie.getCount() - 1) {
                        if(!isLast){
                            getFavoriteMovies(lastFetched, 11, false);
                            lastFetched = lastFetched + 11 - 1;
                        }
                    }
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        listViewFavMovie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FragmentBook book = new FragmentBook();

                Bundle bundle = new Bundle();
                // Position is shifted by one because of the list header
                String bookID = favoriteMoviesAdapter.getItem(i - 1).bookID;
                bundle.putString("BOOK_ID", bookID);

                book.setArguments(bundle);
                // The book screen is added on top inside R.id.container with a back-stack entry,
                // so Back returns to this list; commitAllowingStateLoss lets the commit go through
                // even after the activity has saved its state.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, book, "movie").addToBackStack("movie").commitAllowingStateLoss();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void getFavoriteMovies(final int from, final int count, final boolean _firstTry){
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from, count;
            public GetDataJSON(int _from, int _count) {
                from = _from;
                count = _count;
            }
            @Override
            protected String doInBackground(String... strings) {
                // Paging call with type "1"; the reply's rows are read from the "fav_books" key.
                return dbFunctions.getTrending(from, count, "1", Constants.DEV_ID, 0, Constants.myUserInfo.getUserID());
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;
                // A null or empty reply shows the no-books panel instead of parsing.
                if (myJSON != null && !myJSON.equals("")) {
                    JSONArray jsonArrayResult;
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        jsonArrayResult = jsonObj.getJSONArray("fav_books");

                        // Only the first-page list is ever attached to the adapter (or a later
                        // page's, when no earlier page made one). Other pages are added through
                        // favoriteMoviesAdapter.add.
                        arrayOfFavoriteMovies = new ArrayList<BookItem>();


                        if(_firstTry || favoriteMoviesAdapter == null){
                            favoriteMoviesAdapter = new FavoriteMoviesAdapter(context, arrayOfFavoriteMovies);
                            listViewFavMovie.setAdapter(favoriteMoviesAdapter);
                        }

                        // One extra row is requested to detect whether another page exists
                        int pageSize = count - 1;
                        // Example: 11 rows back with count 11 adds rows 0 to 9; 4 rows back adds
                        // all 4, sets isLast and hides the footer.
                        if (jsonArrayResult.length() == count) {
                            pageSize = count - 1;
                        } else {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                            pageSize = jsonArrayResult.length();
                        }

                        // Any parsed reply hides the no-books panel, even a page with no rows.
                        layoutNoMovie.setVisibility(View.GONE);

                        for (int i = 0; i < pageSize; i++) {
                            String Name = jsonArrayResult.getJSONObject(i).getString("Name");
                            String ID = jsonArrayResult.getJSONObject(i).getString("BookID");
                            String Year = jsonArrayResult.getJSONObject(i).getString("Year");
                            // LikeCount is read as an int, so the adapter formats it with
                            // String.valueOf; a value that cannot be read as a number raises
                            // JSONException and ends this page.
                            int LikeCount = jsonArrayResult.getJSONObject(i).getInt("LikeCount");
                            String isLiked = jsonArrayResult.getJSONObject(i).getString("isLiked");
                            String authorID = jsonArrayResult.getJSONObject(i).getString("AuthorID");
                            String authorName = jsonArrayResult.getJSONObject(i).getString("AuthorName");
                            // Only "0" means not liked; any other string counts as liked.
                            boolean isFav = isLiked.equals("0") ? false : true;

                            BookItem movieListItem = new BookItem(Name, Year, ID, authorID, authorName, LikeCount, isFav);
                            favoriteMoviesAdapter.add(movieListItem);

                        }
                        favoriteMoviesAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // isAdded guards getString, which needs the fragment attached to a
                        // context.
                        if (isAdded())
                            Toast.makeText(context, getString(R.string.null_json), Toast.LENGTH_LONG).show();
                    }

                } else {
                    layoutNoMovie.setVisibility(View.VISIBLE);
                }

                loadingLayout.setVisibility(View.GONE);

            }

        }
        new GetDataJSON(from, count).execute();
    }

    /**
     * Fills lytRecentBooks with one poster card per book returned for the given range. The
     * previous cards are removed first, so a repeat call replaces the strip instead of adding to
     * it.
     */
    public void getRecentBooks(final int from, final int count){
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from, count;
            /**
             * Shared across loop iterations; each iteration overwrites it before building its
             * label.
             */
            String bookName = "";

            public GetDataJSON(int _from, int _count) {
                from = _from;
                count = _count;
            }
            @Override
            protected String doInBackground(String... strings) {
                return dbFunctions.getRecentBooks(from, count);
            }

            @Override
            protected void onPostExecute(String result) {
                if(lytRecentBooks.getChildCount() > 0){
                    lytRecentBooks.removeAllViews();
                }
                if (!result.isEmpty()) {
                    JSONArray jsonArrayResult;
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        jsonArrayResult = jsonObj.getJSONArray("books");

                        // An empty list hides the whole strip; any rows make it visible.
                        if(jsonArrayResult.length() == 0){
                            lytRecentBooks.setVisibility(View.GONE);
                        }
                        else {
                            lytRecentBooks.setVisibility(View.VISIBLE);
                        }

                        for (int i = 0; i < jsonArrayResult.length(); i++) {
                            final String ID = jsonArrayResult.getJSONObject(i).getString("ID");
                            final String Name = jsonArrayResult.getJSONObject(i).getString("Name");
                            // Names longer than 10 characters are cut to the first 8 plus "...": a
                            // 14-character name becomes 11 characters, while a 9- or 10-character
                            // name stays whole.
                            if(Name.length() > 10){
                                bookName = Name.substring(0, 8) + "...";
                            } else {
                                bookName = Name;
                            }

                            // A failure while building one card is printed and that card skipped;
                            // the loop goes on with the next book.
                            try {
                                CardView cardView = new CardView(getActivity());
                                cardView.setRadius(20);
                                cardView.setUseCompatPadding(true);
                                LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                // LayoutParams sizes are in pixels, so the card is 200 by 290
                                // pixels at every screen density.
                                cardLayoutParams.width = 200;
                                cardLayoutParams.height = 290;
                                cardView.setLayoutParams(cardLayoutParams);

                                ImageView imgPoster = new ImageView(getActivity());
                                LinearLayout.LayoutParams posterParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                                cardLayoutParams.width = 200;
                                cardLayoutParams.height = 290;
                                imgPoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imgPoster.setLayoutParams(posterParam);
                                // Posters come from Constants.POSTER_FOLDER_URL with the book ID
                                // and ".jpg".
                                Glide.with(getActivity()).load(Constants.POSTER_FOLDER_URL + ID + ".jpg").into(imgPoster);

                                TextView txtMovNamePosterDescr = new TextView(getActivity());
                                txtMovNamePosterDescr.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                                txtMovNamePosterDescr.setTextSize(11);
                                txtMovNamePosterDescr.setText(bookName);
                                txtMovNamePosterDescr.setGravity(Gravity.CENTER);
                                txtMovNamePosterDescr.setTextColor(getResources().getColor(R.color.quote_color));

                                LinearLayout lytPoster = new LinearLayout(getActivity());
                                LinearLayout.LayoutParams lytPosterParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                lytPosterParam.setMargins(10, 0, 0, 0);
                                lytPoster.setLayoutParams(lytPosterParam);
                                lytPoster.setOrientation(LinearLayout.VERTICAL);
                                lytPoster.setGravity(Gravity.CENTER);
                                lytPoster.setHorizontalGravity(Gravity.CENTER);
                                lytPoster.setVerticalGravity(Gravity.CENTER);

                                // The card holds only the poster; the label sits under it in the
                                // vertical wrapper, which is what joins the strip and receives
                                // clicks.
                                cardView.addView(imgPoster);
                                lytPoster.addView(cardView);
                                lytPoster.addView(txtMovNamePosterDescr);
                                lytRecentBooks.addView(lytPoster);

                                lytPoster.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // ID is a final local of this iteration, so each card
                                        // opens its own book.
                                        AMLFunctions.gotoBook(getActivity(), ID);
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

        }
        new GetDataJSON(from, count).execute();
    }

    /**
     * Binds BookItem rows to list_item_book; positions here are adapter positions, which exclude
     * the list header.
     */
    public class FavoriteMoviesAdapter extends ArrayAdapter<BookItem> {
        public FavoriteMoviesAdapter(Context context, ArrayList<BookItem> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final BookItem favoriteBooksListItem = getItem(position);

            if (convertView == null) {
                // Inflated with the fragment's stored context rather than the adapter's.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_book, parent, false);
            }

            TextView name = convertView.findViewById(R.id.txtCatMovieName1);
            TextView year = convertView.findViewById(R.id.txtCatMovieYear);
            TextView txt_likeCount = convertView.findViewById(R.id.txt_like_count);
            ImageView imgFav = convertView.findViewById(R.id.imgMovieFavorite);
            final ImageView imgPoster = convertView.findViewById(R.id.imgPoster);
            final ImageView imgAuthor = convertView.findViewById(R.id.img_book_author);
            TextView txtAuthor = convertView.findViewById(R.id.txt_book_author);
            LinearLayout lytAuthor = convertView.findViewById(R.id.lyt_author);

            name.setText(favoriteBooksListItem.name);
            // The author area's listener is set on every bind, so a recycled row opens the author
            // of its current item.
            lytAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AMLFunctions.gotoAuthor(getActivity(), favoriteBooksListItem.authorID, favoriteBooksListItem.authorName);
                }
            });

            if(favoriteBooksListItem.isLiked){
                imgFav.setImageDrawable(getResources().getDrawable(R.drawable.favorite));
            } else {
                imgFav.setImageDrawable(getResources().getDrawable(R.drawable.favoritenot));
            }
            txt_likeCount.setText(String.valueOf(favoriteBooksListItem.likeCount));
            txt_likeCount.setVisibility(View.VISIBLE);
            imgFav.setVisibility(View.VISIBLE);
            year.setText(favoriteBooksListItem.year);
            txtAuthor.setText(favoriteBooksListItem.authorName);

            // The poster uses a default Glide request, while the author image goes through
            // GlideApp with a placeholder shown until it loads and full disk caching.
            Glide.with((context)).load(Constants.POSTER_FOLDER_URL + favoriteBooksListItem.bookID + ".jpg").into(imgPoster);
            GlideApp.with(context)
                    .load(Constants.AUTHOR_IMAGE_URL + favoriteBooksListItem.authorID + ".jpg")
                    .placeholder(R.drawable.book)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgAuthor);

            return convertView;
        }
    }
}
