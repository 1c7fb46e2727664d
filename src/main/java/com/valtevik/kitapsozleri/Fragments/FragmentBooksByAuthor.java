/*
 * Shows one author's books in a list under a header that holds the author's photo, an expandable
 * info text and a favourite count with a toggle icon; tapping a book opens its detail fragment.
 * onCreateView reads the author ID and name from the arguments, builds the header and starts two
 * background requests: one loads the book list and builds the adapter, the other loads the
 * favourite state, count and info text. Tapping the favourite layout starts a third request that
 * flips the favourite. The tasks share myJSON and isFav: isFav is set by the count request and
 * read and flipped by the toggle, so the icon follows the last successful reply.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.Tracker;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.GlideApp;
import com.valtevik.kitapsozleri.ListItems.BookItem;
import com.valtevik.kitapsozleri.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBooksByAuthor extends Fragment {

    String myJSON;
    private ListView listResult;
    View view;
    private View header;
    private ArrayList<BookItem> booksArray, booksArrayEmpty;
    BookAdapter adapter;
    private Context context;
    /**
     * Set to true in getResult when the number of books returned differs from the requested count.
     */
    private boolean isLast;
    /**
     * Start offset for getResult; it becomes 1000 (howMany) right after the first request.
     */
    private int lastFetched = 0;
    private final int howMany = 1000;
    /**
     * The favourite state as the string "0" or "1"; it stays "0" until getAuthorFavCount's reply
     * arrives.
     */
    private String authorName, authorID, isFav = "0";
    DBFunctions dbFunctions = new DBFunctions();
    LinearLayout lytAuthorFav;
    private TextView txtAuthorFavCount, txtReadMore;
    private ImageView imgAuthorFav, imgAuthor;
    private TextView txtAuthorInfo, txtAuthorName;
    private RelativeLayout lytAuthorInfo;
    /**
     * The sorted distinct first letters joined together; e.g. books "Ana", "Çiçek" and "Bahar"
     * give "ABÇ" under Turkish collation. It is appended to and never reset.
     */
    private String mSections = "";
    ArrayList<String> listLetters = new ArrayList<String>();
    private Tracker mTracker;
    AppCompatActivity activity;
    ActionBar actionBar;
    Bundle bundle;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        bundle = this.getArguments();

        // Without arguments, authorID and authorName stay null and are used that way below.
        if(bundle != null) {
            authorID = bundle.getString("AUTHOR_ID", "");
            authorName = bundle.getString("AUTHOR_NAME", "");
        }

        activity = (AppCompatActivity)getActivity();
        // The host activity must be an AppCompatActivity with a support action bar, or the cast or
        // show() throws.
        actionBar = activity.getSupportActionBar();
        actionBar.show();

        AMLFunctions.firebaseEvent(context, "author_display", "author_name", authorName);
        AMLFunctions.firebasePage(context, getActivity(), "BooksByAuthor");
        AMLFunctions.showInterstitialAd(getActivity());

        AMLFunctions amlFunctions = new AMLFunctions();

        view = inflater.inflate(R.layout.fragment_books_by_author, container, false);
        getActivity().setTitle(authorName);

        listResult = view.findViewById(R.id.moviesListView);

        // The header is inflated with no parent, so its root layout params come only from
        // addHeaderView.
        header = getActivity().getLayoutInflater().inflate(R.layout.header_books_by_author, null);

        imgAuthor = header.findViewById(R.id.img_author);
        txtAuthorName = header.findViewById(R.id.text_author_name);
        txtAuthorInfo = header.findViewById(R.id.txt_author_info);
        txtReadMore = header.findViewById(R.id.txt_read_more);
        lytAuthorInfo = header.findViewById(R.id.lyt_author_info);

        txtAuthorName.setText(authorName);
        // Passing false for isSelectable keeps header taps from reaching the item click listener,
        // but the header still takes list position 0.
        listResult.addHeaderView(header, null, false);

        txtReadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lifts the line limit so the whole info text shows, then hides the link, which
                // cannot be brought back.
                txtAuthorInfo.setMaxLines(Integer.MAX_VALUE);
                txtReadMore.setVisibility(View.GONE);

            }
        });

        GlideApp.with(context).load(Constants.AUTHOR_IMAGE_URL + authorID + ".jpg").placeholder(R.drawable.user).into(imgAuthor);

        // Starts the book list request; its result arrives later in onPostExecute, so the adapter
        // is still null when this returns.
        getResult(lastFetched, howMany, true);
        lastFetched = lastFetched + howMany;

        listResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // selected item; position is shifted by one because of the header view
                final BookItem selectedItem = adapter.getItem(position - 1);

                // The book fragment is added on top of R.id.container rather than replacing this
                // one, and goes on the back stack, so Back returns to this list;
                // commitAllowingStateLoss lets the commit go through even after state has been
                // saved.
                FragmentBook fragmentBook = new FragmentBook();
                Bundle bundle = new Bundle();
                bundle.putString("BOOK_ID", selectedItem.bookID);
                fragmentBook.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentBook, "movie").addToBackStack("movie").commitAllowingStateLoss();
            }
        });

        txtAuthorFavCount = header.findViewById(R.id.txtAuthorFavCount);
        imgAuthorFav = header.findViewById(R.id.imgAuthorFav);

        // Runs at the same time as the book request; the favourite layout stays hidden until this
        // reply parses.
        getAuthorFavCount();

        lytAuthorFav = header.findViewById(R.id.lytAuthorFav);

        lytAuthorFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFav();
            }
        });

        return view;
    }

    /**
     * Loads the author's books off the UI thread and fills the list on the UI thread; count only
     * decides isLast.
     */
    public void getResult(final int from, final int count, final boolean value){
        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from;
            int count;

            public GetDataJSON(int _from, int _count){
                from = _from;
                count = _count;
            }

            @Override
            protected String doInBackground(String... arg0) {
                // The query uses authorID alone; from and count are not sent.
                return dbFunctions.getBooksByAuthor(authorID);
            }

            @Override
            protected void onPostExecute(String result){
                // myJSON is also written by getAuthorFavCount, so it holds whichever reply arrived
                // last.
                myJSON = result;
                try {
                    JSONObject jsonObj = new JSONObject(myJSON);
                    JSONArray booksArr = jsonObj.getJSONArray("book_data");
                    // booksArray is only a staging list; booksArrayEmpty becomes the adapter's
                    // backing list below.
                    booksArray = new ArrayList<BookItem>();

                    booksArrayEmpty = new ArrayList<BookItem>();

                    // E.g. count 1000 and a reply of 37 books sets isLast; exactly 1000 leaves it
                    // false.
                    if(booksArr.length() != count)
                        isLast=true;

                    for(int i=0; i < booksArr.length() ; i++){
                        JSONObject catObj = booksArr.getJSONObject(i);

                        String bookName = catObj.getString("Name");
                        String bookYear = catObj.getString("Year");
                        String bookID = catObj.getString("BookID");
                        int likeCount = catObj.getInt("LikeCount");

                        BookItem newBook = new BookItem(bookName, bookYear, bookID, authorID, authorName, likeCount, false);
                        booksArray.add(newBook);
                        // collect distinct first letters for the section index
                        if(!listLetters.contains(String.valueOf(bookName.charAt(0)).toUpperCase()))
                            listLetters.add(String.valueOf(bookName.charAt(0)).toUpperCase());
                    }

                    // The Turkish collator places Ç, Ğ, İ, Ö, Ş and Ü next to their base letters;
                    // a plain String compare would put them after Z. A new Collator is fetched on
                    // every comparison.
                    Collections.sort(listLetters, new Comparator<String>() {
                        @Override
                        public int compare(String s1, String s2) {
                            Collator comparator = Collator.getInstance(new Locale("tr", "TR"));
                            return comparator.compare(s1, s2);
                        }
                    });

                    // Appends to any letters already there, since mSections is not cleared between
                    // calls.
                    for (String string : listLetters) {
                        mSections += string;
                    }

                    // The adapter starts empty and each add() below notifies the list, so the rows
                    // appear as the loop runs.
                    adapter = new BookAdapter(context, booksArrayEmpty);
                    listResult.setAdapter(adapter);

                    for (BookItem series : booksArray)
                        adapter.add(series);

                    // Reached only when every entry parsed; a parse failure takes the catch path
                    // below, which also hides the panel.
                    view.findViewById(R.id.loadingPanelMoviesByCategory).setVisibility(View.GONE);
                }

                catch (JSONException e) {
                    // An empty or unparsable reply hides the loading panel too and says so.
                    e.printStackTrace();
                    view.findViewById(R.id.loadingPanelMoviesByCategory).setVisibility(View.GONE);
                    // getString needs an attached fragment; if the user has already left, the
                    // toast is skipped.
                    if (isAdded())
                        Toast.makeText(context, getString(R.string.null_json), Toast.LENGTH_LONG).show();
                }
            }
        }
        new GetDataJSON(from, count).execute();
    }

    /**
     * Fetches the favourite state, count and info text for this author and device, then fills the
     * header.
     */
    public void getAuthorFavCount(){
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... arg0) {
                return dbFunctions.getAuthorFavCount(authorID, Constants.DEV_ID);
            }

            @Override
            protected void onPostExecute(String result){
                myJSON = result;
                try {
                    JSONObject jsonObj = new JSONObject(myJSON);
                    JSONArray shortsArr = jsonObj.getJSONArray("author_fav");

                    // The layout is shown as soon as the array parses, even if it has no entries,
                    // in which case the count and icon keep their layout defaults.
                    lytAuthorFav.setVisibility(View.VISIBLE);

                    // With several entries, each overwrites the views and isFav, so the last one
                    // wins.
                    for(int i=0; i < shortsArr.length(); i++){
                        JSONObject catObj = shortsArr.getJSONObject(i);

                        isFav = catObj.getString("isFav");
                        String favCount = catObj.getString("favCount");
                        String authorInfo = catObj.getString("info");
                        txtAuthorFavCount.setText(favCount);

                        // The info section stays hidden when the text is empty.
                        if (!authorInfo.isEmpty()){
                            lytAuthorInfo.setVisibility(View.VISIBLE);
                            txtAuthorInfo.setText(authorInfo);
                        }

                        // getResources throws once the fragment is detached, so the icon is only
                        // updated while it is attached.
                        if(isAdded()) {
                            if (isFav.equals("0"))
                                imgAuthorFav.setImageDrawable(getResources().getDrawable(R.drawable.favoritenot));
                            else
                                imgAuthorFav.setImageDrawable(getResources().getDrawable(R.drawable.favorite));
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        new GetDataJSON().execute();
    }

    /**
     * Asks the server to flip the favourite and, on success, flips isFav and shows the returned
     * count.
     */
    private void setFav(){

        class GetDataJSON extends AsyncTask<String, Void, String> {

            /**
             * Stays null if the request throws, which onPostExecute treats as a failure.
             */
            String result;

            @Override
            protected String doInBackground(String... arg0) {

                try{
                    // request the opposite of the current state; isFav itself is toggled on success
                    String newFav = isFav.equals("1") ? "0" : "1";

                    // Newlines are stripped so the reply can be matched against "error" and shown
                    // directly as the count.
                    result = dbFunctions.setLikeFav(Constants.DEV_ID, newFav, "3", authorID, Constants.myUserInfo.getUserID()).replace("\n", "");
                }
                catch(Exception e){
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result){

                // Any response other than null, empty (a failed request) or "error" is treated as
                // the new favourite count. Otherwise isFav, the count and the icon stay as they
                // were and an error is shown.
                if(result != null && !result.isEmpty() && !result.equals("error")){

                    // isFav flips only after a successful reply; e.g. with isFav "0" a tap sends
                    // "1", and a reply of "12" sets isFav to "1" and the count to 12. Two taps
                    // made before the reply both send the same value.
                    if(isFav.equals("0")){
                        isFav = "1";
                    }
                    else{
                        isFav = "0";
                    }

                    // The trimmed reply is shown as is, as the new count.
                    txtAuthorFavCount.setText(result);

                    if(isAdded()) {
                        if (isFav.equals("0")) {
                            imgAuthorFav.setImageDrawable(getResources().getDrawable(R.drawable.favoritenot));
                        } else {
                            imgAuthorFav.setImageDrawable(getResources().getDrawable(R.drawable.favorite));
                        }
                    }
                } else if (isAdded()) {
                    // On failure, isFav, the count and the icon keep their old values.
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        }
        new GetDataJSON().execute();
    }

    /**
     * Puts back the author name as the title and shows the action bar whenever this fragment
     * resumes, for example after Back from a book.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(authorName);
        actionBar.show();
    }

    /**
     * Passes 0 as the layout resource because getView inflates list_item_book itself and never
     * uses ArrayAdapter's default view.
     */
    public class BookAdapter extends ArrayAdapter<BookItem> {
        public BookAdapter(Context context, ArrayList<BookItem> users) {
            super(context, 0, users);
        }

        // Provide a view/row of one item in the list
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final BookItem book = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Only new rows are inflated; recycled rows get every field set again below so
                // they show no stale data.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_book, parent, false);
            }
            // Lookup view for data population
            TextView txtBookName = convertView.findViewById(R.id.txtCatMovieName1);
            TextView txtYear = convertView.findViewById(R.id.txtCatMovieYear);
            ImageView imgLogo = convertView.findViewById(R.id.imgPoster);
            TextView txtAuthor = convertView.findViewById(R.id.txt_book_author);
            ImageView imgAuthor = convertView.findViewById(R.id.img_book_author);
            TextView txtLikeCount = convertView.findViewById(R.id.txt_like_count);

            // DiskCacheStrategy.ALL keeps both the downloaded and the resized image on disk, so a
            // row scrolled back into view doesn't download it again.
            GlideApp.with(context).load(Constants.POSTER_FOLDER_URL + book.bookID + ".jpg").placeholder(R.drawable.book)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgLogo);

            // Every row loads the same author image, since all books share the author ID passed in
            // getResult.
            GlideApp.with(context).load(Constants.AUTHOR_IMAGE_URL + book.authorID + ".jpg").placeholder(R.drawable.book)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgAuthor);

            txtAuthor.setText(book.authorName);
            txtBookName.setText(book.name);
            txtYear.setText(book.year);
            // Converted to a String because setText(int) would treat the number as a string
            // resource ID.
            txtLikeCount.setText(String.valueOf(book.likeCount));

            return convertView;
        }
    }
}
