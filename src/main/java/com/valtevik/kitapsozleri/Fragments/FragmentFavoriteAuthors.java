/*
 * Lists the favourite authors for the user ID passed in the fragment arguments, loading them page
 * by page through DBFunctions.getFavorites on a background AsyncTask. onCreateView wires up the
 * list, footer and listeners, then requests the first page. The scroll listener asks for another
 * page each time scrolling stops with the footer in view, until isLast is set. Each request asks
 * for 11 rows but shows at most 10, using the extra row only to learn whether more remain, so
 * lastFetched advances by 10 per request. Tapping an author opens FragmentBooksByAuthor with that
 * author's ID and name.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.ListItems.AuthorListItem;
import com.valtevik.kitapsozleri.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFavoriteAuthors extends Fragment {
    /**
     * Stays null when the fragment has no arguments, and is the empty string when arguments lack
     * USER_ID; passed to getFavorites as is.
     */
    private String userID;
    AppCompatActivity activity;
    Context context;
    private DBFunctions dbFunctions = new DBFunctions();
    private FavoriteAuthorsAdapter favoriteAuthorsAdapter;
    private View footer;
    Bundle bundle;
    private RelativeLayout layoutNoMovie;
    private ListView listViewFavMovie;
    /**
     * Holds the raw response of the latest finished request, overwritten on each result.
     */
    private String myJSON;
    private RelativeLayout loadingLayout;
    private TextView textViewNoMovie;
    /**
     * Set once a short page arrives and never reset here, so from then on scrolling requests
     * nothing.
     */
    private boolean isLast;
    /**
     * Created on the first successful page and shared with the adapter, so later pages only append
     * to it.
     */
    private ArrayList<AuthorListItem> listFavoriteMovies;
    /**
     * Offset for the next request, moved forward as soon as a request is started, not when it
     * returns.
     */
    private int lastFetched;
    View view;
    ActionBar actionBar;

    public FragmentFavoriteAuthors() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_favorite_authors, container, false);
        context = getContext();
        bundle = getArguments();
        if (bundle != null) {
            userID = bundle.getString("USER_ID", "");
        }

        // The cast requires the host activity to be an AppCompatActivity.
        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();
        listViewFavMovie = this.view.findViewById(R.id.listViewFavoriteAuthors);
        loadingLayout = this.view.findViewById(R.id.loadingPanel_favMovie);
        layoutNoMovie = view.findViewById(R.id.panel_no_fav_movie);
        textViewNoMovie = view.findViewById(R.id.textview_no_fav_movie);
        footer = inflater.inflate(R.layout.footer_main, null);
        // Passing false makes the footer unselectable, so taps on it never reach the item click
        // listener; with no headers, item positions index the adapter directly.
        listViewFavMovie.addFooterView(footer, null, false);
        // Kept hidden until a response comes back null or empty.
        layoutNoMovie.setVisibility(View.GONE);
        lastFetched = 0;
        // First page: offset 0, count 11; lastFetched then becomes 10 because the eleventh row is
        // only a look-ahead and returns as the first row of the next page.
        getFavoriteAuthors(lastFetched, 11, true);
        lastFetched += 11 - 1;
        listViewFavMovie.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount() includes the footer, so this fires
                // once scrolling stops with the footer row in view.
                if (scrollState == SCROLL_STATE_IDLE && listViewFavMovie.getLastVisiblePosition() >= listViewFavMovie.getCount() - 1) {
                    if (!isLast) {
                        // Same step as the first page, e.g. from 10 with count 11, after which
                        // lastFetched is 20.
                        getFavoriteAuthors(lastFetched, 11, false);
                        lastFetched += 11 - 1;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listViewFavMovie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentBooksByAuthor fragmentBooksByAuthor = new FragmentBooksByAuthor();
                Bundle args = new Bundle();
                // requireNonNull throws NullPointerException if the adapter yields no item for the
                // tapped position.
                args.putString("AUTHOR_ID", Objects.requireNonNull(favoriteAuthorsAdapter.getItem(position)).ID);
                args.putString("AUTHOR_NAME", Objects.requireNonNull(favoriteAuthorsAdapter.getItem(position)).name);
                fragmentBooksByAuthor.setArguments(args);
                // The new fragment is added on top of this one and put on the back stack so Back
                // returns here; commitAllowingStateLoss lets the commit go ahead even after state
                // is saved.
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction().
                        add(R.id.container, fragmentBooksByAuthor, "authors").addToBackStack("authors").commitAllowingStateLoss();
            }
        });


        return view;
    }

    public void getFavoriteAuthors(int from, int count, boolean _firstTry) {
        // Local task class whose from and count fields shadow the method parameters with equal
        // values; _firstTry is captured from the enclosing call.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int count;
            int from;

            public GetDataJSON(int _from, int _count) {
                this.from = _from;
                this.count = _count;
            }

            /**
             * Runs off the main thread and returns the raw response string for onPostExecute.
             */
            protected String doInBackground(String... params) {
                return dbFunctions.getFavorites(from, count, "3", Constants.DEV_ID, userID);
            }

            /**
             * Runs on the main thread, so it may update views.
             */
            protected void onPostExecute(String result) {
                myJSON = result;
                String shortAuthorName = "";
                // A null or empty response adds nothing and shows the no-results panel.
                if (result == null || result.equals("")) {
                    layoutNoMovie.setVisibility(View.VISIBLE);
                } else {
                    try {
                        JSONArray jsonArray = new JSONObject(myJSON).getJSONArray("fav_authors");
                        String authorID;
                        // Only the first page builds the list and adapter; later pages append to
                        // the existing list.
                        if (_firstTry) {
                           listFavoriteMovies = new ArrayList<AuthorListItem>();
                            favoriteAuthorsAdapter = new FavoriteAuthorsAdapter(context, listFavoriteMovies);
                            listViewFavMovie.setAdapter(favoriteAuthorsAdapter);
                        }
                        // A full page means more entries remain; its last row is not shown
                       int n;
                        if (jsonArray.length() == count) {
                            n = count - 1;
                        } else {
                            // A short page, an empty one included, ends paging, e.g. 4 rows gives
                            // n = 4 and hides the footer for good.
                            isLast = true;
                            footer.setVisibility(View.GONE);
                            n = (jsonArray.length());
                        }
                        layoutNoMovie.setVisibility(View.GONE);

                        for (int i = 0; i < n; i++) {
                             authorID = jsonArray.getJSONObject(i).getString("AuthorID");
                             shortAuthorName = jsonArray.getJSONObject(i).getString("Name");
                            // Built from the row's AuthorID and Name; the other two arguments are
                            // the fixed value "1".
                            AuthorListItem favMovie = new AuthorListItem(authorID,shortAuthorName, "1","1");
                            listFavoriteMovies.add(favMovie);

                        }

                        favoriteAuthorsAdapter.notifyDataSetChanged();
                    }  catch (JSONException ex) {
                        ex.printStackTrace();
                        // getString needs an attached fragment, and the task may finish after the
                        // fragment is detached.
                        if (isAdded())
                            Toast.makeText(context, getString(R.string.null_json), Toast.LENGTH_LONG).show();
                    }
                }
                // Runs after every response, whether it was empty, parsed or failed.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        new GetDataJSON(from, count).execute();
    }
    public class FavoriteAuthorsAdapter extends ArrayAdapter<AuthorListItem> {
        /**
         * Resource 0 is passed because getView inflates its own row layout.
         */
        public FavoriteAuthorsAdapter(Context context, ArrayList<AuthorListItem> users) {
            super(context, 0, users);
        }

         public View getView( int position,  View convertView,  ViewGroup parent) {
            AuthorListItem author = getItem(position);
            // Reuses a recycled row when the list offers one and inflates only when none exists.
            if (convertView == null) {
                 convertView = LayoutInflater.from(context).inflate(R.layout.list_item_favorite_author, parent, false);
            }
            TextView txtAuthorName = convertView.findViewById(R.id.txt_author_name);
            TextView txtFavCount = convertView.findViewById(R.id.txt_fav_count);
            CircleImageView imgAuthor = convertView.findViewById(R.id.img_author);

            txtAuthorName.setText(author.name );
            txtFavCount.setText(author.favCount);
            // Image address is AUTHOR_IMAGE_URL followed by the author ID and ".jpg", e.g. ID 42
            // gives the base plus "42.jpg".
            Glide.with(context)
                    .load(Constants.AUTHOR_IMAGE_URL + author.ID + ".jpg")
                    .into(imgAuthor);

            return convertView;
        }
    }
}
