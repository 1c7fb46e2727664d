/*
 * Shows every author from a JSON response in a fast-scrolling list under a banner header. A text
 * box filters the list, and a heart on each row toggles that author as a favorite. onCreateView
 * wires the views and listeners, then calls getAuthors. Its background task parses the authors,
 * builds the sorted letter string mSections and installs AuthorsAdapter, whose section methods
 * read mSections to drive the fast-scroll index. Each row's favorite control runs setFav, which
 * updates the item only after the server replies. Choosing the search item attaches a SearchView,
 * and submitting a query there opens FragmentSearchResults.
 */
package com.valtevik.kitapsozleri.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.StringMatcher;
import com.valtevik.kitapsozleri.ListItems.AuthorListItem;
import com.valtevik.kitapsozleri.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists all authors with a filter box and fast scroll sections by first letter.
 */
public class FragmentAuthors extends Fragment {


    //region VARIABLES

    private ListView listViewAuthors;
    /**
     * Holds every parsed author; rows reach the adapter by being added one at a time to
     * arrayOfAuthorsEmpty, which is the adapter's backing list.
     */
    private ArrayList<AuthorListItem> arrayOfAuthors;
    private ArrayList<AuthorListItem> arrayOfAuthorsEmpty;
    private DBFunctions dbFunctions = new DBFunctions();
    RelativeLayout loadingLayout;
    AuthorsAdapter authorsAdapter;
    String myJSON;
    private Tracker mTracker;
    View view;
    Context context;
    String devid = "";
    ActionBar actionBar;
    String title;
    AppCompatActivity activity;
    Activity titleChange;
    AMLFunctions amlFunctions;
    SearchView searchView;
    InterstitialAd mInterstitialAd;
    /**
     * Distinct uppercase first letters of author names, gathered while parsing and later joined in
     * collation order into mSections, whose character index is the section number.
     */
    ArrayList<String> listLetters = new ArrayList<>();
    private String mSections = "";

