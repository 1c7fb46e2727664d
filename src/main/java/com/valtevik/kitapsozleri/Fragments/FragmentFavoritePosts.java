/*
 * Shows a paged list of posts fetched for the user id in the fragment arguments and lets the
 * viewer like or unlike each one. onCreateView adds a footer and loads the first page, and a
 * scroll listener asks for the next page once scrolling stops at the end. getFavoritePosts fetches
 * a page on a background thread, then parses the JSON on the UI thread and appends PostsListItem
 * objects to the list that FavoritePostsAdapter shows. After a like or unlike animation, the
 * adapter starts FavQuoteTask, which sends the change and writes the returned count into the same
 * item. The fields lastFetched and isLast carry the paging state from one request to the next.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

public class FragmentFavoritePosts extends Fragment {
    Context context;
    View view;

    Bundle bundle;

    AMLFunctions amlFunctions = new AMLFunctions();
    private DBFunctions dbFunctions = new DBFunctions();
    private ListView listViewFavMovie;
    private RelativeLayout loadingLayout;
    private RelativeLayout layoutNoMovie;
    private TextView textViewNoMovie;
    private FavoritePostsAdapter favoritePostsAdapter;
    private ArrayList<PostsListItem> listFavoriteMovies;
    /**
     * Holds the raw reply of the most recent page, replaced on the UI thread by each one.
     */
    private String myJSON;
    private String userID;
    private View footer;
    /**
     * The offset for the next page request. Each request asks for 11 rows but shows at most 10, so
     * the offset grows by 10 per request.
     */
    private int lastFetched;
    /**
     * Set once a page comes back shorter than it was asked for. From then on the scroll listener
     * asks for no more pages.
     */
    private boolean isLast;
    /**
     * A scratch drawable for the like animation listeners, which set it and apply it at once on
     * the UI thread.
     */
    private Drawable tempImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_favorite_posts, container, false);
        context = getContext();
        bundle = getArguments();

        if (bundle != null) {
            // Without arguments, userID stays null and is sent to the request as it is. If the
            // arguments lack the key, it becomes an empty string.
            userID = bundle.getString("USER_ID", "");
        }

        listViewFavMovie = view.findViewById(R.id.listViewFavoritePosts);
        loadingLayout = view.findViewById(R.id.loadingPanel_favMovie);

        layoutNoMovie = view.findViewById(R.id.panel_no_fav_movie);
        textViewNoMovie = view.findViewById(R.id.textview_no_fav_movie);

        footer = inflater.inflate(R.layout.footer_main, null);
        // Passing false makes the footer unselectable. It still counts in getCount, which the
        // scroll check below relies on.
        listViewFavMovie.addFooterView(footer, null, false);

        layoutNoMovie.setVisibility(View.GONE);

        lastFetched = 0;
        // Asks for 11 rows from offset 0. If all 11 arrive only 10 are shown, so the next request
        // starts at 10 (0 + 11 - 1).
        getFavoritePosts(lastFetched, 11, true);
        // The offset moves on as soon as the request starts, not when its reply arrives.
        lastFetched = lastFetched + 11 - 1;

        listViewFavMovie.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // getCount includes the footer, so this holds once the footer, or the last
                    // post if the footer is gone, is on screen when scrolling stops.
                    if (listViewFavMovie.getLastVisiblePosition() >= listViewFavMovie.getCount() - 1) {
                        if (!isLast) {
                            // Each stop at the end starts another page while more remain. The
                            // second request starts at 10, the third at 20.
                            getFavoritePosts(lastFetched, 11, false);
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
     * Fetches count rows starting at from. With isFirst set, the rows fill a new list and adapter;
     * otherwise they are appended. The extra row beyond a page of 10 only tells whether more pages
     * exist.
     */
    public void getFavoritePosts(int from, int count, boolean isFirst) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from;
            int count;

            public GetDataJSON(int from, int count) {
                this.from = from;
                this.count = count;
            }

            /**
             * These fields shadow the fragment's. Here userID holds each post's author, which is
             * why the request names FragmentFavoritePosts.this.userID.
             */
            String id, userID, dateTime, text, imageURL, likeCount, userName, userImageURL, userLiked, firebaseID;
            Boolean isLiked;
            String shortAuthorName = "";


            @Override
            protected String doInBackground(String... params) {

                // The same "4" type code is sent by the like request and passed to the likers
                // screen.
                return dbFunctions.getFavorites(from, count, "4", Constants.DEV_ID, FragmentFavoritePosts.this.userID);

            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;

                // A null or empty reply, on any page, shows the no-items panel. Rows already
                // listed stay.
                if (myJSON != null && !myJSON.equals("")) {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        JSONArray jsonArr = jsonObj.getJSONArray("fav_posts");

                        // Later pages add to the same ArrayList that the adapter was built on, so
                        // notifyDataSetChanged is enough to show them.
                        if (isFirst) {
                            listFavoriteMovies = new ArrayList<PostsListItem>();
                            favoritePostsAdapter = new FavoritePostsAdapter(context, listFavoriteMovies);
                            listViewFavMovie.setAdapter(favoritePostsAdapter);
                        }

                        // One extra item is requested to detect whether more pages exist
                        int size;
                        // Suppose 11 rows are requested. If 11 come back, 10 are shown and more
                        // exist. If 0 to 10 come back, all of them are shown and this is the last
                        // page.
                        if (jsonArr.length() == count) {
                            size = count - 1;
                        } else {

                            // Nothing resets isLast or the footer, so paging ends for as long as
                            // this view lives.
                            isLast = true;
                            footer.setVisibility(View.GONE);
                            size = jsonArr.length();
                        }

                        layoutNoMovie.setVisibility(View.GONE);


                        for (int i = 0; i < size; i++) {
                            id = jsonArr.getJSONObject(i).getString("PostID");

                            userID = jsonArr.getJSONObject(i).getString("UserID");
                            dateTime = jsonArr.getJSONObject(i).getString("DateTime");
                            text = jsonArr.getJSONObject(i).getString("Text");
                            imageURL = jsonArr.getJSONObject(i).getString("ImageURL");
                            likeCount = jsonArr.getJSONObject(i).getString("LikeCount");
                            userName = jsonArr.getJSONObject(i).getString("Username");
                            userImageURL = jsonArr.getJSONObject(i).getString("UserImageURL");
                            // A UserLiked value that reads as the text "null" means not liked. Any
                            // other value counts as liked.
                            isLiked = !jsonArr.getJSONObject(i).getString("UserLiked").equals("null");
                            firebaseID = jsonArr.getJSONObject(i).getString("FirebaseID");

                            Calendar dateAndTime = Calendar.getInstance();
                            // A DateTime the parser rejects throws ParseException. That ends the
                            // loop and skips the refresh below.
                            dateAndTime.setTime(AMLFunctions.convertStringToCalendarWithTime(dateTime));

                            PostsListItem item = new PostsListItem(id, userID, text, likeCount, dateAndTime, userName, imageURL, userImageURL, isLiked, firebaseID);
                            listFavoriteMovies.add(item);

                        }

                        favoritePostsAdapter.notifyDataSetChanged();

                    } catch (JSONException | ParseException e) {
                        // Parse errors are only printed. The loading panel is still hidden after
                        // the try.
                        e.printStackTrace();
                    }


                } else {
                    layoutNoMovie.setVisibility(View.VISIBLE);

                }

                // This line is outside the try, so the spinner goes away even when a JSON or date
                // error is thrown.
                loadingLayout.setVisibility(View.GONE);
            }
        }

        // Each call builds a new task, because an AsyncTask instance can run only once.
        new GetDataJSON(from, count).execute();

    }


    /**
     * Wraps the fragment's post list. The resource id 0 is passed because getView inflates each
     * row itself.
     */
    public class FavoritePostsAdapter extends ArrayAdapter<PostsListItem>{


        public FavoritePostsAdapter(Context context, ArrayList<PostsListItem> users) {
            super(context, 0, users);
        }

        /**
         * All listeners are bound again on every call, because a recycled row may have shown
         * another post. The final postsListItem ties each listener to the item at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final PostsListItem postsListItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Passing false uses the parent's layout params without attaching the row, since
                // the ListView attaches it itself.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_post, parent, false);
            }



            TextView txtText = convertView.findViewById(R.id.txt_text);
            TextView txtTimeAgo = convertView.findViewById(R.id.txt_time_ago);
            TextView txtUsername = convertView.findViewById(R.id.txt_username);
            CircleImageView imgUser = convertView.findViewById(R.id.img_user);
            ImageView imgLike = convertView.findViewById(R.id.img_like);
            TextView txtLikeCount = convertView.findViewById(R.id.txt_like_count);
            ImageView imgMenu = convertView.findViewById(R.id.img_post_menu);




            //ÜÇ NOKTA BURDA KALKSIN
            imgMenu.setVisibility(View.GONE);

            //BEĞENEN KİŞİLERE BAK
            txtLikeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Fragment fragment = new FragmentLikers();

                    Bundle args = new Bundle();
                    // The likers screen receives the post id, the type code and the current like
                    // count, all as strings.
                    args.putString("OBJECT_ID", postsListItem.postID);
                    args.putString("OBJECT_TYPE", "4");
                    args.putString("LIKE_COUNT", postsListItem.likeCount);

                    fragment.setArguments(args);

                    // The screen is added on top of R.id.container rather than replacing it, and
                    // goes on the back stack so Back removes it. commitAllowingStateLoss lets the
                    // commit run even after state is saved.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment,"likers").addToBackStack("likers").commitAllowingStateLoss();
                }
            });

            txtText.setText(postsListItem.text);
            txtUsername.setText(postsListItem.userName);

            // The default user image shows while the avatar loads.
            GlideApp.with(getContext())
                    .load(postsListItem.userImageURL)
                    .placeholder(R.drawable.user)
                    .into(imgUser);

            // If the date cannot be formatted, strTime stays null and the row shows empty time
            // text.
            String strTime = null;
            try {
                strTime = amlFunctions.getTimeAgo(postsListItem.dateTime, getContext());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            txtTimeAgo.setText(strTime);
            txtLikeCount.setText(postsListItem.likeCount);

            // The icon reflects the stored state, which FavQuoteTask changes only after the server
            // accepts a change.
            if (postsListItem.isLiked)
                imgLike.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heart));
            else
                imgLike.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heartnot));

            // Both animations scale about the icon's centre: like grows it from 0 to full size,
            // dislike shrinks it to 0. With fillAfter off, the icon returns to full size when
            // either one ends.
            final ScaleAnimation likeAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            final ScaleAnimation dislikeAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            likeAnimation.setDuration(200);
            likeAnimation.setFillAfter(false);
            likeAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Taps are ignored from here until FavQuoteTask's onPostExecute makes the icon
                    // clickable again.
                    imgLike.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The request starts only once the animation ends. The filled heart set below
                    // is provisional, and FavQuoteTask restores the old icon if the request fails.
                    FavQuoteTask lq = new FavQuoteTask(postsListItem, "notheader", imgLike, txtLikeCount);

                    tempImage = getContext().getResources().getDrawable(R.drawable.heart);
                    lq.execute("1");
                    imgLike.setImageDrawable(tempImage);
                }

            });

            dislikeAnimation.setDuration(200);
            dislikeAnimation.setFillAfter(false);
            dislikeAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    imgLike.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    FavQuoteTask lq = new FavQuoteTask(postsListItem, "notheader", imgLike, txtLikeCount);

                    tempImage = getContext().getResources().getDrawable(R.drawable.heartnot);
                    lq.execute("0");
                    imgLike.setImageDrawable(tempImage);
                }

            });

            imgLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The choice follows the stored isLiked, not the icon on screen, so a liked
                    // post animates out and sends "0".
                    if (postsListItem.isLiked)
                        imgLike.startAnimation(dislikeAnimation);
                    else
                        imgLike.startAnimation(likeAnimation);

                }
            });

            return convertView;
        }
    }
    /**
     * Sends one like ("1") or unlike ("0") for a post on behalf of the current user. On success,
     * it writes the new state and the returned count into the item and into the row views it was
     * given.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {

        String result;
        String likeType;
        PostsListItem postsListItem;
        String itemType;
        ImageView imgLike;
        TextView txtLikeCount;

        public FavQuoteTask(PostsListItem postsListItem, String itemType, ImageView imgLike, TextView txtLikeCount) {
            this.postsListItem = postsListItem;
            this.itemType = itemType;
            this.imgLike = imgLike;
            this.txtLikeCount = txtLikeCount;
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                if (params[0].equals("1")) {
                    // likeType is this task's field. It is written here on the background thread
                    // and read back in onPostExecute.
                    likeType = "1";
                } else {
                    likeType = "0";
                }

                result = dbFunctions.setLikeFav("", likeType, "4", postsListItem.postID, Constants.myUserInfo.getUserID());

                // A reply of "error" is kept unchanged so onPostExecute can detect it. Any other
                // reply has its newlines stripped before it becomes the count.
                if (!result.equals("error")) {
                    result = result.replace("\n", "");
                }
            } catch (Exception e) {
                // A null reply throws at result.equals and is caught here. result then stays null,
                // which onPostExecute treats as a failure.
                Log.e("Error", String.valueOf(e.getMessage()));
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
                // isAdded guards getString and the toast, which need the fragment attached.
                if (isAdded())
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }
            if (likeType.equals("1")) {
                postsListItem.isLiked = true;
            } else {
                postsListItem.isLiked = false;
            }

            // The count the server returned becomes the displayed like count.
            postsListItem.likeCount = result;

            // Clicks are allowed again only now, which ends the lock set when the animation
            // started.
            imgLike.setClickable(true);

            txtLikeCount.setText(postsListItem.likeCount);


        }
    }


}
