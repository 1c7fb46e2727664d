package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.valtevik.kitapsozleri.Fragments.FragmentBook;
import com.valtevik.kitapsozleri.Fragments.FragmentBooksByAuthor;
import com.valtevik.kitapsozleri.Fragments.FragmentRecentQuotes;
import com.valtevik.kitapsozleri.Fragments.FragmentSingleQuote;
import com.valtevik.kitapsozleri.Fragments.FragmentTrending;
import com.valtevik.kitapsozleri.Fragments.FragmentTrendingAuthors;
import com.valtevik.kitapsozleri.Fragments.FragmentTrendingBooks;
import com.valtevik.kitapsozleri.Fragments.FragmentTrendingPosts;
import com.valtevik.kitapsozleri.Fragments.FragmentTrendingQuotes;
import com.valtevik.kitapsozleri.ListItems.BookItem;
import com.valtevik.kitapsozleri.ListItems.MainListItem;
import com.valtevik.kitapsozleri.ListItems.QuoteItem;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    static final String BY_LIKES = "SELECT Q.ID FROM quote Q WHERE Q.BookID = ? ORDER BY (SELECT COUNT(*) FROM likes L WHERE L.ObjType = 2 AND L.ObjID = Q.ID) DESC, Q.ID";
    static final String BY_DATE = "SELECT ID FROM quote WHERE BookID = ? ORDER BY AddDate DESC, ID DESC";

    @Before
    public void touchMode() {
        // a user's finger keeps the screen in touch mode, where a list scrolls to any row
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void trendingIsTheHomeSectionWithQuotesBooksAuthorsAndPostsTabs() {
        ActivityHome home = home();
        assertTrue(App.top(home) instanceof FragmentTrending);
        assertEquals("Trending", home.getSupportActionBar().getTitle());
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        String[] titles = {"Quotes", "Books", "Authors", "Posts"};
        Class<?>[] pages = {FragmentTrendingQuotes.class, FragmentTrendingBooks.class, FragmentTrendingAuthors.class, FragmentTrendingPosts.class};
        String[] shows = {"A little more than kin, and less than kind.", "Alice's ...", "William Shakespeare", "Started re-reading Hamlet tonight."};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            Fragment page = tab(home, i);
            assertEquals(pages[i], page.getClass());
            List<String> shown = App.texts(page.getView(), new ArrayList<>());
            assertTrue(shown.toString(), shown.contains(shows[i]));
        }
    }

    @Test
    public void trendingQuotesListTheMostLikedUnderTheLatestQuote() {
        ActivityHome home = home();
        ListView list = home.findViewById(R.id.listViewFavoriteQuotes);
        assertEquals(Arrays.asList("Hamlet", "William Shakespeare", "A little more than kin, and less than kind.", "mehmet"),
                Arrays.asList(text(list, R.id.txtDialogName1), text(list, R.id.txt_author), text(list, R.id.txtDialogQuote), text(list, R.id.txt_add_user)));
        List<String> first = App.texts(row(list, 1), new ArrayList<>());
        assertEquals(Arrays.asList("Hamlet", "William Shakespeare", "To be, or not to be: that is the question.", "4"), first);
        assertEquals("Happy families are all alike; every unhappy family is unhappy in its own way.", ((MainListItem) list.getItemAtPosition(2)).text);

        book(home, 2, "Anna Karenina");
    }

    @Test
    public void recentQuotesFeedShowsEveryQuoteNewestFirstPageByPage() throws Exception {
        ActivityHome home = home();
        click(row(home.findViewById(R.id.listViewFavoriteQuotes), 0).findViewById(R.id.txt_more));
        assertTrue(App.top(home) instanceof FragmentRecentQuotes);
        ListView feed = App.top(home).getView().findViewById(R.id.listview_quotes);
        assertEquals(10, feed.getAdapter().getCount() - 1);
        assertTrue(App.texts(row(feed, 0), new ArrayList<>()).containsAll(Arrays.asList("A little more than kin, and less than kind.", "Hamlet", "mehmet")));

        for (int i = 0; i < 8; i++)
            scrollToEnd(feed);
        assertEquals(column("SELECT ID FROM quote ORDER BY AddDate DESC, ID DESC"), ids(feed));
    }

    @Test
    public void trendingBooksListBooksUnderTheRecentBooksStrip() {
        ActivityHome home = home();
        Fragment page = tab(home, 1);
        LinearLayout strip = page.getView().findViewById(R.id.lyt_recent_books);
        assertEquals(10, strip.getChildCount());
        assertEquals(Arrays.asList("Alice's ..."), App.texts(strip.getChildAt(0), new ArrayList<>()));
        click(strip.getChildAt(0));
        assertEquals("Alice's Adventures in Wonderland", home.getSupportActionBar().getTitle());

        home = home();
        ListView books = tab(home, 1).getView().findViewById(R.id.listViewFavoriteMovies);
        assertEquals(Arrays.asList("Hamlet", "1603", "William Shakespeare", "3"), App.texts(row(books, 1), new ArrayList<>()));
        assertEquals("Pride and Prejudice", ((BookItem) books.getItemAtPosition(2)).name);
        books.performItemClick(row(books, 2), 2, 0);
        settle();
        assertTrue(App.top(home) instanceof FragmentBook);
        assertEquals("Pride and Prejudice", home.getSupportActionBar().getTitle());
    }

    @Test
    public void trendingAuthorsOpenTheAuthorsPage() {
        ActivityHome home = home();
        ListView authors = tab(home, 2).getView().findViewById(R.id.listViewFavAuthors);
        assertEquals(Arrays.asList("William Shakespeare", "2"), App.texts(row(authors, 0), new ArrayList<>()));
        assertEquals(Arrays.asList("Jane Austen", "1"), App.texts(row(authors, 1), new ArrayList<>()));
        authors.performItemClick(row(authors, 1), 1, 0);
        settle();
        assertTrue(App.top(home) instanceof FragmentBooksByAuthor);
        assertEquals("Jane Austen", home.getSupportActionBar().getTitle());
    }

    @Test
    public void authorsSectionListsAuthorsFromAToZWithFilterAndLetterIndex() throws Exception {
        ActivityHome home = home();
        App.section(home, 3);
        settle();
        ListView list = home.findViewById(R.id.categoriesListView);
        assertEquals(column("SELECT Name FROM author ORDER BY Name"), names(list));
        SectionIndexer index = (SectionIndexer) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals("[C, F, J, L, M, O, W]", Arrays.toString(index.getSections()));
        assertEquals("Leo Tolstoy", names(list).get(index.getPositionForSection(3)));
        assertEquals("Oscar Wilde", names(list).get(index.getPositionForSection(5)));

        ((EditText) home.findViewById(R.id.editText)).setText("le");
        assertTrue(App.until(() -> list.getAdapter().getCount() == 3));
        assertEquals(Arrays.asList("Leo Tolstoy", "Lewis Carroll"), names(list));
        list.performItemClick(row(list, 2), 2, 0);
        settle();
        assertTrue(App.top(home) instanceof FragmentBooksByAuthor);
        assertEquals("Lewis Carroll", home.getSupportActionBar().getTitle());
    }

    @Test
    public void authorPageShowsTheAuthorsInfoFavouritesAndBooks() {
        ActivityHome home = home();
        App.section(home, 3);
        settle();
        ListView authors = home.findViewById(R.id.categoriesListView);
        int shakespeare = names(authors).indexOf("William Shakespeare") + 1;
        authors.performItemClick(row(authors, shakespeare), shakespeare, 0);
        settle();
        assertEquals("William Shakespeare", home.getSupportActionBar().getTitle());
        ListView books = App.top(home).getView().findViewById(R.id.moviesListView);
        assertEquals("William Shakespeare", text(books, R.id.text_author_name));
        assertEquals("English playwright and poet (1564-1616), author of 39 plays and 154 sonnets.", text(books, R.id.txt_author_info));
        assertEquals("2", text(books, R.id.txtAuthorFavCount));
        click(row(books, 0).findViewById(R.id.txt_read_more));
        assertEquals(View.GONE, books.findViewById(R.id.txt_read_more).getVisibility());

        List<String> names = new ArrayList<>();
        for (int i = 1; i < books.getCount(); i++)
            names.add(((BookItem) books.getItemAtPosition(i)).name);
        assertEquals(Arrays.asList("Hamlet", "Macbeth", "Romeo and Juliet"), names);
        books.performItemClick(row(books, 2), 2, 0);
        settle();
        assertTrue(App.top(home) instanceof FragmentBook);
        assertEquals("Macbeth", home.getSupportActionBar().getTitle());
    }

    @Test
    public void bookPageShowsItsHeaderAndQuotesByLikesOrByDate() throws Exception {
        ActivityHome home = home();
        ListView quotes = book(home, 1, "Hamlet");
        assertEquals(Arrays.asList("Hamlet", "1603", "William Shakespeare", "3", "3"), Arrays.asList(text(quotes, R.id.txt_book_name),
                text(quotes, R.id.txtMovieYear), text(quotes, R.id.txtMovieAuthor), text(quotes, R.id.txtMovieFavCount), text(quotes, R.id.txtCommentCount)));
        assertEquals(column(BY_LIKES + " LIMIT 24", 1), ids(quotes));
        assertEquals(Arrays.asList("To be, or not to be: that is the question.", "4"), App.texts(row(quotes, 1), new ArrayList<>()));

        sort(quotes, R.id.action_recent);
        assertEquals("Most recent", text(quotes, R.id.txt_sort_type));
        assertEquals(column(BY_DATE + " LIMIT 24", 1), ids(quotes));
        assertTrue(App.texts(row(quotes, 1), new ArrayList<>()).containsAll(Arrays.asList("A little more than kin, and less than kind.", "mehmet")));
        sort(quotes, R.id.action_popular);
        assertEquals("Most popular", text(quotes, R.id.txt_sort_type));
        assertEquals(column(BY_LIKES + " LIMIT 24", 1), ids(quotes));
    }

    /** Issue 9: pages start at 0, 24, 48 (a full page of 25 holds back its last quote); no quote is skipped or repeated, in either order. */
    @Test
    public void bookPagingLoadsEachQuoteOnceToTheEndInEitherOrder() throws Exception {
        for (int i = 0; i < 20; i++)
            update("INSERT INTO quote(BookID, Text) VALUES(?, ?)", 1, "Paging test line " + i);
        try {
            ActivityHome home = home();
            ListView quotes = book(home, 1, "Hamlet");
            assertEquals(24, ids(quotes).size());
            for (int i = 0; i < 4; i++)
                scrollToEnd(quotes);
            assertEquals(column(BY_LIKES, 1), ids(quotes));
            assertEquals(53, ids(quotes).size());
            assertEquals(View.GONE, row(quotes, quotes.getCount() - 1).getVisibility());

            sort(quotes, R.id.action_recent);
            assertEquals(24, ids(quotes).size());
            for (int i = 0; i < 4; i++)
                scrollToEnd(quotes);
            assertEquals(column(BY_DATE, 1), ids(quotes));
        } finally {
            update("DELETE FROM quote WHERE BookID = ? AND Text LIKE 'Paging test line %'", 1);
        }
    }

    @Test
    public void favouriteABookTogglesItForTheSignedInUser() throws Exception {
        ActivityHome home = signIn();
        ListView quotes = book(home, 2, "Anna Karenina");
        String mine = "SELECT COUNT(*) FROM likes WHERE ObjType = 1 AND ObjID = ? AND UserID = ?";
        assertEquals("1", text(quotes, R.id.txtMovieFavCount));
        click(quotes.findViewById(R.id.imgMovieFavorite));
        assertEquals("2", text(quotes, R.id.txtMovieFavCount));
        assertEquals(Arrays.asList("1"), column(mine, 6, 1));
        click(quotes.findViewById(R.id.txtMovieFavCount));
        assertEquals("1", text(quotes, R.id.txtMovieFavCount));
        assertEquals(Arrays.asList("0"), column(mine, 6, 1));
    }

    @Test
    public void addAQuoteToABookShowsItFirstAmongTheMostRecent() throws Exception {
        String quote = "Readiness is all, the prince said at the end.";
        try {
            ActivityHome home = signIn();
            ListView quotes = book(home, 1, "Hamlet");
            AlertDialog dialog = addQuoteDialog(home);
            assertTrue(App.texts(dialog.getWindow().getDecorView(), new ArrayList<>()).contains("Hamlet"));
            editText(dialog.getWindow().getDecorView()).setText("  " + quote + " ");
            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            assertFalse(dialog.isShowing());
            List<String> stored = column("SELECT ID FROM quote WHERE BookID = ? AND AddUserID = ? AND Text = ?", 1, 1, quote);
            assertEquals(1, stored.size());
            assertEquals("Most recent", text(quotes, R.id.txt_sort_type));
            assertEquals(stored.get(0), ids(quotes).get(0));
            assertTrue(App.texts(row(quotes, 1), new ArrayList<>()).containsAll(Arrays.asList(quote, "ayse")));
        } finally {
            update("DELETE FROM quote WHERE Text = ?", quote);
        }
    }

    @Test
    public void addQuoteIsRefusedToGuestsAndForEmptyOrShortText() throws Exception {
        ActivityHome home = home();
        click(book(home, 1, "Hamlet").getRootView().findViewById(R.id.fab));
        assertEquals("Sign in to add a quote", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        home = signIn();
        book(home, 1, "Hamlet");
        String count = column("SELECT COUNT(*) FROM quote").get(0);
        AlertDialog dialog = addQuoteDialog(home);
        for (String text : new String[] {"", "     ", "  Too short "}) {
            ShadowToast.reset();
            editText(dialog.getWindow().getDecorView()).setText(text);
            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals("The quote is too short", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        assertEquals(count, column("SELECT COUNT(*) FROM quote").get(0));
    }

    @Test
    public void deleteMyQuoteRemovesItFromTheBookAndTheStore() throws Exception {
        update("INSERT INTO quote(BookID, Text, AddUserID) VALUES(?, ?, ?)", 1, "A quote of mine to delete again.", 1);
        String id = column("SELECT ID FROM quote WHERE Text = ?", "A quote of mine to delete again.").get(0);
        try {
            ActivityHome home = signIn();
            ListView quotes = book(home, 1, "Hamlet");
            sort(quotes, R.id.action_recent);
            assertEquals(id, ids(quotes).get(0));
            assertEquals(View.GONE, row(quotes, 2).findViewById(R.id.img_delete).getVisibility());
            View delete = row(quotes, 1).findViewById(R.id.img_delete);
            assertEquals(View.VISIBLE, delete.getVisibility());
            click(delete);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Delete this quote?", shadowOf(dialog).getMessage().toString());
            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals("Quote deleted", ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isShowing());
            assertFalse(ids(quotes).contains(id));
            assertEquals(new ArrayList<>(), column("SELECT ID FROM quote WHERE ID = ?", id));
        } finally {
            update("DELETE FROM quote WHERE ID = ?", id);
        }
    }

    /** Issue 9: AMLFunctions.goToQuote hands the id through FragmentSingleQuote.newInstance, whose key onCreate must read. */
    @Test
    public void openOneQuoteFromABookShowsThatQuote() throws Exception {
        ActivityHome home = home();
        ListView quotes = book(home, 1, "Hamlet");
        QuoteItem third = (QuoteItem) quotes.getItemAtPosition(3);
        quotes.performItemClick(row(quotes, 3), 3, 0);
        settle();
        assertTrue(App.top(home) instanceof FragmentSingleQuote);
        View card = App.top(home).getView();
        assertEquals(Arrays.asList("Hamlet", "William Shakespeare", third.text), App.texts(card, new ArrayList<>()));
        assertEquals(column("SELECT Text FROM quote WHERE ID = ?", third.quoteID).get(0), third.text);
    }

    private static ActivityHome home() {
        ActivityHome home = App.home();
        settle();
        return home;
    }

    /** App.signIn as ayse, waiting with settle() as the app answers. */
    private static ActivityHome signIn() {
        ActivityHome home = home();
        App.section(home, 4);
        settle();
        click(home.findViewById(R.id.button_google_sign_in));
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("account_id", "fb-ayse").putExtra("email", "ayse@example.com").putExtra("display_name", "ayse"));
        settle();
        home = App.started(ActivityHome.class);
        settle();
        return home;
    }

    /**
     * App.settle, repeated while an AsyncTask is still on its way through AsyncTask's serial executor: App.settle can
     * see an idle pool while a task is being handed to a new worker thread.
     */
    private static void settle() {
        for (int i = 0; i < 100; i++) {
            App.settle();
            try {
                Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
                active.setAccessible(true);
                if (active.get(AsyncTask.SERIAL_EXECUTOR) == null && shadowOf(Looper.getMainLooper()).isIdle())
                    return;
                Thread.sleep(20);
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void click(View view) {
        view.performClick();
        settle();
    }

    private static Fragment tab(ActivityHome home, int index) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(index).select();
        settle();
        return App.top(home).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    /** Opens a book from the book name of a trending quote row and returns the book's quote list. */
    private static ListView book(ActivityHome home, int trendingRow, String name) {
        ListView list = home.findViewById(R.id.listViewFavoriteQuotes);
        click(row(list, trendingRow).findViewById(R.id.txtMainItemName1));
        assertTrue(App.top(home) instanceof FragmentBook);
        assertEquals(name, home.getSupportActionBar().getTitle());
        return App.top(home).getView().findViewById(R.id.lstMovieQuotes);
    }

    private static void sort(ListView quotes, int item) {
        click(row(quotes, 0).findViewById(R.id.lyt_book_quotes_sort));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        settle();
    }

    private static AlertDialog addQuoteDialog(ActivityHome home) {
        click(App.top(home).getView().findViewById(R.id.fab));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Scrolls the list so that this position shows and returns its row. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(ListView list, int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    /** A user's fling to the list's end: the list reports scrolling, shows its last row and reports it has come to rest. */
    private static void scrollToEnd(ListView list) throws Exception {
        Method report = AbsListView.class.getDeclaredMethod("reportScrollStateChange", int.class);
        report.setAccessible(true);
        report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        row(list, list.getCount() - 1);
        report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle();
    }

    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof QuoteItem)
                ids.add(((QuoteItem) item).quoteID);
            else if (item instanceof MainListItem)
                ids.add(((MainListItem) item).quoteID);
        }
        return ids;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 1; i < list.getCount(); i++)
            names.add(list.getItemAtPosition(i).toString());
        return names;
    }

    private static List<String> column(String sql, Object... args) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection db = App.db("en"); PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                st.setObject(i + 1, args[i]);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next())
                    out.add(rs.getString(1));
            }
        }
        return out;
    }

    private static void update(String sql, Object... args) throws Exception {
        try (Connection db = App.db("en"); PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                st.setObject(i + 1, args[i]);
            st.executeUpdate();
        }
    }
}
