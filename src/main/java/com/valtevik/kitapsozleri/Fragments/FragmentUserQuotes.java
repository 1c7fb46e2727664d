/*
 * Shows one user's quotes in a paged list. The user ID comes from the "USER_ID" argument, and
 * GetDataJSON fetches each page from the server through dbFunctions in the background, then
 * appends the parsed rows to listFavoriteQuotes. Each request asks for 11 rows but shows at most
 * 10; the eleventh only signals that more remain. A short page sets isLast and hides the footer,
 * after which the scroll listener stops asking for pages when the list rests at its end.
 * FavoriteQuotesAdapter draws each row and wires its taps to book, likers, share, dialog and like
 * actions; the like action runs FavQuoteTask, which updates the row's item in place.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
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

public class FragmentUserQuotes extends Fragment {


    View view;
    Activity titleChange;
    ActionBar actionBar;
    /**
     * Shared by every row as scratch slots for the heart drawable just chosen; they hold no
     * per-row state.
     */
    private Drawable likeImage, tempImage;
    private ArrayList<FavoriteQuotesListItem> listFavoriteQuotes;
    private ListView listViewFavQuotes;
    private FavoriteQuotesAdapter favoriteQuotesAdapter;
    int pastVisiblesItems, visibleItemCount, totalItemCount;
    private RelativeLayout loadingLayout, layoutNoQuote;
    private TextView textViewNoQuote;
    private AMLFunctions amlFunctions = new AMLFunctions();
    private DBFunctions dbFunctions = new DBFunctions();
    /**
     * Offset of the first row the next request asks for; it grows by 10 per request because each
     * request of 11 shows 10 rows.
     */
    private int lastFetched;
    private String userID;
    private View footer;
    /**
     * isLast is set once a page comes back shorter than requested, and from then on the scroll
     * listener requests nothing more.
     */
    private boolean loading = true, isLast;
    /**
     * Holds the most recent raw reply text.
     */
    private String myJSON;
    AppCompatActivity activity;
    Context context;
    Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_favorite_quotes, container, false);

        //initialize context
        context = getContext();

        bundle = getArguments();
        if (bundle != null) {
            // userID stays null when there are no arguments, and becomes "" when the bundle lacks
            // the key.
            userID = bundle.getString("USER_ID", "");
        }

        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();

        listViewFavQuotes = view.findViewById(R.id.listViewFavoriteQuotes);
        loadingLayout = view.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = view.findViewById(R.id.panel_no_fav_quote);
        textViewNoQuote = view.findViewById(R.id.textview_no_fav_quote);
        // The no-quote panel stays hidden until a reply comes back empty.
        layoutNoQuote.setVisibility(View.GONE);
        lastFetched = 0;
        // The first request covers rows 0 to 10 and shows rows 0 to 9.
        getUserQuotes(0, 11, true);
        // The offset advances right after the request starts, not when its reply arrives, so the
        // next request starts at 10; row 10 was fetched only as the "more remain" marker and
        // becomes the first shown row of the next page.
        lastFetched = lastFetched + 11 - 1;
        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is added as non-selectable and stays visible until a short page hides it.
        listViewFavQuotes.addFooterView(footer, null, false);
        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // getCount includes the footer row, so this holds once the user has scrolled
                    // so that the footer is the last visible position.
                    if (listViewFavQuotes.getLastVisiblePosition() >= listViewFavQuotes.getCount() - 1) {
                        //reached the end of the list
                        if (!isLast) {
                            // Second request: from 10, count 11, and lastFetched then becomes 20.
                            getUserQuotes(lastFetched, 11, false);
                            lastFetched = lastFetched + 11 - 1;
                        }

                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        return view;
    }


    /**
     * from is the offset and count the number of rows to ask for, one more than a full page shows;
     * _firstTry makes the reply build a fresh list and adapter instead of appending to the
     * existing ones.
     */
    public void getUserQuotes(int from, int count, boolean _firstTry) {
        //get quotes from server
        class GetDataJSON extends AsyncTask<String, Void, String> {

            /**
             * These fields shadow the method's parameters, so the count used in onPostExecute is
             * this task's own copy, which is lowered there to the number of rows to show.
             */
            int from, count;

            public GetDataJSON(int _from, int _count) {
                this.from = _from;
                this.count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the UI thread and returns the raw reply text for onPostExecute.
                return dbFunctions.getUserQutes(userID, from, count);
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;

                // A null or empty reply shows the no-quote panel and adds no rows; the loading
                // panel is still hidden at the end.
                if (result == null || result.equals("")) {
                    layoutNoQuote.setVisibility(View.VISIBLE);
                } else {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        // The reply must be an object with a "quotes" array, otherwise a
                        // JSONException skips straight to the catch and the list stays as it was.
                        JSONArray quotes = jsonObj.getJSONArray("quotes");

                        // Only the first reply creates the list and adapter; later pages add to
                        // that same list.
                        if (_firstTry) {
                            //initialize listview, adapter
                            listFavoriteQuotes = new ArrayList<>();
                            favoriteQuotesAdapter = new FavoriteQuotesAdapter(context, listFavoriteQuotes);
                            listViewFavQuotes.setAdapter(favoriteQuotesAdapter);
                        }

                        //if the content of the feed is less then @count then it is the last @feed
                        if (quotes.length() == count) {
                            count = count - 1; //last record is only for controlling if it is last or not. not for showing in the feed
                        } else {
                            // A short page, e.g. 7 rows against 11 asked, shows all 7, marks the
                            // end and hides the footer.
                            isLast = true;
                            footer.setVisibility(View.GONE);
                            count = quotes.length();
                        }


                        layoutNoQuote.setVisibility(View.GONE);
                        // A row missing any key throws inside this loop, which keeps the rows
                        // already added but skips notifyDataSetChanged.
                        for (int i = 0; i < count; i++) {
                            String name = quotes.getJSONObject(i).getString("Name");
                            String bookID = quotes.getJSONObject(i).getString("BookID");
                            String text = quotes.getJSONObject(i).getString("Text");
                            String quoteID = quotes.getJSONObject(i).getString("QuoteID");
                            String likeCount = quotes.getJSONObject(i).getString("LikeCount");
                            String isLiked = quotes.getJSONObject(i).getString("isLiked");

                            // Only the string "1" counts as liked; any other value means not
                            // liked.
                            Boolean isLiked_b = isLiked.equals("1");


                            FavoriteQuotesListItem feedListItem = new FavoriteQuotesListItem(bookID, name, quoteID, text, likeCount, isLiked_b);
                            listFavoriteQuotes.add(feedListItem);
                        }
                        favoriteQuotesAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // A parse failure is only printed; the loading panel is still hidden after
                        // the try block.
                        e.printStackTrace();

                    }

                }
                //hide loading panel below listview
                loadingLayout.setVisibility(View.GONE);
            }
        }
        new GetDataJSON(from, count).execute();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Sets the title each time the fragment resumes; any exception here is printed and
        // otherwise ignored.
        try {
            //set title
            String title = getResources().getString(R.string.added_quotes);
            actionBar.setTitle(title);
            actionBar.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
        //set title-end

    }


    /**
     * Backed directly by listFavoriteQuotes, so adding to that list and then calling
     * notifyDataSetChanged is how new pages and like changes reach the screen.
     */
    public class FavoriteQuotesAdapter extends ArrayAdapter<FavoriteQuotesListItem> {
        public FavoriteQuotesAdapter(Context context, ArrayList<FavoriteQuotesListItem> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final FavoriteQuotesListItem favoriteQuotesListItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Row views are recycled, so every text, image and listener below is set again for
                // each position so nothing is left over from the previous item.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_favorite_quotes, parent, false);
            }

            //initialize list items
            TextView txtFeedName = convertView.findViewById(R.id.txtFavQuoteName1);
            TextView txtFeedQuote = convertView.findViewById(R.id.txtFavQuote);
            TextView txtFeedLikeCount = convertView.findViewById(R.id.txtFavQuoteLikeCount);
            ImageView imageViewFeedPoster = convertView.findViewById(R.id.imageViewFavQuotePoster);
            ImageButton imageViewFavItemLike = convertView.findViewById(R.id.imageViewFavQuoteLike);
            ImageButton shareButton = convertView.findViewById(R.id.imageViewFavQuoteShare);
            ImageView imgQuoteMenu = convertView.findViewById(R.id.img_quote_menu);
            ProgressBar progressBar = convertView.findViewById(R.id.progress_bar);

            //set quote menu on click
            AMLFunctions.setQuoteMenu(context, favoriteQuotesListItem.quoteID, imgQuoteMenu, progressBar);

            // The poster URL is the poster folder, then the book ID, then ".jpg".
            Glide.with(context)
                    .load(Constants.POSTER_FOLDER_URL + "" + favoriteQuotesListItem.bookID+".jpg")
                    .into(imageViewFeedPoster);

            // Populate the data into the template view using the data object
            txtFeedName.setText(favoriteQuotesListItem.name);
            txtFeedQuote.setText(favoriteQuotesListItem.text);
            txtFeedLikeCount.setText(favoriteQuotesListItem.likeCount);

            // set like image
            if (favoriteQuotesListItem.isLiked)
                likeImage = getResources().getDrawable(R.drawable.heart);
            else
                likeImage = getResources().getDrawable(R.drawable.heartnot);

            // The icon follows the item's stored isLiked, so any redraw after notifyDataSetChanged
            // undoes an icon change that the server did not confirm.
            imageViewFavItemLike.setImageDrawable(likeImage);


            //add Listeners to objects
            txtFeedName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMovieIntent(v, favoriteQuotesListItem);
                }
            });

            imageViewFeedPoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMovieIntent(v, favoriteQuotesListItem);
                }
            });

            txtFeedLikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLikersIntent(v);
                }
            });


            //share button
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.firebaseEvent(context, "share", "page", "FavoriteQuotes");

                    // The shared text is the quote, a dash and the book name, then the app
                    // hashtag.
                    String dynamicText = favoriteQuotesListItem.text + " -" + favoriteQuotesListItem.name + " " + Constants.APP_HASHTAG;
                    Intent shareIntent = amlFunctions.createShareIntent(dynamicText);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, dynamicText);

                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareVia)));
                }
            });

            //if click on quote text, then show quote as dialog
            txtFeedQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.showQuoteDialog(favoriteQuotesListItem.quoteID, context, getActivity());
                }
            });

            //on Like Click
            imageViewFavItemLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new task is made for each tap because an AsyncTask can only be executed
                    // once; whichever animation ends starts it.
                    final FavQuoteTask favQuoteTask = new FavQuoteTask(favoriteQuotesListItem, "notheader", imageViewFavItemLike);
                    // Grows the heart from nothing to full size around its centre, used when
                    // liking.
                    ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f,
                            Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                    anim.setDuration(200);
                    anim.setFillAfter(false);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The button stays unclickable from here until FavQuoteTask's
                            // onPostExecute turns it back on, so repeat taps can't start
                            // overlapping requests.
                            imageViewFavItemLike.setClickable(false);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The full heart is shown before the server answers; onPostExecute
                            // either keeps it or redraws the row from the unchanged item.
                            tempImage = getResources().getDrawable(R.drawable.heart);
                            favQuoteTask.execute("1");
                            imageViewFavItemLike.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // Shrinks the heart to nothing around its centre, used when unliking.
                    ScaleAnimation out = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    out.setDuration(200);
                    out.setFillAfter(false);
                    out.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            imageViewFavItemLike.setClickable(false);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tempImage = getResources().getDrawable(R.drawable.heartnot);
                            favQuoteTask.execute("0");
                            imageViewFavItemLike.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // The current state picks the action: a liked quote shrinks and sends "0", an
                    // unliked one grows and sends "1".
                    if (favoriteQuotesListItem.isLiked) {
                        imageViewFavItemLike.startAnimation(out);
                    } else {
                        imageViewFavItemLike.startAnimation(anim);
                    }
                }
            });
            //add Listeners to objects - end

            // Return the completed view to render on screen
            return convertView;
        }

        /**
         * Adds FragmentBook over this one in R.id.container and puts it on the back stack, so Back
         * comes back to this list.
         */
        private void startMovieIntent(View v, FavoriteQuotesListItem favoriteQuotesListItem) {
            FragmentBook fragment = new FragmentBook();
            // use Bundle to send data
            Bundle bundle = new Bundle();
            bundle.putString("BOOK_ID", favoriteQuotesListItem.bookID);

            // Set FragmentBook arguments
            fragment.setArguments(bundle);

            final androidx.fragment.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, fragment, "movie");
            ft.addToBackStack("movie");
            ft.commit();
        }

        private void startLikersIntent(View v) {
            // getPositionForView finds the row holding the tapped view; with no header views, that
            // list position is also the adapter's index.
            int position = listViewFavQuotes.getPositionForView((View) v.getParent());
            FavoriteQuotesListItem item = favoriteQuotesAdapter.getItem(position);

            FragmentLikers likersIntent = new FragmentLikers();
            // use Bundle
            Bundle bundle_likers = new Bundle();
            bundle_likers.putString("OBJECT_ID", item.quoteID);
            // "2" is the same object type value that FavQuoteTask sends with likes.
            bundle_likers.putString("OBJECT_TYPE", "2");
            bundle_likers.putString("LIKE_COUNT", item.likeCount);

            // Set Arguments
            likersIntent.setArguments(bundle_likers);

            final androidx.fragment.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, likersIntent, "likers");
            ft.addToBackStack("likers");
            ft.commit();

        }

        // AsyncTask for liking a quote
        private class FavQuoteTask extends AsyncTask<String, Void, String> {

            /**
             * Set once per tap from the row that was tapped; onPostExecute updates this item and
             * re-enables imgLike.
             */
            FavoriteQuotesListItem favoriteQuotesListItem;
            String itemType;
            ImageView imgLike;
            String result;
            String likeType;

            //Constructor
            public FavQuoteTask(FavoriteQuotesListItem _favoriteQuotesListItem, String _itemType, ImageView _imgLike) {
                this.favoriteQuotesListItem = _favoriteQuotesListItem;
                this.itemType = _itemType;
                this.imgLike = _imgLike;
            }


            @Override
            protected String doInBackground(String... params) {
                try {
                    // likeType is this task's own field, so overlapping tasks keep their own
                    // choice. onPostExecute reads it back to decide the new liked state.
                    likeType = params[0];  //1 for like, 0 for dislike

                    // Sends the device ID, like type, object type "2", the quote and the current
                    // user. If the call throws, result stays null and onPostExecute treats the
                    // request as failed.
                    result = dbFunctions.setLikeFav(Constants.DEV_ID, likeType, "2", favoriteQuotesListItem.quoteID, Constants.myUserInfo.getUserID());


                    // Any reply other than "error" has its newlines stripped. A successful reply
                    // becomes the displayed like count in onPostExecute.
                    if (!result.equals("error"))
                        result = result.replace("\n", "");
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // A failed request (no reply, an empty one or "error") leaves the quote's state
                // and count as they were, puts its heart back and says so.
                if (result == null || result.equals("") || result.equals("error")) {
                    imgLike.setClickable(true);
                    favoriteQuotesAdapter.notifyDataSetChanged();
                    if (isAdded())
                        Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    return;
                }
                // likeType was stored in doInBackground; only "1" or "0" change the state.
                if (likeType.equals("1"))
                    favoriteQuotesListItem.isLiked = true;
                else if (likeType.equals("0"))
                    favoriteQuotesListItem.isLiked = false;

                // The cleaned reply becomes the shown count; for example, a reply of "13\n" shows
                // as 13.
                favoriteQuotesListItem.likeCount = result;

                //activate Like button
                imgLike.setClickable(true);
                favoriteQuotesAdapter.notifyDataSetChanged();

            }
        }
    }
}
