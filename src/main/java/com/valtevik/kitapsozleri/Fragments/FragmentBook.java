/*
 * Shows one book's header (poster, name, year, author, favourite count, comment count) above a
 * paged list of its quotes, all fetched through DBFunctions in AsyncTasks keyed by the bookID
 * taken from the fragment arguments. onCreateView builds the list with a header and footer row,
 * starts the first page and the comment count, and wires the clicks that open other fragments,
 * toggle book and quote likes, and add, delete, share or set quotes as a bio. getBookData's
 * onPostExecute is where results land: it rebuilds or extends arrayOfQuotes behind QuoteAdapter
 * and refreshes the header fields (bookName, author, authorID, isFav) that the other handlers read
 * later. Paging state lives in lastFetched, isLast and orderBy. Every caller of getBookData moves
 * lastFetched on right after starting the request.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.valtevik.kitapsozleri.ActivityImageWithText;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.ListItems.QuoteItem;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a "BOOK_ID" argument and an optional "SEARCH_TEXT" argument, which is used to highlight
 * matches in each quote.
 */
public class FragmentBook extends Fragment{

    /**
     * Set in onCreateView from the host activity. The item click and the user-profile links pass
     * it on, and getBookData's analytics call uses it.
     */
    AppCompatActivity activity;
    /**
     * Shown in onCreateView and onResume, and given the book name as its title once data arrives.
     */
    ActionBar actionBar;
    private ListView listViewQuotes;
    DBFunctions dbFunctions = new DBFunctions();
    ReviewManager reviewManager;
    View footer;
    /**
     * Holds the last raw reply of whichever task finished most recently. getBookData,
     * getCommentCount and setQuote all write it before reading it back.
     */
    String myJSON;
    /**
     * Null until the first page arrives. Deletes, likes, share and the likers link all read rows
     * through it with the header offset removed.
     */
    QuoteAdapter quoteAdapter;
    Bundle bundle;
    private Context context;
    private FloatingActionButton lytAddQuote;
    private TextView txtViewBookFavoriteCount;
    private ImageView imageViewBookFavoriteIcon;
    private ImageView imageViewBookPoster;
    private ImageView imgBookAuthor;
    private ImageView imgComments;
    private ImageView imgSortType;
    private LinearLayout lytBookQuotesSort;
    private TextView txtSortType;
    private TextView txtBookName;
    private TextView txtViewAuthor;
    private TextView txtViewYear;
    private TextView txtCommentCount;
    private String author;
    private String authorID;
    private String favCount;
    private String bookName;
    private String year;
    /**
     * The adapter's backing list. A first-page load swaps in a new list, and later pages append to
     * it.
     */
    ArrayList<QuoteItem> arrayOfQuotes;
    /**
     * Starts as the argument value and is then overwritten by the "BookID" field of each reply's
     * header.
     */
    private String bookID;
    /**
     * Either "1" or "0" as text, taken from the reply header's "IsFav". favBookTask flips it after
     * a successful toggle.
     */
    private String isFav;
    /**
     * Set once a page comes back shorter than howMany, which stops scroll loading. A first-page
     * load (a new sort or a new quote) clears it again.
     */
    private boolean isLast;
    /**
     * The offset passed to the next getBookData call. A full first page leaves it at 24, and each
     * scroll page adds 24.
     */
    private int lastFetched;
    /**
     * Page size asked of the server. A reply this long means more rows exist, so only 24 of its
     * rows are shown and the 25th is fetched again as the first row of the next page.
     */
    private final int howMany = 25;
    /**
     * The device's ANDROID_ID, sent with every data and like request.
     */
    private String devID;
    /**
     * Written and read by favBookTask in its background work. FavQuoteTask keeps its own.
     */
    private String likeType = "0";
    /**
     * Trimmed text from the add-quote dialog. setQuote reads it on its background thread.
     */
    private String newQuote;
    /**
     * Adapter position of the quote whose delete was confirmed. deleteQuote's onPostExecute reads
     * it, so a later confirm before the reply arrives changes which row is removed.
     */
    private int deletePosition;
    /**
     * Sort key passed to the server as sortOrder. Scroll-loaded pages reuse it so they continue in
     * the same order as the first page.
     */
    private String orderBy;
    private AMLFunctions amlFunctions;
    private String searchText;
    /**
     * Holds only the most recently built delete dialog, which is the one deleteQuote dismisses on
     * success.
     */
    private AlertDialog dialogDeleteQuote;
    /**
     * Kept as a field so that setQuote can dismiss the dialog or re-enable its add button when the
     * reply arrives.
     */
    private AlertDialog dialogAddQuote;

    private Integer listIndex = -1;

    /**
     * Root of the inflated layout. getBookData hides its loading panel and the like handler finds
     * the list inside it.
     */
    View view;

