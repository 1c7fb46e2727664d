/*
 * Lays out the search screen for a RecyclerView as repeating blocks of 28 positions. Each block
 * opens with a row of most-searched tags, then has user, author and book rows, and closes with a
 * loading row. getItemViewType picks a row's type from its place in a block alone, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder maps the position to an index
 * in the user, author or book list and hides rows past a list's end. Tapping a tag opens a
 * search-results fragment, and tapping a user, author or book row calls the matching AMLFunctions
 * navigation method.
 */
package com.valtevik.kitapsozleri.Functions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valtevik.kitapsozleri.Fragments.FragmentSearchResults;
import com.valtevik.kitapsozleri.ListItems.AuthorListItem;
import com.valtevik.kitapsozleri.ListItems.BookItem;
import com.valtevik.kitapsozleri.ListItems.MostSearchedListItem;
import com.valtevik.kitapsozleri.Models.UserInfo;
import com.valtevik.kitapsozleri.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder > {

    /**
     * getItemViewType returns each of these values and onCreateViewHolder matches on them, so a
     * new row type needs a value, a case in both methods and a layout.
     */
    public final int ITEM_VIEW_TYPE_SEARCH = 0;
    public final int ITEM_VIEW_TYPE_USER = 1;
    public final int ITEM_VIEW_TYPE_AUTHOR = 2;
    public final int ITEM_VIEW_TYPE_BOOK = 3;
    public final int ITEM_VIEW_TYPE_LOADING = 99;

    FragmentActivity context;
    private LayoutInflater mInflater;
    FragmentManager fragmentManager;
    private ItemClickListener mClickListener;
    /**
     * onBindViewHolder reads this for every loading row; the constructor sets it to true and
     * showLoading changes it.
     */
    protected boolean showLoader;
    /**
     * The constructor sets this to 27, making a block itemPerPage + 1 = 28 positions. The bounds
     * 13, 19 and 27 in getItemViewType and the per-block counts in onBindViewHolder are written
     * out, not derived from it, so they must change together with it.
     */
    int itemPerPage = 0;

    /**
     * Each tag that a VHSearches constructor inflates overwrites this field, so it holds only the
     * last tag view made.
     */
    View tagView;

    /**
     * The constructor replaces these empty lists with the caller's own lists, and getItemCount and
     * onBindViewHolder read those lists directly every time they run.
     */
    List<UserInfo> listUsers = new ArrayList<>();
    List<BookItem> listBooks = new ArrayList<>();
    List<AuthorListItem> listAuthors = new ArrayList<>();
    List<MostSearchedListItem> listSearches = new ArrayList<>();

    int page = 0;

    public SearchAdapter(FragmentActivity context, List<UserInfo> listUsers, List<AuthorListItem> listAuthors,
                         List<BookItem> listBooks, List<MostSearchedListItem> listSearches, int page) {
        this.showLoader = true;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.listUsers = listUsers;
        this.listBooks = listBooks;
        this.listAuthors = listAuthors;
        this.listSearches = listSearches;
        this.page = page;
        // Used by tag clicks to add the search-results fragment.
        this.fragmentManager = context.getSupportFragmentManager();

        itemPerPage = 27;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        // getItemViewType returns only these five values, so viewHolder is always set before it is
        // returned.
        switch (viewType) {
            case ITEM_VIEW_TYPE_SEARCH:
                view = mInflater.inflate(R.layout.list_item_most_searched, parent, false);
                viewHolder = new VHSearches(view);
                break;
            case ITEM_VIEW_TYPE_AUTHOR:
                view = mInflater.inflate(R.layout.list_item_search_author, parent, false);
                viewHolder = new VHAuthor(view);
                break;
            case ITEM_VIEW_TYPE_BOOK:
                view = mInflater.inflate(R.layout.list_item_search_book, parent, false);
                viewHolder = new VHBook(view);
                break;
            case ITEM_VIEW_TYPE_USER:
                view = mInflater.inflate(R.layout.list_item_search_user, parent, false);
                viewHolder = new VHUsers(view);
                break;
            case ITEM_VIEW_TYPE_LOADING:
                view = mInflater.inflate(R.layout.view_loading, parent, false);
                viewHolder = new VHLoading(view);
                break;
        }
        return viewHolder;
    }

    // binds the data to the user interface elements for each row
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // index is the place within a 28-position block and block counts whole blocks before it;
        // position 30 gives index 2 and block 1.
        int index = position % (itemPerPage + 1);
        // Each block shows the next 12 users, 6 authors and 8 books of the lists.
        int block = position / (itemPerPage + 1);

        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_AUTHOR:
                // Author rows are indexes 13 to 18 of a block, so position 13 reads listAuthors
                // index 0 and position 41 (index 13 of the second block) reads index 6. A row the
                // list has no item for is hidden like the loading row.
                int authorIndex = block * 6 + index - 12 - 1;
                // Visibility is set on every bind because holders are recycled: a holder hidden at
                // one position may be reused at a position where the list has an item.
                holder.itemView.setVisibility(authorIndex < listAuthors.size() ? View.VISIBLE : View.GONE);
                if (authorIndex >= listAuthors.size())
                    break;
                final AuthorListItem author = listAuthors.get(authorIndex);
                // The image URL is built from the author's ID plus ".jpg".
                String authorImage = Constants.AUTHOR_IMAGE_URL + author.ID + ".jpg";
                GlideApp.with(context)
                        .load(authorImage)
                        .into(((VHAuthor) holder).imgAuthor);

                ((VHAuthor) holder).txtName.setText(author.name);

                // This listener replaces the one the holder set on itself in its constructor, and
                // it captures this author, so it is set again on each bind; book and user rows do
                // the same.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AMLFunctions.gotoAuthor(context, author.ID, author.name);
                    }
                });
                break;
            case ITEM_VIEW_TYPE_BOOK:
                // Book rows are indexes 19 to 26 of a block, so position 19 reads listBooks index 0
                // and position 47 (index 19 of the second block) reads index 8.
                int bookIndex = block * 8 + index - 18 - 1;
                holder.itemView.setVisibility(bookIndex < listBooks.size() ? View.VISIBLE : View.GONE);
                if (bookIndex >= listBooks.size())
                    break;
                final BookItem book = listBooks.get(bookIndex);
                // As with authors, the poster URL is the book ID plus ".jpg".
                String bookImage = Constants.POSTER_FOLDER_URL + book.bookID + ".jpg";
                Glide.with(context).load(bookImage).into(((VHBook) holder).imgBook);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AMLFunctions.gotoBook(context, book.bookID);
                    }
                });
                break;
            case ITEM_VIEW_TYPE_USER:

                // Position 1 reads listUsers index 0, and position 29 (index 1 of the second
                // block) reads index 12.
                int userIndex = block * 12 + index - 1;
                // With 14 users, position 29 (userIndex 12) and position 30 (userIndex 13) show,
                // while position 31 gives userIndex 14 and is hidden.
                holder.itemView.setVisibility(userIndex < listUsers.size() ? View.VISIBLE : View.GONE);
                if (userIndex >= listUsers.size())
                    break;

                final UserInfo user = listUsers.get(userIndex);

                final String profileImageThumb = user.getProfileImageURLThumb();

                GlideApp.with(context)
                        .load(AMLFunctions.profileImageThumb(profileImageThumb))
                        .into(((VHUsers) holder).imgUser);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AMLFunctions.gotoUserProfile(context, context, user.getUserID(), user.getUserName(), user.getProfileImageURL(), user.getFirebaseID());
                    }
                });
                break;
            case ITEM_VIEW_TYPE_LOADING:
                // Each block has its own loading row, and all of them follow the same flag.
                if (showLoader) {
                    holder.itemView.setVisibility(View.VISIBLE);
                } else {
                    holder.itemView.setVisibility(View.GONE);
                }
                break;
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Every block takes all its itemPerPage + 1 positions, as many blocks as the longest list
        // needs (at least one), so each position keeps its type when a list runs short.
        int blocks = Math.max(1, Math.max((listUsers.size() + 11) / 12, Math.max((listAuthors.size() + 5) / 6, (listBooks.size() + 7) / 8)));
        // For example, 20 users, 3 authors and 10 books need 2, 1 and 2 blocks, giving 56
        // positions; with all lists empty, one block of 28 remains, with its tag and loading rows
        // showing.
        return blocks * (itemPerPage + 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Index 0 is the tag row, 1 to 12 are users, 13 to 18 authors, 19 to 26 books and 27
        // loading; position 47 has index 19, so it is a book row.
        int index = position % (itemPerPage + 1);
        if(index == 0)
        {
            return ITEM_VIEW_TYPE_SEARCH;

        }
        else if(index < 13)
        {
            return ITEM_VIEW_TYPE_USER;
        } else if (index < 19) {
            return ITEM_VIEW_TYPE_AUTHOR;
        } else if (index < 27) {
            return ITEM_VIEW_TYPE_BOOK;
        } else {
            return ITEM_VIEW_TYPE_LOADING;
        }
    }

    /**
     * Fills its container with one tag view per listSearches item when the holder is created;
     * onBindViewHolder does nothing for this type, so a holder keeps the tags that existed when it
     * was made.
     */
    class VHSearches extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewGroup flowContainer;

        VHSearches(View view) {
            super(view);
            flowContainer = view.findViewById(R.id.lyt_for_tags);
            view.setOnClickListener(this);

            for (final MostSearchedListItem item:listSearches) {
                tagView = mInflater.inflate(R.layout.view_for_searches, flowContainer, false);
                final TextView txtTag = tagView.findViewById(R.id.txt_brand);

                txtTag.setText(item.text);
                // The listener reads the text back from the tag view, so the search uses exactly
                // what the tag displays.
                txtTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentSearchResults fragSearch = new FragmentSearchResults();
                        Bundle bundle = new Bundle();
                        bundle.putString("SEARCH_TEXT", txtTag.getText().toString());
                        fragSearch.setArguments(bundle);

                        // The fragment is added on top of whatever R.id.container holds, not
                        // swapped in, and goes on the back stack so Back removes it;
                        // commitAllowingStateLoss lets the transaction run even after the activity
                        // has saved its state.
                        fragmentManager.beginTransaction().add(R.id.container, fragSearch, "search")
                                .addToBackStack("search").commitAllowingStateLoss();
                    }
                });
                // Each tag is sized to its own text.
                flowContainer.addView(tagView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Holds the author image and name views that onBindViewHolder fills.
     */
    class VHAuthor extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imgAuthor;
        TextView txtName;

        VHAuthor(View view) {
            super(view);

            imgAuthor = view.findViewById(R.id.img_author);
            txtName = view.findViewById(R.id.txtAuthorName);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Holds only the poster view, because book rows show no text.
     */
    class VHBook extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imgBook;

        VHBook(View view) {

            super(view);

            imgBook = view.findViewById(R.id.img_book);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Holds only the profile thumbnail view that onBindViewHolder fills.
     */
    class VHUsers extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imgUser;

        VHUsers(View view) {
            super(view);

            imgUser = view.findViewById(R.id.img_user);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }

    }

    /**
     * Needs no view lookups, since onBindViewHolder only toggles its visibility.
     */
    class VHLoading extends RecyclerView.ViewHolder {

        VHLoading(View view) {
            super(view);
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Only sets the flag; nothing here asks the RecyclerView to rebind, so loading rows that are
     * already bound keep their visibility until they are bound again.
     */
    public void showLoading(boolean status) {
        showLoader = status;
    }
}
