/*
 * Shows a paged list of recent posts fetched from the server, with pull-to-refresh, likes and
 * blocking of a post's author. onCreateView adds a footer row and asks getRecentPosts for the
 * first 11 rows; each later page is requested from the scroll listener when the footer comes into
 * view. A background task fetches a JSON reply, which is parsed on the main thread into
 * PostsListItem rows added to adapterPosts. The fields lastFetched, isLast and adapterPosts are
 * shared by the first load, the scroll listener and the refresh handler. Each row's heart runs an
 * animation and then a FavQuoteTask that sends the like and shows the returned count.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.GlideApp;
import com.valtevik.kitapsozleri.ListItems.PostsListItem;
import com.valtevik.kitapsozleri.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the paging state and the adapter for the list; the posts, like and block tasks report back
 * on the main thread through these fields.
 */
public class FragmentTrendingPosts extends Fragment {

    Context context;
    View view;
    private ListView listViewPosts;
    private ArrayList<String> al;
    private ArrayAdapter<String> arrayAdapter;
    private int i;
    private ArrayList<PostsListItem> arrayOPosts;
    private TextView txtSignUp;
    /**
     * Raw reply of the latest posts or block request; each task's onPostExecute overwrites it
     * before reading it.
     */
    private String myJSON;
    private String recentQuoteID;
    private String recentLikeCount;
    /**
     * Made anew on every first-try load, so a refresh drops all old rows; later pages append to
     * it.
     */
    private postsAdapter adapterPosts;
    /**
     * Offset for the next request. It moves on by 10 as soon as a page of 11 is requested, not
     * when the reply comes back, so it runs 0, 10, 20 and so on.
     */
    private int lastFetched;
    private RelativeLayout loadingLayout;
    /**
     * Set once a reply has fewer rows than were asked for. While it is true the scroll listener
     * asks for no more pages, and only a refresh clears it.
     */
    private boolean isLast;
    /**
     * Heart drawable picked in an animation's end callback, just before it is put on the like
     * icon.
     */
    private Drawable tempImage;
    View header;
    Activity titleChange;
    Dialog dialog;
    Fragment fragment;
    private View footer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AMLFunctions amlFunctions = new AMLFunctions();
    private DBFunctions dbFunctions = new DBFunctions();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialog = new Dialog(getContext());
        view = inflater.inflate(R.layout.fragment_trending_posts, container, false);
        fragment=this;
        listViewPosts = view.findViewById(R.id.listViewFavoritePosts);

        loadingLayout = view.findViewById(R.id.loadingPanelFavQuotes);
        txtSignUp = view.findViewById(R.id.txt_sign_up_to_see);

        // Inflated without a parent and added as a non-selectable row, so it counts in getCount()
        // but can't be tapped; it is hidden once the last page has arrived.
        footer = inflater.inflate(R.layout.footer_main, null);
        listViewPosts.addFooterView(footer, null, false);


        context = getContext();

        // The sign-up hint shows only when the stored user ID is the empty string. The posts below
        // are requested either way.
        if ("".equals(Constants.myUserInfo.getUserID())) {
            txtSignUp.setVisibility(View.VISIBLE);
        } else {
            txtSignUp.setVisibility(View.GONE);
        }

