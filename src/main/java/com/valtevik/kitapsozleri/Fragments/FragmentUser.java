/*
 * Shows another user's profile: the user's IDs arrive as fragment arguments, a background request
 * loads counters and profile details, and those feed a header passed to a RecyclerView adapter
 * together with the user's posts. getUserInfoCount runs first, and its result starts getPosts for
 * page 0, which creates the adapter. Later pages are requested by the scroll listener and only
 * notify the existing adapter. The `loading` flag and `page` counter are shared by the scroll
 * listener and the post loader to gate page requests. The options menu offers block and unblock,
 * stored in Firebase under the current user's Firebase ID and then the viewed user's; blocking
 * also deletes follow links in both directions in the background.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valtevik.kitapsozleri.ActivityHome;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.ProfileAdapter;
import com.valtevik.kitapsozleri.ListItems.PostsListItem;
import com.valtevik.kitapsozleri.Models.ProfileInfo;
import com.valtevik.kitapsozleri.Models.UserInfo;
import com.valtevik.kitapsozleri.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentUser extends Fragment {
    ProfileAdapter adapterProfile;
    private Fragment fragment;
    UserInfo userInfo;
    /**
     * Blocking network helper; every call to it in this class runs inside an AsyncTask's
     * doInBackground.
     */
    DBFunctions dbFunctions = new DBFunctions();
    ActionBar actionBar;
    AppCompatActivity activity;
    Context context;
    AMLFunctions amlFunctions;
    /**
     * Filled from the profile response; iFollow is later overwritten with the server reply after a
     * block.
     */
    String postsCount, favPostsCount, iFollow, heFollows;
    LinearLayoutManager linearLayoutManager;
    private Menu menu;
    /**
     * Root of the block table; an entry at <my Firebase ID>/<viewed user's Firebase ID> with value
     * true marks the viewed user as blocked.
     */
    private DatabaseReference mBlockDatabase;

    //--- İtem herşeyi ---//
    SharedPreferences prefs=null;
    String commentCount;
    String followersCount;
    String followingCount;
    String authorsCount;
    String quotesCount;
    String booksCount;
    String addQuotesCount;
    /**
     * No code in this class assigns the four bio fields, so the header always receives empty
     * strings for them.
     */
    String txtBioQuote = "";
    String txtBioQuoteID = "";
    String txtBioBook = "";
    String txtBioBookID = "";
    private FirebaseAuth mAuth;

    //--- Recycler içindekiler ---//
    private boolean loading = true;
    private int visibleItemCount, totalItemCount;
    /**
     * Holds the last non-zero first-visible position, so scrolling back to the top keeps the
     * previous value.
     */
    private int pastVisibleItems;
    private boolean hide_loader = false;
    /**
     * Zero-based page index; the server offset is page * 10.
     */
    private int page = 0;
    List<PostsListItem> listPosts = new ArrayList<PostsListItem>();
    private RelativeLayout loadingPanel;
    private RecyclerView rvPosts;

    //--- Diğer ---//
    View view;
    Bundle bundle;
    FragmentUser fragmentProfile;

    public FragmentUser() {
        // Required empty public constructor
        fragmentProfile = this;
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();

        mBlockDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_BLOCK);
        // Tells the Firebase client not to keep the block table cached and synced locally.
        mBlockDatabase.keepSynced(false);

        // The host must be an AppCompatActivity with a support action bar, because both are used
        // without checks.
        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();

        AMLFunctions.showInterstitialAd(getActivity());
        view = inflater.inflate(R.layout.fragment_user, container, false);

        setHasOptionsMenu(true);
        rvPosts = view.findViewById(R.id.rv_posts);
        // Resets paging state so a recreated view starts again from page 0 with an empty list; the
        // adapter stays null until the first page arrives.
        page = 0;
        listPosts = new ArrayList<PostsListItem>();
        listPosts.clear();
        linearLayoutManager = new LinearLayoutManager(context);
        rvPosts.setLayoutManager(linearLayoutManager);
        rvPosts.setHasFixedSize(true);
        adapterProfile = null;
        loadingPanel = view.findViewById(R.id.loadingPanel);

        // userInfo is read unconditionally below, so these arguments are required. Until the
        // profile response replaces it, userInfo holds placeholders: the birthday is the current
        // time and the follow flags are "0".
        bundle = this.getArguments();
        if (bundle != null) // Receive user data
        {
            String userID = bundle.getString("USER_ID", "");
            String userName = bundle.getString("USER_NAME", "");
            String userImage = bundle.getString("USER_IMAGE", "");
            String userFirebaseID = bundle.getString("FIREBASE_ID", "");
            Calendar uBirthday = Calendar.getInstance();
            userInfo = new UserInfo(userID, userFirebaseID, userName, userImage, "", uBirthday, "", "", "", "", "", "", 0, "0", "0", false, "");
        }

        // Loading more data on scrolling the recyclerView
        rvPosts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Example: 5 rows on screen, first visible position 6 and 11 items in total give 5
                // + 6 >= 11, so the next page is requested.
                visibleItemCount = linearLayoutManager.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                if (firstVisibleItemPosition != 0) {
                    pastVisibleItems = firstVisibleItemPosition;
                }

                if (loading) {
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        // Cleared before the request so further scroll events don't start the same
                        // page again; getPosts sets it back to true only when a full page arrives.
                        loading = false;
                        page++;
                        // The header is null here because only the page-0 path builds the adapter,
                        // and that is the only place the header is used.
                        getPosts(null, page);
                    }
                }
            }
        });

        fragment = this;

        // CHARTLOG Firebase
        AMLFunctions.firebaseEvent(getContext(), "user_display", "user_id", userInfo.getUserID());
        AMLFunctions.firebasePage(context, getActivity(), "User");

        // Starts the counters request, whose callback loads page 0 of the posts.
        initComponents();

        return view;
    }

    private void initComponents() {
        amlFunctions = new AMLFunctions();
        prefs = getContext().getSharedPreferences("RegDetails", Context.MODE_PRIVATE);

        getUserInfoCount(); // Kullanıcı bilgi ve sayac cekme
        mAuth = FirebaseAuth.getInstance();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //---menu oluşturma---//
        menu.clear();
        this.menu = menu;

        //Kullanıcı engelli mi değil mi ona bakacak
        if ((userInfo.getFirebaseID()!=null && !userInfo.getFirebaseID().equals("") && !userInfo.getFirebaseID().equals("null")) && !AMLFunctions.getFirebaseID().equals(""))
        {
            // The read is asynchronous, but the menu is inflated synchronously just below, so both
            // items exist by the time this callback looks them up.
            mBlockDatabase.child(AMLFunctions.getFirebaseID()).child(userInfo.getFirebaseID()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    //Engeli açma menü iteminin gözükmesi için
                    if (dataSnapshot.getValue()!=null) {
                        MenuItem item = menu.findItem(R.id.action_block);
                        if (item != null) {
                            item.setVisible(false);
                        }
                    }
                    //Engelleme menü iteminin gözükmesi için
                    else {
                        MenuItem item = menu.findItem(R.id.action_unblock);
                        if (item != null) {
                            item.setVisible(false);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            //---menu dosyasından menü gözükmesi---//
            inflater.inflate(R.menu.menu_block, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

    } //onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();

        if (i == R.id.action_block)
        {
            if (userInfo.getFirebaseID()!=null && !userInfo.getFirebaseID().equals("") && !userInfo.getFirebaseID().equals("null")) {
                // Writes true at <my ID>/<their ID>; the follow cleanup below runs even when the
                // viewed user's Firebase ID is unusable.
                mBlockDatabase.child(AMLFunctions.getFirebaseID()).child(userInfo.getFirebaseID()).setValue(true);
            }

            //Set my following to different from block user
            new SetFollowAfterBlock().execute("");

            // The two items are swapped locally right away instead of waiting for the database.
            item.setVisible(false);
            MenuItem uItem = menu.findItem(R.id.action_unblock);
            uItem.setVisible(true);

        }
        else if (i == R.id.action_unblock) {
            if (userInfo.getFirebaseID()!=null && !userInfo.getFirebaseID().equals("") && !userInfo.getFirebaseID().equals("null")) {
                // Removes only the block entry; follow links deleted during blocking are not
                // restored.
                mBlockDatabase.child(AMLFunctions.getFirebaseID()).child(userInfo.getFirebaseID()).removeValue();
            }
            item.setVisible(false);
            MenuItem blItem = menu.findItem(R.id.action_block);
            blItem.setVisible(true);

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        mAuth.getCurrentUser();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any failure here, such as a detached activity or a missing action bar, is only logged.
        // The title comes from whatever userInfo holds at resume time.
        try {
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            supportActionBar.setTitle(userInfo.getUserName());
            supportActionBar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getUserInfoCount() {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                // The viewed user's ID is passed twice, with the current user's ID in between, so
                // the server can also report the follow relation between the two.
                return dbFunctions.getUserInfoCount(userInfo.getUserID(), Constants.myUserInfo.getUserID(), userInfo.getUserID());
            }

            @Override
            protected void onPostExecute(String result) {
                // An empty or null response does nothing: no header is built, no posts are
                // requested, and the loading panel stays visible.
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONArray jarray = json.getJSONArray("profileData");

                        // All fields are read from the first element of profileData; counts are
                        // kept as strings and passed through to ProfileInfo unchanged.
                        commentCount = jarray.getJSONObject(0).getString("commentCount");
                        followersCount = jarray.getJSONObject(0).getString("followersCount");
                        followingCount = jarray.getJSONObject(0).getString("followingCount");
                        authorsCount = jarray.getJSONObject(0).getString("authorsCount");
                        quotesCount = jarray.getJSONObject(0).getString("quotesCount");
                        booksCount = jarray.getJSONObject(0).getString("booksCount");
                        addQuotesCount = jarray.getJSONObject(0).getString("addQuotesCount");
                        postsCount = jarray.getJSONObject(0).getString("postsCount");
                        favPostsCount = jarray.getJSONObject(0).getString("favPostsCount");
                        iFollow = jarray.getJSONObject(0).getString("isFollowing");
                        heFollows = jarray.getJSONObject(0).getString("isFollowed");

                        String uID = jarray.getJSONObject(0).getString("ID");
                        // Without a usable ID, userInfo keeps the placeholders built from the
                        // arguments.
                        if (!uID.equals("null") && !uID.equals("")) {
                            String uUsername = jarray.getJSONObject(0).getString("Username");
                            String uFirebaseID = jarray.getJSONObject(0).getString("FirebaseID");
                            String uMail = jarray.getJSONObject(0).getString("Mail");
                            String uImageURL = jarray.getJSONObject(0).getString("Image");

                            String uLoc = jarray.getJSONObject(0).getString("Location");
                            // org.json returns a JSON null as the text "null" from getString, so
                            // each optional field is normalised to an empty string.
                            if (uLoc.equals("null")) uLoc = "";

                            String uBirthdayS = jarray.getJSONObject(0).getString("Birthday");
                            Calendar uBirthday = Calendar.getInstance();
                            if (uBirthdayS.equals("null"))
                                uBirthday.setTime(AMLFunctions.convertStringToCalendar("01.01.1900"));
                            else
                                uBirthday.setTime(AMLFunctions.convertStringToCalendar(uBirthdayS.substring(8, 10) + "." + uBirthdayS.substring(5, 7) + "." + uBirthdayS.substring(0, 4)));

                            String uInsta = jarray.getJSONObject(0).getString("Instagram");
                            if (uInsta.equals("null")) uInsta = "";
                            String uBioBookID = jarray.getJSONObject(0).getString("BioBookID");
                            String uBioQuoteID = jarray.getJSONObject(0).getString("BioQuoteID");
                            String uBioBookName = jarray.getJSONObject(0).getString("BioBookName");
                            String uBioText = jarray.getJSONObject(0).getString("BioText");
                            int uMessageRestriction = jarray.getJSONObject(0).getInt("MessageRestriction");

                            userInfo = new UserInfo(uID, uFirebaseID, uUsername, uImageURL, uInsta, uBirthday, uLoc, uMail, uBioBookID, uBioQuoteID, uBioBookName, uBioText, uMessageRestriction, iFollow, heFollows, false, "");
                        }

                        // The first four arguments are fixed placeholders; the bio values are the
                        // always-empty fields declared above.
                        ProfileInfo profileData = new ProfileInfo("", 0, "", "", commentCount, followersCount, followingCount, authorsCount, quotesCount, booksCount, addQuotesCount, txtBioQuote, txtBioQuoteID, txtBioBook, txtBioBookID, postsCount, favPostsCount, iFollow, heFollows);
                        // Uses the page field, which is 0 on a fresh view, so this call builds the
                        // adapter with the header.
                        getPosts(profileData, page);

                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        new GetDataJSON().execute();
    }

    private void getPosts(final ProfileInfo profileHeader, final int _page)
    {
        hide_loader = false;
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                // Asks for 11 rows at offset _page * 10. The eleventh row is only a probe for a
                // further page; for example, page 2 reads rows 20 to 30 and shows 20 to 29.
                return dbFunctions.getUserPosts(userInfo.getUserID(), Constants.myUserInfo.getUserID(), _page * 10, 11);
            }

            @Override
            protected void onPostExecute(String result) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    JSONArray jarray = json.getJSONArray("posts");

                    //Json listeye alma
                    List<PostsListItem> listPosts_temp = new ArrayList<PostsListItem>();

                    for (int i = 0; jarray.length() > i; i++) {
                        String postID = jarray.getJSONObject(i).getString("PostID");
                        String userID = jarray.getJSONObject(i).getString("UserID");
                        String dateTimeS = jarray.getJSONObject(i).getString("DateTime");
                        String postText = jarray.getJSONObject(i).getString("Text");
                        String imageURL = jarray.getJSONObject(i).getString("ImageURL");
                        String likeCount = jarray.getJSONObject(i).getString("LikeCount");
                        String userName = jarray.getJSONObject(i).getString("Username");
                        String userImageURL = jarray.getJSONObject(i).getString("UserImageURL");

                        String userLiked = jarray.getJSONObject(i).getString("UserLiked");
                        Boolean userLikedB = true;
                        // Any UserLiked value other than "null" counts as liked.
                        if (userLiked.equals("null")) {userLikedB = false;}

                        String uFirebaseID = jarray.getJSONObject(i).getString("FirebaseID");

                        Calendar dateTime = Calendar.getInstance();
                        dateTime.setTime(AMLFunctions.convertStringToCalendarWithTime(dateTimeS));

                        listPosts_temp.add(new PostsListItem(postID, userID, postText, likeCount, dateTime, userName, imageURL, userImageURL, userLikedB, uFirebaseID));
                    }

                    // Fewer than 11 rows means this is the last page: paging stops and the loader
                    // row is hidden. Otherwise the probe row is dropped, and it comes back as the
                    // first row of the next page.
                    if (listPosts_temp.size() < 11) {
                        loading = false;
                        hide_loader = true;
                    }
                    else {
                        loading = true;
                        listPosts_temp.remove(listPosts_temp.size()-1);
                    }

                    listPosts.addAll(listPosts_temp); // listeyi güncelleme

                    // Branches on the page field rather than _page; only the first page creates
                    // the adapter, with the header, and scrolls to the top.
                    if (page == 0) {
                        adapterProfile = new ProfileAdapter(userInfo, profileHeader, listPosts, fragment, null, false);
                        rvPosts.setAdapter(adapterProfile);
                        loadingPanel.setVisibility(View.GONE);
                        rvPosts.scrollToPosition(0);

                    } else {
                        // Notify adapter with appropriate notify methods
                        adapterProfile.notifyItemRangeInserted(listPosts.size() - listPosts_temp.size() + 1, listPosts_temp.size());
                    }

                    // Hide loader at last as smooth scroll
                    if (hide_loader) {
                        adapterProfile.showLoading(false);
                        // The loader row sits after the header and all posts, so with 15 posts it
                        // is at position 16.
                        adapterProfile.notifyItemChanged(listPosts.size() + 1);
                    }

                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        new GetDataJSON().execute();
    }


    /**
     * Refreshes by starting the home activity again and finishing the current one, not by
     * reloading this fragment.
     */
    public void refreshFragment() {
        Intent intent = new Intent(getActivity(), ActivityHome.class);
        startActivity(intent);
        getActivity().finish();
    }

    //Cihaz hesabına firebase ID kaydı
    private void updateDeviceInfo(String userID){
        class GetDataJSON extends AsyncTask<String, Void, String> {
            String userID;
            public GetDataJSON(String _userID) {
                userID = _userID;
            }
            @Override
            protected String doInBackground(String... params) {
                // Links the device ID held in Constants to the given user ID; the server reply is
                // ignored.
                return dbFunctions.updateDeviceInfo(Constants.DEV_ID, userID);
            }

            @Override
            protected void onPostExecute(String result) {
            }
        }

        new GetDataJSON(userID).execute();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs when the user blocks someone: removes the follow link in each direction and keeps the
     * text of the second reply.
     */
    private class SetFollowAfterBlock extends AsyncTask<String,Void,String> {
        String result;
        @Override
        protected String doInBackground(String... strings) {
            try {
                //Profili engellenecek olanı bende takip etmiyorum
                dbFunctions.setFollow("delete", userInfo.getUserID(), Constants.myUserInfo.getUserID());
                //Benim takip ettiklerimden engellenecek profili siliyorum
                result = dbFunctions.setFollow("delete", Constants.myUserInfo.getUserID(), userInfo.getUserID());
                // Newlines are stripped only when the reply is not "error". If an exception is
                // thrown, result keeps its earlier value, which is null on the first run.
                if (!result.equals("error"))
                    result = result.replace("\n","");
            }
            catch (Exception e) {
                Log.e("Error",e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.equals("")) {
                // Only this field changes; the ProfileInfo header built earlier still holds the
                // previous string.
                iFollow = result.trim();
            }

        }
    }
}
