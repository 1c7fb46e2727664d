/*
 * Shows a paged list of trending authors, loaded as JSON from DBFunctions.getTrending on AsyncTask
 * threads, and lets the user toggle an author's favourite state in place. onCreateView requests
 * the first page and installs a scroll listener. That listener requests the next page once the
 * footer row is on screen and isLast is false. Each reply is parsed in onPostExecute and appended
 * to the shared AuthorsAdapter. lastFetched holds the server offset of the next page, and isLast
 * stops further requests after a short page. Tapping a row's favourite area calls setFav, which
 * sends the toggled value and, on success, updates the item and redraws the list.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.ListItems.AuthorListItem;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTrendingAuthors extends Fragment {

    private Context context;
    private DBFunctions dbFunctions = new DBFunctions();
    private AMLFunctions amlFunctions = new AMLFunctions();

    private String myJSON;
    private ArrayList<AuthorListItem> arrayOfFavoriteAuthors;
    private AuthorsAdapter authorsAdapter;

    /**
     * Server offset for the next page request; it moves forward by 10 each time a request is sent,
     * not when its reply arrives.
     */
    private int lastFetched;
    /**
     * Set once a reply has fewer rows than requested; from then on scrolling sends no more
     * requests and the footer stays hidden.
     */
    private boolean isLast;
    View view;
    private ListView listViewFavAuthor;
    Activity titleChange;
    private View footer;
    private RelativeLayout loadingLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        view = inflater.inflate(R.layout.fragment_trending_authors, container, false);

        listViewFavAuthor = view.findViewById(R.id.listViewFavAuthors);
        loadingLayout = view.findViewById(R.id.loadingPanel_favAuthor);
        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is added as non-selectable, so it never reaches the item click listener, but
        // it is counted by getCount, which the scroll check relies on.
        listViewFavAuthor.addFooterView(footer, null, false);

        lastFetched = 0;
        getFavoriteAuthors(0, 11, true);
        // Eleven rows are requested but at most ten are shown, so the next page starts at offset
        // 10, the row that served only as the look-ahead.
        lastFetched = lastFetched + 11 - 1;

        listViewFavAuthor.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if(i == SCROLL_STATE_IDLE){
                    // getCount includes the footer, so this holds once the footer row is visible;
                    // the check runs only when scrolling stops.
                    if (listViewFavAuthor.getLastVisiblePosition() >= listViewFavAuthor.getCount() - 1) {
                        if(!isLast){
                            getFavoriteAuthors(lastFetched, 11, false);
                            lastFetched = lastFetched + 11 - 1;
                        }
                    }
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        listViewFavAuthor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // With no header in this list, the click position maps directly to the adapter
                // item.
                AMLFunctions.gotoAuthor(getActivity(), authorsAdapter.getItem(i).ID, authorsAdapter.getItem(i).name);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void getFavoriteAuthors(final int from, final int count, final boolean _firstTry){
        // Local task class; its from and count fields take the same values as the method
        // parameters they shadow.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from, count;
            public GetDataJSON(int _from, int _count) {
                from = _from;
                count = _count;
            }
            @Override
            protected String doInBackground(String... strings) {
                return dbFunctions.getTrending(from, count, "3", Constants.DEV_ID, 0, Constants.myUserInfo.getUserID());
            }

            @Override
            protected void onPostExecute(String result) {
                // myJSON is a shared field overwritten by each reply; a null or empty reply skips
                // parsing but still hides the loading panel.
                myJSON = result;
                if (myJSON != null && !myJSON.equals("")) {
                    JSONArray jsonArrayResult;
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        jsonArrayResult = jsonObj.getJSONArray("fav_authors");

                        // This new list is only handed to an adapter when one is created below; on
                        // later pages it stays unused and rows go through authorsAdapter.add.
                        arrayOfFavoriteAuthors = new ArrayList<AuthorListItem>();


                        // The adapter is created on the first reply, or on a later one when no
                        // earlier reply made it. Other pages add to it.
                        if(_firstTry || authorsAdapter == null){
                            // An empty first reply marks the end at once; the length check below
                            // would reach the same result, because 0 differs from count.
                            if(jsonArrayResult.length() == 0){
                                isLast = true;
                                footer.setVisibility(View.GONE);
                            }

                            authorsAdapter = new AuthorsAdapter(context, arrayOfFavoriteAuthors);
                            listViewFavAuthor.setAdapter(authorsAdapter);

                        }

                        // One extra row is requested to detect whether another page exists
                        int pageSize = count - 1;
                        // Example: count 11 with 11 rows back shows rows 0 to 9 and leaves the
                        // 11th for the next request at offset 10; 7 rows back shows all 7 and ends
                        // paging.
                        if (jsonArrayResult.length() == count) {
                            pageSize = count - 1;
                        } else {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                            pageSize = jsonArrayResult.length();
                        }

                        for (int i = 0; i < pageSize; i++) {
                            // Every field is read as a string; a missing key throws JSONException,
                            // which abandons the rest of this page.
                            String Name = jsonArrayResult.getJSONObject(i).getString("Name");
                            String ID = jsonArrayResult.getJSONObject(i).getString("AuthorID");
                            String LikeCount = jsonArrayResult.getJSONObject(i).getString("LikeCount");
                            String isLiked = jsonArrayResult.getJSONObject(i).getString("isLiked");

                            AuthorListItem authorListItem = new AuthorListItem(ID, Name, isLiked, LikeCount);
                            authorsAdapter.add(authorListItem);

                        }
                        authorsAdapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // A parse failure is only printed; rows added before it stay in the list.
                        e.printStackTrace();
                    }
                }

                loadingLayout.setVisibility(View.GONE);
            }
        }
        new GetDataJSON(from, count).execute();
    }

    /**
     * Sends the opposite of the item's current favourite flag for one author and applies the
     * server's reply on the UI thread; the caller has already made _lytAuthorFav unclickable, and
     * both outcomes make it clickable again.
     */
    private void setFav(AuthorListItem authorListItem, LinearLayout _lytAuthorFav){
        class GetDataJSON extends AsyncTask<String, Void, String> {
            AuthorListItem listItem;
            LinearLayout lytAuthorFav;
            String result;

            public GetDataJSON(AuthorListItem _listItem) {
                listItem = _listItem;
                lytAuthorFav = _lytAuthorFav;
            }

            @Override
            protected String doInBackground(String... strings) {
                try {
                    // Any value other than "1" counts as not favourite, so the request asks to set
                    // it.
                    String isFav = listItem.isFav.equals("1") ? "0" : "1";
                    // Newlines are stripped so the reply can be compared with "error" and shown as
                    // a count; if the call throws, result stays null and onPostExecute takes the
                    // failure branch.
                    result = dbFunctions.setLikeFav(Constants.DEV_ID, isFav, "3", listItem.ID, Constants.myUserInfo.getUserID()).replace("\n", "");
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // The local flag flips only after a reply that is not null, empty (a failed
                // request) or "error". The reply text then becomes the shown favourite count.
                if (result != null && !result.isEmpty() && !result.equals("error")) {
                    if(listItem.isFav.equals("0")){
                        listItem.isFav = "1";
                    } else {
                        listItem.isFav = "0";
                    }
                    listItem.favCount = result;

                    lytAuthorFav.setClickable(true);
                    authorsAdapter.notifyDataSetChanged();

                } else {
                    // A failed request leaves the author as it was and shows an error.
                    lytAuthorFav.setClickable(true);
                    if (isAdded())
                        Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

            }
        }
        new GetDataJSON(authorListItem).execute();
    }

    public class AuthorsAdapter extends ArrayAdapter<AuthorListItem> {
        public AuthorsAdapter(Context context, ArrayList<AuthorListItem> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final AuthorListItem authorListItem = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_author, parent, false);
            }

            TextView txtNameSurname = convertView.findViewById(R.id.txtAuthorName);
            ImageView imgAuthor = convertView.findViewById(R.id.img_author);
            TextView txtFavCount = convertView.findViewById(R.id.txtAuthorFavCount);
            ImageView imgFav = convertView.findViewById(R.id.imgAuthorFav);
            final LinearLayout lytAuthorFav = convertView.findViewById(R.id.lytAuthorFav);

            // Author images are fetched by ID with a ".jpg" suffix under
            // Constants.AUTHOR_IMAGE_URL.
            Glide.with(getActivity()).load(Constants.AUTHOR_IMAGE_URL + authorListItem.ID + ".jpg").into(imgAuthor);

            txtNameSurname.setText(authorListItem.name);
            txtFavCount.setText(authorListItem.favCount);

            // Only "0" shows the empty icon; any other flag value shows the favourite icon.
            if(authorListItem.isFav.equals("0")){
                imgFav.setImageDrawable(getResources().getDrawable(R.drawable.favoritenot));
            } else {
                imgFav.setImageDrawable(getResources().getDrawable(R.drawable.favorite));
            }

            // The listener is replaced on each bind, so a recycled row always acts on the item it
            // currently shows.
            lytAuthorFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling the area first keeps a second tap from sending another toggle
                    // before the reply arrives.
                    lytAuthorFav.setClickable(false);
                    setFav(authorListItem, lytAuthorFav);
                }
            });

            return convertView;
        }
    }
}
