/*
 * Shows one recent quote in a list header and, below it, a paged list of trending quotes fetched
 * from the server 11 at a time, with like, share and navigation actions on each row. onCreateView
 * inflates the list, header and footer. It calls getRecentQuotes first, which sets the shared
 * context and fills the header from a one-quote request, and then getFavorites for the first page.
 * A scroll listener requests later pages until a short page sets isLast. Server calls run in
 * AsyncTask subclasses, whose onPostExecute parses the JSON reply and updates views on the main
 * thread. A like tap plays a 200 ms scale animation and then sends the like or unlike request.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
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

public class FragmentTrendingQuotes extends Fragment {

    /**
     * Set in getRecentQuotes rather than here. The adapter, the toasts and the header image loads
     * all read it, so it must be assigned before the first getFavorites reply builds the adapter.
     */
    Context context;
    Dialog dialog;
    View rootView,header,footer;
    ListView listViewFavQuotes;
    RelativeLayout loadingLayout,layoutNoQuote;
    /**
     * myJSON holds the raw text of the latest page reply. recentQuoteID and recentLikeCount
     * describe the header quote, and startLikersIntent reads them when it is called with a null
     * view.
     */
    String myJSON,recentQuoteID,recentLikeCount;
    FavoriteQuotesAdapter favoriteQuotesAdapter;
    ArrayList<MainListItem> arrayOfFavoriteQuotes;
    /**
     * Becomes true once a page comes back shorter than requested. After that the scroll listener
     * stops asking for more, and the footer stays hidden.
     */
    private boolean isLast;
    /**
     * Offset of the next page to request. It is advanced by 11 right after each request is
     * started, not when the reply arrives.
     */
    int lastFetched;
    /**
     * Scratch drawables that the adapter and the like animations overwrite on each use. They carry
     * no state between rows.
     */
    private Drawable tempImage, likeImage;

    private AMLFunctions amlFunctions = new AMLFunctions();
    private DBFunctions dbFunctions = new DBFunctions();

    Activity titleChange;

    /**
     * Filled from the header quote reply. The header's author link reads dialogAuthorID when it is
     * tapped.
     */
    String dialogQuote = "", dialogBookName = "", dialogAuthorID = "";

    /**
     * Id of the header quote, copied from recentQuoteID when the reply arrives. It is passed to
     * the header like task and to the bio action.
     */
    String _quoteid="";

    AppCompatActivity activity;



    /**
     * Builds the view tree and starts both server requests. The header must be inflated before
     * getRecentQuotes runs, because that method looks up all of its views inside the header.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        dialog = new Dialog(getContext());

        rootView = inflater.inflate(R.layout.fragment_trending_quotes, container, false);
        activity = (AppCompatActivity) getActivity();


        listViewFavQuotes = rootView.findViewById(R.id.listViewFavoriteQuotes);
        loadingLayout = rootView.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = rootView.findViewById(R.id.panel_no_fav_quote);
        // Inflated with no parent, so that ListView can own it as a header row. getRecentQuotes
        // binds its views and fills them in later.
        header = inflater.inflate(R.layout.header_trending_quotes,null);
        footer = inflater.inflate(R.layout.footer_main,null);
        // The footer is added as a non-selectable row. It stays visible while more pages may
        // follow and is hidden when a short page sets isLast.
        listViewFavQuotes.addFooterView(footer,null,false);
        layoutNoQuote.setVisibility(View.GONE);



        TextView txt_more = header.findViewById(R.id.txt_more);
        txt_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full recent-quotes screen. It is added on top of R.id.container and
                // pushed on the back stack, so Back returns to this list.
                FragmentRecentQuotes fragmentRecentQuotes = new FragmentRecentQuotes();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.container,fragmentRecentQuotes, "recent_quuotes")
                        .addToBackStack("recent_quotes")
                        .commit();
            }
        });
        // The header is added here, before any adapter is set; the first page reply sets the
        // adapter later. Older ListView versions require headers to be added before the adapter.
        listViewFavQuotes.addHeaderView(header);


        // Must run before getFavorites, because it assigns the context field that the adapter
        // constructor reads when the first page arrives.
        getRecentQuotes();
        lastFetched = 0;
        // First page: offset 0, count 11, with firstTry set, so the reply creates and binds the
        // adapter. Afterwards lastFetched is 11, and the next scroll requests offset 11, then 22,
        // and so on.
        getFavorites(lastFetched,11,true);
        lastFetched += 11;


        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount() includes the header and footer, so
                // the next page is requested once the footer row is visible and isLast is still
                // false.
                if (scrollState==SCROLL_STATE_IDLE&&listViewFavQuotes.getLastVisiblePosition()>=listViewFavQuotes.getCount()-1&&!isLast){
                    // lastFetched is advanced straight after the request starts. A second idle
                    // stop at the bottom before the reply therefore asks for the following offset,
                    // not the same one.
                    getFavorites(lastFetched,11,false);
                    lastFetched += 11;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });



        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * Starts an AsyncTask that fetches count trending quotes from offset from. Its reply appends
     * the parsed items to the adapter, creating the adapter first when firstTry is set or none
     * exists yet.
     */
    public void getFavorites(final int from, final int count,final boolean firstTry){
        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from,count;
            public GetDataJSON(int from,int count){
                this.from = from;
                this.count = count;
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread. The "2" here matches the OBJECT_TYPE that
                // startLikersIntent and the like tasks send for quotes.
                return dbFunctions.getTrending(from,count,"2",Constants.DEV_ID,0,Constants.myUserInfo.getUserID());
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON=result;

                // A null or empty reply shows the no-quote panel and adds nothing. The loading
                // panel is hidden in both cases at the end.
                if (result!=null&&!result.equals(""))
                {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        JSONArray favQuoteArray = jsonObj.getJSONArray("fav_quotes");
                        arrayOfFavoriteQuotes = new ArrayList<MainListItem>();
                        // A page shorter than asked for marks the end. For example, asking for 11
                        // and receiving 7 sets isLast and hides the footer, so scrolling requests
                        // nothing more.
                        if (favQuoteArray.length()!=count){
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }
                        // Only the first page creates and binds the adapter, or a later page when
                        // no earlier one made it. Other pages append through
                        // favoriteQuotesAdapter.add, so the adapter keeps the list it was built with.
                        if (firstTry || favoriteQuotesAdapter == null){
                            favoriteQuotesAdapter = new FavoriteQuotesAdapter(context, arrayOfFavoriteQuotes);
                            listViewFavQuotes.setAdapter(favoriteQuotesAdapter);
                        }
                        layoutNoQuote.setVisibility(View.GONE);
                        for (int i = 0; i < favQuoteArray.length(); i++) {
                            String quoteName = favQuoteArray.getJSONObject(i).getString("Name");
                            String movieID = favQuoteArray.getJSONObject(i).getString("BookID");
                            String quote = favQuoteArray.getJSONObject(i).getString("Text");
                            String quoteID = favQuoteArray.getJSONObject(i).getString("QID");
                            String likeCount = favQuoteArray.getJSONObject(i).getString("LikeCount");
                            String isLiked = favQuoteArray.getJSONObject(i).getString("isLiked");
                            String authorID = favQuoteArray.getJSONObject(i).getString("AuthorID");
                            String authorName = favQuoteArray.getJSONObject(i).getString("AuthorName");
                            String userID = favQuoteArray.getJSONObject(i).getString("UserID");
                            String firebaseID = favQuoteArray.getJSONObject(i).getString("FirebaseID");
                            String userName = favQuoteArray.getJSONObject(i).getString("Username");
                            String userImage = favQuoteArray.getJSONObject(i).getString("UserImage");

                            boolean likeStatus;
                            // Only the exact text "0" counts as not liked. Any other value,
                            // including "1", marks the item as liked.
                            if (isLiked.equals("0")) {
                                likeStatus = false;
                            } else {
                                likeStatus = true;
                            }
                            // The BookID value goes in as the item's book id, which
                            // startMovieIntent and the poster URL later read.
                            MainListItem mainListItem = new MainListItem(movieID,quoteName,quoteID,quote,likeCount,likeStatus,authorID,authorName,userID,userName,userImage,firebaseID);
                            // Adding through the adapter appends to the list the adapter was built
                            // with. Items from later pages therefore join the existing rows
                            // instead of replacing them.
                            favoriteQuotesAdapter.add(mainListItem);
                            favoriteQuotesAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else {
                    layoutNoQuote.setVisibility(View.VISIBLE);
                }
                // Runs after every reply, whether it succeeded, was empty or failed to parse. The
                // loading panel appears only until the first page returns.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        new GetDataJSON(from,count).execute();
    }

    /**
     * Opens the book screen for the tapped row. The list position of the tapped view's parent is
     * reduced by one for the header, so the first quote row at list position 1 maps to adapter
     * item 0.
     */
    private void startMovieIntent(View view){
        int position = listViewFavQuotes.getPositionForView((View) view.getParent())-1;
        MainListItem mainListItem = favoriteQuotesAdapter.getItem(position);
        FragmentBook fragmentBook = new FragmentBook();
        Bundle bundle = new Bundle();
        // FragmentBook receives the book id under the BOOK_ID key and is added over the container
        // on the back stack.
        bundle.putString("BOOK_ID", mainListItem.bookID);
        fragmentBook.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragmentBook, "movie")
                .addToBackStack("movie")
                .commit();
    }

    /**
     * Opens the likers screen. A null view means the header quote, whose id and count come from
     * the header reply; otherwise the tapped row's item supplies them.
     */
    private void startLikersIntent(View view){
        String quoteID;
        String likeCount;
        if (view == null){
            quoteID = recentQuoteID;
            likeCount = recentLikeCount;
        }else {
            // the list header takes position 0
            int position = listViewFavQuotes.getPositionForView((View) view.getParent())-1;
            MainListItem mainListItem = favoriteQuotesAdapter.getItem(position);
            quoteID = mainListItem.quoteID;
            likeCount = mainListItem.likeCount;
        }

        FragmentLikers fragmentLikers = new FragmentLikers();
        Bundle bundle = new Bundle();
        bundle.putString("OBJECT_ID", quoteID);
        bundle.putString("OBJECT_TYPE", "2");
        bundle.putString("LIKE_COUNT",likeCount);
        fragmentLikers.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragmentLikers, "likers")
                .addToBackStack("likers")
                .commit();
    }

    /**
     * Binds MainListItem rows from the list_item_quote layout. Rows are recycled, so every call
     * sets every text, image and listener again; a reused view would otherwise keep the previous
     * item's values and handlers.
     */
    public class FavoriteQuotesAdapter extends ArrayAdapter<MainListItem> {
        public FavoriteQuotesAdapter(Context context, ArrayList<MainListItem> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The listeners below capture this item, so the item that was bound last to a view is
            // the one its taps act on.
            final MainListItem mainListItem = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_quote, parent, false);
            }

            TextView txtFavItemName = convertView.findViewById(R.id.txtMainItemName1);
            TextView txtFavItemQuote = convertView.findViewById(R.id.txtMainItemQuote);
            TextView txtFavItemLikeCount = convertView.findViewById(R.id.txtMainItemLikeCount);
            ImageView imgFavItemPoster = convertView.findViewById(R.id.imgMainItemPoster);
            ImageButton imgFavItemLike = convertView.findViewById(R.id.imgMainItemLike);
            ImageButton imgFavItemShare = convertView.findViewById(R.id.imgMainItemShare);
            TextView txt_author = convertView.findViewById(R.id.txt_main_author);
            ImageView img_menu = convertView.findViewById(R.id.img_quote_menu);
            ProgressBar pb_menu = convertView.findViewById(R.id.progress_bar);

            // Called on every bind with this row's quote id, so a recycled row's menu always
            // refers to the quote it now shows.
            AMLFunctions.setQuoteMenu(context,mainListItem.quoteID,img_menu,pb_menu);

            RelativeLayout R1 = convertView.findViewById(R.id.R1);
            // org.json returns the text "null" for a JSON null. That value hides the uploader row,
            // and any other value shows it with the user's thumbnail and name.
            if (mainListItem.userID.equals("null")){
                R1.setVisibility(View.GONE);
            }else {
                R1.setVisibility(View.VISIBLE);
                TextView txt_add_user = convertView.findViewById(R.id.txt_add_user);
                ImageView img_add_user = convertView.findViewById(R.id.img_add_user);
                GlideApp.with(getActivity()).load(AMLFunctions.profileImageThumb(mainListItem.userImage)).placeholder(R.drawable.user).diskCacheStrategy(DiskCacheStrategy.ALL).into(img_add_user);
                txt_add_user.setText(mainListItem.userName);
            }

            txt_author.setText(mainListItem.authorName);


            // The listener is set even when the row is hidden, since a hidden view takes no taps.
            R1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoUserProfile(activity,context,mainListItem.userID,mainListItem.userName,mainListItem.userImage,mainListItem.firebaseID);
                }
            });


            // commitAllowingStateLoss lets this transaction go through even after the activity has
            // saved its state, where commit would throw.
            txt_author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentBooksByAuthor fragmentBooksByAuthor = new FragmentBooksByAuthor();
                    Bundle args = new Bundle();
                    args.putString("AUTHOR_ID",mainListItem.authorID);
                    args.putString("AUTHOR_NAME",mainListItem.authorName);
                    fragmentBooksByAuthor.setArguments(args);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, fragmentBooksByAuthor,"author_books")
                            .addToBackStack("author_books")
                            .commitAllowingStateLoss();
                }
            });
            // Populate the data into the template view using the data object
            Glide.with(getContext()).load(Constants.POSTER_FOLDER_URL+ mainListItem.bookID+".jpg").into(imgFavItemPoster);
            txtFavItemName.setText(mainListItem.name);
            txtFavItemQuote.setText(mainListItem.text);
            // The count is shown as the raw string the server sent, with no number formatting.
            txtFavItemLikeCount.setText(mainListItem.likeCount);

            // The heart is chosen from the item's isLiked on every bind. After a like task calls
            // notifyDataSetChanged, the redraw shows the model's state, whatever drawable the
            // animation left behind.
            if (mainListItem.isLiked) {
                likeImage = getResources().getDrawable(R.drawable.heart);
            } else {
                likeImage = getResources().getDrawable(R.drawable.heartnot);
            }

            imgFavItemLike.setImageDrawable(likeImage);

            // The book name and the poster both open the book screen. startMovieIntent works out
            // the row from the tapped view's parent.
            txtFavItemName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startMovieIntent(view);
                }
            });

            imgFavItemPoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startMovieIntent(view);
                }
            });

            // Tapping the count opens the list of users who liked this row's quote.
            txtFavItemLikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startLikersIntent(view);
                }
            });

            imgFavItemShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs a share event for this page before the share sheet opens.
                    AMLFunctions.firebaseEvent(getContext(),"share","page","TRENDING_ALL_TIME");
                    // The item is looked up again by list position, minus one for the header,
                    // rather than taken from the captured item.
                    int position = listViewFavQuotes.getPositionForView((View) v.getParent())-1;
                    MainListItem mainListItem = favoriteQuotesAdapter.getItem(position);
                    // Builds the shared text as the quote, a space and dash, the book name and the
                    // hashtag. For example, text "A" and name "B" give "A -B " followed by the
                    // hashtag.
                    final String quote = mainListItem.text + " -" + mainListItem.name + " " + Constants.APP_HASHTAG;
                    Intent i = amlFunctions.createShareIntent(quote);
                    i.putExtra(Intent.EXTRA_TEXT, quote);
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.shareVia)));
                }
            });

            imgFavItemLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task is created once per tap, before either animation. Only one of the
                    // two animations is started, so execute runs at most once on it, which an
                    // AsyncTask requires.
                    final LinearLayout pnl = (LinearLayout) v.getParent();
                    // The parent's second child is taken as the button to lock and update. The
                    // task re-enables this same view when its reply arrives.
                    final ImageButton btnChild = (ImageButton) pnl.getChildAt(1);
                    final FavQuoteTask favQuoteTask = new FavQuoteTask(mainListItem, "notheader", btnChild);

                    // The heart grows
                    // from its centre, scale 0 to 1, over 200 ms. The second animation shrinks it
                    // from 1 to 0 the same way.
                    ScaleAnimation likeAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    likeAnimation.setDuration(200);
                    likeAnimation.setFillAfter(false);

                    likeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The button stays unclickable from the start of the animation until
                            // the task's onPostExecute, so a second tap cannot start another
                            // request while one is pending.
                            btnChild.setClickable(false);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The filled heart is set as soon as the animation ends, before the
                            // server replies. The reply then settles the model, and the next
                            // redraw follows it.
                            tempImage=getResources().getDrawable(R.drawable.heart);
                            favQuoteTask.execute("1");
                            btnChild.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    ScaleAnimation unlikeAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    unlikeAnimation.setDuration(200);
                    unlikeAnimation.setFillAfter(false);

                    unlikeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            btnChild.setClickable(false);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tempImage=getResources().getDrawable(R.drawable.heartnot);
                            favQuoteTask.execute("0");
                            btnChild.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // The animation direction follows the model's isLiked: a liked quote plays the
                    // shrink and sends "0"; otherwise it plays the grow and sends "1".
                    if (mainListItem.isLiked){
                        imgFavItemLike.startAnimation(unlikeAnimation);
                    }
                    else {
                        imgFavItemLike.startAnimation(likeAnimation);
                    }

                }
            });

            txtFavItemQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AMLFunctions.showQuoteDialog(mainListItem.quoteID,getContext(),getActivity());
                }
            });

            return convertView;
        }
    }

    /**
     * Sends one like or unlike request for a list item. On success it updates the item, and in
     * every case it re-enables the button and redraws the list.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {

        String result;
        MainListItem favoriteQuotesListItem;
        String itemType;
        ImageView imgLike;
        String likeType;

        public FavQuoteTask(MainListItem favoriteQuotesListItem,String itemType,ImageView imgLike){
            this.favoriteQuotesListItem = favoriteQuotesListItem;
            this.itemType = itemType;
            this.imgLike = imgLike;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Each task keeps its own likeType, which its onPostExecute reads.
                likeType = params[0];
                // The request carries the chosen type, the quote object type "2", the quote id and
                // the current user id. Trailing newlines are stripped from any reply other than
                // "error".
                result = dbFunctions.setLikeFav(Constants.DEV_ID,likeType,"2",favoriteQuotesListItem.quoteID,Constants.myUserInfo.getUserID());
                if (!result.equals("error")) {
                    result = result.replace("\n", "");
                }
            } catch (Exception e) {
                // Any exception leaves result at its value before the failure, which is null if
                // the call itself threw. onPostExecute treats null as a failure.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The liked flag follows the requested type, not the reply. The like count is set to
            // the reply text as it is. A failed request ("" or "error") changes neither (the
            // redraw puts the heart back) and shows an error.
            if (result == null || result.isEmpty() || result.contains("error")) {
                if (isAdded())
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
            } else {
                if (likeType.equals("1")) {
                    favoriteQuotesListItem.isLiked = true;
                } else if (likeType.equals("0")) {
                    favoriteQuotesListItem.isLiked = false;
                }
                favoriteQuotesListItem.likeCount = result;
            }
            // Runs after both outcomes. Without it the button would stay locked from the animation
            // start.
            imgLike.setClickable(true);
            // Rebinding every row redraws this item's heart and count from the model, as it now
            // stands.
            favoriteQuotesAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Sets the shared context, finds the header views, wires the header's likers, bio and like
     * actions, then fetches a single recent quote and fills the header from it. It must run after
     * the header is inflated.
     */
    private void getRecentQuotes(){
        context = getContext();
        dbFunctions = new DBFunctions();

        final TextView txtDialogQuote,txtDialogName1,txtLikeCount,txt_author,txt_add_user;
        ImageButton btnShare,btnLike,btnBio;
        final ImageView imgBook,img_add_user;
        final ProgressBar progressBar;
        final LinearLayout lyt_dialog;
        final RelativeLayout R1;



        txtDialogQuote = header.findViewById(R.id.txtDialogQuote);
        txtDialogName1 = header.findViewById(R.id.txtDialogName1);
        txt_author = header.findViewById(R.id.txt_author);
        txtLikeCount = header.findViewById(R.id.txtMainItemLikeCount);
        btnShare = header.findViewById(R.id.imgMainItemShare);
        btnLike = header.findViewById(R.id.imgMainItemLike);
        btnBio = header.findViewById(R.id.btnBio);
        imgBook = header.findViewById(R.id.img_book);
        img_add_user = header.findViewById(R.id.img_add_user);
        txt_add_user = header.findViewById(R.id.txt_add_user);
        R1 = header.findViewById(R.id.R1);

        lyt_dialog = header.findViewById(R.id.lyt_dialog);
        progressBar = header.findViewById(R.id.progress_bar);


        txtLikeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null view tells startLikersIntent to use the header quote's id and count.
                startLikersIntent(null);
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popup = new PopupMenu(context, btnShare);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_share, popup.getMenu());

            }
        });

        btnBio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the header quote id that the reply set.
                AMLFunctions.setBioQuote(_quoteid,context);
            }
        });


        // A one-element array lets the anonymous listeners and tasks below change the shared liked
        // state, which a plain local could not since captured locals must be effectively final.
        final String[] isQuoteLiked = {"0"};

        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                ScaleAnimation likeAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                likeAnimation.setDuration(200);
                likeAnimation.setFillAfter(false);

                likeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        btnLike.setClickable(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // A new task is made for each finished animation, because an AsyncTask can
                        // run only once.
                        new LikeTask(_quoteid,btnLike).execute("1");
                        btnLike.setImageDrawable(context.getResources().getDrawable(R.drawable.heart));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                ScaleAnimation unlikeAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                unlikeAnimation.setDuration(200);
                unlikeAnimation.setFillAfter(false);

                unlikeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        btnLike.setClickable(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        new LikeTask(_quoteid,btnLike).execute("0");
                        btnLike.setImageDrawable(context.getResources().getDrawable(R.drawable.heartnot));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The direction follows isQuoteLiked, which is set from the reply's IsLiked and
                // later from each successful like reply.
                if (isQuoteLiked[0].equals("1")){
                    btnLike.startAnimation(unlikeAnimation);
                }
                else {
                    btnLike.startAnimation(likeAnimation);
                }


            }

            // Sends the header quote's like or unlike request and updates the header's shared
            // state and count from the reply.
            class LikeTask extends AsyncTask<String, Void, String> {

                String quoteID;
                String result;
                ImageView imgLike;
                String likeType;

                public LikeTask(String quoteID, ImageView imgLike){
                    this.quoteID = quoteID;
                    this.imgLike = imgLike;
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        // Any argument other than "1" is sent as an unlike ("0").
                        if (params[0].equals("1")){
                            likeType = "1";
                        }else {
                            likeType = "0";
                        }
                        result = dbFunctions.setLikeFav(Constants.DEV_ID, likeType, "2", quoteID, Constants.myUserInfo.getUserID());
                        if (!result.equals("error")) {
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
                    // isQuoteLiked is updated only on a reply that is neither empty (a failed
                    // request) nor "error". Otherwise the heart goes back, an error is shown and
                    // the next tap tries the same direction again.
                    if (result != null && !result.isEmpty() && !result.contains("error")){
                        if (likeType.equals("1")){
                            isQuoteLiked[0] = "1";
                        }else {
                            isQuoteLiked[0] = "0";
                        }
                        imgLike.setClickable(true);
                        txtLikeCount.setText(result);
                    } else {
                        // Puts the heart back to match isQuoteLiked, undoing the drawable that the
                        // animation set before the reply.
                        imgLike.setImageDrawable(context.getResources().getDrawable(isQuoteLiked[0].equals("1") ? R.drawable.heart : R.drawable.heartnot));
                        imgLike.setClickable(true);
                        if (isAdded())
                            Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The header content stays hidden behind the progress bar until a reply has been parsed; a
        // parsed reply swaps them back.
        lyt_dialog.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        class GetDataJSON extends AsyncTask<String, Void, String> {

            public GetDataJSON(){
            }

            @Override
            protected String doInBackground(String... params) {
                // Reads the quote's fields, like state and uploader from the quote_info array in
                // the reply.
                return dbFunctions.getRecentQuotes(Constants.DEV_ID, Constants.myUserInfo.getUserID(),0,1);
            }

            @Override
            protected void onPostExecute(String result) {

                if (result!=null&&!result.equals(""))
                {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        JSONArray quoteInfoArray = jsonObj.getJSONArray("quote_info");
                        // The loop body runs only for index 0. An empty array makes getJSONObject
                        // throw, which the catch below handles, and the header then stays hidden.
                        for (int i = 0; i < 1; i++) {
                            recentQuoteID = quoteInfoArray.getJSONObject(i).getString("QuoteID");
                            // _quoteid feeds the bio action and the like task, while recentQuoteID
                            // and recentLikeCount feed the likers screen.
                            _quoteid = recentQuoteID;
                            recentLikeCount = quoteInfoArray.getJSONObject(i).getString("LikeCount");
                            dialogQuote = quoteInfoArray.getJSONObject(i).getString("Text");
                            final String bookID = quoteInfoArray.getJSONObject(i).getString("BookID");
                            dialogBookName = quoteInfoArray.getJSONObject(i).getString("BookName");
                            dialogAuthorID = quoteInfoArray.getJSONObject(i).getString("AuthorID");
                            final String authorName = quoteInfoArray.getJSONObject(i).getString("AuthorName");
                            final String userName = quoteInfoArray.getJSONObject(i).getString("UserName");
                            final String userID = quoteInfoArray.getJSONObject(i).getString("UserID");
                            final String userImage = quoteInfoArray.getJSONObject(i).getString("UserImage");
                            final String firebaseID = quoteInfoArray.getJSONObject(i).getString("FirebaseID");
                            // Only "1" counts as liked here; any other value shows the empty heart
                            // and makes the next tap a like.
                            if (quoteInfoArray.getJSONObject(i).getString("IsLiked").equals("1")){
                                isQuoteLiked[0] = "1";
                                btnLike.setImageDrawable(context.getResources().getDrawable(R.drawable.heart));
                            }else {
                                isQuoteLiked[0] = "0";
                                btnLike.setImageDrawable(context.getResources().getDrawable(R.drawable.heartnot));
                            }
                            txtDialogName1.setText(dialogBookName);
                            txtDialogName1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AMLFunctions.gotoBook(getActivity(),bookID);
                                }
                            });


                            txt_add_user.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AMLFunctions.gotoUserProfile(getActivity(),context,userID,userName,userImage,firebaseID);
                                }
                            });
                            txtDialogQuote.setText(dialogQuote);
                            txtLikeCount.setText(recentLikeCount);
                            txt_author.setText(authorName);
                            txt_author.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FragmentBooksByAuthor fragmentBooksByAuthor = new FragmentBooksByAuthor();
                                    Bundle args = new Bundle();
                                    args.putString("AUTHOR_ID",dialogAuthorID);
                                    args.putString("AUTHOR_NAME",authorName);
                                    fragmentBooksByAuthor.setArguments(args);
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .add(R.id.container, fragmentBooksByAuthor,"author_books")
                                            .addToBackStack("author_books")
                                            .commit();
                                }
                            });

                            // The reply can arrive after the fragment has been detached, so the
                            // poster is loaded only while it is still added and a context exists.
                            if (isAdded()&&context!=null){
                                GlideApp.with(context).load(Constants.POSTER_FOLDER_URL+bookID+".jpg").placeholder(R.drawable.nomovie).into(imgBook);
                            }

                            imgBook.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AMLFunctions.gotoBook(getActivity(),bookID);
                                }
                            });
                            // An empty or "null" user id hides the uploader row; otherwise it
                            // shows the name and picture.
                            if (userID.equals("")||userID.equals("null")){
                                R1.setVisibility(View.GONE);
                            }
                            else {
                                R1.setVisibility(View.VISIBLE);
                                txt_add_user.setText(userName);
                                // With no image URL, the placeholder drawable itself is loaded as
                                // the picture.
                                if (userImage.equals("")){
                                    GlideApp.with(context).load(R.drawable.user).placeholder(R.drawable.user).into(img_add_user);
                                }else{
                                    GlideApp.with(context).load(userImage).placeholder(R.drawable.user).into(img_add_user);
                                }
                            }


                            // Only reached after a successful parse. The filled header replaces
                            // the progress bar here.
                            lyt_dialog.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        }
        new GetDataJSON().execute();

    }



    private ArrayAdapter<String> arrayAdapter;
    private int cardCounter = 0;
    ArrayList<String> cards;

    private void showSwipePopup() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.swipe_layout);
        SwipeFlingAdapterView flingContainer = dialog.findViewById(R.id.frame);

        cards = new ArrayList<>();
        cards.add("php");
        cards.add("c");
        cards.add("python");
        cards.add("java");

        arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.swipecards_recent_quotes, R.id.txtDialogName1, cards );

        flingContainer.setAdapter(arrayAdapter);
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                // this is the simplest way to delete an object from the Adapter (/AdapterView)
                Log.d("LIST", "removed object!");
                cards.remove(0);
                arrayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
            }

            @Override
            public void onRightCardExit(Object dataObject) {

            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // Ask for more data here
                cards.add("XML " + cardCounter);
                arrayAdapter.notifyDataSetChanged();
                Log.d("LIST", "notified");
                cardCounter++;
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
            }
        });


        // Optionally add an OnItemClickListener
        flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
            }
        });

        dialog.show();
    }

}
