/*
 * Lists users whose posts are hidden and loads more as the list reaches its end. getUsers fetches
 * the next page starting at the adapter's current row count and appends it. The loading and isLast
 * flags keep onScroll from asking twice or past the last page. Each row's button calls showPosts,
 * which removes the row only after a reply without an error.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.ListItems.UserListItem;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users whose posts I hid (setBlock type "1"), in pages of 10. "Show posts" undoes the hiding with
 * operation "0" and takes the user off the list.
 */
public class FragmentUsersPostsBlocked extends Fragment {

    Context context;
    View view;
    ListView listViewUsers;
    UserAdapter userAdapter;
    DBFunctions dbFunctions = new DBFunctions();
    /**
     * True while a page request is out; it is cleared once a reply has been parsed.
     */
    private boolean loading = false;
    /**
     * Set when a page returns fewer than 10 users, for example 7, which ends paging.
     */
    private boolean isLast = false;

    public FragmentUsersPostsBlocked() {
        // Needed so onCreateOptionsMenu is called and can clear the host's menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        view = inflater.inflate(R.layout.fragment_users_posts_blocked, container, false);
        listViewUsers = view.findViewById(R.id.list_users);
        userAdapter = new UserAdapter(context, new ArrayList<UserListItem>());
        listViewUsers.setAdapter(userAdapter);
        listViewUsers.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is asked for once the last row shows and the last page was full.
                if (!loading && !isLast && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
                    getUsers();
            }
        });
        // First page, at offset 0 because the adapter starts empty.
        getUsers();

        return view;
    }

    public void getUsers() {
        loading = true;
        // The offset is the number of rows already shown. After two full pages it is 20, so the
        // next request starts at 20.
        final int from = userAdapter.getCount();
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                // The page size of 10 here must match the isLast test below.
                return dbFunctions.getPostsBlockedUsers(from, 10, Constants.myUserInfo.getUserID());
            }

            @Override
            protected void onPostExecute(String result) {
                // The spinner is hidden after any reply, whatever the reply holds.
                view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                try {
                    JSONArray jArray = new JSONObject(result).getJSONArray("users");
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject user = jArray.getJSONObject(i);
                        // Each user needs ID, Username and Image strings. A missing key stops the
                        // loop there, but rows added before it remain.
                        userAdapter.add(new UserListItem(user.getString("ID"), user.getString("Username"), user.getString("Image")));
                    }
                    isLast = jArray.length() < 10;
                    loading = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        new GetDataJSON().execute();
    }

    private void showPosts(final UserListItem userListItem) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.setBlock(Constants.myUserInfo.getUserID(), userListItem.ID, "0", "1");
            }

            @Override
            protected void onPostExecute(String result) {
                // As with hiding, any reply without "error" counts as done.
                if (!result.contains("error")) {
                    // Removing a row also lowers the offset of the next page request by one.
                    userAdapter.remove(userListItem);
                    Toast.makeText(context, getString(R.string.posts_blocked_shown), Toast.LENGTH_LONG).show();
                }
            }
        }
        new GetDataJSON().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.label_hidden_posts_users);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the items the host put in the menu, so this screen shows none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public class UserAdapter extends ArrayAdapter<UserListItem> {

        public UserAdapter(Context context, ArrayList<UserListItem> userListItems) {
            super(context, 0, userListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final UserListItem userListItem = getItem(position);
            // Rows are recycled, so every field and the click listener are set again below for the
            // row's new user.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_follow, parent, false);
            }

            TextView txtUsername = convertView.findViewById(R.id.txt_username);
            ImageView imgUser = convertView.findViewById(R.id.img_user);
            Button btnShow = convertView.findViewById(R.id.button_follow);

            // Glide loads are tied to the fragment's activity.
            Glide.with(getActivity()).load(userListItem.image).placeholder(R.drawable.nouser).into(imgUser);
            txtUsername.setText(userListItem.userName);
            btnShow.setText(R.string.posts_blocked_show);
            btnShow.setOnClickListener(v -> showPosts(userListItem));

            return convertView;
        }
    }
}
