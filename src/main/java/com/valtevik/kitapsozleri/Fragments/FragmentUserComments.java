/*
 * Lists the comments one user has left on books. The user's ID and name arrive as fragment
 * arguments; a background request fetches the comments, and each one is added to an ArrayAdapter
 * behind a ListView before the loading panel is hidden. Tapping a row stacks FragmentBookComments
 * for that book on the container, and tapping a poster opens the book through
 * AMLFunctions.gotoBook.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.ListItems.UserCommentListItem;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentUserComments extends Fragment {

    /**
     * Holds the raw text of the last comments response.
     */
    String myJSON = "";
    String userID, userName, userImage;
    Context context;
    ActionBar actionBar;
    AppCompatActivity activity;
    RelativeLayout lytLoading;
    ListView lstComments;
    Bundle bundle;
    ArrayList<UserCommentListItem> arrayOfComments;
    DBFunctions dbFunctions = new DBFunctions();
    private CommentsAdapter commentsAdapter;
    View view;
    private Tracker mTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // RECEIVE BUNDLE
        bundle = this.getArguments();
        // Without arguments, userID and userName stay null, and they are still used for the
        // request and the title.
        if (bundle != null) // Receive user data
        {
            userID = bundle.getString("USER_ID", "");
            userName = bundle.getString("USER_NAME", "");
            userImage = bundle.getString("USER_IMAGE", "");
        }

        context = getContext();

        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();

        AMLFunctions.showInterstitialAd(getActivity());
        AMLFunctions.firebasePage(context, getActivity(), "UserComments");

        view = inflater.inflate(R.layout.fragment_user_comments, container, false);

        // INITIALIZE ADAPTER
        ArrayList<UserCommentListItem> arrayOfComments = new ArrayList<UserCommentListItem>();
        lstComments = view.findViewById(R.id.listView_comments);
        commentsAdapter = new CommentsAdapter(context, arrayOfComments);
        lytLoading = view.findViewById(R.id.loadingPanel);
        lstComments.setAdapter(commentsAdapter);

        lstComments.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                UserCommentListItem bc = commentsAdapter.getItem(i);
                FragmentBookComments fragment = new FragmentBookComments();
                Bundle bundle= new Bundle();
                bundle.putString("BOOK_ID", bc.BookID);
                bundle.putString("BOOK_NAME", bc.Name);
                fragment.setArguments(bundle);
                // The book fragment is added on top rather than replacing this one, so Back
                // returns here. commitAllowingStateLoss lets the commit go through even after the
                // activity has saved its state.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "comments").addToBackStack("comment").commitAllowingStateLoss();

            }
        });

        getComments();

        return view;
    }

    public void getComments() {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                // Blocking call made on the AsyncTask's background thread.
                return dbFunctions.getUserComments(userID);
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;
                JSONObject json;
                try {
                    json = new JSONObject(myJSON);
                    JSONArray jarray = json.getJSONArray("comments");
                    arrayOfComments = new ArrayList<UserCommentListItem>();

                    for (int i = 0; jarray.length() > i; i++) {
                        String bookID = jarray.getJSONObject(i).getString("BookID");
                        String bookName = jarray.getJSONObject(i).getString("Name");
                        String commentText = jarray.getJSONObject(i).getString("Comment");

                        // Add the comment to the adapter
                        commentsAdapter.add(new UserCommentListItem(bookID, commentText, bookName));
                    }

                    // Reached after a successful parse; a JSON error hides the loading panel below
                    // and tells the user.
                    lytLoading.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    lytLoading.setVisibility(View.GONE);
                    // The response can arrive after the fragment has been detached, and getString
                    // needs an attached fragment, so the toast is only shown while it is attached.
                    if (isAdded()) {
                        Toast.makeText(context, getString(R.string.null_json), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        new GetDataJSON().execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // ACTION BAR
        actionBar.setTitle(userName + " " + getResources().getString(R.string.comments));
        actionBar.show();
    }

    public class CommentsAdapter extends ArrayAdapter<UserCommentListItem> {
        //---Comments adapter constructor---//
        public CommentsAdapter(Context context, ArrayList<UserCommentListItem> users) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // Get the data item for this position
            final UserCommentListItem commentListItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A recycled row view is reused as it is, and only its contents are rebound below.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_user_comments, parent, false);
            }
            //---Defining objects on list_item_user_comments---//
            TextView txtComment = convertView.findViewById(R.id.txt_comment);
            ImageView imgPoster = convertView.findViewById(R.id.img_poster);
            TextView txtName = convertView.findViewById(R.id.txt_name);

            // Populate the data into the template view using the data object
            txtComment.setText(commentListItem.Comment);
            txtName.setText(commentListItem.Name);
            // The poster URL is the poster folder plus the book ID and ".jpg"; for example, book
            // ID "42" loads POSTER_FOLDER_URL + "42.jpg".
            Glide.with(context).load(Constants.POSTER_FOLDER_URL + commentListItem.BookID + ".jpg").into(imgPoster);

            // The listener is set again on every bind, so a recycled row opens the book it
            // currently shows.
            imgPoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoBook(getActivity(), commentListItem.BookID);
                }
            });

            // Return the completed view to render on screen
            return convertView;
        }
    }

}
