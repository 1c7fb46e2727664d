/*
 * Shows the users who follow, or are followed by, one user, chosen by the TYPE, USER_ID and
 * USER_NAME arguments. onCreateView sets up the list and starts getUsers, which fetches JSON off
 * the main thread, parses the followData array into UserListItem rows, sorts them by name and
 * fills UserAdapter. Each row's button first checks the Firebase block table and only then runs
 * SetFollowTask, which toggles the follow on the server and, on a new follow, calls
 * sendFollowNotify. Rows also keep a live listener on the reverse block path to hide the button,
 * and they share mBlockDatabase and dbFunctions with the tasks.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.ListItems.UserListItem;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to show followers or following.
 *  1) Click to item: goto Profiles.
 *
 */
public class FragmentFollow extends Fragment {

    Context context;
    /**
     * Holds the raw reply of the last getUsers call. It is overwritten on each load.
     */
    private String myJSON;
    /**
     * This is the adapter's backing list. The sorted users are copied into it one by one.
     */
    private ArrayList<UserListItem> arrayOfUsersEmpty;
    private ArrayList<UserListItem> arrayOfUsers;
    Bundle bundle;
    RelativeLayout loadingLayout;
    UserAdapter userAdapter;
    View view;
    AppCompatActivity activity;
    ActionBar actionBar;
    DBFunctions dbFunctions = new DBFunctions();
    private String mSections = "";
    private ListView listViewFollow;
    private Tracker mTracker;
    private String followType;
    String userID, userName;
    Activity titleChange;
    private DatabaseReference mBlockDatabase;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        bundle = this.getArguments();
        context = getContext();

        // Without arguments, followType, userID and userName stay null. onResume then sets no
        // title.
        if(bundle != null){
            followType = bundle.getString("TYPE", "");
            userID = bundle.getString("USER_ID", "");
            userName = bundle.getString("USER_NAME", "");
        }

        // The host must be an AppCompatActivity with a support action bar, or the cast or the show
        // call fails.
        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();

        AMLFunctions.showInterstitialAd(getActivity());
        new AMLFunctions();

        setHasOptionsMenu(true);

        AMLFunctions.firebasePage(context, getActivity(), "Follow");

        view = inflater.inflate(R.layout.fragment_follow, container,false);
        listViewFollow = view.findViewById(R.id.followListView);
        loadingLayout = view.findViewById(R.id.loadingPanel_follow);

        listViewFollow.setFastScrollEnabled(true);

        View v = inflater.inflate(R.layout.single_banner, null);
        // The banner header takes list position 0 and is not selectable, so taps on it never reach
        // the item listener.
        listViewFollow.addHeaderView(v, null, false);

