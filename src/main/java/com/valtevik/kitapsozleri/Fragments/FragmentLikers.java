/*
 * Shows the users who liked one object, chosen by the OBJECT_ID, OBJECT_TYPE and LIKE_COUNT
 * arguments, and loads them in pages. onCreateView resets paging and requests the first page. A
 * scroll listener asks for the next page when the list comes to rest at its end. getResult's task
 * fetches a page through DBFunctions.getLikers. In onPostExecute it appends the parsed LikerItem
 * rows to arrayOfLikers and refreshes LikerAdapter. On a short page it sets isLast and shows how
 * many likers remain. lastFetched, isLast, arrayOfLikers and adapter are shared between the scroll
 * listener and the tasks.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.ListItems.LikerItem;
import com.valtevik.kitapsozleri.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLikers extends Fragment {


    View view;
    ActionBar actionBar;
    AppCompatActivity activity;
    private String myJSON;
    LikerAdapter adapter;
    private ArrayList<LikerItem> arrayOfLikers;
    private Context context;
    private ListView listViewLikers;
    private View footer;
    private ProgressBar pbFooter;
    private TextView txtFooter;
    /**
     * The offset sent with the next page request. It advances by howMany minus 1 as soon as a
     * request is started, not when the reply arrives.
     */
    private int lastFetched = 0;
    /**
     * Each request asks for one row more than is shown. A full reply of 21 means more rows exist,
     * and only 20 are added.
     */
    private final int howMany = 21;
    private DBFunctions dbFunctions = new DBFunctions();
    /**
     * Set once a reply comes back shorter than howMany. The scroll listener then stops requesting.
     */
    private boolean isLast;
    String likeCount, objectType, objectID;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null){
            objectID = getArguments().getString("OBJECT_ID", "");
            // Missing keys default to an empty objectID and "0" for both the like count and the
            // type.
            likeCount = getArguments().getString("LIKE_COUNT", "0");
            objectType = getArguments().getString("OBJECT_TYPE", "0");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getContext();
        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();

        view = inflater.inflate(R.layout.fragment_likers, container, false);

        // Logs an analytics event carrying the object ID before the page view is recorded.
        AMLFunctions.firebaseEvent(context, "quote_liker_display", "quote_id", objectID);

        AMLFunctions.firebasePage(context, getActivity(), "QuoteLikers");

        getActivity().setTitle(R.string.quote_likers);

        listViewLikers = view.findViewById(R.id.listViewLikers);

        // Reset because onCreateView runs again when the view is recreated. Paging restarts at
        // offset 0, with the end of the list not yet reached.
        lastFetched = 0;
        isLast = false;
        footer = inflater.inflate(R.layout.footer_liker, null);
        pbFooter = footer.findViewById(R.id.pbLiker);
        txtFooter = footer.findViewById(R.id.txtLiker);
        // The footer is not selectable. It holds the paging spinner and, at the end, the
        // remaining-likers text.
        listViewLikers.addFooterView(footer, null, false);

        getResult(lastFetched, howMany, true);
        // Example: the first request covers offset 0 with count 21, and lastFetched becomes 20.
        // Row 20, the extra 21st row, is therefore the first row of the next page.
        lastFetched = lastFetched + howMany - 1;

        listViewLikers.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires when scrolling stops with the last visible position at the final index.
                // getCount includes the footer, so the footer must be reached.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listViewLikers.getLastVisiblePosition() >= listViewLikers.getCount() - 1) {

                    if (!isLast) {
                        getResult(lastFetched, howMany, false);
                        lastFetched = lastFetched + howMany - 1;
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
     * firstTry is true only for the call from onCreateView. It forces a fresh list and adapter.
     */
    public void getResult(int from, int count, final boolean firstTry) {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from, count;

            public GetDataJSON(int from, int count) {
                this.from = from;
                this.count = count;
            }

            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.getLikers(objectType, objectID, from, count);
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;

                // A null or empty reply is dropped. The spinner stays and the already advanced
                // offset is not rolled back.
                if(result == null || result.equals(""))
                    return;

                try {
                    JSONObject jsonObj = new JSONObject(myJSON);
                    JSONArray jArray = jsonObj.getJSONArray("likers");

                    // Only the first request creates the list and adapter, or a later one when no
                    // earlier reply made them. Other pages append to the same list.
                    if (firstTry || adapter == null) {
                        arrayOfLikers = new ArrayList<LikerItem>();
                        adapter = new LikerAdapter(context, arrayOfLikers);
                        listViewLikers.setAdapter(adapter);
                    }

                    //JSON.length is equal to how many, go to next page, so you have extra result
                    int resultCount;
                    // Example: 21 rows back gives 20 shown and paging continues. 7 rows back means
                    // the last page, so all 7 are shown.
                    if (jArray.length() == count) {
                        resultCount = count - 1;
                    } else {
                        isLast = true;

                        // When the fragment is detached, the footer and its strings are not
                        // touched, and resultCount of 0 adds nothing.
                        if (isAdded()) {
                            pbFooter.setVisibility(View.GONE);

                            // Type "4" hides the spinner but shows no remaining-count text.
                            if(!"4".equals(objectType))
                            {
                                txtFooter.setVisibility(View.VISIBLE);
                                // Remaining = likeCount − (rows already shown + this page).
                                // Example: 50 likes, 20 shown and a last page of 7 gives 23. That
                                // number replaces "#" in the more_likers string.
                                int more = (Integer.parseInt(likeCount)) - (arrayOfLikers.size()+jArray.length());
                                txtFooter.setText(getString(R.string.more_likers).replace("#", String.valueOf(more)));
                            }
                            resultCount = jArray.length();
                        } else {
                            resultCount = 0;
                        }
                    }


                    for (int i = 0; i < resultCount; i++) {
                        String dateTime = jArray.getJSONObject(i).getString("DateTime");
                        String muserID = jArray.getJSONObject(i).getString("UserID");
                        String mobjectID = jArray.getJSONObject(i).getString("ObjectID");
                        String mfirebaseID = jArray.getJSONObject(i).getString("FirebaseID");
                        String mmail = jArray.getJSONObject(i).getString("Mail");
                        String musername = jArray.getJSONObject(i).getString("Username");
                        String mimage = jArray.getJSONObject(i).getString("Image");

                        LikerItem likerItem = new LikerItem(dateTime, muserID, mobjectID, mfirebaseID, mmail, musername, mimage);
                        arrayOfLikers.add(likerItem);

                    }

                    // One refresh after all rows of the page are appended, instead of one per row.
                    adapter.notifyDataSetChanged();

                    // Hides the full-screen loading panel after any page parses. After the first
                    // page, it is already gone.
                    view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        new GetDataJSON(from, count).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the action bar stored in onCreateView, so onResume relies on the view having been
        // created.
        actionBar.show();
    }

    /**
     * Binds each LikerItem to a list_item_liker row with avatar and name. Tapping the user area
     * opens that user's profile.
     */
    public class LikerAdapter extends ArrayAdapter<LikerItem> {

        public LikerAdapter(Context context, ArrayList<LikerItem> favoriteItems) {
            super(context, 0, favoriteItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final LikerItem likerItem = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_liker, parent, false);
            }

            TextView txtUserName = convertView.findViewById(R.id.txtUserName);
            CircleImageView imgUser = convertView.findViewById(R.id.imgUser);
            LinearLayout lytUser = convertView.findViewById(R.id.lytUser);

            String imgPath = likerItem.image;

            // An empty image falls back to a URL built from the user ID. For example, user 42
            // gives USER_IMAGE_URL + "42.jpg".
            if (imgPath.isEmpty())
                imgPath = Constants.USER_IMAGE_URL + likerItem.userID + ".jpg";

            Glide.with(context).load(imgPath).into(imgUser);

            txtUserName.setText(likerItem.username);

            lytUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // The profile gets the item's own image field, not the fallback URL built
                   // above, so it may be empty.
                   AMLFunctions.gotoUserProfile(activity, context, likerItem.userID, likerItem.username, likerItem.image, likerItem.firebaseID);
                }
            });

            // Return the completed view to render on screen
            return convertView;
        }
    }

}
