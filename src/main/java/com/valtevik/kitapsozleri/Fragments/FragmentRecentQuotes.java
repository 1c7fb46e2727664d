/*
 * Shows a paged list of recent quotes in a ListView, fetched from the server in pages of ten
 * through DBFunctions on background AsyncTasks. onCreateView requests the first page, and a scroll
 * listener requests the next page each time the list comes to rest at its end, until a reply holds
 * fewer rows than were asked for. Each reply's quote_info array is parsed into MainListItem rows
 * held by MainAdapter. MainAdapter's getView binds each row and wires taps that open the book,
 * author, likers and uploader screens, share the quote, or like and unlike it through
 * FavQuoteTask. FavQuoteTask writes the new liked state and count back into the row and redraws
 * the list.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.valtevik.kitapsozleri.ActivityHome;
import com.valtevik.kitapsozleri.ActivityImageWithText;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.GlideApp;
import com.valtevik.kitapsozleri.ListItems.MainListItem;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments opened from here are added on top of this one in R.id.container and put on the back
 * stack, so this list stays underneath them.
 */
public class FragmentRecentQuotes extends Fragment {
    Context context;
    /**
     * Set in onAttach to the host cast to ActivityHome; onCreateView sets the window title through
     * it.
     */
    Activity titleChange;
    View view;
    private AMLFunctions amlFunctions = new AMLFunctions();
    private ListView listviewQuotes;
    /**
     * A new list is made on each reply. Only the adapter built for a first page is backed by it,
     * since ArrayAdapter.add writes into the list it was given.
     */
    private ArrayList<MainListItem> arrayOfDailyQuotes;
    MainAdapter mainAdapter;
    /**
     * tempImage and likeImage are shared scratch drawables: each bind and each finished like
     * animation loads a heart into one of them before setting it on a button, so they hold only
     * the last heart used.
     */
    private Drawable tempImage;
    private Drawable likeImage;
    /**
     * Offset of the next page to ask for. It is advanced by howMany as soon as a request starts,
     * not when the reply arrives: after the first request it is 10, after one scroll to the end
     * 20.
     */
    private int lastFetched;
    /**
     * Set once a reply holds fewer rows than asked for; from then on scrolling requests no more
     * pages.
     */
    private boolean isLast;
    /**
     * Loading row shown below the quotes, hidden when the last page arrives.
     */
    private View footer;
    private RelativeLayout loadingLayout;
    String dialogQuote;
    String dialogBookName;
    String dialogAuthorID;
    private boolean isRandomLiked;
    /**
     * Written by RandomQuoteLike as "1" for a like and "0" for an unlike.
     */
    private String likeType = "0";
    int screenWidth;
    String randomJson;
    /**
     * The device's ANDROID_ID, set in onCreateView and sent with each server call made in this
     * class.
     */
    private String devID = "";
    String mainJson;
    String imagesJson;
    AppCompatActivity activity;
    ActionBar actionBar;
    /**
     * Page size: each request asks for this many rows, and a shorter reply marks the end.
     */
    private final int howMany = 10;
    AdView adView;
    private boolean showAd = true;
    DBFunctions dbFunctions = new DBFunctions();
    /**
     * The framework recreates fragments through a public no-argument constructor, so this takes no
     * data and only resets the flag, width and string fields to empty values.
     */
    public FragmentRecentQuotes() {
        super();
        isRandomLiked = false;
        screenWidth = 0;
        randomJson = "";
        mainJson = "";
        imagesJson = "";
        dialogQuote = "";
        dialogBookName = "";
        dialogAuthorID = "";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        // Paging restarts from offset 0 each time the view is built, and the list is refilled from
        // the first page.
        lastFetched = 0;
        isLast = false;
        setHasOptionsMenu(true);
        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();
        // titleChange is set in onAttach, which the framework calls before onCreateView.
        titleChange.setTitle(R.string.app_name);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        devID = Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        AMLFunctions.firebasePage(context, getActivity(), "Home");
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_recent_quotes, container, false);

        loadingLayout = view.findViewById(R.id.loadingPanel);
        listviewQuotes = view.findViewById(R.id.listview_quotes);