        listViewFollow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Because of the header, the adapter index is position minus 1. For example, a tap
                // at position 3 opens item 2.
                UserListItem selectedItem = userAdapter.getItem(position-1);
                AMLFunctions.gotoUserProfile(getActivity(), context, selectedItem.ID, selectedItem.userName, selectedItem.image, selectedItem.firebaseID);
            }
        });

        // One reference to the block table, shared by every row's button check and visibility
        // listener.
        mBlockDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_BLOCK);
        mBlockDatabase.keepSynced(false);

        getUsers();

        return view;
    }

    /**
     * Starts the load that fills the list. All parsing and adapter work happen in onPostExecute on
     * the main thread.
     */
    public void getUsers(){
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                // Runs on a background thread. The returned JSON text goes unchanged to
                // onPostExecute.
                return dbFunctions.getFollow(userID, Constants.myUserInfo.getUserID(), followType);
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;

                // The spinner is hidden before parsing, so it goes away even when the reply cannot
                // be parsed.
                loadingLayout.setVisibility(View.GONE);

                try {
                    // Malformed JSON or a missing followData key throws JSONException, which is
                    // caught below. The list is then left with no adapter.
                    JSONObject jsonObj = new JSONObject(myJSON);
                    JSONArray jArray = jsonObj.getJSONArray("followData");

                    arrayOfUsersEmpty = new ArrayList<UserListItem>();
                    arrayOfUsers = new ArrayList<UserListItem>();
                    UserListItem userListItem;

                    for(int i=0; i<jArray.length(); i++){
                        String userName = jArray.getJSONObject(i).getString("UserName");
                        String userID = jArray.getJSONObject(i).getString("UserID");
                        String imagePath = jArray.getJSONObject(i).getString("Image");
                        String isFollow = jArray.getJSONObject(i).getString("isFollow");
                        String firebaseID = jArray.getJSONObject(i).getString("FirebaseID");

                        userListItem = new UserListItem(userID, userName, imagePath, isFollow, firebaseID);
                        arrayOfUsers.add(userListItem);
                    }

                    // The sort uses String.compareTo, which is case-sensitive. Uppercase sorts
                    // first, so "Zeynep" comes before "ali".
                    Collections.sort(arrayOfUsers, new Comparator<UserListItem>() {
                        @Override
                        public int compare(UserListItem lhs, UserListItem rhs) {
                            return lhs.userName.compareTo(rhs.userName);
                        }
                    });

                    // The adapter starts on the empty list and then gets each sorted item through
                    // add, in order.
                    userAdapter = new UserAdapter(context, arrayOfUsersEmpty);
                    listViewFollow.setAdapter(userAdapter);

                    for(UserListItem item : arrayOfUsers){
                        userAdapter.add(item);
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
     * Sends the given user a notice whose text is the current user's name followed by the
     * follow_notify string, titled with the app name. The reply is ignored.
     */
    public void sendFollowNotify(String userID) {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            String userId;

            public GetDataJSON(String userId) {
                this.userId = userId;
            }

            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.sendFollowNotify(userId,
                        Constants.myUserInfo.getUserName() + getResources().getString(R.string.follow_notify),
                        getResources().getString(R.string.app_name));
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }
        new GetDataJSON(userID).execute();
    }


    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.show();

        // Only FOLLOWERS or FOLLOWING sets a title, formed as the user name, a space, then the
        // label. Any other value leaves the title unchanged.
        if("FOLLOWERS".equals(followType)){
            actionBar.setTitle(userName + " " + getResources().getString(R.string.followers));
        }
        else if("FOLLOWING".equals(followType))
            actionBar.setTitle(userName + " " + getResources().getString(R.string.following));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes items that other parts of the activity added, so this screen
        // shows no option items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }



    //**********************************************************************************
    // Classes
    //**********************************************************************************

    private class SetFollowTask extends AsyncTask<String, Void, String> {

        /**
         * This is the same object the adapter holds. Changing its isFollow and calling
         * notifyDataSetChanged relabels the row.
         */
        UserListItem userListItem;
        String result;

        public SetFollowTask(UserListItem userListItem) {
            super();
            this.userListItem = userListItem;
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // A value of "0" means not followed, so the request inserts. Any other value
                // deletes.
                String action;
                if(userListItem.isFollow.equals("0"))
                    action = "insert";
                else
                    action = "delete";

                // If setFollow throws, result stays null, and onPostExecute treats it as a
                // failure.
                result = dbFunctions.setFollow(action, Constants.myUserInfo.getUserID(), userListItem.ID);
                // Newlines are stripped, so a reply of "1\n" becomes "1" before it is stored as
                // isFollow.
                if(!result.equals("error"))
                    result = result.replace("\n", "");
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request (no reply, an empty one or "error") leaves the row's follow state
            // as it was and says so.
            if (result == null || result.equals("") || result.equals("error")) {
                if (isAdded())
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }
            // The server's reply becomes the new follow state. "0" shows Follow; anything else
            // shows Unfollow.
            userListItem.isFollow = result;
            userAdapter.notifyDataSetChanged();
            // A notice is sent only when the reply is "1", that is, after a new follow, not after
            // an unfollow.
            if(result.trim().equals("1"))   //isfollow
                sendFollowNotify(userListItem.ID);
        }
    }

    /**
     * Binds each UserListItem to a list_item_follow row: avatar, name and a follow button whose
     * click and visibility depend on Firebase block data.
     */
    public class UserAdapter extends ArrayAdapter<UserListItem> {

        public UserAdapter(Context context, ArrayList<UserListItem> userListItems) {
            super(context, 0, userListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final UserListItem userListItem = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_follow, parent, false);
            }

            TextView txtUsername = convertView.findViewById(R.id.txt_username);
            ImageView imgUser = convertView.findViewById(R.id.img_user);
            final Button btnFollow = convertView.findViewById(R.id.button_follow);

            // A missing or empty image is replaced with the fixed string and written back into the
            // item, so later binds skip this branch.
            if (userListItem.image == null || userListItem.image.equals(""))
                userListItem.image = "imagePath";

            Glide.with(getActivity()).load(userListItem.image).into(imgUser);

            txtUsername.setText(userListItem.userName);

            // The label mirrors isFollow. It is refreshed on every bind, because rows are reused.
            if(userListItem.isFollow.equals("0"))
                btnFollow.setText(R.string.follow);
            else
                btnFollow.setText(R.string.unfollow);

            btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads block/<me>/<them> once before any change. Any value there shows a
                    // warning instead of sending the follow request. A cancelled read does
                    // nothing.
                    mBlockDatabase.child(AMLFunctions.getFirebaseID()).child(userListItem.firebaseID).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot.getValue() != null){
                                Toast.makeText(getContext(), getResources().getString(R.string.follow_warning), Toast.LENGTH_SHORT).show();
                            }
                            else{
                                new SetFollowTask(userListItem).execute("");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            });

            // The current user's own row never shows a follow button.
            if(userListItem.ID.equals(Constants.myUserInfo.getUserID()))
                btnFollow.setVisibility(View.GONE);

            // A reused row first drops the block listener it added for the user it showed before,
            // so that listener no longer sets this row's button.
            Object[] blockWatch = (Object[]) convertView.getTag();
            if (blockWatch != null)
                ((DatabaseReference) blockWatch[0]).removeEventListener((ValueEventListener) blockWatch[1]);
            // Clearing the tag means a row bound to the current user holds no stale
            // reference/listener pair.
            convertView.setTag(null);

            if(userListItem.ID.equals(Constants.myUserInfo.getUserID()))
                btnFollow.setVisibility(View.GONE);
            else {
                // This is the reverse path, block/<them>/<me>. If this user has blocked the
                // current user, the button is hidden. The listener keeps firing on later changes,
                // not only once, until the row is bound again.
                DatabaseReference blockRef = mBlockDatabase.child(userListItem.firebaseID).child(AMLFunctions.getFirebaseID());
                // The tag keeps the reference at index 0 and the listener that
                // addValueEventListener returned at index 1. This is the pair the next bind
                // removes.
                convertView.setTag(new Object[]{blockRef, blockRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            btnFollow.setVisibility(View.GONE);
                        } else {
                            btnFollow.setVisibility(View.VISIBLE);
                        }
                    }

                    // On a cancelled listener, the button keeps whatever visibility it last had.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                })});
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
