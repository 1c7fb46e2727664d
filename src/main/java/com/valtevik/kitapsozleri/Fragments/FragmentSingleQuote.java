/*
 * Shows one quote, fetched by its ID, in a card along with its book, its author and the user who
 * added it, plus share and navigation actions. onCreate takes the quote ID from the arguments.
 * onCreateView binds the views, hides the card, wires the click listeners and starts the fetch. A
 * background task gets the quote as JSON from DBFunctions, then on the main thread copies its
 * fields into this fragment's fields and into the views. The share, author, book and user handlers
 * read those same fields, so they act on the data of the last fetch that finished.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valtevik.kitapsozleri.ActivityImageWithText;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.GlideApp;
import com.valtevik.kitapsozleri.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSingleQuote extends Fragment  {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "QUOTE_ID";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The quote to fetch. onCreate sets it from the QUOTE_ID argument and getBookData passes it to
     * the background task; it stays null when the fragment has no arguments.
     */
    private String quoteID;
    CardView cardQuote;
    Context context;
    AppCompatActivity activity;
    /**
     * Filled from the fetched JSON by onPostExecute and read later by the share and click
     * handlers; until a fetch succeeds they hold null.
     */
    String myJSON, text, bookName, bookID, likeCount, isLiked, authorID, authorName, addUserID, userName, userImage, firebaseID;
    TextView txtTitle, txtQuote, txtLikeCount, txtMainAuthor, txtUserName;
    ImageView imgQuoteMenu, imgSearchPoster, imgUserImage;
    ImageButton imgMainItemLike, imgMainItemShare, imgMainItemBio;
    RelativeLayout loadingPanel, lytUser;
    ProgressBar progressBar;

    DBFunctions dbFunctions = new DBFunctions();
    AMLFunctions amlFunctions = new AMLFunctions();

    public FragmentSingleQuote() {
        // Required empty public constructor
    }

    /**
     * param1 goes under QUOTE_ID, the key onCreate reads, so newInstance("42", x) makes a fragment
     * that loads quote 42.
     */
    public static FragmentSingleQuote newInstance(String param1, String param2) {
        FragmentSingleQuote fragment = new FragmentSingleQuote();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads the same key that newInstance writes through ARG_PARAM1.
            quoteID = getArguments().getString("QUOTE_ID");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_quote, container, false);
        context = getContext();
        activity = (AppCompatActivity) getActivity();
        txtTitle = view.findViewById(R.id.txtMainItemName1);
        txtQuote = view.findViewById(R.id.txtMainItemQuote);
        txtLikeCount = view.findViewById(R.id.txtMainItemLikeCount);
        imgSearchPoster = view.findViewById(R.id.imgMainItemPoster);
        imgMainItemLike = view.findViewById(R.id.imgMainItemLike);
        imgMainItemShare = view.findViewById(R.id.imgMainItemShare);
        imgMainItemBio = view.findViewById(R.id.btnBio);
        txtMainAuthor = view.findViewById(R.id.txt_main_author);
        txtUserName = view.findViewById(R.id.txt_add_user);
        imgUserImage = view.findViewById(R.id.img_add_user);
        lytUser = view.findViewById(R.id.R1);
        loadingPanel = view.findViewById(R.id.loadingPanel);
        cardQuote = view.findViewById(R.id.quote_layout);

        // A final local for the same R1 view, which the anonymous click listener below captures;
        // onPostExecute uses the field of the same name, and it points to the same view.
        final RelativeLayout lytUser = view.findViewById(R.id.R1);

        //Display elements
        cardQuote.setVisibility(View.GONE);
        txtLikeCount.setVisibility(View.GONE);
        imgMainItemLike.setVisibility(View.GONE);

        //Share
        imgMainItemShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on each click and anchored to the share button.
                PopupMenu popup = new PopupMenu(context, imgMainItemShare);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_share, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_image:

                                // Hands the quote's text, author and book to
                                // ActivityImageWithText, with PAGE set to the fixed value
                                // SingleQuote.
                                Intent imgIntent = new Intent(getContext(), ActivityImageWithText.class);
                                imgIntent.putExtra("QUOTE", text);
                                imgIntent.putExtra("AUTHOR_NAME", authorName);
                                imgIntent.putExtra("AUTHOR_ID", authorID);
                                imgIntent.putExtra("BOOK_NAME", bookName);
                                imgIntent.putExtra("PAGE", "SingleQuote");
                                startActivity(imgIntent);
                                return true;

                            case R.id.action_text:
                                AMLFunctions.firebaseEvent(context, "share", "page", "Home");
                                // For example, text "Be kind" and bookName "Life" give "Be kind
                                // -Life " followed by Constants.APP_HASHTAG.
                                String shareText = text + " -" + bookName + " " + Constants.APP_HASHTAG;
                                Intent txtIntent = amlFunctions.createShareIntent(shareText);
                                // Wraps the share intent in the system chooser, titled with the
                                // shareVia string.
                                startActivity(Intent.createChooser(txtIntent, getResources().getString(R.string.shareVia)));
                                return true;

                            default:
                        }
                        // Items other than the two share actions are reported as not handled.
                        return false;
                    }
                });
                popup.show();
            }
        });

        //Click Section
        lytUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the uploader's ID, name, image and FirebaseID from the last fetch.
                AMLFunctions.gotoUserProfile(activity, context, addUserID, userName, userImage, firebaseID);
            }
        });

        txtMainAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AMLFunctions.gotoAuthor(activity, authorID, authorName);
            }
        });

        // The title and the poster both open the book of the current quote through the same call.
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AMLFunctions.gotoBook(activity, bookID);
            }
        });

        imgSearchPoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AMLFunctions.gotoBook(activity, bookID);
            }
        });

        ImageView imgQuoteMenu = view.findViewById(R.id.img_quote_menu);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        // The fetch starts only after every view is bound, because onPostExecute writes into them.
        getBookData();

        return view;
    }

    /**
     * Each call starts a new GetDataJSON for the fragment's quoteID. Every result overwrites the
     * same fields and views, so the task that finishes last wins.
     */
    public void getBookData() {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            /**
             * Shadows the fragment's quoteID. doInBackground sends the value given to the
             * constructor, and the assignment in onPostExecute changes only this field, not the
             * fragment's.
             */
            String quoteID;

            public GetDataJSON(String quoteID) {
                this.quoteID = quoteID;
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread. Sends the signed-in user's ID, the quote ID and
                // Constants.DEV_ID, and returns the raw response string.
                return dbFunctions.getSingleQuote(Constants.myUserInfo.getUserID(), quoteID, Constants.DEV_ID);
            }

            @Override
            protected void onPostExecute(String result) {

                // Runs on the main thread, so it may touch views. An empty result skips all the
                // work: the card stays hidden and the loading panel stays visible.
                myJSON = result;

                if (!myJSON.isEmpty()) {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        // Expects an object that holds a quote_info array. Each entry overwrites
                        // the fields, so with several entries the views show the last one.
                        JSONArray peoples = jsonObj.getJSONArray("quote_info");

                        for (int i = 0; i < peoples.length(); i++) {

                            JSONObject c = peoples.getJSONObject(i);

                            text = c.getString("Text");
                            bookID = c.getString("BookID");
                            quoteID = c.getString("QuoteID");
                            likeCount = c.getString("LikeCount");
                            bookName = c.getString("BookName");
                            isLiked = c.getString("isLiked");
                            authorID = c.getString("AuthorID");
                            authorName = c.getString("AuthorName");
                            addUserID = c.getString("AddUserID");
                            userName = c.getString("Username");
                            firebaseID = c.getString("FirebaseID");
                            userImage = c.getString("UserImage");

                            // The card is shown and the loading panel hidden only inside the loop,
                            // so an empty quote_info array leaves the loading panel visible.
                            cardQuote.setVisibility(View.VISIBLE);
                            loadingPanel.setVisibility(View.GONE);
                            txtQuote.setText(text);
                            txtMainAuthor.setText(authorName);
                            txtTitle.setText(bookName);
                            txtLikeCount.setText(likeCount);

                            // When AddUserID holds the text "null", the uploader row is hidden;
                            // any other value shows the user's name and avatar.
                            if (addUserID.equals("null")) {
                                lytUser.setVisibility(View.GONE);

                            } else {
                                lytUser.setVisibility(View.VISIBLE);
                                txtUserName.setText(userName);

                                // The task can finish after the fragment is no longer attached, so
                                // every Glide load checks isAdded first.
                                if (isAdded()) {
                                    GlideApp.with(activity)
                                            .load(AMLFunctions.profileImageThumb(userImage))
                                            .placeholder(R.drawable.user)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(imgUserImage);
                                }
                            }

                            if (isAdded()) {
                                // The poster URL is built from the book ID: bookID 42 loads
                                // POSTER_FOLDER_URL + "42.jpg". DiskCacheStrategy.ALL keeps the
                                // image in Glide's disk cache.
                                GlideApp.with(activity)
                                        .load(Constants.POSTER_FOLDER_URL + bookID + ".jpg")
                                        .placeholder(R.drawable.book)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(imgSearchPoster);
                            }
                        }

                    } catch (JSONException e) {
                        // A parse error stops the loop, and views keep whatever earlier entries
                        // had set. The loading panel goes and the failure is shown.
                        e.printStackTrace();
                        loadingPanel.setVisibility(View.GONE);
                        // getString needs an attached fragment, so the toast is shown only when
                        // isAdded is true.
                        if (isAdded())
                            Toast.makeText(context, getString(R.string.null_json), Toast.LENGTH_LONG).show();
                    }
                }
            } //End of onPostExecute
        } //End of Async Task

        // AsyncTask.execute runs tasks one at a time on a shared background executor.
        new GetDataJSON(quoteID).execute();
    } //end of getData()

}
