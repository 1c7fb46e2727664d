/*
 * Shows a user's favorite quotes in a list that loads page by page from the server, and lets the
 * signed-in user like or unlike each quote. onCreateView reads the user ID, asks for the first
 * page and adds a scroll listener that asks for the next page once the footer is on screen and
 * scrolling has stopped. getFavorites runs each request off the UI thread and adds the parsed rows
 * to listFavoriteQuotes, the shared list behind FavoriteQuotesAdapter. The adapter fills each row
 * and sets up its taps: the poster and name open the book, the count opens its likers, the text
 * opens a dialog, and the heart plays an animation and then runs a FavQuoteTask whose reply
 * updates the row.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.ListItems.FavoriteQuotesListItem;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFavoriteQuotes extends Fragment {
    // Declare Variables
    View view;
    Context context;
    Bundle bundle;
    int visibleItemCount, totalItemCount, pastVisiblesItems;

    private String userID;

    private ListView listViewFavQuotes;
    private FavoriteQuotesAdapter favoriteQuotesAdapter;
    /**
     * Shared by every row: each bind or heart tap overwrites these just before use, so they hold
     * no state for any one row.
     */
    private Drawable likeImage, tempImage;
    /**
     * Holds the latest raw reply from getFavorites; each page overwrites it.
     */
    private String myJSON;
    private ArrayList<FavoriteQuotesListItem> listFavoriteQuotes;
    private AMLFunctions amlFunctions = new AMLFunctions();
    private DBFunctions dbFunctions = new DBFunctions();
    private RelativeLayout loadingLayout, layoutNoQuote;
    private TextView textViewNoQuote;
    private boolean loading = true;
    Activity titleChange;
    /**
     * Offset for the next page request. Each request asks for 11 rows but this moves on by only
     * 10, because the 11th row is a look-ahead that is not shown; it comes back as the first row
     * of the next page.
     */
    private int lastFetched;
    /**
     * Set once a page comes back short, and from then on it stops the scroll listener from asking
     * for more pages.
     */
    private boolean isLast;
    private View footer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_favorite_quotes, container, false);

        context = getContext();

        bundle = this.getArguments();
        if (bundle != null){
            // Without arguments userID stays null; the "" default applies only when a bundle lacks
            // the key.
            userID = bundle.getString("USER_ID", "");
        }

        listViewFavQuotes = view.findViewById(R.id.listViewFavoriteQuotes);

        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is added as a non-selectable last item, so the list's last position is the
        // footer, and the scroll check below waits for that position to come into view. It is
        // hidden once the last page arrives.
        listViewFavQuotes.addFooterView(footer, null, false);

        loadingLayout = view.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = view.findViewById(R.id.panel_no_fav_quote);
        textViewNoQuote = view.findViewById(R.id.textview_no_fav_quote);
        // The no-quote panel stays hidden until a fetch returns nothing.
        layoutNoQuote.setVisibility(View.GONE);

        lastFetched = 0;
        getFavorites(lastFetched, 11, true);
        // The request runs asynchronously, so this moves on at once without waiting for the reply:
        // rows 0 to 10 are asked for, and the next request starts at 10, the look-ahead row.
        lastFetched = lastFetched + 11 - 1;
        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Runs when scrolling stops with the footer (position getCount() - 1) visible and
                // more pages remain. Example: after the first page getCount() is 11 (10 rows plus
                // the footer), so reaching position 10 asks for rows from offset 10, and
                // lastFetched moves to 20.
                if (scrollState == SCROLL_STATE_IDLE && listViewFavQuotes.getLastVisiblePosition() >= listViewFavQuotes.getCount() - 1 && !isLast) {
                    getFavorites(lastFetched, 11, false);
                    lastFetched = lastFetched + 11 - 1;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Starts an asynchronous request for count rows beginning at offset top. With firstTry set,
     * the reply replaces the list and adapter; otherwise it adds to them. Callers move lastFetched
     * on right after calling.
     */
    public void getFavorites(int top, int count, boolean firstTry) {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            int top, count;

            public GetDataJSON(int top, int count) {
                this.top = top;
                this.count = count;
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the UI thread. The "2" type code is the same one that FavQuoteTask and
                // startLikersIntent send.
                return dbFunctions.getFavorites(top, count, "2", Constants.DEV_ID, userID);
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;
                JSONArray quotes;

                // A null or empty reply shows the no-quote panel. A reply that fails to parse is
                // only printed. In every case the loading panel is hidden at the end.
                if (myJSON != null && !myJSON.equals("")) {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        quotes = jsonObj.getJSONArray("fav_quotes");

                        int len;
                        // Only the first page builds the list and attaches the adapter; later
                        // pages add to the same list, which the adapter wraps directly.
                        if (firstTry){
                            listFavoriteQuotes = new ArrayList<FavoriteQuotesListItem>();
                            favoriteQuotesAdapter = new FavoriteQuotesAdapter(context, listFavoriteQuotes);
                            listViewFavQuotes.setAdapter(favoriteQuotesAdapter);
                        }
                        // One extra item is requested to detect whether more pages exist
                        if (quotes.length() == count){
                            // Example: 11 asked for and 11 returned shows 10 and keeps paging; 7
                            // returned shows all 7, marks the end and hides the footer.
                            len = count - 1;
                        } else {
                            len = quotes.length();
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }
                        layoutNoQuote.setVisibility(View.GONE);

                        for (int i = 0; i < len; i++) {
                            String name = quotes.getJSONObject(i).getString("Name");
                            String bookID = quotes.getJSONObject(i).getString("BookID");
                            String text = quotes.getJSONObject(i).getString("Text");
                            String quoteID = quotes.getJSONObject(i).getString("QID");
                            String likeCount = quotes.getJSONObject(i).getString("LikeCount");
                            FavoriteQuotesListItem f;
                            // On the signed-in user's own favorites every quote counts as liked
                            // and no isLiked field is read. For another user's list, a quote is
                            // liked only when the reply's isLiked is "1".
                            if (userID.equals(Constants.myUserInfo.getUserID())){
                                f = new FavoriteQuotesListItem(bookID, name, quoteID, text, likeCount, true);
                            }
                            else{
                                boolean isLiked = quotes.getJSONObject(i).getString("isLiked").equals("1");
                                f = new FavoriteQuotesListItem(bookID, name, quoteID, text, likeCount, isLiked);
                            }
                            listFavoriteQuotes.add(f);
                        }
                        // One refresh per page, after all its rows are added.
                        favoriteQuotesAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    layoutNoQuote.setVisibility(View.VISIBLE);
                }
                loadingLayout.setVisibility(View.GONE);
            }
        }
        new GetDataJSON(top, count).execute();
    }

    /**
     * Sends one like ("1") or unlike ("0") for a quote, passed as the first execute argument. On
     * success it stores the new state in the item, along with the count the server returns. An
     * AsyncTask can be executed only once, so each tap builds a new one.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {
        FavoriteQuotesListItem favoriteQuotesListItem;
        String itemType;
        String result;
        String likeType;
        ImageView imgLike;

        public FavQuoteTask(FavoriteQuotesListItem item, String itemtype, ImageView img) {
            favoriteQuotesListItem = item;
            itemType = itemtype;
            imgLike = img;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                likeType = params[0];
                // If this call or the replace below throws, result stays null and onPostExecute
                // handles it as a failure.
                result = dbFunctions.setLikeFav(Constants.DEV_ID, likeType, "2", favoriteQuotesListItem.quoteID, Constants.myUserInfo.getUserID());
                if (!result.equals("error")){
                    // Newlines are stripped from the reply before it is stored as the count text.
                    result = result.replace("\n", "");
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request (no reply, an empty one or "error") leaves the quote's state and
            // count as they were, puts its heart back and says so.
            if (result == null || result.equals("") || result.equals("error")) {
                imgLike.setClickable(true);
                favoriteQuotesAdapter.notifyDataSetChanged();
                if (isAdded())
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }
            // The list refresh below sets the heart from isLiked, so the row ends on the state the
            // server confirmed.
            if (likeType.equals("1")){
                favoriteQuotesListItem.isLiked = true;
            }
            else if (likeType.equals("0")){
                favoriteQuotesListItem.isLiked = false;
            }
            favoriteQuotesListItem.likeCount = result;
            // Taps on the heart were blocked from the start of the animation and come back only
            // once the reply is handled.
            imgLike.setClickable(true);
            favoriteQuotesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Wraps listFavoriteQuotes directly, so adding to that list and calling notifyDataSetChanged
     * shows the new rows.
     */
    public class FavoriteQuotesAdapter extends ArrayAdapter<FavoriteQuotesListItem> {
        public FavoriteQuotesAdapter(Context context, ArrayList<FavoriteQuotesListItem> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final FavoriteQuotesListItem favoriteQuotesListItem = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A recycled row is reused as it is, so every view in it must be reset below.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_favorite_quotes, parent, false);
            }
            // Lookup view for data population
            final TextView txtFavQuoteName = convertView.findViewById(R.id.txtFavQuoteName1);
            final TextView txtFavQuoteText = convertView.findViewById(R.id.txtFavQuote);
            final TextView txtFavQuoteLikes = convertView.findViewById(R.id.txtFavQuoteLikeCount);
            final ImageView imageViewFavQuotePoster = convertView.findViewById(R.id.imageViewFavQuotePoster);
            final ImageButton imgFavItemLike = convertView.findViewById(R.id.imageViewFavQuoteLike);
            ImageButton imageButtonFavQuoteShare = convertView.findViewById(R.id.imageViewFavQuoteShare);
            ImageView menu = convertView.findViewById(R.id.img_quote_menu);
            ProgressBar progressBar = convertView.findViewById(R.id.progress_bar);
            // The quote menu is set up again on every bind, for the quote now shown in this row.
            AMLFunctions.setQuoteMenu(context, favoriteQuotesListItem.quoteID, menu, progressBar);

            // The poster URL is the poster folder plus the book ID plus ".jpg".
            Glide.with(context).load(Constants.POSTER_FOLDER_URL + favoriteQuotesListItem.bookID + ".jpg").into(imageViewFavQuotePoster);
            // Populate the data into the template view using the data object
            txtFavQuoteName.setText(favoriteQuotesListItem.name);
            txtFavQuoteText.setText(favoriteQuotesListItem.text);
            txtFavQuoteLikes.setText(favoriteQuotesListItem.likeCount);

            // The heart always follows isLiked, and FavQuoteTask's refresh depends on that.
            if (favoriteQuotesListItem.isLiked) {
                likeImage = getResources().getDrawable(R.drawable.heart);
            } else {
                likeImage = getResources().getDrawable(R.drawable.heartnot);
            }
            imgFavItemLike.setImageDrawable(likeImage);

            // Listeners are set on every bind because rows are recycled; each closure captures the
            // item for this position.
            txtFavQuoteName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    startMovieIntent(view, favoriteQuotesListItem);

                }
            });

            txtFavQuoteLikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    startLikersIntent(view);

                }
            });

            imageViewFavQuotePoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    startMovieIntent(view, favoriteQuotesListItem);

                }
            });

            imageButtonFavQuoteShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AMLFunctions.firebaseEvent(context, "share", "page", "FavoriteQuotes");
                    // The shared text is the quote, a space, a dash, the book name, a space and
                    // the app hashtag.
                    String myText = favoriteQuotesListItem.text + " -" + favoriteQuotesListItem.name + " " + Constants.APP_HASHTAG;
                    Intent share = amlFunctions.createShareIntent(myText);
                    share.putExtra(Intent.EXTRA_TEXT, myText);
                    startActivity(Intent.createChooser(share, getResources().getString(R.string.shareVia)));
                }
            });

            txtFavQuoteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AMLFunctions.showQuoteDialog(favoriteQuotesListItem.quoteID, context, getActivity());
                }
            });

            imgFavItemLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new task per tap, since an AsyncTask can be executed only once.
                    final FavQuoteTask task = new FavQuoteTask(favoriteQuotesListItem, "notheader", imgFavItemLike);

                    // Grow animation for a quote that is not yet liked: when its 200 ms end, it
                    // sends a like and shows the filled heart.
                    final Animation scaleNull = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleNull.setDuration(200);
                    scaleNull.setFillAfter(false);
                    scaleNull.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The heart stops taking clicks from here until FavQuoteTask's
                            // onPostExecute turns clicks back on, so a second tap cannot start
                            // another request in between.
                            imgFavItemLike.setClickable(false);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tempImage = getResources().getDrawable(R.drawable.heart);
                            task.execute("1");
                            // The new heart shows before the reply arrives. If the request fails,
                            // onPostExecute's refresh brings back the heart that matches the
                            // unchanged isLiked.
                            imgFavItemLike.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // Shrink animation for a liked quote: when it ends, it sends an unlike and
                    // shows the empty heart.
                    final Animation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scale.setDuration(200);
                    scale.setFillAfter(false);

                    scale.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            imgFavItemLike.setClickable(false);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tempImage = getResources().getDrawable(R.drawable.heartnot);
                            task.execute("0");
                            imgFavItemLike.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // The current isLiked picks the animation, and through it whether a like or an
                    // unlike is sent.
                    if (favoriteQuotesListItem.isLiked) {
                        imgFavItemLike.startAnimation(scale);
                    } else {
                        imgFavItemLike.startAnimation(scaleNull);
                    }


                }
            });

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Opens the quote's book by adding a FragmentBook with the row's book ID on top of the
     * container and putting it on the back stack, so Back returns to this list.
     */
    private void startMovieIntent(View view, FavoriteQuotesListItem item){
        FragmentBook fragmentBook = new FragmentBook();
        Bundle bundle = new Bundle();
        bundle.putString("BOOK_ID", item.bookID);
        fragmentBook.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentBook, "movie").addToBackStack("movie").commit();
    }

    private void startLikersIntent(View view) {
        // The parent of the tapped count view goes to getPositionForView to find its list
        // position. The list has no header views, so that position indexes the adapter directly.
        int position = listViewFavQuotes.getPositionForView((View)view.getParent());
        FavoriteQuotesListItem favoriteQuotesListItem = favoriteQuotesAdapter.getItem(position);
        FragmentLikers fragmentLikers = new FragmentLikers();
        Bundle bundle1 = new Bundle();
        bundle1.putString("OBJECT_ID", favoriteQuotesListItem.quoteID);
        // Type code "2" matches the one used to fetch and like quotes. The current count is passed
        // along with the quote ID.
        bundle1.putString("OBJECT_TYPE", "2");
        bundle1.putString("LIKE_COUNT", favoriteQuotesListItem.likeCount);
        fragmentLikers.setArguments(bundle1);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentLikers, "likers").addToBackStack("likers").commit();
    }
}
