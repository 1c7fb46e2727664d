/*
 * Shows a book's comments in a paged list, lets a signed-in user add one through a dialog, and
 * lets the owner of a comment delete it. onCreateView reads the book id and name from the fragment
 * arguments, sets up the adapter and a loading footer, and starts the first page load. The scroll
 * listener asks for the next page whenever the list comes to rest at its bottom. Each server call
 * runs in an AsyncTask whose onPostExecute updates the shared adapter on the main thread:
 * getComments appends rows, setComment inserts a row at the top and deleteComment removes one. The
 * fields comment, author, clkPosition and lastFetched carry values from UI callbacks into those
 * tasks, so they must be set before a task is started.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.ListItems.CommentListItem;
import com.valtevik.kitapsozleri.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBookComments extends Fragment {

    View view;
    private Context context;
    private ListView lstMovieComments;
    private String movieID;
    private ArrayList<CommentListItem> arrayOfComments;
    private CommentsAdapter commentsAdapter;
    /**
     * Offset passed as "from" to the next getComments call. It starts at 0 and grows by 10 after
     * each request, because each request asks for 11 rows but shows at most 10 of them.
     */
    private int lastFetched;
    private View footer;
    /**
     * Set once a page comes back with fewer rows than were asked for; after that the scroll
     * listener stops requesting pages.
     */
    private boolean isLast;
    private ImageView imgCommentAuthor;

    Bundle bundle;
    String bookName;
    /**
     * This device's ANDROID_ID. It is sent with every new comment and compared with a comment's
     * devID to decide whether an anonymous comment may be deleted here.
     */
    String devID;
    String myJSON;
    String comment;
    /**
     * List position of the delete button that was tapped last; deleteComment reads it when it
     * builds its task.
     */
    int clkPosition = 0;
    DBFunctions dbFunctions = new DBFunctions();

    /**
     * Name typed in the comment dialog. It stays empty when the dialog does not show the name
     * field.
     */
    String author = "";
    String deleteComid = "";

    ActionBar actionBar;
    AppCompatActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        AMLFunctions.showInterstitialAd(getActivity());
        AMLFunctions.firebasePage(context, getActivity(), "BookComments");
        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();
        view = inflater.inflate(R.layout.fragment_book_comments, container, false);
        bundle = this.getArguments();

        if (bundle != null) {
            bookName = bundle.getString("BOOK_NAME", "");
            movieID =bundle.getString("BOOK_ID", "");
        }
        lstMovieComments = view.findViewById(R.id.lstMovieComments);
        // The adapter owns this local list; the arrayOfComments field is a different list.
        ArrayList<CommentListItem> arrayOfComments = new ArrayList<CommentListItem>();
        commentsAdapter = new FragmentBookComments.CommentsAdapter(context,arrayOfComments);
        lstMovieComments.setAdapter(commentsAdapter);

        LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated without a parent and added as a non-selectable footer. It stays
        // visible until the last page arrives or the first page fits on screen.
        footer = inflater1.inflate(R.layout.footer_main, null);
        lstMovieComments.addFooterView(footer, null, false);

        devID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        RelativeLayout lyt_add_comment = view.findViewById(R.id.lyt_add_comment);
        lyt_add_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a user with a non-empty user ID gets the dialog; the rest see a toast
                // asking them to sign in.
                if (Constants.myUserInfo.getUserID().equals("")) {
                    Toast.makeText(context, getResources().getString(R.string.sign_to_comment), Toast.LENGTH_SHORT).show();
                } else {
                    showCommentDialog();
                }
            }
        });

        // Get Comments
        isLast=false;
        // Worked example: from=0 and count=11 ask for rows 0..10, rows 0..9 are shown, and
        // lastFetched becomes 10, so the next call asks for rows 10..20. The 11th row only signals
        // that more exist; it is shown as the first row of the next page. The offset is advanced
        // right away, before the reply arrives.
        getComments(lastFetched,11, true);
        lastFetched+=11-1;

        // Load the next page when scrolled to the bottom
        lstMovieComments.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // getCount includes the footer, so this holds when the scroll settles with the
                    // footer, or the last row when the footer is gone, in view.
                    if(lstMovieComments.getLastVisiblePosition() >= lstMovieComments.getCount() - 1) {
                        if(!isLast) {
                            getComments(lastFetched, 11, false);
                            lastFetched+=11-1;
                        }
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        return view;
    }

    /**
     * Show comment dialog.
     */
    private void showCommentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Dialog content is built in code
        LinearLayout lLayout = new LinearLayout(context);
        lLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        lp.setMargins(30, 20, 30, 0);

        final EditText editName = new EditText(context);
        final EditText editComment = new EditText(context);

        TextView nametx = new TextView(context);
        // The name field is shown only when no user is signed in. Otherwise editName is never
        // attached, so author is read back as "".
        if (Constants.myUserInfo.getUserID().equals("")) {
            nametx.setText(getResources().getString(R.string.name));
            lLayout.addView(nametx, lp);
            lLayout.addView(editName, lp);
        }

        TextView comtx = new TextView(context);
        comtx.setText(getResources().getString(R.string.comment));
        lLayout.addView(comtx, lp);
        lLayout.addView(editComment, lp);

        builder.setView(lLayout);

        builder.setPositiveButton(getResources().getString(R.string.add), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The trimmed text is stored in fields that the task in setComment reads. An empty
                // comment is not checked for here.
                author = editName.getText().toString().trim();
                comment = editComment.getText().toString().trim();
                setComment();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Sends the comment and adds it to the top of the list.
     */
    public void setComment(){
        class GetDataJSON extends AsyncTask<String, Void, String> {
            public GetDataJSON() {
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread and reads the comment and author fields as they are at
                // this moment.
                return dbFunctions.setComment(devID,movieID,comment,author,Constants.myUserInfo.getUserID());
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON=result;
                // The reply counts as a failure when it contains "error" or is empty. In every
                // other case the whole body, with newlines removed, becomes the new comment's ID.
                if (myJSON.contains("error") || myJSON.isEmpty()){
                    // The comment was not stored (an empty reply is a failed request).
                    if (isAdded())
                        Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                else {
                    myJSON= myJSON.replace("\n", "");

                    // For example, a reply of "42\n" gives the ID "42".
                    String commentID= myJSON;
                    String commentDate;
                    Calendar c = Calendar.getInstance();
                    // The timestamp comes from the device clock in its default time zone, not from
                    // the server. It uses the same pattern the list shows for the loaded comments.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    commentDate = df.format(c.getTime());

                    // The comment is inserted at position 0 so it appears first. author is the
                    // typed name, and getView falls back to the username when it is empty.
                    commentsAdapter.insert( new CommentListItem(commentID, commentDate, comment, author, devID, movieID, Constants.myUserInfo.getUserID(), Constants.myUserInfo.getUserName(), Constants.myUserInfo.getProfileImageURL(), AMLFunctions.getFirebaseID()),0);
                    commentsAdapter.notifyDataSetChanged();
                }
            }
        }

        new GetDataJSON().execute();
    }

    /** Fetches a page of comments and appends them to the list **/
    public void getComments(final int from, final int count, final boolean firstTry){
        class GetDataJSON extends AsyncTask<String, Void, String> {
            public GetDataJSON() {
            }

            @Override
            protected String doInBackground(String... params) {
                // Blocking request for up to count rows of this book, starting at row from.
                return dbFunctions.getComments(movieID, from, count);
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON=result;

                try {
                    // The reply must be an object holding a "comments" array. Any other reply ends
                    // in the catch, which leaves the list, the footer and isLast unchanged.
                    JSONObject jsonObj = new JSONObject(myJSON);

                    JSONArray comments = jsonObj.getJSONArray("comments");
                    arrayOfComments = new ArrayList<CommentListItem>();

                    int loopTill = comments.length();
                    // With count 11, a reply of 11 rows shows 10 and keeps paging. A reply of 7
                    // shows all 7, sets isLast and hides the footer. A reply of exactly 10 is also
                    // treated as the last page.
                    if (loopTill==count) { //there's more
                        loopTill=count-1;
                    }
                    else { //there's no more
                        isLast=true;
                        footer.setVisibility(View.GONE);
                        loopTill = comments.length();
                    }

                    for (int i = 0; i < loopTill; i++) {
                        String ID = comments.getJSONObject(i).getString("ID");
                        String dateTime=comments.getJSONObject(i).getString("DateTime");
                        // This local variable hides the movieID field, so each row keeps the
                        // BookID from its own JSON object.
                        String movieID = comments.getJSONObject(i).getString("BookID");
                        String deviceID = comments.getJSONObject(i).getString("DeviceID");
                        String comment = comments.getJSONObject(i).getString("Comment");
                        String author= comments.getJSONObject(i).getString("Author");
                        String userID= comments.getJSONObject(i).getString("UserID");
                        String username= comments.getJSONObject(i).getString("Username");
                        String imageURL= comments.getJSONObject(i).getString("Image");
                        String firebaseID= comments.getJSONObject(i).getString("FirebaseID");

                        // add appends the row after those already loaded, so pages build up in the
                        // order they arrive.
                        commentsAdapter.add(new CommentListItem(ID,dateTime,comment,author, deviceID,movieID,userID,username,imageURL,firebaseID));
                    }

                    // Only after the first page: if all rows fit on screen, the footer is already
                    // visible and would never be scrolled to, so it is hidden.
                    if (firstTry) {
                        if (lstMovieComments.getLastVisiblePosition() >= lstMovieComments.getCount() - 1) {
                            footer.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        new GetDataJSON().execute();
    }

    /** Delete Comments **/
    public void deleteComment(){
        class GetDataJSON extends AsyncTask<String, Void, String> {
            // The comment is taken when the task is made, on the main thread, so a later tap or a
            // new comment on top does not change which one is deleted and removed.
            final CommentListItem item = commentsAdapter.getItem(clkPosition);

            public GetDataJSON() {
            }

            @Override
            protected String doInBackground(String... params) {
                // Blocking request that deletes the comment by the ID captured when the task was
                // built.
                return dbFunctions.deleteComment(item.ID);
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON=result;
                // Success is any reply containing "ok". Any other reply leaves the row in place
                // and shows nothing. The row is removed by object, not by position.
                if (myJSON.contains("ok")) {
                    commentsAdapter.remove(item);
                    commentsAdapter.notifyDataSetChanged();
                    // context, not the fragment, gives the text: the user may have left the screen.
                    Toast.makeText(context, context.getResources().getString(R.string.comment_delete), Toast.LENGTH_LONG).show();
                }
            }
        }

        new GetDataJSON().execute();
    }


    /**
     * Binds each CommentListItem to a list_item_comment row and wires that row's profile and
     * delete taps.
     */
    public class CommentsAdapter extends ArrayAdapter<CommentListItem> {
        public CommentsAdapter(Context context, ArrayList<CommentListItem> movies) {
            super(context, 0, movies);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final CommentListItem commentListItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Rows are recycled, so every view state set below must be set in all branches.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_comment, parent, false);
            }
            // Lookup view for data population
            TextView txtComment = convertView.findViewById(R.id.txtComment);
            TextView txtAuthor = convertView.findViewById(R.id.txtAuthor);
            TextView txtDateTime= convertView.findViewById(R.id.txtDateTime);
            final ImageButton btnDelete= convertView.findViewById(R.id.btnDelete);


            final ImageView imgCommentAuthor = convertView.findViewById(R.id.img_comment_author);
            // A missing image comes as "" or the literal text "null"; both fall back to the
            // default user drawable.
            if (commentListItem.imageURL.equals("") || commentListItem.imageURL.equals("null")){
                Glide.with(getContext()).load(R.drawable.user).into(imgCommentAuthor);
            }else {
                Glide.with(getContext()).load(commentListItem.imageURL).into(imgCommentAuthor);
            }

            // Listeners are attached again on every bind so a recycled row opens the profile of
            // the item it now shows.
            imgCommentAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoUserProfile(getActivity(), context, commentListItem.userID, commentListItem.username, commentListItem.imageURL, commentListItem.firebaseID);
                }
            });


            txtAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AMLFunctions.gotoUserProfile(getActivity(), context, commentListItem.userID, commentListItem.username, commentListItem.imageURL, commentListItem.firebaseID);
                }
            });



            //to delete a comment
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row root is taken as the button's grandparent, which ties this code to
                    // the nesting in list_item_comment. The list has no header views, so the
                    // ListView position equals the adapter index that deleteComment reads.
                    clkPosition = lstMovieComments.getPositionForView((View)v.getParent().getParent());
                    // Asks for confirmation first; the negative button has no listener and only
                    // closes the dialog.
                    new AlertDialog.Builder(getContext())
                            .setMessage(getResources().getString(R.string.delete_comment))
                            .setNegativeButton("Hayır", null)
                            .setPositiveButton("Evet", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteComment();
                                }
                            })
                            .show();
                }
            });

            // Populate the data into the template view using the data object
            txtComment.setText(commentListItem.comment);
            // The name typed when the comment was written wins; an empty one falls back to the
            // account username.
            if (!commentListItem.author.equals(""))
                txtAuthor.setText(commentListItem.author);
            else
                txtAuthor.setText(commentListItem.username);
            txtDateTime.setText(commentListItem.dateTime);

            // A userID of "0" marks an anonymous comment, which may be deleted only from the
            // device that wrote it. Otherwise the comment's userID must match the signed-in user.
            // Both branches set the visibility because rows are recycled.
            if (commentListItem.userID.equals("0")){
                if (commentListItem.devID.equals(devID))
                    btnDelete.setVisibility(View.VISIBLE);
                else
                    btnDelete.setVisibility(View.GONE);
            }
            else{
                if (commentListItem.userID.equals(Constants.myUserInfo.getUserID())) {
                    btnDelete.setVisibility(View.VISIBLE);
                }
                else
                    btnDelete.setVisibility(View.GONE);
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Set title
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // The title joins the book name and the comments label. Setting it again on each resume
        // restores it after returning from another screen.
        actionBar.setTitle(bookName+" "+getResources().getString(R.string.comments));

        actionBar.show();
    }
}