    public FragmentBook() {
        // Starts empty so that the field is never null before the first page replaces it.
        arrayOfQuotes = new ArrayList<QuoteItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getContext();
        // The host must be an AppCompatActivity with a support action bar, because the cast and
        // the show() call on the next lines depend on both.
        activity =(AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();

        // Needed so that onCreateOptionsMenu is called for this fragment, which then clears the
        // menu.
        setHasOptionsMenu(true);

        bundle = getArguments();
        // Without arguments, bookID and searchText stay null.
        if (bundle != null) {
            bookID = bundle.getString("BOOK_ID", "");
            searchText = bundle.getString("SEARCH_TEXT", "");
        }

        AMLFunctions.showInterstitialAd(getActivity());

        // Not attached to the container here, because the fragment manager attaches the returned
        // view.
        view = inflater.inflate(R.layout.fragment_book, container,false);

        this.amlFunctions = new AMLFunctions();
        this.listViewQuotes = view.findViewById(R.id.lstMovieQuotes);
        this.lytAddQuote = view.findViewById(R.id.fab);

        View header = inflater.inflate(R.layout.header_book, null);
        // Passing false makes the header unselectable, so item clicks skip it. Because it takes
        // list position 0, each adapter position equals its list position minus one, which is why
        // the row handlers subtract 1.
        this.listViewQuotes.addHeaderView(header, null, false);

        this.imageViewBookFavoriteIcon = header.findViewById(R.id.imgMovieFavorite);
        this.imgComments = header.findViewById(R.id.imgMovieComments);
        this.txtCommentCount = header.findViewById(R.id.txtCommentCount);

        this.txtViewYear = header.findViewById(R.id.txtMovieYear);
        this.txtBookName = header.findViewById(R.id.txt_book_name);
        this.txtViewAuthor = header.findViewById(R.id.txtMovieAuthor);
        this.txtViewBookFavoriteCount = header.findViewById(R.id.txtMovieFavCount);
        this.imageViewBookPoster = header.findViewById(R.id.imgMoviePoster);

        this.imgBookAuthor = header.findViewById(R.id.img_book_author);
        this.lytBookQuotesSort = header.findViewById(R.id.lyt_book_quotes_sort);
        this.imgSortType = header.findViewById(R.id.img_sort_type);
        this.txtSortType = header.findViewById(R.id.txt_sort_type);

        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is hidden once the last page has arrived. Like the header it is not
        // selectable, so a tap on it never reaches the item click listener.
        this.listViewQuotes.addFooterView(this.footer, null, false);

        // Read once and reused by every request this fragment sends.
        this.devID = Settings.Secure.getString(this.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        this.orderBy = "Q.LikeCount";
        // lastFetched is still the int default of 0 here, so this call asks for rows 0 to 24 in
        // popularity order and replaces any adapter.
        this.getBookData(this.lastFetched,this.howMany, true,"Q.LikeCount", Glide.with(this));
        // Advances to 24, the offset of the first quote held back from a full first page.
        this.lastFetched = this.lastFetched + this.howMany -1;

        // AsyncTask.execute runs tasks one after another on a shared serial executor. The count
        // request therefore starts only after the book data task's background work returns, and it
        // uses the bookID from the arguments.
        this.getCommentCount();

        this.listViewQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checking only when scrolling comes to rest means a fling past the end sends one
                // request rather than one per scroll frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // A page is requested only when scrolling
                    // stops with the last row in view (getCount includes the header and footer),
                    // and never after a short page has set isLast.
                    if ((FragmentBook.this.listViewQuotes.getLastVisiblePosition() >= FragmentBook.this.listViewQuotes.getCount() - 1) && !FragmentBook.this.isLast) {
                        AMLFunctions.firebaseEvent(context, "scroll_home", "scroll_home", "scroll_home");
                        FragmentBook.this.getBookData(FragmentBook.this.lastFetched, FragmentBook.this.howMany, false, FragmentBook.this.orderBy, Glide.with(FragmentBook.this.getContext()));
                        // Scroll-loaded pages move the offset by the rows a full page shows. The second
                        // request starts at 24 and the third at 48.
                        FragmentBook.this.lastFetched = FragmentBook.this.lastFetched + FragmentBook.this.howMany - 1;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        if (! Constants.isPurchased) {
            AMLFunctions.showInterstitialAd(context);
        }

        // The icon and the count share one handler, so a tap on either toggles the book's
        // favourite state.
        imageViewBookFavoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFavBook();
            }
        });

        txtViewBookFavoriteCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFavBook();
            }
        });

        imgComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bookName comes from the reply header, so it is still null if this is tapped
                // before the first page arrives.
                FragmentBookComments movieComments = new FragmentBookComments();
                Bundle args = new Bundle();
                args.putString("BOOK_ID", bookID);
                args.putString("BOOK_NAME", bookName);
                movieComments.setArguments(args);
                // The new fragment is added on top of this one rather than replacing it, so this
                // fragment's views and list state remain, and the back stack entry pops back to
                // them.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, movieComments, "comments")
                        .addToBackStack("comments")
                        .commitAllowingStateLoss();
            }
        });

        txtViewAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // authorID and author are filled from the reply header. Both author handlers build
                // the same fragment.
                FragmentBooksByAuthor fragmentBooksByAuthor = new FragmentBooksByAuthor();
                Bundle args = new Bundle();
                args.putString("AUTHOR_ID", authorID);
                args.putString("AUTHOR_NAME", author);
                fragmentBooksByAuthor.setArguments(args);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, fragmentBooksByAuthor, "author_books")
                        .addToBackStack("author_books")
                        .commitAllowingStateLoss();
            }
        });

        imgBookAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentBooksByAuthor fragmentBooksByAuthor = new FragmentBooksByAuthor();
                Bundle args = new Bundle();
                args.putString("AUTHOR_ID", authorID);
                args.putString("AUTHOR_NAME", author);
                fragmentBooksByAuthor.setArguments(args);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, fragmentBooksByAuthor, "author_books")
                        .addToBackStack("author_books")
                        .commitAllowingStateLoss();
            }
        });

        lytAddQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty user ID marks a signed-out user, who gets a toast instead of the
                // dialog.
                if (Constants.myUserInfo.getUserID().equals("")) {
                    Toast.makeText(context, FragmentBook.this.getResources().getString(R.string.sign_in_to_add_quote), Toast.LENGTH_SHORT).show();
                } else {
                    showAddQuoteDialog();
                }
            }
        });

        this.lytBookQuotesSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the sort icon inside the list header.
                PopupMenu sortPopup = new PopupMenu(context, imgSortType);
                MenuInflater inflater = sortPopup.getMenuInflater();
                inflater.inflate(R.menu.menu_quotes_sort, sortPopup.getMenu());
                sortPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Resetting to 0 makes the chosen branch load the first page again.
                        // firstTry true then drops the rows loaded under the old sort.
                        lastFetched = 0;
                        switch (item.getItemId()) {
                            case R.id.action_popular:
                                orderBy = "Q.LikeCount";
                                txtSortType.setText(getString(R.string.most_popular));
                                // For example, after scrolling to offset 72 under popularity,
                                // choosing "recent" resets to 0, asks for rows 0 to 24 by
                                // Q.AddDate, and leaves lastFetched at 24.
                                getBookData(lastFetched,howMany, true,orderBy, Glide.with(FragmentBook.this.getContext()));
                                lastFetched = lastFetched + howMany -1;
                                return true;

                            case R.id.action_recent:
                                orderBy = "Q.AddDate";
                                txtSortType.setText(getString(R.string.most_recent));
                                getBookData(lastFetched,howMany, true,orderBy, Glide.with(FragmentBook.this.getContext()));
                                lastFetched = lastFetched + howMany -1;
                                return true;
                        }

                        return false;
                    }
                });
                sortPopup.show();
            }
        });

        // The id and type label chosen below only go into the two firebaseEvent calls, which
        // record which review path was taken.
        if(Constants.isShowReview) {
            String tmpFirebaseID;
            String tmpType = "DEVICE_ID";
            // A null user info falls through to getFirebaseID with the "DEVICE_ID" label.
            if (Constants.myUserInfo != null) {
                if (Constants.myUserInfo.getUserID().equals("")) {
                    tmpFirebaseID = Constants.DEV_ID;
                    tmpType = "FIREBASE_ID";
                } else {
                    tmpFirebaseID = AMLFunctions.getFirebaseID();
                }
            } else {
                tmpFirebaseID = AMLFunctions.getFirebaseID();
            }
            final String firebaseID = tmpFirebaseID;
            final String TYPE = tmpType;

            // Uses the Play in-app review API: requestReviewFlow must succeed before
            // launchReviewFlow can be called with the ReviewInfo it returns.
            this.reviewManager = ReviewManagerFactory.create(context);
            Task<ReviewInfo> request = this.reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task1 -> {
                if (task1.isSuccessful()) {
                    // We got the ReviewInfo object
                    AMLFunctions.firebaseEvent(getContext(), "ReviewFirebase", TYPE, firebaseID);
                    ReviewInfo reviewInfo = task1.getResult();
                    Task<Void> flow = this.reviewManager.launchReviewFlow(getActivity(), reviewInfo);
                    flow.addOnCompleteListener(task -> {
                        Log.e("REVIEW_APP", "Success");
                    });
                } else {
                    // The in-app review could not be requested, ask with a dialog instead.

                    AMLFunctions.firebaseEvent(getContext(), "ReviewNative", TYPE, firebaseID);

                    // The fallback dialog opens the store page on "yes"; "no" and dismiss do
                    // nothing.
                    new androidx.appcompat.app.AlertDialog.Builder(context)
                            .setMessage(R.string.review_question)
                            .setPositiveButton(R.string.review_yes, (dialog, which) -> {
                                AMLFunctions.gotoStorePage(context);
                            })
                            .setNegativeButton(R.string.review_no, (dialog, which) -> {
                                // Canceled.
                            })
                            .setOnDismissListener(dialog -> {
                            })
                            .show();
                }
            });
        }

        this.listViewQuotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Because of the header and footer, adapterView.getAdapter() is the ListView's
                // HeaderViewListAdapter wrapper, so getItem takes the raw list position i without
                // the minus-one offset the row handlers apply.
                QuoteItem quoteItem = ((QuoteItem) adapterView.getAdapter().getItem(i));
                AMLFunctions.goToQuote(activity, quoteItem.quoteID);
            }
        });


        return this.view;
    }

    public void performFavBook(){

        // The task reads and flips isFav on its background thread, and it re-enables the icon when
        // it finishes.
        new favBookTask(this.txtViewBookFavoriteCount, this.imageViewBookFavoriteIcon).execute();

        Drawable iconDrawable;
        // The icon is switched ahead of the reply to the opposite of the current state: not a
        // favourite ("0") shows the filled icon. favBookTask puts it back if the request fails.
        if(this.isFav.equals("0"))
            iconDrawable = this.getResources().getDrawable(R.drawable.favorite);
        else
            iconDrawable = this.getResources().getDrawable(R.drawable.favoritenot);

        imageViewBookFavoriteIcon.setImageDrawable(iconDrawable);
        imageViewBookFavoriteIcon.setClickable(false);
    }

    /**
     * from and count go to the server as the offset and the page size. firstTry replaces the list
     * and adapter, sortOrder picks the order, and the RequestManager loads the poster and author
     * images when the reply arrives.
     */
    public void getBookData(final int from, final int count, final boolean firstTry, final String sortOrder, final RequestManager requestManager) {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from;
            int count;
            private final RequestManager glide;


            public GetDataJSON(int from, int count) {
                this.from = from;
                this.count = count;
                // Captured from the enclosing method's final parameter, so each task keeps the
                // RequestManager it was started with.
                this.glide = requestManager;
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs on the background thread and reads the current bookID, devID and user ID at
                // that moment.
                return dbFunctions.getBookData(bookID, devID, Constants.myUserInfo.getUserID(), from, count, sortOrder);
            }

            @Override
            protected void onPostExecute(String result) {

                myJSON = result;
                // Shadows the page-size field. After the length check below, it holds the number
                // of rows to add from this reply.
                int howMany = count;

                // An empty reply shows a toast and leaves the list, footer and paging state as
                // they were.
                if (!myJSON.isEmpty()) {
                        try {

                            // The poster is reloaded with every page, from the poster folder URL
                            // plus bookID and ".jpg".
                            String imagepath = Constants.POSTER_FOLDER_URL + bookID +".jpg";
                            glide.load(imagepath).placeholder(R.drawable.book).into(imageViewBookPoster);
                            JSONObject jObj = new JSONObject(myJSON);
                            JSONArray jArray = jObj.getJSONArray("book_data");
                            // The reply's "book_data" array carries "quotes", "book_header" and
                            // "quotes_liked" in its first element. Every read below uses element
                            // 0.
                            JSONArray qArray = jArray.getJSONObject(0).getJSONArray("quotes");

                            // On a first load or a reload, a new list and adapter replace the old
                            // ones, so rows from an earlier sort are dropped. A later page makes
                            // them when no earlier page did.
                            if (firstTry || quoteAdapter == null) {
                                arrayOfQuotes = new ArrayList<QuoteItem>();
                                quoteAdapter  = new QuoteAdapter(FragmentBook.this.context, arrayOfQuotes);
                                listViewQuotes.setAdapter(quoteAdapter);
                                isLast = false;
                                footer.setVisibility(View.VISIBLE);
                            }

                            // A full page holds back its last quote; a shorter one is the end of the list.
                            if (qArray.length() == howMany) {
                                // For example, 25 quotes returned gives 24 rows added. A reply of
                                // 10 gives all 10 added, with isLast set and the footer hidden.
                                howMany = howMany - 1;
                            } else {
                                isLast = true;
                                footer.setVisibility(View.GONE);
                                howMany = qArray.length();
                            }

                            for (int i = 0; i < jArray.length(); i++) {

                                JSONObject headerObj = jArray.getJSONObject(0).getJSONObject("book_header");
                                bookID = headerObj.getString("BookID");
                                bookName = headerObj.getString("Name");
                                year = headerObj.getString("Year");
                                author = headerObj.getString("Author");
                                authorID = headerObj.getString("AuthorID");
                                favCount = headerObj.getString("FavCount");
                                // org.json's getString returns the text "null" for a JSON null, so
                                // a book with no favourites shows 0.
                                if (favCount.equals("null")) {
                                    favCount = "0";
                                }
                                isFav = headerObj.getString("IsFav");


                                JSONArray likeResultArray = jArray.getJSONObject(0).getJSONArray("quotes_liked");


                                // The IDs of quotes the current user has liked. Each quote row
                                // below is marked liked when its QuoteID is in this list.
                                List likedList = new ArrayList<String>();
                                for (int l = 0; l < likeResultArray.length(); l++) {
                                    likedList.add(likeResultArray.getJSONObject(l).getString("QuoteID"));
                                }

                                // Only the first howMany quotes are used, so the held-back 25th
                                // quote of a full page is skipped.
                                for (int j = 0; j < howMany; j++) {
                                    JSONObject c = qArray.getJSONObject(j);
                                    String addDate = c.getString("AddDate");
                                    boolean isLiked = likedList.contains(c.getString("QuoteID"));

                                    QuoteItem quoteItem = new QuoteItem(c.getString("QuoteID"),
                                                                        c.getString("Text"),
                                                                        c.getString("Count"),
                                                                        isLiked,
                                                                        c.getString("AddUserID"),
                                                                        c.getString("AddUserName"),
                                                                        addDate,
                                                                        c.getString("Image"),
                                                                        c.getString("FirebaseID"));

                                    arrayOfQuotes.add(quoteItem);
                                }
                            }

                            // Redraws the list after appending, including for a new adapter that
                            // setAdapter has already attached.
                            quoteAdapter.notifyDataSetChanged();

                            AMLFunctions.firebaseEvent(context, "book_display", "book_name", bookName);
                            AMLFunctions.firebasePage(context, activity, "Book");
                            actionBar.setTitle(bookName);

                            // Hidden only after a reply parses without error. A JSONException
                            // leaves the loading panel showing and the header unchanged.
                            view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                            txtViewYear.setText(year);
                            txtViewAuthor.setText(author);
                            txtBookName.setText(bookName);
                            txtViewBookFavoriteCount.setText(favCount);
                            glide.load(Constants.AUTHOR_IMAGE_URL + authorID + ".jpg").into(imgBookAuthor);

                            // getResources throws when the fragment is no longer attached, which
                            // can happen when the reply arrives after the user has left.
                            if(isAdded()) {
                                if (isFav.equals("1")) {
                                    imageViewBookFavoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.favorite));
                                } else {
                                    imageViewBookFavoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.favoritenot));

                                }
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                    if (isAdded()) {
                        Toast.makeText(context, getString(R.string.null_json), Toast.LENGTH_LONG).show();
                    }
                    }
                }
            }

        new GetDataJSON(from, count).execute();
        }

    public void getCommentCount() {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            public GetDataJSON() {
            }

            @Override
            protected String doInBackground(String... params) {
                // Returns plain text rather than JSON. onPostExecute shows it with the newlines
                // removed.
                return dbFunctions.getCommentCount(bookID);
            }

            @Override
            protected void onPostExecute(String result) {

                myJSON=result;
                txtCommentCount.setText(myJSON.replace("\n", ""));

            }
        }

        new GetDataJSON().execute();
    }

    public void setBioQuote(final String quoteId, final String quoteText) {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            String quoteId;
            String quote;

            public GetDataJSON(String quoteId, String quote) {
                this.quoteId = quoteId;
                this.quote = quote;
            }

            @Override
            protected String doInBackground(String... params) {
                // Only the quote ID is sent; the quote text the task stores is not used in the
                // request.
                return dbFunctions.setBio(quoteId);
            }

            @Override
            protected void onPostExecute(String result) {

                // Any reply containing "ok" counts as success. Otherwise nothing is shown.
                if (result.contains("ok")) {
                    Toast.makeText(context, FragmentBook.this.getResources().getString(R.string.bio_changed), Toast.LENGTH_SHORT).show();
                }
            }
        }

        new GetDataJSON(quoteId, quoteText).execute();
    }

    private void showAddQuoteDialog() {
        // The dialog body is built in code: poster, book name in bold, prompt, input field, and a
        // progress bar that stays hidden until a send.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        layoutParams.setMargins(30,20,30,0);

        final EditText txtNewQuote = new EditText(context);
        final TextView txtDescription = new TextView(context);
        final TextView txtMessage = new TextView(context);
        final ProgressBar progressBar = new ProgressBar(context);
        final ImageView imgMoviePoster = new ImageView(context);
        // Uses the same poster URL pattern as getBookData.
        Glide.with(context).load(Constants.POSTER_FOLDER_URL + bookID + ".jpg").into(imgMoviePoster);

        progressBar.setVisibility(View.GONE);
        txtDescription.setText(getResources().getString(R.string.enter_new_quote));
        txtMessage.setText(bookName);
        txtMessage.setTypeface(null, Typeface.BOLD);

        layout.addView(imgMoviePoster, layoutParams);
        layout.addView(txtMessage, layoutParams);
        layout.addView(txtDescription, layoutParams);
        layout.addView(txtNewQuote, layoutParams);
        layout.addView(progressBar, layoutParams);

        // Null button listeners let the builder create the buttons. The add button's real listener
        // is set in onShow below, which keeps the dialog open after a tap instead of letting it
        // close on its own.
        dialogAddQuote = new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .setPositiveButton(getResources().getString(R.string.add), null)
                .create();

        dialogAddQuote.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns a button only once the dialog is showing, which is why the
                // listener is attached here.
                final Button b = dialogAddQuote.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        newQuote = txtNewQuote.getText().toString().trim();

                        // The text is trimmed first, so at least 11 characters other than outer
                        // spaces are needed. For example, "a good one" (10 characters) is rejected
                        // and "a good line" (11 characters) is sent.
                        if (newQuote.length() <= 10) {
                            Toast.makeText(context, getResources().getString(R.string.short_quote), Toast.LENGTH_SHORT).show();
                        } else {

                        if (!newQuote.equals("")) {
                            progressBar.setVisibility(View.VISIBLE);
                            // Disabled so that one press sends one request. The dialog is
                            // dismissed only in setQuote, when the reply is neither empty (a
                            // failed request) nor contains "error"; otherwise it is enabled again.
                            b.setEnabled(false);
                            setQuote();
                        }
                        }
                    }
                });
            }
        });

        dialogAddQuote.show();
    }

    /**
     * Sends newQuote for the signed-in user and the current bookID.
     */
    public void setQuote() {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            public GetDataJSON() {
            }

            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.setNewQuote(Constants.myUserInfo.getUserID(), newQuote, bookID);
            }

            @Override
            protected void onPostExecute(String result) {

                myJSON=result;

                // Success means a reply that is not empty and does not contain "error".
                if (!myJSON.isEmpty() && !myJSON.contains("error")) {
                    myJSON = myJSON.replace("\n","");

                    dialogAddQuote.dismiss();
                    lastFetched = 0;
                    // After an add, the list switches to the "recent" order and its label, then
                    // reloads from offset 0 with firstTry true, which replaces the old rows.
                    orderBy = "Q.AddDate";
                    txtSortType.setText(getString(R.string.most_recent));
                    getBookData(lastFetched,howMany, true,orderBy, Glide.with(FragmentBook.this.getContext()));
                    lastFetched = lastFetched + howMany -1;
                } else {
                    // The quote was not stored: the dialog keeps its text for another try.
                    dialogAddQuote.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    if (isAdded())
                        Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        new GetDataJSON().execute();
    }

    public void deleteQuote(final String quoteID) {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            String quoteID;

            public GetDataJSON(String quoteID) {
                this.quoteID = quoteID;
            }

            @Override
            protected String doInBackground(String... params) {

                // The reply is checked only for "ok". Any other reply leaves the row and the
                // dialog in place and shows an error toast.
                return dbFunctions.deleteQuote(quoteID);
            }

            @Override
            protected void onPostExecute(String result) {

                if (result.contains("ok")) {
                    // ArrayAdapter.remove also removes the item from arrayOfQuotes, which backs
                    // the adapter. The paging offset is not changed.
                    quoteAdapter.remove(quoteAdapter.getItem(deletePosition));
                    quoteAdapter.notifyDataSetChanged();
                    dialogDeleteQuote.dismiss();
                    Toast.makeText(context, getResources().getString(R.string.quote_deleted), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.error_quote_delete), Toast.LENGTH_SHORT).show();
                }

            }
        }

        new GetDataJSON(quoteID).execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Removes the items already in the menu, so this fragment's action bar shows no menu
        // items.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {

        super.onResume();

        // bookName is null until the first page arrives, so on the first resume this sets an empty
        // title until getBookData sets the real one.
        actionBar.setTitle(bookName);
        actionBar.show();
    }

    /**
     * Resource 0 is passed because getView inflates its own row layout.
     */
    public class QuoteAdapter extends ArrayAdapter<QuoteItem> {
        public QuoteAdapter(Context context, ArrayList<QuoteItem> quotes) {
            super(context, 0, quotes);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final QuoteItem quoteItem = getItem(position);

            // Rows are recycled. Every field and listener below is set again on each bind so that
            // a reused row acts on its new quote.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_book_quote, parent, false);
            }

            TextView txtQuote = convertView.findViewById(R.id.list_item_quote);
            // Marks matches of searchText, which is null or empty when the fragment was not opened
            // from a search.
            txtQuote.setText(amlFunctions.setHighLight(quoteItem.text, searchText));
            final TextView imgLikeCount = convertView.findViewById(R.id.imgLikeCount);
            imgLikeCount.setText(quoteItem.likeCount);
            ImageButton btnLike = convertView.findViewById(R.id.btnLike);
            ImageButton btnShare = convertView.findViewById(R.id.btnShare);
            final ImageButton btnBio = convertView.findViewById(R.id.btnBio);
            ImageView imageView = convertView.findViewById(R.id.img_user);
            ImageView imgDelete = convertView.findViewById(R.id.img_delete);
            TextView txtUsername = convertView.findViewById(R.id.txt_username);
            RelativeLayout lytUserInfo = convertView.findViewById(R.id.lyt_user_info);
            ImageView imgQuoteMenu = convertView.findViewById(R.id.img_quote_menu);
            final ProgressBar progressBar = convertView.findViewById(R.id.progress_bar);

            // The row's overflow menu and its progress bar are set up by AMLFunctions for this
            // quote ID.
            AMLFunctions.setQuoteMenu(context, quoteItem.quoteID, imgQuoteMenu, progressBar);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoUserProfile(activity, context, quoteItem.userID, quoteItem.userName, quoteItem.userImage, quoteItem.firebaseID);
                }
            });

            txtUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoUserProfile(activity, context, quoteItem.userID, quoteItem.userName, quoteItem.userImage, quoteItem.firebaseID);
                }
            });

            imgLikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLikersIntent(v);
                }
            });

            // The delete icon shows only on quotes added by the signed-in user.
            if (quoteItem.userID.equals(Constants.myUserInfo.getUserID()))
                imgDelete.setVisibility(View.VISIBLE);
            else
                imgDelete.setVisibility(View.GONE);

            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialogDeleteQuote = new AlertDialog.Builder(context)
                            .setMessage(getResources().getString(R.string.delete_quote))
                            .setNegativeButton(getResources().getString(R.string.answer_no_delete), null)
                            .setPositiveButton(getResources().getString(R.string.delete), null)
                            .create();

                    dialogDeleteQuote.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button b = dialogDeleteQuote.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    // The position captured when this row was bound becomes the
                                    // shared deletePosition, and deleteQuote sends that row's
                                    // quote ID.
                                    deletePosition = position;
                                    deleteQuote(quoteAdapter.getItem(deletePosition).quoteID);
                                }
                            });
                        }
                    });

                    dialogDeleteQuote.show();

                }
            });

            // An empty image URL skips the load.
            if(!quoteItem.userImage.equals("")) {
                Glide.with(getContext()).load(quoteItem.userImage).placeholder(R.drawable.user).into(imageView);
            }

            txtUsername.setText(quoteItem.userName);

            // A quote without an adding user has the text "null" as its userID, as org.json gives
            // for a JSON null, and its user block is hidden.
            if (quoteItem.userID.equals("null")){
                lytUserInfo.setVisibility(View.GONE);
            } else {
                lytUserInfo.setVisibility(View.VISIBLE);
            }

            // Signed-out users, identified by an empty user ID, get no bio button.
            if (Constants.myUserInfo.getUserID().equals(""))
                btnBio.setVisibility(View.GONE);

            if(quoteItem.isLiked)
                btnLike.setImageDrawable(FragmentBook.this.getResources().getDrawable(R.drawable.heart));
            else
                btnLike.setImageDrawable(FragmentBook.this.getResources().getDrawable(R.drawable.heartnot));

            btnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {

                    // The row's list position comes from the list itself, minus one for the
                    // header, so the item is the one shown in the tapped row rather than the one
                    // captured at bind time.
                    ListView lstQuotesView = FragmentBook.this.view.findViewById(R.id.lstMovieQuotes);
                    LinearLayout itemView = (LinearLayout) button.getParent();
                    int realPosition = lstQuotesView.getPositionForView((View) button.getParent());
                    realPosition = realPosition - 1;
                    // Relies on the row layout keeping the like button as the second child of the
                    // button's LinearLayout parent.
                    final ImageButton btnChild = (ImageButton) itemView.getChildAt(1);
                    final QuoteItem quoteItem = FragmentBook.this.quoteAdapter.getItem(realPosition);

                    // Grows the heart from its centre over 200 ms. At the end a like ("1") is sent
                    // and the filled heart is shown.
                    ScaleAnimation show = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    show.setDuration(200);
                    show.setFillAfter(false);

                    show.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Taps are blocked from the start of the animation until
                            // FavQuoteTask's onPostExecute makes the button clickable again.
                            btnChild.setClickable(false);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            btnChild.clearAnimation();
                            FavQuoteTask task = new FavQuoteTask(quoteItem, btnChild);
                            Drawable iconDrawable = getResources().getDrawable(R.drawable.heart);
                            task.execute("1");
                            btnChild.setImageDrawable(iconDrawable);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // Shrinks the heart over 200 ms. At the end an unlike ("0") is sent and the
                    // empty heart is shown.
                    ScaleAnimation hide = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    hide.setDuration(200);
                    hide.setFillAfter(false);

                    hide.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            btnChild.setClickable(false);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            btnChild.clearAnimation();
                            FavQuoteTask task = new FavQuoteTask(quoteItem, btnChild);
                            Drawable iconDrawable = getResources().getDrawable(R.drawable.heartnot);
                            task.execute("0");
                            btnChild.setImageDrawable(iconDrawable);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // A liked quote plays the shrink and unlike path; an unliked one plays the
                    // grow and like path.
                    if (quoteItem.isLiked)
                        btnChild.startAnimation(hide);
                    else
                        btnChild.startAnimation(show);

                    itemView.refreshDrawableState();
                }
            });

            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PopupMenu pop = new PopupMenu(context, btnShare);
                    MenuInflater inflater = pop.getMenuInflater();
                    inflater.inflate(R.menu.menu_share, pop.getMenu());

                    pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Resolves the tapped row the same way as the like handler. The image
                            // branch uses this item, while the text branch uses the quote captured
                            // when the row was bound.
                            int realPosition = FragmentBook.this.listViewQuotes.getPositionForView((View) v.getParent());
                            realPosition = realPosition - 1;
                            final QuoteItem selectedItem = FragmentBook.this.quoteAdapter.getItem(realPosition);

                            switch (item.getItemId()) {
                                case R.id.action_text:
                                    AMLFunctions.firebaseEvent(context, "share", "page", "Book");
                                    // For example, a quote "Be kind." from a book named "Tales"
                                    // gives "Be kind. -Tales" followed by a space and APP_HASHTAG.
                                    String shareText = quoteItem.text + " -" + bookName + " " + Constants.APP_HASHTAG;
                                    Intent shareIntent = amlFunctions.createShareIntent(shareText);
                                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.shareVia)));
                                    return true;

                                case R.id.action_image:
                                    // Hands the quote, author and book to ActivityImageWithText,
                                    // with "Book" as the PAGE extra.
                                    Intent intent = new Intent(getContext(), ActivityImageWithText.class);
                                    intent.putExtra("QUOTE", selectedItem.text);
                                    intent.putExtra("AUTHOR_NAME", author);
                                    intent.putExtra("AUTHOR_ID", authorID);
                                    intent.putExtra("BOOK_NAME", bookName);
                                    intent.putExtra("PAGE", "Book");
                                    startActivity(intent);
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    pop.show();
                }
            });

            btnBio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:

                                    // Only the quote ID reaches the server. The text is passed on
                                    // but not sent.
                                    setBioQuote(quoteItem.quoteID, quoteItem.text);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:

                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getResources().getString(R.string.set_bio_question))
                            .setPositiveButton(getResources().getString(R.string.apply), dialogClickListener)
                            .setNegativeButton(getResources().getString(R.string.answer_no_quit), dialogClickListener)
                            .show();
                }
            });

            return convertView;
        }
    }

    /**
     * v is the like-count text. Its parent row's list position minus one for the header gives the
     * adapter index.
     */
    private void startLikersIntent(View v)
    {
        int realPosition = this.listViewQuotes.getPositionForView((View) v.getParent());
        realPosition = realPosition - 1;
        final QuoteItem quoteItem = this.quoteAdapter.getItem(realPosition);

        FragmentLikers fragmentLikers = new FragmentLikers();
        Bundle args = new Bundle();
        args.putString("OBJECT_ID", quoteItem.quoteID);
        // "2" is the object type also used for quotes in FavQuoteTask's setLikeFav call, while the
        // book toggle uses "1".
        args.putString("OBJECT_TYPE", "2");
        args.putString("LIKE_COUNT", quoteItem.likeCount);
        fragmentLikers.setArguments(args);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, fragmentLikers, "likers")
                .addToBackStack("likers")
                .commitAllowingStateLoss();
    }

    /**
     * Flips the book's favourite state on the server. Started only from performFavBook, which has
     * already swapped the icon and disabled it.
     */
    private class favBookTask extends AsyncTask<String, Void, String> {

        public favBookTask(TextView txtFav, ImageView imgLike) {
            this.txtFav = txtFav;
            this.imgLike = imgLike;
        }

        private TextView txtFav;
        private ImageView imgLike;
        String result;

        protected String doInBackground(String... changes) {
            try {
                // For the book, "2" is sent when it is currently a favourite and "1" when it is
                // not. isFav flips only when the reply is neither empty (a failed request) nor
                // "error".
                if (FragmentBook.this.isFav.equals("1"))
                    FragmentBook.this.likeType = "2";
                else
                    FragmentBook.this.likeType = "1";

                // The third argument "1" marks the target as a book. The reply, with newlines
                // removed, is the new favourite count shown in txtFav.
                result = FragmentBook.this.dbFunctions.setLikeFav(FragmentBook.this.devID, FragmentBook.this.likeType, "1", FragmentBook.this.bookID, Constants.myUserInfo.getUserID());
                if(!result.isEmpty() && !result.contains("error")) {
                    if (FragmentBook.this.isFav.equals("1"))
                        FragmentBook.this.isFav = "0";
                    else
                        FragmentBook.this.isFav = "1";

                    result = result.replace("\n", "");
                }

            } catch ( Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            // Stays null if setLikeFav threw. onPostExecute treats null as a failure.
            return result;
        }

        //update result
        @Override
        protected void onPostExecute(String result) {

            // On a failed request the count stays, the icon that performFavBook switched goes
            // back to isFav, and an error is shown. Either way the clicks that performFavBook
            // turned off come back.
            if (result == null || result.isEmpty() || result.contains("error")) {
                if (isAdded()) {
                    this.imgLike.setImageDrawable(getResources().getDrawable(isFav.equals("1") ? R.drawable.favorite : R.drawable.favoritenot));
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            } else
                this.txtFav.setText(result);
            this.imgLike.setClickable(true);
        }
    }

    /**
     * Likes or unlikes one quote on the server, then updates that QuoteItem and redraws the list.
     * The single argument is "1" to like and anything else to unlike.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {

        public FavQuoteTask(QuoteItem quoteItem, ImageView imgLike) {
            this.imgLike = imgLike;
            this.quoteItem = quoteItem;
        }

        private ImageView imgLike;
        private QuoteItem quoteItem;
        String result;
        String likeType;

        protected String doInBackground(String... changes) {
            try {
                if (changes[0].equals("1"))
                    this.likeType = "1";
                else
                    this.likeType = "0";

                // The third argument "2" marks the target as a quote.
                result = FragmentBook.this.dbFunctions.setLikeFav(FragmentBook.this.devID, this.likeType, "2", this.quoteItem.quoteID, Constants.myUserInfo.getUserID());

                if (!result.equals("error")) {
                    result = result.replace("\n", "");
                }

            } catch ( Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            // Null when the call threw, which onPostExecute handles as a failure.
            return result;
        }


        //update result
        @Override
        protected void onPostExecute(String result) {

            // The liked flag is read back from this task's likeType set in doInBackground, and
            // the server reply becomes the like count shown in the row. A failed request leaves
            // both as they were (the redraw puts the heart back) and shows an error.
            if (result == null || result.isEmpty() || result.contains("error")) {
                if (isAdded())
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
            } else {
                if (this.likeType.equals("1"))
                    this.quoteItem.isLiked = true;
                else
                    this.quoteItem.isLiked = false;

                this.quoteItem.likeCount = result;
            }
            // Re-enables the heart whether or not the request succeeded.
            this.imgLike.setClickable(true);

            // The redraw runs getView again, which sets the heart and count from the QuoteItem.
            FragmentBook.this.quoteAdapter.notifyDataSetChanged();
        }
    }
}
