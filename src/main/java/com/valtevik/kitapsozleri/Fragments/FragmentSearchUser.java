/*
 * Searches users by a text and lists them with paged loading, a follow button per row and follow
 * notifications. The search text comes from the fragment arguments or from a SearchView in the
 * action bar. getResult fetches one page in the background, and its reply either builds a fresh
 * adapter for the first page or appends to the existing one. Scrolling to the footer asks for the
 * next page until a short page sets isLast. Each row keeps a live Firebase listener on a block
 * entry that shows or hides its follow button, and a click runs SetFollowTask, which updates the
 * row and, on a new follow, calls sendFollowNotify.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchUser extends Fragment {
    View view;
    String searchText;
    String myJSON;
    DBFunctions dbFunctions = new DBFunctions();
    Bundle bundle;
    /**
     * Set once a page returns fewer items than were asked for, and it stops further paging until a
     * submitted query clears it.
     */
    private boolean isLast;
    private ArrayList<UserListItem> arrayOfSearchResult;
    View header;
    UserAdapter adapter;
    AMLFunctions amlFunctions;
    SearchView searchView;
    private DatabaseReference mBlockDatabase;
    private ListView listResult;
    private TextView txtNoResult;
    private RelativeLayout layoutNoResult;
    private View footer;
    /**
     * Offset sent with the next page request. It moves on by 10 when a request is sent, not when
     * its reply arrives.
     */
    private int lastFetched = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bundle = getArguments();
        if(bundle != null)
            searchText = bundle.getString("SEARCH_TEXT", "");
        // Entries under this node are addressed as child(firstID).child(secondID), and rows read
        // it in both orders.
        mBlockDatabase = FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_BLOCK);
        mBlockDatabase.keepSynced(false);
        // Reset so a recreated view starts paging from the first result again.
        lastFetched = 0;
        amlFunctions = new AMLFunctions();
        view = inflater.inflate(R.layout.fragment_search_results, container, false);
        listResult = view.findViewById(R.id.resultListView);

        layoutNoResult = view.findViewById(R.id.panel_no_search_result);
        txtNoResult = view.findViewById(R.id.textview_no_search_result);
        footer = getActivity().getLayoutInflater().inflate(R.layout.footer_main,null);
        // The footer is added as a non-selectable item and is counted in getCount, so the idle
        // check below fires when the footer itself comes into view.
        listResult.addFooterView(footer, null, false);
        layoutNoResult.setVisibility(View.GONE);
        listResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added, so the clicked list position is also the adapter
                // position.
                UserListItem userListItem = adapter.getItem(position);
                AMLFunctions.gotoUserProfile(getActivity(),getContext(), userListItem.ID, userListItem.userName, userListItem.image, userListItem.firebaseID);             }
        });
        listResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (listResult.getLastVisiblePosition() >= listResult.getCount() - 1) {
                        if(!isLast) {
                            // Asks for 11 to show 10, because the extra item only tells whether
                            // another page exists. For example, from offset 0 with a full reply,
                            // 10 rows are shown and the next request starts at 10, which is the
                            // item that was held back.
                            getResult(lastFetched, 11, false);
                            lastFetched += 11 - 1;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Only a non-empty argument starts a search at once. Otherwise the list stays empty until
        // a query is submitted from the menu.
        if(!searchText.equals(""))
        {
            view.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
            isLast = false;
            getResult(lastFetched, 11, true);
            lastFetched += 11 - 1;
        }
        return view;
    }

    public void getResult(int lastIndex, int itemQty, boolean fromFirst)
    {
        // Holds the page bounds. count is overwritten in onPostExecute with the number of rows
        // actually shown.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from, count;
            public GetDataJSON(int lastIndex, int itemQty)
            {
                from = lastIndex;
                count = itemQty;
            }
            @Override
            protected String doInBackground(String... strings) {
                return dbFunctions.getSearchResults(searchText,from, count, "3");
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;
                // The reply can arrive after the fragment is detached, and then nothing is
                // touched, since getResources throws when the fragment is not attached.
                if(!isAdded())return;
                if (myJSON != null && ! myJSON.equals("")) {
                    JSONArray arrayResults = null;
                    try {
                        arrayResults = new JSONObject(myJSON).getJSONArray("users");
                        arrayOfSearchResult = new ArrayList<UserListItem>();

                        // Only the first page of a query replaces the adapter and decides the
                        // no-result panel. Later pages append to whatever adapter is already set.
                        if(fromFirst)
                        {
                            if (arrayResults.length() == 0) {
                                layoutNoResult.setVisibility(View.VISIBLE);
                                txtNoResult.setText("\"" + searchText + "\" " + getResources().getString(R.string.search_no_user));
                                AMLFunctions.firebaseEvent(getContext(), "search_not_found_user", "search_text", searchText);
                            } else
                                layoutNoResult.setVisibility(View.GONE);
                            adapter = new UserAdapter(getContext(), arrayOfSearchResult);
                            listResult.setAdapter(adapter);
                        }

                        // A full reply drops its last item as the look-ahead. A short one is the
                        // final page, so all of it is shown and the footer is hidden. For example,
                        // asking for 11 and getting 4 shows 4 rows and sets isLast.
                        if(arrayResults.length() == count)
                            count = count - 1;
                        else {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                            count = arrayResults.length();
                        }
                        for (int i = 0; i < count; i++) {
                            // Each field is read with getString, so a missing key throws and lands
                            // in the catch below, and rows added before it stay in the list.
                            String ID = arrayResults.getJSONObject(i).getString("ID");
                            String userName = arrayResults.getJSONObject(i).getString("Username");
                            String image = arrayResults.getJSONObject(i).getString("Image");
                            String isFollow = arrayResults.getJSONObject(i).getString("isFollow");
                            String firebaseID = arrayResults.getJSONObject(i).getString("FirebaseID");

                            UserListItem newItem = new UserListItem(ID, userName, image, isFollow, firebaseID);
                            adapter.add(newItem);
                        }
                        view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    } catch (JSONException e) {
                        // A malformed reply also ends the loading, and says so.
                        e.printStackTrace();
                        view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        Toast.makeText(getContext(), getString(R.string.null_json), Toast.LENGTH_LONG).show();
                    }
                }
                else
                    layoutNoResult.setVisibility(View.VISIBLE);
            }
        }
        // The task reads fromFirst from the enclosing call and reads searchText only when it runs
        // in the background.
        new GetDataJSON(lastIndex, itemQty).execute();
    }

    public void sendFollowNotify(String userID)
    {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            String userID;
            public GetDataJSON(String userID)
            {
                this.userID = userID;
            }
            @Override
            protected String doInBackground(String... strings) {
                // The message is the current user's name followed by the follow_notify text, with
                // the app name as the other argument. The reply is ignored.
                return dbFunctions.sendFollowNotify(userID, Constants.myUserInfo.getUserName() +
                        getResources().getString(R.string.follow_notify),getResources().getString(R.string.app_name));
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }
        new GetDataJSON(userID).execute();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // A new SearchView is built on every press of the search item and set as its action
            // view, then opened and focused straight away.
            searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());
            MenuItemCompat.setActionView(item, searchView);
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A new query starts again from offset 0 with paging open again, and drops the
                    // old adapter before the first page arrives.
                    lastFetched = 0;
                    isLast = false;
                    footer.setVisibility(View.VISIBLE);
                    listResult.setAdapter(null);
                    searchText = query;
                    onResume();
                    getResult(lastFetched, 11,true);
                    lastFetched += 11 - 1;
                    // Returning false leaves the SearchView's own submit handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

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
    @Override
    public void onResume() {
        super.onResume();
    }

    public class UserAdapter extends ArrayAdapter<UserListItem> {
        public UserAdapter(Context context, ArrayList<UserListItem> result) {
            super(context, 0, result);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final UserListItem userListItem = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_follow, parent, false);
            }
            TextView txtUsername = convertView.findViewById(R.id.txt_username);
            ImageView imgUser = convertView.findViewById(R.id.img_user);
            final Button btnFollow = convertView.findViewById(R.id.button_follow);
            // A null or empty image is replaced by the literal "imagePath" and written back into
            // the item, so later binds see the replacement.
            if(userListItem.image == null || userListItem.image.equals(""))
                userListItem.image = "imagePath";
            Glide.with(getActivity()).load(userListItem.image).into(imgUser);
            txtUsername.setText(userListItem.userName);
            // Any isFollow value other than "0" shows the unfollow label. SetFollowTask stores the
            // server reply in this field.
            if(userListItem.isFollow.equals("0"))
                btnFollow.setText(R.string.follow);
            else
                btnFollow.setText(R.string.unfollow);
            // The button stays hidden until the block listener below reports.
            btnFollow.setVisibility(View.GONE);
            btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On click, the block entry is read once with the current user's ID first, the
                    // reverse of the listener's order. If it exists, a warning is shown instead of
                    // changing the follow.
                    mBlockDatabase.child(AMLFunctions.getFirebaseID()).child(userListItem.firebaseID).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot.getValue() != null)
                                Toast.makeText(getContext(), getResources().getString(R.string.follow_warning), Toast.LENGTH_SHORT).show();
                            else
                                new SetFollowTask(userListItem).execute("");
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }

            });
            // A reused row stops following the block entry of the user it showed before.
            Object[] followed = (Object[]) convertView.getTag();
            if (followed != null)
                ((DatabaseReference) followed[0]).removeEventListener((ValueEventListener) followed[1]);
            // Cleared so a row bound to the current user, which gets no listener, carries no old
            // pair.
            convertView.setTag(null);
            if(Constants.myUserInfo.getUserID() != "" && !userListItem.ID.equals(Constants.myUserInfo.getUserID()))
            {
                // This listener stays attached while the row shows this user, so the button's
                // visibility follows changes to the block entry. The row keeps the entry and the
                // listener in its tag.
                DatabaseReference blockEntry = mBlockDatabase.child(userListItem.firebaseID).child(AMLFunctions.getFirebaseID());
                // addValueEventListener returns the listener it was given, and that listener is
                // what the removal above needs.
                convertView.setTag(new Object[] {blockEntry, blockEntry.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(dataSnapshot.getValue() != null)
                            btnFollow.setVisibility(View.GONE);
                        else
                            btnFollow.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                })});
            }
            else
                btnFollow.setVisibility(View.GONE);
            return convertView;
        }
    }
    /**
     * Sends insert or delete for the row's user depending on its current isFollow, and stores the
     * cleaned reply as the new follow state.
     */
    private class SetFollowTask extends AsyncTask<String, Void, String> {
        UserListItem userListItem;
        String result;
        public SetFollowTask(UserListItem userListItem)
        {
            this.userListItem = userListItem;
        }
        @Override
        protected String doInBackground(String...arg0) {
            try{
                String operation = "";
                if(userListItem.isFollow.equals("0"))
                    operation = "insert";
                else
                    operation = "delete";
                result = dbFunctions.setFollow(operation, Constants.myUserInfo.getUserID(), userListItem.ID);
                // Newlines are stripped so the reply compares as "0" or "1". A null reply throws
                // here, is caught below, and the task returns null.
                if(!result.equals("error"))
                    result = result.replace("\n", "");
            } catch(Exception exc){
                Log.e("Error", String.valueOf(exc.getMessage()));
                exc.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String isFollow){
            // A failed request (no reply, an empty one or "error") leaves the follow state as it
            // was and says so.
            if (isFollow == null || isFollow.trim().equals("") || isFollow.equals("error")) {
                if (isAdded())
                    Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }
            // The reply becomes the stored state, and the redraw swaps the button label.
            userListItem.isFollow = isFollow;
            adapter.notifyDataSetChanged();
            // Only a reply of "1", which means a new follow, sends a notification.
            if(isFollow.trim().equals("1"))
                sendFollowNotify(userListItem.ID);
        }
    }
}
