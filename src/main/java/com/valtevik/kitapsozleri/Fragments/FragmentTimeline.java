/*
 * Shows a paged activity feed. It asks DBFunctions for timeline JSON on an AsyncTask, turns each
 * entry into a typed list item and shows it in a ListView through the inner TimelineAdapter. The
 * Date of the last entry received is kept in lastFetched and sent as the cursor for the next page.
 * That page is requested when scrolling stops with the footer in view; pull-to-refresh resets the
 * cursor and starts the list over. The loading flag is set before each request and cleared when
 * its reply arrives. Each row is one sentence whose clickable spans open a profile, book, author,
 * comment list or quote dialog.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.ListItems.TimelineBaseListItem;
import com.valtevik.kitapsozleri.ListItems.TimelineCommentListItem;
import com.valtevik.kitapsozleri.ListItems.TimelineFollowListItem;
import com.valtevik.kitapsozleri.ListItems.TimelineLikeAuthorListItem;
import com.valtevik.kitapsozleri.ListItems.TimelineLikeBookListItem;
import com.valtevik.kitapsozleri.ListItems.TimelineLikeQuoteListItem;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class FragmentTimeline extends Fragment {

    /**
     * Host activity cast to AppCompatActivity in onCreateView, so the host must be an
     * AppCompatActivity or that cast throws.
     */
    AppCompatActivity activity;
    /**
     * Taken from the host in onCreateView and used again by onResume to put the title back.
     */
    ActionBar actionBar;
    /**
     * Built once and attached to the search item only when that item is selected.
     */
    SearchView searchView;
    /**
     * userID stays empty unless a USER_ID argument is given, and is sent with every request.
     * lastFetched is the paging cursor, and myJSON keeps the latest raw reply.
     */
    private String title, myJSON, userID = "", lastFetched;
    private ListView listViewTimeline;
    private TimelineAdapter timelineAdapter;
    private RelativeLayout layoutNoEvent, loadingLayout;
    View view;
    private View footer;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True from the start of a request until its reply has been handled; the scroll listener reads
     * it so page loads do not overlap.
     */
    private boolean loading = false;
    /**
     * Backing list handed to the adapter whenever a new adapter is built.
     */
    private ArrayList<TimelineBaseListItem> arrayOfTimelineEvents;
    private DBFunctions dbFunctions = new DBFunctions();
    private AMLFunctions amlFunctions = new AMLFunctions();
    Context context;
    Activity titleChange;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored for the adapter, Glide and the toasts that run after the view exists.
        context = getContext();
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        activity = ((AppCompatActivity) getActivity());
        // Read once here and set on the action bar again in onResume.
        title = getString(R.string.title_timeline);

        actionBar = activity.getSupportActionBar();
        actionBar.show();

        // Reports this screen under the name TimeLine and asks AMLFunctions for an interstitial ad
        // each time the view is created.
        AMLFunctions.firebasePage(context, getActivity(), "TimeLine");
        AMLFunctions.showInterstitialAd(getActivity());

        view = inflater.inflate(R.layout.fragment_timeline, container, false);

        // The themed context gives the search view the action bar's style.
        searchView = new SearchView((((AppCompatActivity) getActivity()).getSupportActionBar()).getThemedContext());

        Bundle arguments = getArguments();

        // With no arguments, the feed is requested with an empty userID.
        if (arguments != null) {
            userID = arguments.getString("USER_ID", "");
        }

        listViewTimeline = view.findViewById(R.id.listViewTimeline);
        loadingLayout = view.findViewById(R.id.loadingPanel_timeline);
        layoutNoEvent = view.findViewById(R.id.panel_no_timeline_event);
        // Inflated with no parent, so the footer takes its layout params from the list. It is
        // added as not selectable, so tapping it does nothing.
        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is added before any adapter is set, which older Android versions require for
        // footer views.
        listViewTimeline.addFooterView(footer, null, false);
        layoutNoEvent.setVisibility(View.GONE);
        lastFetched = "";
        // The loading panel stays up until the first reply; onPostExecute hides it whatever the
        // outcome.
        loadingLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        // Starts over: the rows are cleared, the cursor returns to its initial value and the load
        // runs as a first page, which builds and attaches a new adapter.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (timelineAdapter != null) {
                    timelineAdapter.clear();
                    arrayOfTimelineEvents.clear();
                }
                lastFetched = "";
                getTimeline(lastFetched, true);
            }
        });

        // Initial load, run as a first page so that an empty reply shows the no-event panel.
        getTimeline(lastFetched, true);

        listViewTimeline.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Loads the next page only once scrolling has stopped and the last row, which is
                // the footer, is visible. For example, with 20 items plus the footer, getCount()
                // is 21, so position 20 must be visible. While a page is on its way, the cursor is
                // still the old one, so no second request is sent.
                if (!loading && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listViewTimeline.getLastVisiblePosition() >= listViewTimeline.getCount() - 1) {
                    getTimeline(lastFetched, false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });


        return view;
    }

    /**
     * Fetches one page from fetchFrom and adds its rows. With _firstTry set, a new adapter is
     * always built, and an empty page shows the no-event panel. It must be called on the main
     * thread, because AsyncTask.execute requires it and onPostExecute updates views.
     */
    public void getTimeline(final String fetchFrom, final boolean _firstTry) {
        // Set before the task starts so that a scroll event in the meantime sees a request
        // pending.
        loading = true;

        // A local class, so the task reads the fragment's fields and the final parameters
        // directly.
        class GetDataJSON extends AsyncTask<String, Void, String> {

            /**
             * The cursor is captured when the task is made, so later changes to lastFetched do not
             * alter this request.
             */
            String from;

            public GetDataJSON(String from) {
                this.from = from;
            }

            @Override
            protected String doInBackground(String... params) {
                // The blocking DBFunctions call runs here, off the main thread; the string it
                // returns is handed to onPostExecute.
                return dbFunctions.getTimeline(from,userID);
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread. Flags and indicators are reset before parsing, so a
                // parse failure still leaves the list ready for another load.
                loading = false;
                loadingLayout.setVisibility(View.GONE);
                // The refresh indicator is cleared for every reply, whatever its outcome.
                swipeRefreshLayout.setRefreshing(false);
                myJSON = result;

                // A null or empty reply counts as a failed load, which differs from a valid reply
                // holding an empty array.
                if (result != null && !result.equals("")) {

                    try {
                        JSONObject jsonObject = new JSONObject(myJSON);
                        // The reply must be an object with a time_line array; anything else throws
                        // JSONException and ends in the toast below.
                        JSONArray jsonArray = jsonObject.getJSONArray("time_line");

                        if (jsonArray.length() > 0) {

                            layoutNoEvent.setVisibility(View.GONE);

                            arrayOfTimelineEvents = new ArrayList<>();

                            // A first page, or a later one while no page has made an adapter yet,
                            // creates and attaches an adapter. Other pages add to the existing
                            // adapter. The new ArrayList made just above is therefore used only
                            // when a new adapter is built.
                            if (_firstTry || timelineAdapter == null) {
                                timelineAdapter = new TimelineAdapter(context, arrayOfTimelineEvents);
                                //Set timeline items to listView
                                listViewTimeline.setAdapter(timelineAdapter);
                            }

                            // Every entry must carry the keys read here. A missing key throws
                            // JSONException, which stops the loop and keeps the entries already
                            // added.
                            for (int i = 0; i < jsonArray.length(); i++) {

                                String a_userID = jsonArray.getJSONObject(i).getString("UserID");
                                String a_objectID = jsonArray.getJSONObject(i).getString("ObjectID");
                                String a_date = jsonArray.getJSONObject(i).getString("Date");
                                String a_action = jsonArray.getJSONObject(i).getString("Action");
                                String a_timeDiff = jsonArray.getJSONObject(i).getString("TimeDiff");
                                String a_userName = jsonArray.getJSONObject(i).getString("UserName");
                                String a_image = jsonArray.getJSONObject(i).getString("Image");
                                String a_firebaseID = jsonArray.getJSONObject(i).getString("FirebaseID");

                                // Overwritten for each entry, skipped ones included, so after the
                                // loop it holds the last entry's Date, which is the cursor for the
                                // next page.
                                lastFetched = jsonArray.getJSONObject(i).getString("Date");

                                TimelineBaseListItem listItem;
                                int type;

                                // Maps the server action to a type code. An unknown action gets -1
                                // and is skipped, since the adapter has no row for it.
                                switch (a_action) {
                                    case "COMMENT":
                                        type = 0;
                                        break;
                                    case "FOLLOW":
                                        type = 1;
                                        break;
                                    case "LIKE_QUOTE":
                                        type = 2;
                                        break;
                                    case "LIKE_BOOK":
                                        type = 3;
                                        break;
                                    case "LIKE_AUTHOR":
                                        type = 4;
                                        break;
                                    case "ADD_QUOTE":
                                        type = 5;
                                        break;
                                    default:
                                        type = -1;
                                        break;
                                }

                                // ADD_QUOTE reuses the quote item class, and getView tells the two
                                // apart by action string, not by this code. Both read BookID and
                                // Text; LIKE_BOOK and LIKE_AUTHOR both take their title from Name.
                                switch (type) {
                                    case 0:
                                        String a_bookID = jsonArray.getJSONObject(i).getString("BookID");
                                        String a_bookName = jsonArray.getJSONObject(i).getString("BookName");
                                        String a_comment = jsonArray.getJSONObject(i).getString("Comment");
                                        listItem = new TimelineCommentListItem(a_userID, a_objectID, a_date, a_action, a_timeDiff, a_userName, a_image, a_bookName, a_bookID, a_comment, a_firebaseID);
                                        break;
                                    case 1:
                                        String a_userName2 = jsonArray.getJSONObject(i).getString("UserName2");
                                        String a_image2 = jsonArray.getJSONObject(i).getString("Image2");
                                        String a_firebaseID2 = jsonArray.getJSONObject(i).getString("FirebaseID2");
                                        listItem = new TimelineFollowListItem(a_userID, a_objectID, a_date, a_action, a_timeDiff, a_userName, a_image, a_userName2, a_image2, a_firebaseID, a_firebaseID2);
                                        break;
                                    case 2:
                                        String a_qBookId = jsonArray.getJSONObject(i).getString("BookID");
                                        String a_text = jsonArray.getJSONObject(i).getString("Text");
                                        listItem = new TimelineLikeQuoteListItem(a_userID, a_objectID, a_date, a_action, a_timeDiff, a_userName, a_image, a_text, a_qBookId, a_firebaseID);
                                        break;
                                    case 3:
                                        String a_b_bookID = jsonArray.getJSONObject(i).getString("BookID");
                                        String a_b_bookName = jsonArray.getJSONObject(i).getString("Name");
                                        listItem = new TimelineLikeBookListItem(a_userID, a_objectID, a_date, a_action, a_timeDiff, a_userName, a_image, a_b_bookName, a_b_bookID, a_firebaseID);
                                        break;
                                    case 4:
                                        String a_a_authorID = jsonArray.getJSONObject(i).getString("AuthorID");
                                        String a_a_authorName = jsonArray.getJSONObject(i).getString("Name");
                                        listItem = new TimelineLikeAuthorListItem(a_userID, a_objectID, a_date, a_action, a_timeDiff, a_userName, a_image, a_a_authorName, a_a_authorID, a_firebaseID);
                                        break;
                                    case 5:
                                        String a_a_qBookId = jsonArray.getJSONObject(i).getString("BookID");
                                        String a_a_qText = jsonArray.getJSONObject(i).getString("Text");
                                        listItem = new TimelineLikeQuoteListItem(a_userID, a_objectID, a_date, a_action, a_timeDiff, a_userName, a_image, a_a_qText, a_a_qBookId, a_firebaseID);
                                        break;
                                    default:
                                        // continue skips the add for an action that has no row
                                        // type.
                                        continue;
                                }

                                timelineAdapter.add(listItem);

                            }

                            // Asks the list to redraw once after the whole page has been added.
                            timelineAdapter.notifyDataSetChanged();


                        } else {
                            // The no-event panel appears only for a load that starts the list
                            // over; an empty later page leaves the rows already shown.
                            if (_firstTry) {
                                layoutNoEvent.setVisibility(View.VISIBLE);
                            }
                            // Hidden after any empty page, whether first or later.
                            footer.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // isAdded guards getString, which needs an attached fragment, because the
                        // reply can arrive after the fragment has been detached.
                        if (isAdded()) {
                            Toast.makeText(context, getString(R.string.null_json), Toast.LENGTH_LONG).show();
                        }
                    }

                } else {

                    // Unlike the empty-array case, a missing reply shows the no-event panel even
                    // on later pages.
                    layoutNoEvent.setVisibility(View.VISIBLE);
                    if (isAdded()) {
                        Toast.makeText(context, getString(R.string.null_json), Toast.LENGTH_LONG).show();
                    }
                }

            }
        }
        // The cursor goes in through the constructor, so execute takes no parameters.
        new GetDataJSON(fetchFrom).execute();
    }

    /**
     * Clears the menu built so far and inflates nothing, so this screen adds no option items of
     * its own.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Puts the title back and shows the bar on each resume; actionBar is null only until
     * onCreateView has run.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.show();
        }
    }

    /**
     * For the search item only, attaches the shared SearchView and sets its listeners, replacing
     * any from an earlier selection. The call always ends in the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            MenuItemCompat.setActionView(item, searchView);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submitted query opens FragmentSearchResults on the container with the text
                    // under SEARCH_TEXT. It is added, not replaced, and put on the back stack as
                    // search, so Back returns here; commitAllowingStateLoss avoids an exception if
                    // state was already saved.
                    Fragment fragment = new FragmentSearchResults();
                    Bundle args = new Bundle();
                    args.putString("SEARCH_TEXT", query);
                    fragment.setArguments(args);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "search").addToBackStack("search").commitAllowingStateLoss();
                    // Returning false lets SearchView also run its default handling of the submit.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing alone starts nothing; only a submit opens results.
                    return false;
                }
            });
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds each row's sentence and its links. The resource passed to the superclass is 0 because
     * getView inflates list_item_timeline itself.
     */
    public class TimelineAdapter extends ArrayAdapter<TimelineBaseListItem> {
        public TimelineAdapter(Context context, ArrayList<TimelineBaseListItem> obj) {
            super(context, 0, obj);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final TimelineBaseListItem listItem = getItem(position);

            // A recycled row view is reused as it is; only a missing one is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_timeline, parent, false);
            }

            TextView txtTimelineText = convertView.findViewById(R.id.txtTimelineText);
            ImageView imgTimelineUser = convertView.findViewById(R.id.imgTimelineUser);
            ImageView imgTimelineObject = convertView.findViewById(R.id.imgTimelineObject);

            // Rows are recycled, so this listener, the images and the spans are all set again on
            // every bind, replacing the previous item's.
            imgTimelineUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View widget) {
                    AMLFunctions.gotoUserProfile(getActivity(), context, listItem.userID, listItem.userName, listItem.userImage, listItem.firebaseID);
                }
            });
            // A null or empty picture becomes the literal imagePath, written back to the item so
            // that later binds and the profile click get the same value.
            if (listItem.userImage == null || listItem.userImage.equals("")) {
                listItem.userImage = "imagePath";
            }
            Glide.with(context).load(listItem.userImage).into(imgTimelineUser);

            String text = "";

            // timeDiff is a number of seconds held as text, turned into milliseconds for the ago
            // string: "90" gives 90000. A non-numeric value throws NumberFormatException.
            long time_diff = Long.valueOf(listItem.timeDiff) * 1000;

            String ago = AMLFunctions.convertLongDateToAgoString(time_diff, context);

            SpannableString spannable = new SpannableString("");

            // The switch is on the action string. Every branch starts its sentence with the user
            // name, which the name span after the switch relies on.
            switch (listItem.action) {
                case "COMMENT":

                    final TimelineCommentListItem commentItem = (TimelineCommentListItem) listItem;
                    String comment = commentItem.comment;

                    String bookName = commentItem.bookName;
                    final String bookIDForComments = commentItem.bookID;
                    final String bookNameForComments = commentItem.bookName;

                    // A comment over 70 characters keeps its first 70 plus "...", so a
                    // 100-character comment shows as 73.
                    if (comment.length() > 70) {
                        comment = comment.substring(0, 70) + "...";
                    }

                    // Constants.LANGUAGE picks the wording: tr gives the Turkish sentence and any
                    // other value the English one.
                    if (Constants.LANGUAGE.equals("tr")) {
                        text = listItem.userName + ", " + bookName + " kitabına yorum yaptı: '" + comment + "'.";
                    } else {
                        text = listItem.userName + ", commented on '" + bookName + "': '" + comment + "'.";
                    }

                    text += " " + ago;
                    spannable = new SpannableString(text);

                    // lastIndexOf locates the comment, which sits near the end of the sentence, so
                    // a match earlier in the text does not take its italic or click span.
                    spannable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), text.lastIndexOf(comment), text.lastIndexOf(comment) + comment.length(), 0);
                    spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), text.indexOf(bookName), text.indexOf(bookName) + bookName.length(), 0);

                    // Tapping the comment opens FragmentBookComments for this book, added on the
                    // container with back stack tag comments.
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Fragment fragment = new FragmentBookComments();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            Bundle args = new Bundle();
                            args.putString("BOOK_ID", bookIDForComments);
                            args.putString("BOOK_NAME", bookNameForComments);
                            fragment.setArguments(args);
                            fragmentManager.beginTransaction().add(R.id.container, fragment, "comments").addToBackStack("comments").commitAllowingStateLoss();

                        }

                        // Link text takes quote_color with no underline; some spans below also add
                        // fake bold.
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(getResources().getColor(R.color.quote_color));
                            ds.setUnderlineText(false);
                        }

                    }, text.lastIndexOf(comment), text.lastIndexOf(comment) + comment.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                    // Tapping the book name opens the book screen.
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {

                            AMLFunctions.gotoBook(getActivity(), commentItem.bookID);

                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(getResources().getColor(R.color.quote_color));
                            ds.setUnderlineText(false);
                            ds.setFakeBoldText(true);
                        }

                    }, text.indexOf(bookName), text.indexOf(bookName) + bookName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The cover URL is the poster folder plus the book ID and .jpg; tapping the
                    // image also opens the book.
                    Glide.with(context).load(Constants.POSTER_FOLDER_URL + commentItem.bookID + ".jpg").into(imgTimelineObject);


                    imgTimelineObject.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View widget) {
                            AMLFunctions.gotoBook(getActivity(), commentItem.bookID);
                        }
                    });

                    break;
                case "FOLLOW":

                    // In a follow entry, objectID is the followed user's ID; it is passed as that
                    // user's profile ID below.
                    final TimelineFollowListItem followItem = (TimelineFollowListItem) listItem;
                    String user2 = followItem.userName2;

                    if (Constants.LANGUAGE.equals("tr")) {
                        text = listItem.userName + ", " + user2 + "'i takip etmeye başladı.";
                    } else {
                        text = listItem.userName + ", following " + user2 + ".";
                    }

                    text += " " + ago;

                    spannable = new SpannableString(text);
                    // lastIndexOf locates the followed name, so a follower whose name contains it
                    // does not get the bold or click span.
                    spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), text.lastIndexOf(user2), text.lastIndexOf(user2) + user2.length(), 0);

                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {

                            AMLFunctions.gotoUserProfile(getActivity(), context, listItem.objectID, followItem.userName2, followItem.userImage2, followItem.firebaseID2);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(getResources().getColor(R.color.quote_color));
                            ds.setUnderlineText(false);
                            ds.setFakeBoldText(true);
                            ds.setStrokeWidth(1);
                        }

                    }, text.lastIndexOf(user2), text.lastIndexOf(user2) + user2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                    // Same placeholder rule as for the acting user's picture, applied to the
                    // followed user's picture.
                    if (followItem.userImage2 == null || followItem.userImage2.equals("")) {
                        followItem.userImage2 = "imagePath";
                    }
                    Glide.with(context).load(followItem.userImage2).into(imgTimelineObject);


                    imgTimelineObject.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View widget) {
                            AMLFunctions.gotoUserProfile(getActivity(), context, listItem.objectID, followItem.userName2, followItem.userImage2, followItem.firebaseID2);
                        }
                    });

                    break;
                case "LIKE_BOOK":

                    // The book name is made bold only through the click span's fake bold; no
                    // StyleSpan is set.
                    final TimelineLikeBookListItem bookItem = (TimelineLikeBookListItem) listItem;
                    String b_bookName = bookItem.bookName;

                    if (Constants.LANGUAGE.equals("tr")) {
                        text = listItem.userName + ", '" + b_bookName + "' kitabını beğendi.";
                    } else {
                        text = listItem.userName + ", liked a book : '" + b_bookName + "'.";
                    }

                    text += " " + ago;

                    spannable = new SpannableString(text);
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {

                            AMLFunctions.gotoBook(getActivity(), bookItem.bookID);

                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(getResources().getColor(R.color.quote_color));
                            ds.setUnderlineText(false);
                            ds.setFakeBoldText(true);
                        }

                    }, text.indexOf(b_bookName), text.indexOf(b_bookName) + b_bookName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    Glide.with(context).load(Constants.POSTER_FOLDER_URL + bookItem.bookID + ".jpg").into(imgTimelineObject);

                    imgTimelineObject.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View widget) {

                            AMLFunctions.gotoBook(getActivity(), bookItem.bookID);
                        }
                    });

                    break;
                case "LIKE_QUOTE":

                    final TimelineLikeQuoteListItem quoteItem = (TimelineLikeQuoteListItem) listItem;
                    String qtext = quoteItem.text;

                    // Same 70-character cut as for comments.
                    if (qtext.length() > 70) {
                        qtext = qtext.substring(0, 70) + "...";
                    }

                    if (Constants.LANGUAGE.equals("tr")) {
                        text = listItem.userName + ", alıntı beğendi :'" + qtext + "'.";
                    } else {
                        text = listItem.userName + ", liked quote : '" + qtext + "'.";
                    }

                    text += " " + ago;

                    spannable = new SpannableString(text);
                    spannable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), text.indexOf(qtext), text.indexOf(qtext) + qtext.length(), 0);
                    // Tapping the quote text opens a dialog for the quote with this entry's
                    // objectID, while tapping the image opens its book.
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {

                            AMLFunctions.showQuoteDialog(listItem.objectID, context, getActivity());

                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(getResources().getColor(R.color.quote_color));
                            ds.setUnderlineText(false);
                        }

                    }, text.indexOf(qtext), text.indexOf(qtext) + qtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    Glide.with(context).load(Constants.POSTER_FOLDER_URL + quoteItem.bookID + ".jpg").into(imgTimelineObject);

                    imgTimelineObject.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View widget) {

                            AMLFunctions.gotoBook(getActivity(), quoteItem.bookID);
                        }
                    });

                    break;
                case "LIKE_AUTHOR":

                    // The author name and the author picture both open the author screen with its
                    // ID and name.
                    final TimelineLikeAuthorListItem authorItem = (TimelineLikeAuthorListItem) listItem;
                    String authorName = authorItem.authorName;

                    if (Constants.LANGUAGE.equals("tr")) {
                        text = listItem.userName + ", " + authorName + "'ı favorilerine ekledi.";
                    } else {
                        text = listItem.userName + ", added to favorites : '" + authorName + "'.";
                    }

                    text += " " + ago;

                    spannable = new SpannableString(text);

                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {

                            AMLFunctions.gotoAuthor(getActivity(), authorItem.authorID, authorItem.authorName);

                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(getResources().getColor(R.color.quote_color));
                            ds.setUnderlineText(false);
                            ds.setFakeBoldText(true);
                        }

                    }, text.indexOf(authorName), text.indexOf(authorName) + authorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The picture URL is the author image base plus the author ID and .jpg.
                    Glide.with(getContext()).load(Constants.AUTHOR_IMAGE_URL + authorItem.authorID + ".jpg").into(imgTimelineObject);

                    imgTimelineObject.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View widget) {
                            AMLFunctions.gotoAuthor(getActivity(), authorItem.authorID, authorItem.authorName);
                        }
                    });

                    break;

                case "ADD_QUOTE":

                    // Added quotes share the liked-quote item class and are shown the same way:
                    // italic clickable text opens the quote dialog and the cover opens the book.
                    final TimelineLikeQuoteListItem aquoteItem = (TimelineLikeQuoteListItem) listItem;
                    String aqtext = aquoteItem.text;

                    if (aqtext.length() > 70) {
                        aqtext = aqtext.substring(0, 70) + "...";
                    }

                    // The wording comes from the added_quote string resource, so there is no
                    // language check here; the closing quote mark and period are added in code.
                    text = listItem.userName + " " + getString(R.string.added_quote) + aqtext + "'.";

                    text += " " + ago;

                    spannable = new SpannableString(text);
                    spannable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), text.indexOf(aqtext), text.indexOf(aqtext) + aqtext.length(), 0);
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {

                            AMLFunctions.showQuoteDialog(listItem.objectID, context, getActivity());
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(getResources().getColor(R.color.quote_color));
                            ds.setUnderlineText(false);
                        }

                    }, text.indexOf(aqtext), text.indexOf(aqtext) + aqtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    Glide.with(context).load(Constants.POSTER_FOLDER_URL + aquoteItem.bookID + ".jpg").into(imgTimelineObject);

                    imgTimelineObject.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View widget) {

                            AMLFunctions.gotoBook(getActivity(), aquoteItem.bookID);
                        }
                    });

                    break;
            }

            //add clickable span to name
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                    // The span covers 0 to the name's length because every sentence starts with
                    // the user name; a tap opens the same profile as the avatar.
                    AMLFunctions.gotoUserProfile(getActivity(), context, listItem.userID, listItem.userName, listItem.userImage, listItem.firebaseID);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.quote_color));
                    ds.setUnderlineText(false);
                    ds.setFakeBoldText(true);
                    ds.setStrokeWidth(1);
                }

            }, 0, listItem.userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            //add text color to "ago"
            spannable.setSpan(new ForegroundColorSpan(Color.GRAY), text.indexOf(ago), text.indexOf(ago) + ago.length(), 0);

            // All span ranges above were found in this same text string, so they match the
            // characters shown.
            txtTimelineText.setText(spannable);

            //set movement method for clickable spans
            txtTimelineText.setMovementMethod(LinkMovementMethod.getInstance());

            // The same view comes back, now bound to this item; LinkMovementMethod is what passes
            // taps to the ClickableSpans.
            return convertView;

        }
    }

}