        lastFetched = 0;
        // The first request asks for 11 rows from offset 0 with firstTry true, so its reply
        // creates the adapter and sets it on the list.
        getRecentPosts(lastFetched, 11, true);
        lastFetched = lastFetched + 11 - 1;
        listViewPosts.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int threshold = 1;
                int count = listViewPosts.getCount();

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // getCount() includes the footer row, so with a threshold of 1 the next page
                    // loads once the footer is in view. Loading waits for scrolling to stop and
                    // stops once isLast is set, until a refresh starts from the first page again.
                    if (listViewPosts.getLastVisiblePosition() >= count - threshold && isLast == false) {

                        // Later pages pass firstTry false, so their rows append to the adapter
                        // already on the list.
                        getRecentPosts(lastFetched, 11, false);
                        lastFetched = lastFetched + 11 - 1;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });


        // The spinner is stopped in getRecentPosts' onPostExecute, whatever the reply was.
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reloads the list from the start, with paging on again as on the first
                        // load; loading ends with setRefreshing(false).
                        isLast = false;
                        footer.setVisibility(View.VISIBLE);
                        lastFetched = 0;
                        getRecentPosts(lastFetched, 11, true);
                        lastFetched = lastFetched + 11 - 1;
                    }
                }
        );

        return view;
    }


    @Override
    public void onAttach (Activity mainactivity) {
        super.onAttach(mainactivity);
    }

    /**
     * Starts one background request for _count rows from offset _from and fills the list from the
     * reply on the main thread. The caller updates lastFetched itself.
     */
    public void getRecentPosts(int _from, int _count, boolean _firstTry) {

        // The local class reads _firstTry from the enclosing method in onPostExecute; from and
        // count are copied into fields.
        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from;
            int count;

            public GetDataJSON(int _from, int _count) {
                from = _from;
                count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread. The current user's ID goes with the request, and each
                // returned row's UserLiked field is used to set that row's liked state.
                return dbFunctions.getRecentPosts(Constants.myUserInfo.getUserID(), from, count);
            }

            @Override
            protected void onPostExecute(String result) {

                myJSON = result;

                // A null or empty response adds nothing and keeps the current rows, but the user
                // is told, and the spinner and loading panel below are still hidden.
                if (myJSON != null && !myJSON.equals("")) {

                    JSONArray jsonArray;

                    try {
                        // The reply must be an object with a "posts" array whose items each have
                        // every key read below. A missing key throws JSONException, which skips
                        // the rest of the page.
                        JSONObject jobj = new JSONObject(myJSON);
                        jsonArray = jobj.getJSONArray("posts");

                        // Later pages add their rows through adapterPosts, not through
                        // this list, so they append to the adapter made on the first try.
                        arrayOPosts = new ArrayList<>();
                        if (_firstTry) {
                            if (jsonArray.length() == 0) {
                                isLast = true;
                                footer.setVisibility(View.GONE);
                            }
                            adapterPosts = new postsAdapter(context, arrayOPosts);
                            listViewPosts.setAdapter(adapterPosts);
                        }
                        // A full page means more posts follow; the extra one is only a marker
                        int limit = count;
                        // Example: count 11 with 11 rows back shows rows 0 to 9 and keeps paging,
                        // and the next request starts at 10. If only 4 rows come back, all 4 are
                        // shown, isLast is set and the footer is hidden.
                        if (jsonArray.length() == count) {
                            limit = count - 1;
                        } else {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                            limit = jsonArray.length();
                        }
                        // Only the first limit items are turned into rows, so a page's marker item
                        // is never shown.
                        for (int i = 0; i < limit; i++) {
                            String postID = jsonArray.getJSONObject(i).getString("PostID");
                            String userID = jsonArray.getJSONObject(i).getString("UserID");
                            String datetime = jsonArray.getJSONObject(i).getString("DateTime");
                            String text = jsonArray.getJSONObject(i).getString("Text");
                            String imageURL = jsonArray.getJSONObject(i).getString("ImageURL");
                            String likeCount = jsonArray.getJSONObject(i).getString("LikeCount");
                            String userName = jsonArray.getJSONObject(i).getString("Username");
                            String userImageURL = jsonArray.getJSONObject(i).getString("UserImageURL");
                            String likedPosts = jsonArray.getJSONObject(i).getString("UserLiked");
                            String fbID = jsonArray.getJSONObject(i).getString("FirebaseID");
                            Boolean isLiked = true;

                            // Only the exact text "null" counts as not liked; any other value, an
                            // ID or "0" included, marks the post as liked by this user.
                            if (likedPosts.equals("null"))
                                isLiked = false;
                            else
                                isLiked = true;

                            Calendar datetimecal = Calendar.getInstance();
                            // A date that fails to parse throws into the catch below. The rest of
                            // the page is then skipped, and the user is told.
                            datetimecal.setTime(AMLFunctions.convertStringToCalendarWithTime(datetime));

                            PostsListItem postsListItem = new PostsListItem(postID, userID, text, likeCount, datetimecal, userName, imageURL, userImageURL, isLiked, fbID);

                            // Rows are added one at a time through the adapter, which is the list
                            // that backs the ListView.
                            adapterPosts.add(postsListItem);

                        }
                        adapterPosts.notifyDataSetChanged();
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                        if (isAdded()) {
                            Toast.makeText(context, getString(R.string.null_json), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (isAdded()) {
                    Toast.makeText(context, getString(R.string.null_json), Toast.LENGTH_LONG).show();
                }
                // Stops the pull-to-refresh spinner, whatever the reply was.
                swipeRefreshLayout.setRefreshing(false);
                // The loading panel is only hidden here and never shown again in this fragment, so
                // it covers just the first load.
                loadingLayout.setVisibility(View.GONE);
            }

        }
        new GetDataJSON(_from,_count).execute();
    }

    /**
     * Sends a block request in the background and shows a toast when it succeeds.
     */
    public void setBlock(String _blocker, String _blocked, String _type, String _operation) {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            String blocker;
            String blocked;
            String type;
            String operation;

            public GetDataJSON() {
                blocker = _blocker;
                blocked = _blocked;
                type = _type;
                operation = _operation;
            }

            @Override
            protected String doInBackground(String... params) {
                // dbFunctions.setBlock takes operation before type, the reverse of this method's
                // parameter order.
                return dbFunctions.setBlock(blocker, blocked, operation, type);
            }

            @Override
            protected void onPostExecute(String result) {

                myJSON = result;
                // Any reply that contains "error" shows nothing; any other reply counts as
                // success.
                if (!myJSON.contains("error")) {
                    Toast.makeText(context, getString(R.string.block_user_post_success), Toast.LENGTH_LONG).show();
                }

            }
        }
        new GetDataJSON().execute();
    }

    /**
     * Sends one like or unlike for a post and, on success, stores the returned like count on the
     * item and shows it in the row's views passed in.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {

        String result;
        String likeType;
        PostsListItem postsListItem;
        String itemType;
        ImageView imgLike;
        TextView txtLikeCount;

        public FavQuoteTask(PostsListItem _postsListItem, String _itemType, ImageView _imgLike, TextView _txtLikeCount) {
            postsListItem = _postsListItem;
            itemType = _itemType;
            imgLike = _imgLike;
            txtLikeCount = _txtLikeCount;
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // The choice is stored in this task's likeType field, and onPostExecute reads it
                // back, so overlapping tasks keep their own choice.
                if (params[0].equals("1")) {
                    likeType = "1";
                } else {
                    likeType = "0";
                }

                // The object type "4" matches the OBJECT_TYPE passed to FragmentLikers for posts.
                // A reply that isn't "error" is taken to be the post's new like count.
                result = dbFunctions.setLikeFav("", likeType, "4", postsListItem.postID, Constants.myUserInfo.getUserID());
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
            // A failed request (no reply, an empty one or "error") leaves the post's state and
            // count as they were, puts its heart back and says so.
            if (result == null || result.equals("") || result.equals("error")) {
                imgLike.setClickable(true);
                imgLike.setImageResource(postsListItem.isLiked ? R.drawable.heart : R.drawable.heartnot);
                if (isAdded())
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }
            // isLiked is changed only after the server has accepted the request, so the next click
            // on the heart sends the opposite action.
            if (likeType.equals("1")) {
                postsListItem.isLiked = true;

            } else {
                postsListItem.isLiked = false;

            }

            // The server's count replaces the local one, so a like made elsewhere at the same time
            // is shown too.
            postsListItem.likeCount = result;
            imgLike.setClickable(true);
            txtLikeCount.setText(postsListItem.likeCount);


        }
    }

    /**
     * Binds each PostsListItem to a row. The click listeners are set again on every bind, so a
     * recycled view always acts on the item now at its position.
     */
    public class postsAdapter extends ArrayAdapter<PostsListItem> {

        public postsAdapter(Context context, ArrayList<PostsListItem> postsListItems) {
            super(context, 0, postsListItems);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            final PostsListItem postsListItem = getItem(position);
            View listItemView = convertView;
            // A recycled row view is reused. Only views this method sets again are refreshed, so
            // anything left unset keeps the old row's state.
            if (listItemView == null) {
                listItemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_post, parent, false);
            }

            final TextView txtText = listItemView.findViewById(R.id.txt_text);
            final TextView txtTimeAgo = listItemView.findViewById(R.id.txt_time_ago);
            final TextView txtUsername = listItemView.findViewById(R.id.txt_username);
            final CircleImageView imgUser = listItemView.findViewById(R.id.img_user);
            final ImageView imgLike = listItemView.findViewById(R.id.img_like);
            final TextView txtLikeCount = listItemView.findViewById(R.id.txt_like_count);
            final ImageView imgPostMenu = listItemView.findViewById(R.id.img_post_menu);
            final ImageView imgComment = listItemView.findViewById(R.id.img_reply);

            // Replies are hidden in this list.
            imgComment.setVisibility(View.GONE);
            // Both the avatar and the user name open the author's profile with the same data.
            imgUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoUserProfile(getActivity(), context, postsListItem.userID, postsListItem.userName, postsListItem.userImageURL,postsListItem.firebaseID);
                }
            });

            txtUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoUserProfile(getActivity(), context, postsListItem.userID, postsListItem.userName, postsListItem.userImageURL,postsListItem.firebaseID);
                }
            });

            txtText.setText(postsListItem.text);
            txtUsername.setText(postsListItem.userName);

            // A thumbnail is loaded only when the post has an avatar URL; failures are only
            // logged.
            if (!postsListItem.userImageURL.equals("")) {
                try {
                    GlideApp.with(getContext()).load(AMLFunctions.profileImageThumb(postsListItem.userImageURL)).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgUser);
                } catch (Exception ex) {
                    Log.d("image_empty", "user_id:" + postsListItem.userImageURL + "-" + ex.getMessage());
                }

            }

            // If the date can't be formatted, timeAgo stays null and the time text shows empty.
            String timeAgo = null;
            try {
                timeAgo = AMLFunctions.getTimeAgo(postsListItem.dateTime, getContext());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            txtTimeAgo.setText(timeAgo);
            txtLikeCount.setText(postsListItem.likeCount);

            // The heart shows the item's liked state; it changes on screen before the server's
            // reply, see the animation listeners below.
            if (postsListItem.isLiked) {
                imgLike.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heart));
            } else {
                imgLike.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heartnot));
            }

            // Tapping the count opens the likers list for this post, stacked over the container
            // and popped by Back.
            txtLikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    FragmentLikers fragmentLikers = new FragmentLikers();
                    Bundle b = new Bundle();
                    b.putString("OBJECT_ID", postsListItem.postID);
                    b.putString("OBJECT_TYPE", "4");
                    b.putString("LIKE_COUNT", postsListItem.likeCount);
                    fragmentLikers.setArguments(b);
                    // commitAllowingStateLoss lets the transaction go through even after the
                    // activity has saved its state, at the cost of losing it if that state is
                    // restored.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentLikers, "likers").addToBackStack(
                            "likers").commitAllowingStateLoss();

                }
            });

            imgPostMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The menu and the confirm dialog take their context from the fragment, not
                    // from the adapter.
                    PopupMenu popup = new PopupMenu(fragment.getContext(), imgPostMenu);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater().inflate(R.menu.menu_post, popup.getMenu());
                    // Delete is hidden here, so Block is the only action this menu offers.
                    popup.getMenu().findItem(R.id.action_delete).setVisible(false);
                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Any item other than Block goes back to the default handling.
                            if (item.getItemId() != R.id.action_block) {
                                return false;
                            }
                            new AlertDialog.Builder(fragment.getContext())
                                    .setMessage(fragment.getResources().getString(R.string.block_user_post_message))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Blocks the post's author for the current user; the
                                            // rows stay until the list is refreshed.
                                            setBlock(Constants.myUserInfo.getUserID(), postsListItem.userID, "1", "1");
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                            return true;
                        }
                    });

                    popup.show();
                }
            });


            // Like / unlike animations
            final ScaleAnimation growAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // Both animations scale the heart about its centre over 200 ms, one growing from
            // nothing and the other shrinking to nothing.
            final ScaleAnimation removeAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            // fillAfter false puts the heart back at full size once the animation ends.
            growAnim.setDuration(200);
            growAnim.setFillAfter(false);
            growAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Clicks stay off until FavQuoteTask finishes, whether it succeeds or fails,
                    // so one row can't send overlapping requests.
                    imgLike.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // The request starts only after the animation ends, so a like is sent about
                    // 200 ms after the tap.
                    FavQuoteTask favQuoteTask = new FavQuoteTask(postsListItem,"notheader", imgLike, txtLikeCount);
                    tempImage = getContext().getResources().getDrawable(R.drawable.heart);
                    // The heart changes before the reply arrives; on failure FavQuoteTask puts
                    // back the one that matches isLiked.
                    favQuoteTask.execute("1");

                    // set new image
                    imgLike.setImageDrawable(tempImage);
                }
            });

            removeAnim.setDuration(200);
            removeAnim.setFillAfter(false);
            removeAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    imgLike.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // Same as the like path, but sends "0" and shows the empty heart.
                    FavQuoteTask favQuoteTask = new FavQuoteTask(postsListItem,"notheader", imgLike, txtLikeCount);
                    tempImage = getContext().getResources().getDrawable(R.drawable.heartnot);
                    favQuoteTask.execute("0");

                    // set new image
                    imgLike.setImageDrawable(tempImage);
                }
            });

            // The current liked state picks the action: a liked post shrinks and is unliked, any
            // other grows and is liked.
            imgLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (postsListItem.isLiked) {

                        imgLike.startAnimation(removeAnim);
                    } else {

                        imgLike.startAnimation(growAnim);
                    }
                }
            });


            // The same view may come back later as convertView for another position.
            return listItemView;
        }

    }
}