        // The footer is inflated with no parent and added as a non-selectable row. It counts in
        // listviewQuotes.getCount(), so its position is the last one in the list.
        footer = inflater.inflate(R.layout.footer_main, null);
        listviewQuotes.addFooterView(footer, null, false);
        isLast=false;
        // First page: offset 0, howMany rows, and _firstTry true so the reply builds and sets a
        // new adapter.
        getRecentQuotes(lastFetched, howMany,true);
        // Moved forward before the reply arrives, so the next scroll to the end asks for rows 10
        // to 19.
        lastFetched = lastFetched+ howMany;
        listviewQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a stop at rest is checked, not every scroll frame, so one fling gives at
                // most one request.
                if(scrollState == SCROLL_STATE_IDLE){
                    // getCount includes the footer, so this holds once the footer's position is on
                    // screen. For example, 10 quotes plus the footer give a count of 11, and the
                    // test becomes last visible position >= 10.
                    if (listviewQuotes.getLastVisiblePosition() >= listviewQuotes.getCount() - 1) {
                        //load more list items:
                        if (isLast == false) {
                            // isLast changes only when a reply arrives, so another stop at the end
                            // before then requests the next range as well. Each request moves
                            // lastFetched on by howMany.
                            AMLFunctions.firebaseEvent(context, "scroll_home", "scroll_home", "scroll_home");
                            getRecentQuotes(lastFetched, howMany, false);
                            lastFetched = lastFetched + howMany;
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

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The cast requires the host to be ActivityHome; any other host throws ClassCastException
        // here.
        this.titleChange = (ActivityHome)activity;
    }

    /**
     * Starts one background fetch of count rows from offset from. With _firstTry true, the reply
     * builds a new adapter and replaces the list; otherwise its rows are appended to mainAdapter.
     * Callers advance lastFetched themselves.
     */
    public void getRecentQuotes(final int from, final int count, final boolean _firstTry)
    {
        // Fetches in doInBackground off the UI thread, then parses in onPostExecute on the UI
        // thread, where views and the adapter may be touched.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from;
            int count;
            public GetDataJSON(int from, int count)
            {
                this.from = from;
                this.count = count;
            }
            @Override
            protected String doInBackground(String... params) {

                // onPostExecute treats a null or empty reply as a failure.
                return dbFunctions.getRecentQuotes(devID, Constants.myUserInfo.getUserID(), from, count);
            }

            @Override
            protected void onPostExecute(String Result) {
                // The loading panel is hidden for any reply, including a failed one.
                loadingLayout.setVisibility(View.GONE);

                mainJson = Result;

                try {
                    if (mainJson != null && !mainJson.isEmpty()) {

                        // Expects an object whose quote_info array holds one object per quote.
                        // Text that is not JSON, or a missing quote_info key, throws
                        // JSONException; it is printed and the list is left as it was.
                        JSONArray jsonArray = new JSONObject(mainJson).getJSONArray("quote_info");
                        arrayOfDailyQuotes = new ArrayList<MainListItem>();
                        // A short page ends paging: asking for 10 and getting 7, or 0, sets isLast
                        // and hides the footer. A page of exactly 10 keeps paging on, even when no
                        // more rows exist; the next reply then comes back short.
                        if(jsonArray.length() != count)
                        {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }
                        // The first page creates the adapter, as does a later page when no earlier
                        // page has arrived to make one. Other pages add to the mainAdapter made
                        // here.
                        if(_firstTry || mainAdapter == null)
                        {
                            // The adapter is built on the fresh arrayOfDailyQuotes, so the rows of
                            // any earlier adapter are no longer shown.
                            mainAdapter = new MainAdapter(activity, arrayOfDailyQuotes);
                            listviewQuotes.setAdapter(mainAdapter);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Every field is read with getString, so a missing key throws
                                // JSONException part way through, and the rows already added stay
                                // in the list.
                                String quoteID = jsonArray.getJSONObject(i).getString("QuoteID");
                                String likeCount = jsonArray.getJSONObject(i).getString("LikeCount");
                                // dialogQuote, dialogBookName and dialogAuthorID are fragment
                                // fields overwritten for each row, so after the loop they hold the
                                // last row's values.
                                dialogQuote = jsonArray.getJSONObject(i).getString("Text");
                                String bookID = jsonArray.getJSONObject(i).getString("BookID");

                                dialogBookName = jsonArray.getJSONObject(i).getString("BookName");
                                dialogAuthorID = jsonArray.getJSONObject(i).getString("AuthorID");
                                String authorName = jsonArray.getJSONObject(i).getString("AuthorName");

                                String userName = jsonArray.getJSONObject(i).getString("UserName");
                                String userID = jsonArray.getJSONObject(i).getString("UserID");
                                String userImage = jsonArray.getJSONObject(i).getString("UserImage");
                                String firebaseID = jsonArray.getJSONObject(i).getString("FirebaseID");

                                boolean isLiked = false;
                                // IsLiked is compared as text: only "1" marks the quote as liked.
                                if(jsonArray.getJSONObject(i).getString("IsLiked").equals("1")) {
                                    isLiked = true;
                                }

                                MainListItem mainListItem = new MainListItem(bookID, dialogBookName, quoteID, dialogQuote, likeCount, isLiked, dialogAuthorID, authorName, userID, userName, userImage, firebaseID);
                                // ArrayAdapter.add notifies the list by default, so this branch
                                // makes no explicit notify call.
                                mainAdapter.add(mainListItem);

                            }
                        }
                        else {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String quoteID = jsonArray.getJSONObject(i).getString("QuoteID");
                                String likeCount = jsonArray.getJSONObject(i).getString("LikeCount");
                                dialogQuote = jsonArray.getJSONObject(i).getString("Text");
                                String bookID = jsonArray.getJSONObject(i).getString("BookID");

                                dialogBookName = jsonArray.getJSONObject(i).getString("BookName");
                                dialogAuthorID = jsonArray.getJSONObject(i).getString("AuthorID");
                                String authorName = jsonArray.getJSONObject(i).getString("AuthorName");

                                String userName = jsonArray.getJSONObject(i).getString("UserName");
                                String userID = jsonArray.getJSONObject(i).getString("UserID");
                                String userImage = jsonArray.getJSONObject(i).getString("UserImage");
                                String firebaseID = jsonArray.getJSONObject(i).getString("FirebaseID");

                                boolean isLiked = false;
                                if(jsonArray.getJSONObject(i).getString("IsLiked").equals("1")) {
                                    isLiked = true;
                                }

                                MainListItem mainListItem = new MainListItem(bookID, dialogBookName, quoteID, dialogQuote, likeCount, isLiked, dialogAuthorID, authorName, userID, userName, userImage, firebaseID);
                                // Appends after the rows of earlier pages in the existing
                                // adapter's list.
                                mainAdapter.add(mainListItem);
                                mainAdapter.notifyDataSetChanged();

                            }
                        }
                    } else {
                        if (isAdded()) {
                            // getString needs the fragment attached, hence the isAdded check; a
                            // failed reply that arrives after the fragment is detached shows
                            // nothing.
                            Toast.makeText(getContext(), getString(R.string.null_json), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }


            }
        }

        GetDataJSON getDataJSON = new GetDataJSON(from, count);
        // AsyncTask.execute runs tasks one at a time on the shared serial executor, so pages
        // requested in order are delivered in that order.
        getDataJSON.execute();
    }

    /**
     * Opens FragmentBook for the row that holds the tapped view. The position comes from the
     * view's parent, which getPositionForView walks up to the list row, and the book ID is passed
     * as BOOK_ID.
     */
    private void startMovieIntent(final View v)
    {
        int position = listviewQuotes.getPositionForView((View) v.getParent());
        MainListItem newsData = mainAdapter.getItem(position);

        final FragmentBook fragment = new FragmentBook();
        //Pass data by using Bundle
        Bundle data = new Bundle();
        data.putString("BOOK_ID",newsData.bookID);
        fragment.setArguments(data);

        // The book screen is added over this one and put on the back stack, so Back returns to
        // this list. commitAllowingStateLoss lets the commit go through even after the activity
        // has saved its state.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, fragment, "movie")
                .addToBackStack("movie")
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes any items already in the menu, so this screen adds no options of its
        // own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the action bar ends up titled recent_quotes rather
        // than the app name set there.
        actionBar.setTitle(getResources().getString(R.string.recent_quotes));
        actionBar.show();
    }

    /**
     * Opens FragmentLikers for the tapped row's quote, passing its ID, object type "2" (the type
     * the like calls send for a quote) and its current like count.
     */
    private void startLikersIntent(final View v)
    {
        int position = listviewQuotes.getPositionForView((View) v.getParent());
        MainListItem newsData = mainAdapter.getItem(position);

        final FragmentLikers fragment = new FragmentLikers();
        //Pass data by using Bundle
        Bundle data = new Bundle();
        data.putString("OBJECT_ID", newsData.quoteID);
        data.putString("OBJECT_TYPE", "2");
        data.putString("LIKE_COUNT", newsData.likeCount);
        fragment.setArguments(data);

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, fragment, "likers")
                .addToBackStack("likers")
                .commitAllowingStateLoss();
    }
    /**
     * Sends a like or an unlike for one quote ID and stores the choice in the fragment's likeType.
     * onPostExecute flips isRandomLiked whatever the reply was.
     */
    private class RandomQuoteLike extends AsyncTask<String, Void, String> {

        String result;
        String quoteID;
        public RandomQuoteLike(String quoteID) {
            this.quoteID = quoteID;
        }

        @Override
        protected String doInBackground(String... arg0) {

            try{
                // "1" likes; any other argument unlikes.
                if(arg0[0].equals("1"))
                {
                    // likeType is a fragment field; FavQuoteTask keeps its own, which its
                    // onPostExecute reads, not its argument, to set the new liked state.
                    likeType = "1";//insert
                }
                else
                {
                    likeType = "0";//delete
                }
                result = dbFunctions.setLikeFav(devID, likeType, "2", quoteID, Constants.myUserInfo.getUserID());
                // Newlines are stripped from any reply other than "error", which is kept as it is.
                if (!result.equals("error")) {
                    result = result.replace("\n", "");
                }

            }catch(Exception e){
                // On a failure the task returns whatever result held, which stays null if
                // setLikeFav threw.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String Result) {
            // The flag flips on every completion, success or failure alike.
            if(isRandomLiked)
            {
                isRandomLiked = false;
            }
            else
            {
                isRandomLiked = true;
            }
        }
    }
    /**
     * Sends a like or an unlike for one list row and, on success, stores the new liked state and
     * the returned count in that row. imgLike is the button made unclickable during the animation;
     * it is made clickable again when the task finishes, whatever the outcome.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {

        String result;
        MainListItem mainListItem;
        String itemType;
        ImageView imgLike;
        String likeType;

        public FavQuoteTask(MainListItem listItem, String _itemType, ImageView _imgLike) {
            this.mainListItem = listItem;
            this.itemType = _itemType;
            this.imgLike = _imgLike;
        }

        @Override
        protected String doInBackground(String... arg0) {

            try{

                // The argument picks the action: "1" likes, anything else unlikes. The choice is
                // kept in this task's own likeType for onPostExecute.
                if(arg0[0].equals("1"))
                {
                    likeType = "1"; //insert
                }
                else
                {
                    likeType = "0"; //delete
                }
                // Object type "2" marks a quote in this call, as in startLikersIntent.
                result = dbFunctions.setLikeFav(devID, likeType, "2", mainListItem.quoteID, Constants.myUserInfo.getUserID());
                if (!result.equals("error")) {
                    result = result.replace("\n", "");
                }

            }catch(Exception e){
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String Result) {
            // A failed request ("" or "error") leaves the quote as it was (the redraw puts its
            // heart back) and shows an error.
            if (Result == null || Result.isEmpty() || Result.contains("error")) {
                if (isAdded())
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
            } else {
                if(likeType.equals("1"))
                {
                    mainListItem.isLiked = true;
                }
                else
                {
                    mainListItem.isLiked = false;
                }
                // The reply, with newlines removed, becomes the new like count text: "15\n" is
                // stored as "15".
                mainListItem.likeCount = Result;
            }
            imgLike.setClickable(true);
            // Redrawing rebinds every visible row from its MainListItem, so the heart and count
            // shown come from isLiked and likeCount, not from the image set when the animation
            // ended.
            mainAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Rows are inflated from list_item_quote inside getView, which is why 0 is passed as the
     * layout resource.
     */
    public class MainAdapter extends ArrayAdapter<MainListItem> {
        public MainAdapter(Context context, ArrayList<MainListItem> mainListItems) {
            super(context, 0, mainListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final MainListItem mainListItem = getItem(position);

            // Recycled row views are reused. Every listener is set again below, so a reused view
            // acts on the item it now shows.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_quote, parent, false);

            }
            TextView txtName = convertView.findViewById(R.id.txtMainItemName1);
            TextView txtQuote = convertView.findViewById(R.id.txtMainItemQuote);
            TextView txtLikeCount = convertView.findViewById(R.id.txtMainItemLikeCount);
            ImageView imgPoster = convertView.findViewById(R.id.imgMainItemPoster);
            final ImageButton imgMainItemLike = convertView.findViewById(R.id.imgMainItemLike);
            final ImageButton imgMainItemShare = convertView.findViewById(R.id.imgMainItemShare);
            ImageButton btnBio = convertView.findViewById(R.id.btnBio);
            final TextView txtAuthor = convertView.findViewById(R.id.txt_main_author);
            final ImageView imgQuoteMenu = convertView.findViewById(R.id.img_quote_menu);
            ProgressBar progressBar = convertView.findViewById(R.id.progress_bar);
            AMLFunctions.setQuoteMenu(context, mainListItem.quoteID,imgQuoteMenu, progressBar);

            final RelativeLayout userLayout = convertView.findViewById(R.id.R1);
            userLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoUserProfile(activity, context, mainListItem.userID, mainListItem.userName, mainListItem.userImage, mainListItem.firebaseID);
                }
            });
            txtLikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLikersIntent(v);
                }
            });
            // A userID equal to the text "null" hides the uploader row; the check is on the
            // string, not on a Java null.
            if(mainListItem.userID.equals("null"))
            {
                userLayout.setVisibility(View.GONE);
            }
            else {
                userLayout.setVisibility(View.VISIBLE);
                TextView txtAddUser = convertView.findViewById(R.id.txt_add_user);
                ImageView imgAddUser = convertView.findViewById(R.id.img_add_user);
                // The uploader's thumbnail loads into the row, with the nouser placeholder shown
                // until it arrives.
                GlideApp.with(getActivity()).
                        load(AMLFunctions.profileImageThumb(mainListItem.userImage)).
                        placeholder(R.drawable.nouser).into(imgAddUser);
                txtAddUser.setText(mainListItem.userName);
            }

            // The poster URL is built from the book ID: book 42 gives POSTER_FOLDER_URL followed
            // by 42.jpg.
            GlideApp.with(getActivity()).
                    load(Constants.POSTER_FOLDER_URL+ mainListItem.bookID +".jpg").
                    into(imgPoster);
            txtName.setText(mainListItem.name);
            txtQuote.setText(mainListItem.text);
            txtLikeCount.setText(mainListItem.likeCount);
            txtAuthor.setText(mainListItem.authorName);

            // The heart drawn here reflects the item's stored state, so a redraw after
            // FavQuoteTask shows the server's answer.
            if(mainListItem.isLiked)
            {
                likeImage = getResources().getDrawable(R.drawable.heart);
            }
            else
            {
                likeImage = getResources().getDrawable(R.drawable.heartnot);
            }
            imgMainItemLike.setImageDrawable(likeImage);

            // Tapping the book name, the quote text or the poster opens that book's screen.
            txtName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startMovieIntent(v);
                }
            });
            txtQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startMovieIntent(v);
                }
            });
            imgPoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startMovieIntent(v);
                }
            });
            // The share button opens a popup offering the quote as an image or as text.
            imgMainItemShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //Creating the instance of PopupMenu
                    PopupMenu popup = new PopupMenu(context, imgMainItemShare);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater().inflate(R.menu.menu_share, popup.getMenu());

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // The row is looked up again when a menu item is chosen, from the
                            // share button's parent, so the item used is the one the row shows at
                            // that moment.
                            int position = listviewQuotes.getPositionForView((View) v.getParent());
                            MainListItem mainListItem = mainAdapter.getItem(position);
                            switch (item.getItemId()) {
                                case R.id.action_image:
                                    // ActivityImageWithText receives the quote, author, book and
                                    // the page name "Home".
                                    Intent mainMenuIntent = new Intent(MainAdapter.this.getContext(), ActivityImageWithText.class);
                                    mainMenuIntent.putExtra("QUOTE", mainListItem.text);
                                    mainMenuIntent.putExtra("AUTHOR_NAME",mainListItem.authorName);
                                    mainMenuIntent.putExtra("AUTHOR_ID",mainListItem.authorID);
                                    mainMenuIntent.putExtra("BOOK_NAME",mainListItem.name);
                                    mainMenuIntent.putExtra("PAGE","Home");
                                    startActivity(mainMenuIntent);
                                    return true;
                                case R.id.action_text:

                                    AMLFunctions.firebaseEvent(context, "share", "page", "Home");
                                    //sharing implementation here
                                    String quoteText = mainListItem.text + " -" + mainListItem.name + " "+Constants.APP_HASHTAG;
                                    // The shared text is the quote, a dash, the book name, then
                                    // the app hashtag: quote Q from book B gives "Q -B " followed
                                    // by the hashtag.
                                    Intent mainShareIntent = amlFunctions.createShareIntent(quoteText);
                                    startActivity(Intent.createChooser(mainShareIntent, getResources().getString(R.string.shareVia)));
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    popup.show();
                }
            });

            // Tapping the author opens FragmentBooksByAuthor with the author's ID and name, added
            // over this screen on the back stack.
            txtAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    int position = listviewQuotes.getPositionForView((View) v.getParent());
                    MainListItem newsData = mainAdapter.getItem(position);

                    final FragmentBooksByAuthor fragment = new FragmentBooksByAuthor();
                    //Pass data by using Bundle
                    Bundle data = new Bundle();
                    data.putString("AUTHOR_ID",newsData.authorID);
                    data.putString("AUTHOR_NAME",newsData.authorName);
                    fragment.setArguments(data);

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.container, fragment, "author_books")
                            .addToBackStack("author_books")
                            .commitAllowingStateLoss();
                }
            });
            imgMainItemLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked button's parent must be a LinearLayout whose child at index 1 is
                    // an ImageButton. That child is handed to FavQuoteTask, which makes it
                    // clickable again when the request finishes.
                    LinearLayout layout = (LinearLayout) v.getParent();
                    ImageButton imgHeart = (ImageButton)layout.getChildAt(1);
                    // likeAnimation scales from 0 to full size around the center over 200 ms. It is
                    // the animation used when liking.
                    ScaleAnimation likeAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                            0.5f);
                    likeAnimation.setDuration(200);
                    likeAnimation.setFillAfter(false);
                    likeAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Clicks on the like button are blocked from the start of the
                            // animation until FavQuoteTask finishes.
                            imgMainItemLike.setClickable(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // The request starts only when the animation ends; the filled heart is
                            // then shown at once, before the reply arrives.
                            FavQuoteTask favTask = new FavQuoteTask(mainListItem, "notheader", imgHeart);
                            tempImage = getResources().getDrawable(R.drawable.heart);
                            favTask.execute("1");
                            imgMainItemLike.setImageDrawable(tempImage);

                        }
                    });
                    // unlikeAnimation shrinks the heart from full size to nothing around its
                    // center over 200 ms. With fillAfter false, the button returns to full size
                    // when it ends.
                    ScaleAnimation unlikeAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                            0.5f);
                    unlikeAnimation.setDuration(200);
                    unlikeAnimation.setFillAfter(false);
                    unlikeAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Here the child found in the layout is made unclickable; FavQuoteTask
                            // makes the same view clickable again.
                            imgHeart.setClickable(false);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            FavQuoteTask favTask = new FavQuoteTask(mainListItem, "notheader", imgHeart);
                            tempImage = getResources().getDrawable(R.drawable.heartnot);
                            favTask.execute("0");
                            // The empty heart is shown before the reply arrives; the redraw in
                            // FavQuoteTask then draws the heart from the stored state.
                            imgMainItemLike.setImageDrawable(tempImage);
                        }
                    });

                    // The current state picks the path: a liked quote runs unlikeAnimation and unlikes,
                    // otherwise likeAnimation runs and likes.
                    if (mainListItem.isLiked)
                    {
                        imgMainItemLike.startAnimation(unlikeAnimation);
                    } else {
                        imgMainItemLike.startAnimation(likeAnimation);
                    }
                }
            });

            // The check depends only on the signed-in user's profile image URL, not on the row, so
            // it gives the same result for every row.
            if(Constants.myUserInfo.getProfileImageURL().equals(""))
            {
                btnBio.setVisibility(View.GONE);
            }
            btnBio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts on this row's quote ID, captured when the row was bound.
                    AMLFunctions.setBioQuote(mainListItem.quoteID, context);
                }
            });

            // The same view is returned whether newly inflated or recycled, now bound to this
            // position's item.
            return convertView;
        }
    }
}