    //endregion


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        actionBar.show();
        title = getResources().getString(R.string.title_authors);
        AMLFunctions.showInterstitialAd(getActivity());
        amlFunctions = new AMLFunctions();
        setHasOptionsMenu(true);
        // Both letter holders are reset here so that a recreated view does not append the same
        // letters a second time to the values kept from a previous load.
        listLetters.clear();
        mSections = "";
        context = getContext();
        AMLFunctions.firebasePage(context, getActivity(), "Authors");
        searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());
        // This device id is sent with both the author request and every favorite toggle.
        devid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_authors, container, false);


        listViewAuthors = view.findViewById(R.id.categoriesListView);
        loadingLayout = view.findViewById(R.id.loadingPanel_category);

        // enable fast scrolling
        listViewAuthors.setFastScrollEnabled(true);

        // The banner is added as a non-selectable header, so it takes list position 0 and every
        // author row sits one position later than its adapter index.
        View mHeader = inflater.inflate(R.layout.single_banner, null);
        listViewAuthors.addHeaderView(mHeader, null, false);

        EditText editText = view.findViewById(R.id.editText);

        // filter on EditText onTextChange
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {

                try {
                    // authorsAdapter stays null until getAuthors finishes, so typing before then
                    // throws and the catch only logs it.
                    authorsAdapter.getFilter().filter(cs.toString());

                } catch (Exception ex) {

                    Log.i("Error", ex.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {


            }
        });

        listViewAuthors.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is shifted by one because of the banner header
                AuthorListItem listItem = authorsAdapter.getItem(position - 1);
                AMLFunctions.gotoAuthor(getActivity(),listItem.ID,listItem.name);
            }
        });

        // Starts the asynchronous load, so the view is returned before any data arrives and the
        // loading panel stays visible meanwhile.
        getAuthors();


        return view;
    }

    /**
     * Get authors from db
     */

    public void getAuthors() {

        // doInBackground runs the blocking database call off the main thread, and onPostExecute
        // builds the list on the main thread.
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {

                return dbFunctions.getAuthors(devid);
            }

            @Override
            protected void onPostExecute(String result) {

                myJSON = result;

                // The loading panel is hidden before parsing, so it disappears even when the JSON
                // is malformed.
                loadingLayout.setVisibility(View.GONE);
                try {
                    // Expects an object with an "authors" array whose entries carry Name, ID,
                    // IsFav and FavCount. A missing key throws JSONException, which is caught
                    // below, and no adapter is then set.
                    JSONObject jsonObject = new JSONObject(myJSON);
                    JSONArray jsonArray = jsonObject.getJSONArray("authors");

                    arrayOfAuthorsEmpty = new ArrayList<AuthorListItem>();
                    arrayOfAuthors = new ArrayList<AuthorListItem>();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        String title = jsonArray.getJSONObject(i).getString("Name");
                        String id = jsonArray.getJSONObject(i).getString("ID");
                        String isFav = jsonArray.getJSONObject(i).getString("IsFav");
                        String favCount = jsonArray.getJSONObject(i).getString("FavCount");

                        AuthorListItem authorList = new AuthorListItem(id, title, isFav, favCount);

                        arrayOfAuthors.add(authorList);

                        // Each Name must have at least one character here. For example, "Ahmet"
                        // and "Ali" both give "A", so the letter is stored once.
                        if (!listLetters.contains(String.valueOf(title.charAt(0)).toUpperCase())) {
                            listLetters.add(String.valueOf(title.charAt(0)).toUpperCase());
                        }

                    }

                    // Sorting with the Turkish collator places letters such as Ç and Ş right after
                    // C and S, instead of after Z as plain string order would.
                    Collections.sort(listLetters, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {

                            return Collator.getInstance(new Locale("tr", "TR")).compare(lhs, rhs);
                        }
                    });

                    // For example, the sorted letters [A, B, Ç] give mSections "ABÇ".
                    for (String mChar : listLetters) {
                        mSections += mChar;
                    }

                    // The fragment can be detached while the request runs, which leaves no
                    // activity for the adapter, so the method stops before touching it.
                    if (!FragmentAuthors.this.isAdded()) {

                        return;

                    }


                    // The adapter starts empty and is filled item by item, so rows keep the order
                    // of the JSON array rather than the sorted letter order.
                    authorsAdapter = new AuthorsAdapter(getActivity(), arrayOfAuthorsEmpty);
                    listViewAuthors.setAdapter(authorsAdapter);

                    for (AuthorListItem authorlist : arrayOfAuthors) {

                        authorsAdapter.add(authorlist);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        new GetDataJSON().execute();
    }

    /**
     * Add/remove author from favorites
     *
     * @param listItem author to toggle
     */

    private void setFav(AuthorListItem listItem) {

        class GetDataJSON extends AsyncTask<String, Void, String> {
            AuthorListItem listItem;
            String result;

            public GetDataJSON(AuthorListItem listItem) {

                this.listItem = listItem;
            }

            @Override
            protected String doInBackground(String... params) {


                try {
                    String add = "1";

                    if (listItem.isFav.equals("1")) {
                        add = "0";
                    }

                    // add is "0" to remove a current favorite and "1" to add one. Newlines are
                    // stripped so that the reply can be compared with "error" and shown directly
                    // as the new favorite count.
                    result = dbFunctions.setLikeFav(devid, add, "3", listItem.ID, Constants.myUserInfo.getUserID()).replace("\n", "");

                } catch (Exception e) {

                    // If the call throws, result stays null and onPostExecute leaves the item
                    // unchanged.
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // The local flag is flipped and the count is replaced only on a successful reply,
                // and notifyDataSetChanged then redraws the icon and count.
                if (result != null && !result.equals("error")) {

                    if (listItem.isFav.equals("0")) {
                        listItem.isFav = "1";

                    } else {
                        listItem.isFav = "0";
                    }
                    listItem.favCount = result;

                    authorsAdapter.notifyDataSetChanged();

                }
            }
        }
        new GetDataJSON(listItem).execute();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Restores this screen's title and shows the bar when returning from another screen.
        if (FragmentAuthors.this.isAdded()) {
            actionBar.setTitle(title);
            actionBar.show();
        }
    }


    /**
     * Author adapter
     */
    public class AuthorsAdapter extends ArrayAdapter<AuthorListItem> implements SectionIndexer {
        public AuthorsAdapter(Context context, ArrayList<AuthorListItem> users) {

            // The resource id is 0 because getView inflates its own row layout.
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final AuthorListItem listItem = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_author, parent, false);

            }

            TextView txtAuthorName = convertView.findViewById(R.id.txtAuthorName);
            ImageView imgAuthor = convertView.findViewById(R.id.img_author);
            TextView txtAuthorFavCount = convertView.findViewById(R.id.txtAuthorFavCount);
            ImageView imgAuthorFav = convertView.findViewById(R.id.imgAuthorFav);
            LinearLayout lytAuthorFav = convertView.findViewById(R.id.lytAuthorFav);

            // The image URL is the base URL plus the author ID plus ".jpg", so ID 42 loads
            // "…42.jpg".
            Glide.with(getActivity()).load(Constants.AUTHOR_IMAGE_URL + listItem.ID + ".jpg").into(imgAuthor);

            txtAuthorName.setText(listItem.name);

            txtAuthorFavCount.setText(listItem.favCount);

            // Any IsFav value other than "0" shows the filled favorite icon.
            if (listItem.isFav.equals("0")) {
                imgAuthorFav.setImageDrawable(getResources().getDrawable(R.drawable.favoritenot));
            } else {
                imgAuthorFav.setImageDrawable(getResources().getDrawable(R.drawable.favorite));

            }
            // The listener is set again on every bind, so a recycled row toggles the item it now
            // shows and not the one it showed before.
            lytAuthorFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setFav(listItem);
                }
            });

            return convertView;
        }

        @Override
        public Object[] getSections() {
            // Splits mSections into one-character labels for the fast-scroll popup, so "ABÇ"
            // becomes {"A","B","Ç"}.
            String[] chars = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++) {

                chars[i] = String.valueOf(mSections.charAt(i));
            }

            return chars;
        }

        @Override
        public int getPositionForSection(int i) {
            int sectionPosition = 0;
            // Walks from section i down toward 0 and returns the first row whose name starts with
            // that section's letter, falling back to earlier sections when none matches. For
            // example, with "ABC" and no C names, i=2 moves to j=1 and returns the first B row,
            // say 5. For j=0 only the digits 0 to 9 are tried, and if none matches the method
            // returns 0.
            for (int j = i; j >= 0; j--) {
                for (int k = 0; k < getCount(); k++) {
                    if (j == 0) {
                        // first section also matches names starting with a digit
                        for (int l = 0; l <= 9; l++) {
                            if (StringMatcher.match(String.valueOf(getItem(k).name.charAt(0)), String.valueOf(l))) {
                                sectionPosition = k;
                                return sectionPosition;
                            }
                        }
                    } else if (StringMatcher.match(String.valueOf(getItem(k).name.charAt(0)), String.valueOf(mSections.charAt(j)))) {
                        sectionPosition = k;
                        return sectionPosition;
                    }
                }
            }

            return sectionPosition;
        }

        @Override
        public int getSectionForPosition(int i) {
            // Every position reports section 0, whatever row it is.
            return 0;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears the whole options menu passed to this fragment, including items added by the
        // activity.
        menu.clear();

    }

    //Handle search
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // Reuses the single SearchView created in onCreateView as the item's action view each
            // time the item is chosen.
            MenuItemCompat.setActionView(item, searchView);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    FragmentSearchResults fragmentSearchResults = new FragmentSearchResults();
                    Bundle bundle = new Bundle();
                    bundle.putString("SEARCH_TEXT", query);
                    fragmentSearchResults.setArguments(bundle);
                    // The results fragment is added over the container and pushed onto the back
                    // stack named "search", so Back returns here. commitAllowingStateLoss lets the
                    // commit go through even after the activity state has been saved.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentSearchResults, "search").addToBackStack("search").commitAllowingStateLoss();

                    // Returning false leaves SearchView's default submit handling in place.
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


}
