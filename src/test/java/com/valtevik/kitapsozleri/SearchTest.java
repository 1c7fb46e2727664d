/*
 * Drives the home activity's search section (section index 2) under Robolectric. The tests type
 * queries into the floating search bar and check the action bar title, the per-text search counts
 * in the "en" database, the history list, the explore grid and the three result tabs for books,
 * quotes and users with their footer paging. Private helpers hide the walk through the view tree:
 * search types and submits a query, tab waits for a result fragment's list adapter, rows reads
 * every row above the footer, and footer builds the adapter's last view. Loads finish
 * asynchronously, so each UI step is followed by App.settle or polled with App.until before
 * anything is asserted.
 */
package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.valtevik.kitapsozleri.Fragments.FragmentBook;
import com.valtevik.kitapsozleri.Fragments.FragmentBooksByAuthor;
import com.valtevik.kitapsozleri.Fragments.FragmentSearchBook;
import com.valtevik.kitapsozleri.Fragments.FragmentSearchQuote;
import com.valtevik.kitapsozleri.Fragments.FragmentSearchResults;
import com.valtevik.kitapsozleri.Fragments.FragmentSearchUser;
import com.valtevik.kitapsozleri.Fragments.FragmentSingleQuote;
import com.valtevik.kitapsozleri.Fragments.FragmentUser;
import com.valtevik.kitapsozleri.Functions.SearchAdapter;
import com.valtevik.kitapsozleri.ListItems.AuthorListItem;
import com.valtevik.kitapsozleri.ListItems.BookItem;
import com.valtevik.kitapsozleri.Models.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchHomeSearchesKeepsHistoryAndClearsIt() throws Exception {
        ActivityHome home = App.home();
        App.section(home, 2);
        // The count is read before searching so the later checks are relative to it and hold
        // whatever total earlier runs left in the table.
        int before = count("hamlet");
        // The padded, mixed-case input shows the query is trimmed and lower-cased before use: both
        // the quoted title and the counted row use "hamlet".
        search(home, "  Hamlet ");
        assertTrue(App.top(home) instanceof FragmentSearchResults);
        assertEquals("\"hamlet\"", home.getSupportActionBar().getTitle());
        // The count is written asynchronously, so App.until polls until it lands; before + 1
        // proves that one submitted search adds exactly one.
        assertTrue(App.until(() -> count("hamlet") == before + 1));
        // Going back leaves the results fragment, so the next query starts again from the search
        // home.
        home.onBackPressed();
        App.settle();
        search(home, "Alice");
        home.onBackPressed();
        App.settle();

        // History lists the most recent query first: "alice" was searched after "hamlet".
        assertEquals(List.of("alice", "hamlet"), history(home));
        // The history row is the parent of the text view that shows the query; clicking it runs
        // that query again, as the title and the count of before + 2 confirm.
        App.click((View) App.text(home.findViewById(R.id.floating_search_view), "hamlet").getParent());
        assertEquals("\"hamlet\"", home.getSupportActionBar().getTitle());
        assertTrue(App.until(() -> count("hamlet") == before + 2));
        home.onBackPressed();
        App.settle();
        // Running a query from history moves it back to the front of the list.
        assertEquals(List.of("hamlet", "alice"), history(home));

        FloatingSearchView bar = home.findViewById(R.id.floating_search_view);
        ((ViewGroup) bar.getChildAt(0)).getChildAt(1).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the delete-history item, because
        // Robolectric only records the popup and does not show it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete_history));
        assertEquals(List.of(), history(home));
        // These updates take back the counts the searches above added, so other tests that read
        // these rows are not shifted by this one.
        App.sql("en", "UPDATE search SET Count = Count - 2 WHERE Text = ?", "hamlet");
        App.sql("en", "UPDATE search SET Count = Count - 2 WHERE Text = ?", "alice");
    }

    @Test
    public void exploreGridOpensSearchesUsersAuthorsAndBooks() {
        ActivityHome home = App.home();
        App.section(home, 2);
        RecyclerView grid = home.findViewById(R.id.rv_users);
        assertTrue(App.until(() -> grid.getAdapter() != null));
        // The grid always has 28 cells, whatever the lists behind it hold.
        assertEquals(28, grid.getAdapter().getItemCount());
        // Cell 0 holds search terms; tapping one runs that search, which shows as its quoted
        // title.
        App.click(App.text(cell(grid, 0), "tolstoy"));
        assertEquals("\"tolstoy\"", home.getSupportActionBar().getTitle());
        home.onBackPressed();
        App.settle();

        // In this layout cell 1 opens a user profile, cell 13 an author's books and cell 19 a
        // book, as the fragment type and title checks show.
        App.click(cell(grid, 1));
        assertTrue(App.top(home) instanceof FragmentUser);
        assertEquals("ayse", home.getSupportActionBar().getTitle());
        home.onBackPressed();
        App.settle();
        App.click(cell(grid, 13));
        assertTrue(App.top(home) instanceof FragmentBooksByAuthor);
        // The author screen is checked through the activity title and not the action bar title.
        assertEquals("William Shakespeare", home.getTitle().toString());
        home.onBackPressed();
        App.settle();
        App.click(cell(grid, 19));
        assertTrue(App.top(home) instanceof FragmentBook);
        assertEquals("Hamlet", home.getSupportActionBar().getTitle());
    }

    @Test
    public void resultTabsListBooksQuotesAndUsersAndOpenThem() {
        ActivityHome home = App.home();
        App.section(home, 2);
        // "ali" matches one book title, quote texts such as one containing "alike", and one user
        // name, so all three tabs have rows.
        search(home, "ali");
        ListView books = tab(home, FragmentSearchBook.class);
        assertEquals(List.of("Alice's Adventures in Wonderland"), rows(books, R.id.txtCatMovieName1));
        ListView quotes = tab(home, FragmentSearchQuote.class);
        assertTrue(rows(quotes, R.id.txtSearchMovieQuote).contains("Happy families are all alike; every unhappy family is unhappy in its own way."));
        ((ViewPager) App.top(home).getView().findViewById(R.id.pager)).setCurrentItem(2);
        App.settle();
        ListView users = tab(home, FragmentSearchUser.class);
        assertEquals(List.of("ali"), rows(users, R.id.txt_username));

        clickRow(users, 0);
        assertTrue(App.top(home) instanceof FragmentUser);
        assertEquals("ali", home.getSupportActionBar().getTitle());
        home.onBackPressed();
        App.settle();
        // The quote's row index is looked up by its text, because the order of the quote matches
        // is not fixed by this test.
        clickRow(quotes, rows(quotes, R.id.txtSearchMovieQuote).indexOf("Happy families are all alike; every unhappy family is unhappy in its own way."));
        assertTrue(App.top(home) instanceof FragmentSingleQuote);
        assertTrue(App.texts(home).contains("Happy families are all alike; every unhappy family is unhappy in its own way."));
        home.onBackPressed();
        App.settle();
        clickRow(books, 0);
        assertTrue(App.top(home) instanceof FragmentBook);
        assertEquals("Alice's Adventures in Wonderland", home.getSupportActionBar().getTitle());
    }

    @Test
    public void emptyResultsSayNothingFoundAndLongResultsPageToTheEnd() throws Exception {
        ActivityHome home = App.home();
        App.section(home, 2);
        // "qqq" matches nothing in any tab.
        search(home, "qqq");
        ((ViewPager) App.top(home).getView().findViewById(R.id.pager)).setCurrentItem(2);
        assertTrue(App.until(() -> App.texts(home).containsAll(List.of("\"qqq\" found no books", "\"qqq\" found no quotes", "\"qqq\" found no users"))));
        home.onBackPressed();
        App.settle();

        search(home, "the");
        assertTrue(App.top(home) instanceof FragmentSearchResults);
        ListView quotes = tab(home, FragmentSearchQuote.class);
        View footer = footer(quotes);
        // The first page holds 10 rows; the adapter counts one more for the footer.
        assertEquals(10, quotes.getAdapter().getCount() - 1);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // Each scroll to the end asks for the next page. The footer turns GONE once no more rows
        // come, and the 40-step cap stops the loop if it never does.
        for (int i = 0; i < 40 && footer.getVisibility() == View.VISIBLE; i++)
            App.scrollToEnd(quotes);
        assertEquals(View.GONE, footer.getVisibility());
        List<String> all = rows(quotes, R.id.txtSearchMovieQuote);
        // LOCATE on LOWER(Text) is a case-insensitive substring match, so the paged rows must
        // equal every quote containing "the" in any case.
        assertEquals(Integer.parseInt(App.value("en", "SELECT COUNT(*) FROM quote WHERE LOCATE('the', LOWER(Text)) > 0")), all.size());
        // A set of the same size proves that no quote appears on two pages.
        assertEquals(all.size(), new HashSet<>(all).size());
    }

    @Test
    public void exploreGridKeepsItsLayoutWhenAListRunsShortOrASecondBlockLoads() {
        ActivityHome home = App.home();
        // Shifting the AuthorID of books above ID 3 makes their authors unmatched, so the lists
        // behind the grid load short. The finally block undoes the shift right after the load, so
        // only this load sees it.
        App.sql("en", "UPDATE book SET AuthorID = AuthorID + 100 WHERE ID > 3");
        try {
            App.section(home, 2);
        } finally {
            App.sql("en", "UPDATE book SET AuthorID = AuthorID - 100 WHERE ID > 3");
        }
        RecyclerView grid = home.findViewById(R.id.rv_users);
        assertTrue(App.until(() -> grid.getAdapter() != null));
        assertEquals(28, grid.getAdapter().getItemCount());
        // With short lists the grid keeps all 28 cells: cell 21 still shows, while cell 22 has
        // nothing to show and is hidden rather than reflowed.
        assertEquals(View.VISIBLE, cell(grid, 21).getVisibility());
        assertEquals(View.GONE, cell(grid, 22).getVisibility());
        // The adapter's private lists are read by reflection so that a second block can be built
        // from the same data.
        List<UserInfo> users = ReflectionHelpers.getField(grid.getAdapter(), "listUsers");
        List<AuthorListItem> authors = ReflectionHelpers.getField(grid.getAdapter(), "listAuthors");
        List<BookItem> books = ReflectionHelpers.getField(grid.getAdapter(), "listBooks");
        List<UserInfo> twoUsers = new ArrayList<>(users);
        List<AuthorListItem> twoAuthors = new ArrayList<>(authors);
        // Doubled users and the authors plus five more of them, together with the last argument 1,
        // make the adapter lay out a second block.
        twoUsers.addAll(users);
        twoAuthors.addAll(authors.subList(1, 6));
        grid.setAdapter(new SearchAdapter(home, twoUsers, twoAuthors, books, new ArrayList<>(), 1));
        App.settle();
        // Two blocks of 28 give 56 cells.
        assertEquals(56, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(grid, 29).getVisibility());
        // Cell 41 is 28 + 13, the second block's counterpart of the first author cell. It shows
        // the first author of the appended sublist.
        assertEquals(authors.get(1).name, App.textOf(cell(grid, 41), R.id.txtAuthorName));
        // Past the end of the second block's shorter author list, the cells are hidden.
        assertEquals(View.GONE, cell(grid, 46).getVisibility());
        assertEquals(View.GONE, cell(grid, 47).getVisibility());
    }

    @Test
    public void resultTabsPageANewQueryAndUserRowsFollowOnlyTheirOwnUser() {
        // A signed-in user is needed here, because the user rows show follow buttons.
        ActivityHome home = App.ayse();
        App.section(home, 2);
        search(home, "qqq");
        // For each of the three tabs, the tab's own search action is opened and a new query "e" is
        // submitted through its SearchView, which is read by reflection.
        for (int i = 0; i < 3; i++) {
            ((ViewPager) App.top(home).getView().findViewById(R.id.pager)).setCurrentItem(i);
            App.settle();
            Fragment tab = App.page(home, R.id.pager, i);
            tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
            ((SearchView) ReflectionHelpers.getField(tab, "searchView")).setQuery("e", true);
            App.settle();
            ListView list = tab(home, tab.getClass());
            assertEquals(View.VISIBLE, footer(list).getVisibility());
            // Selecting the second-to-last position and then scrolling to the end asks for the
            // next page. More than 10 rows proves that a second page arrived for that tab.
            list.setSelection(list.getCount() - 2);
            App.scrollToEnd(list);
            assertTrue(tab.getClass().getSimpleName(), list.getAdapter().getCount() - 1 > 10);
        }

        ListView users = tab(home, FragmentSearchUser.class);
        // Both positions are looked up by user name, because the row order is not fixed.
        int ceren = rows(users, R.id.txt_username).indexOf("ceren"), deniz = rows(users, R.id.txt_username).indexOf("deniz");
        // The view built for the first user is passed back as convertView for the second, as a
        // list does when it reuses a row. From then on, that view belongs to the second user.
        View row = users.getAdapter().getView(ceren, null, users);
        users.getAdapter().getView(deniz, row, users);
        // A block written by the first user against the signed-in user must not hide the follow
        // button of the row that now shows the second user.
        App.firebase("block/fb-ceren/fb-ayse", true);
        try {
            assertEquals(View.VISIBLE, row.findViewById(R.id.button_follow).getVisibility());
        } finally {
            App.firebase("block/fb-ceren/fb-ayse", null);
        }
        // The second user's button label is read from a freshly built row, to compare against
        // after the failed follow.
        String label = App.textOf(users.getAdapter().getView(deniz, null, users), R.id.button_follow);
        // Naming "set_follow" in the failing set makes the backend reject that request; it is
        // removed in finally so later tests are not affected.
        backend.Backend.failing.add("set_follow");
        try {
            App.click(row.findViewById(R.id.button_follow));
        } finally {
            backend.Backend.failing.remove("set_follow");
        }
        assertEquals(home.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // After the failed request the second user's label is unchanged, so a failed follow leaves
        // no trace in the row.
        assertEquals(label, App.textOf(users.getAdapter().getView(deniz, null, users), R.id.button_follow));
    }

    private static int count(String text) {
        // MAX collapses the rows to one value, and COALESCE turns "no row for this text" into 0,
        // so the first search of a new text counts from zero.
        return Integer.parseInt(App.value("en", "SELECT COALESCE(MAX(Count), 0) FROM search WHERE Text = ?", text));
    }

    private static void search(ActivityHome home, String text) {
        FloatingSearchView bar = home.findViewById(R.id.floating_search_view);
        // The editable input is the first child of the bar's first child group.
        EditText input = (EditText) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
        input.requestFocus();
        input.setText(text);
        // Firing IME_ACTION_SEARCH on the input acts like the keyboard's search key; the focus and
        // the text must already be set.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.settle();
    }

    private static List<String> history(ActivityHome home) {
        FloatingSearchView bar = home.findViewById(R.id.floating_search_view);
        // Focusing the bar and then its input opens the suggestion list that holds the history.
        // After settling, the history texts are read from the bar's second child.
        bar.requestFocus();
        ((ViewGroup) bar.getChildAt(0)).getChildAt(0).requestFocus();
        App.settle();
        return App.texts(bar.getChildAt(1), new ArrayList<>());
    }

    private static View cell(RecyclerView grid, int position) {
        // Scrolling first makes the grid bind a holder for the position; for an unbound position
        // findViewHolderForAdapterPosition returns null and the next call would throw.
        grid.scrollToPosition(position);
        App.settle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ListView tab(ActivityHome home, Class<? extends Fragment> type) {
        // The result tabs are child fragments of the top fragment. The first fragment of the
        // requested type is used, and its list is returned once it has an adapter.
        for (Fragment f : App.top(home).getChildFragmentManager().getFragments())
            if (type.isInstance(f)) {
                ListView list = f.getView().findViewById(R.id.resultListView);
                assertTrue(App.until(() -> list.getAdapter() != null));
                return list;
            }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<>();
        // The footer views are left out of the count. Each row is built fresh with a null
        // convertView, so the text comes from the adapter's data and not from what is on screen.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return out;
    }

    private static void clickRow(ListView list, int position) {
        // The position is passed as the id too, so listeners that read either one see the same
        // value.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        App.settle();
    }

    private static View footer(ListView list) {
        // The footer is taken to be the adapter's last position, as the -1 in the paging checks
        // assumes.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }
}
