/*
 * Checks the browsing screens of the English app against the backend's store: the trending tabs,
 * the authors section, an author's page and a book's page with its quote list. Each test starts
 * ActivityHome through App, signed out or as the seed user, and asserts on what the lists show and
 * on what the store holds. The queries BY_LIKES and BY_DATE give the order a book's quotes must
 * appear in, so paging can be compared id by id. Tests that insert rows or mark backend requests
 * as failing undo this in finally, because the store and the failing set are shared by later
 * tests.
 */
package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs on Robolectric; each test gets a new Application, and App uses that to reset static state.
 */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    /**
     * Quotes of a book, most liked first, counting the like rows of ObjType 2 that point at each
     * quote; ties go to the lower ID.
     */
    static final String BY_LIKES = "SELECT Q.ID FROM quote Q WHERE Q.BookID = ? ORDER BY (SELECT COUNT(*) FROM likes L WHERE L.ObjType = 2 AND L.ObjID = Q.ID) DESC, Q.ID";
    /**
     * Quotes of a book, newest AddDate first; ties go to the higher ID.
     */
    static final String BY_DATE = "SELECT ID FROM quote WHERE BookID = ? ORDER BY AddDate DESC, ID DESC";

    /**
     * Runs before every test, so row() can select any position in a list.
     */
    @Before
    public void touchMode() {
        // a user's finger keeps the screen in touch mode, where a list scrolls to any row
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void trendingIsTheHomeSectionWithQuotesBooksAuthorsAndPostsTabs() {
        ActivityHome home = App.home();
        assertTrue(App.top(home) instanceof FragmentTrending);
        assertEquals("Trending", home.getSupportActionBar().getTitle());
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        String[] titles = {"Quotes", "Books", "Authors", "Posts"};
        Class<?>[] pages = {FragmentTrendingQuotes.class, FragmentTrendingBooks.class, FragmentTrendingAuthors.class, FragmentTrendingPosts.class};
        // "Alice's ..." is how the books page shows that book's long title.
        String[] shows = {"A little more than kin, and less than kind.", "Alice's ...", "William Shakespeare", "Started re-reading Hamlet tonight."};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            Fragment page = tab(home, i);
            assertEquals(pages[i], page.getClass());
            // Each page is selected before its texts are read, because a page that has never been
            // shown has no content.
            List<String> shown = App.texts(page.getView(), new ArrayList<>());
            assertTrue(shown.toString(), shown.contains(shows[i]));
        }
    }

    @Test
    public void trendingQuotesListTheMostLikedUnderTheLatestQuote() {
        ActivityHome home = App.home();
        // textOf finds the first view with an id, which is the header holding the latest quote;
        // the most liked quotes follow from position 1.
        ListView list = home.findViewById(R.id.listViewFavoriteQuotes);
        assertEquals(Arrays.asList("Hamlet", "William Shakespeare", "A little more than kin, and less than kind.", "mehmet"),
                Arrays.asList(App.textOf(list, R.id.txtDialogName1), App.textOf(list, R.id.txt_author), App.textOf(list, R.id.txtDialogQuote), App.textOf(list, R.id.txt_add_user)));
        List<String> first = App.texts(row(list, 1), new ArrayList<>());
        // The last text of the row is the quote's like count.
        assertEquals(Arrays.asList("Hamlet", "William Shakespeare", "To be, or not to be: that is the question.", "4"), first);
        assertEquals("Happy families are all alike; every unhappy family is unhappy in its own way.", ((MainListItem) list.getItemAtPosition(2)).text);

        // Row 2's book name leads to that book's page; book() asserts the title.
        book(home, 2, "Anna Karenina");
    }

    @Test
    public void recentQuotesFeedShowsEveryQuoteNewestFirstPageByPage() throws Exception {
        ActivityHome home = App.home();
        // The more link of the header row opens the feed of all quotes.
        App.click(row(home.findViewById(R.id.listViewFavoriteQuotes), 0).findViewById(R.id.txt_more));
        assertTrue(App.top(home) instanceof FragmentRecentQuotes);
        ListView feed = App.top(home).getView().findViewById(R.id.listview_quotes);
        // The count minus 1 leaves out the loading footer, so the first page holds 10 quotes.
        assertEquals(10, feed.getAdapter().getCount() - 1);
        assertTrue(App.texts(row(feed, 0), new ArrayList<>()).containsAll(Arrays.asList("A little more than kin, and less than kind.", "Hamlet", "mehmet")));

        // Eight scrolls to the end are enough to load every page; the loaded ids must match the
        // whole store in date order, with no gaps and no repeats.
        for (int i = 0; i < 8; i++)
            App.scrollToEnd(feed);
        assertEquals(App.sql("en", "SELECT ID FROM quote ORDER BY AddDate DESC, ID DESC"), ids(feed));
    }

    @Test
    public void trendingBooksListBooksUnderTheRecentBooksStrip() {
        ActivityHome home = App.home();
        Fragment page = tab(home, 1);
        // The strip is a plain LinearLayout, so all 10 recent books are children at once.
        LinearLayout strip = page.getView().findViewById(R.id.lyt_recent_books);
        assertEquals(10, strip.getChildCount());
        assertEquals(Arrays.asList("Alice's ..."), App.texts(strip.getChildAt(0), new ArrayList<>()));
        App.click(strip.getChildAt(0));
        assertEquals("Alice's Adventures in Wonderland", home.getSupportActionBar().getTitle());

        // A new home screen, because the click above replaced the trending page with the book
        // page.
        home = App.home();
        ListView books = tab(home, 1).getView().findViewById(R.id.listViewFavoriteMovies);
        // Row 1 shows the book's name, year, author and favourite count.
        assertEquals(Arrays.asList("Hamlet", "1603", "William Shakespeare", "3"), App.texts(row(books, 1), new ArrayList<>()));
        assertEquals("Pride and Prejudice", ((BookItem) books.getItemAtPosition(2)).name);
        // performItemClick passes the row, its position and an id of 0, as a tap on the row would.
        books.performItemClick(row(books, 2), 2, 0);
        App.settle();
        assertTrue(App.top(home) instanceof FragmentBook);
        assertEquals("Pride and Prejudice", home.getSupportActionBar().getTitle());
    }

    @Test
    public void trendingAuthorsOpenTheAuthorsPage() {
        ActivityHome home = App.home();
        ListView authors = tab(home, 2).getView().findViewById(R.id.listViewFavAuthors);
        // Each row shows the author and the favourite count; Shakespeare, with 2, comes before
        // Austen, with 1.
        assertEquals(Arrays.asList("William Shakespeare", "2"), App.texts(row(authors, 0), new ArrayList<>()));
        assertEquals(Arrays.asList("Jane Austen", "1"), App.texts(row(authors, 1), new ArrayList<>()));
        authors.performItemClick(row(authors, 1), 1, 0);
        App.settle();
        assertTrue(App.top(home) instanceof FragmentBooksByAuthor);
        assertEquals("Jane Austen", home.getSupportActionBar().getTitle());
    }

    @Test
    public void authorsSectionListsAuthorsFromAToZWithFilterAndLetterIndex() throws Exception {
        ActivityHome home = App.home();
        App.section(home, 3);
        ListView list = home.findViewById(R.id.categoriesListView);
        // names() skips the header, so the list must hold every author in name order.
        assertEquals(App.sql("en", "SELECT Name FROM author ORDER BY Name"), names(list));
        // The section indexer is the adapter that HeaderViewListAdapter wraps; its positions leave
        // out the header, as names() does.
        SectionIndexer index = (SectionIndexer) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals("[C, F, J, L, M, O, W]", Arrays.toString(index.getSections()));
        // Section 3 of [C, F, J, L, M, O, W] is L, and its first author is Leo Tolstoy; section 5
        // is O, for Oscar Wilde.
        assertEquals("Leo Tolstoy", names(list).get(index.getPositionForSection(3)));
        assertEquals("Oscar Wilde", names(list).get(index.getPositionForSection(5)));

        ((EditText) home.findViewById(R.id.editText)).setText("le");
        // Filtering runs asynchronously, so the test waits for a count of 3: the header and two
        // matching authors.
        assertTrue(App.until(() -> list.getAdapter().getCount() == 3));
        assertEquals(Arrays.asList("Leo Tolstoy", "Lewis Carroll"), names(list));
        // Position 2 is the second match, because position 0 is the header.
        list.performItemClick(row(list, 2), 2, 0);
        App.settle();
        assertTrue(App.top(home) instanceof FragmentBooksByAuthor);
        assertEquals("Lewis Carroll", home.getSupportActionBar().getTitle());
    }

    @Test
    public void authorPageShowsTheAuthorsInfoFavouritesAndBooks() {
        ActivityHome home = App.home();
        App.section(home, 3);
        ListView authors = home.findViewById(R.id.categoriesListView);
        // Plus 1 for the header row, which names() leaves out.
        int shakespeare = names(authors).indexOf("William Shakespeare") + 1;
        authors.performItemClick(row(authors, shakespeare), shakespeare, 0);
        App.settle();
        assertEquals("William Shakespeare", home.getSupportActionBar().getTitle());
        ListView books = App.top(home).getView().findViewById(R.id.moviesListView);
        // The author's name, info and favourite count are in the header row at position 0.
        assertEquals("William Shakespeare", App.textOf(books, R.id.text_author_name));
        assertEquals("English playwright and poet (1564-1616), author of 39 plays and 154 sonnets.", App.textOf(books, R.id.txt_author_info));
        assertEquals("2", App.textOf(books, R.id.txtAuthorFavCount));
        App.click(row(books, 0).findViewById(R.id.txt_read_more));
        // After a click, the read-more link hides itself.
        assertEquals(View.GONE, books.findViewById(R.id.txt_read_more).getVisibility());

        List<String> names = new ArrayList<>();
        // Starts at 1 to skip the header; the books come in name order.
        for (int i = 1; i < books.getCount(); i++)
            names.add(((BookItem) books.getItemAtPosition(i)).name);
        assertEquals(Arrays.asList("Hamlet", "Macbeth", "Romeo and Juliet"), names);
        books.performItemClick(row(books, 2), 2, 0);
        App.settle();
        assertTrue(App.top(home) instanceof FragmentBook);
        assertEquals("Macbeth", home.getSupportActionBar().getTitle());
    }

    @Test
    public void bookPageShowsItsHeaderAndQuotesByLikesOrByDate() throws Exception {
        ActivityHome home = App.home();
        ListView quotes = book(home, 1, "Hamlet");
        // Header fields in order: name, year, author, favourite count and comment count.
        assertEquals(Arrays.asList("Hamlet", "1603", "William Shakespeare", "3", "3"), Arrays.asList(App.textOf(quotes, R.id.txt_book_name),
                App.textOf(quotes, R.id.txtMovieYear), App.textOf(quotes, R.id.txtMovieAuthor), App.textOf(quotes, R.id.txtMovieFavCount), App.textOf(quotes, R.id.txtCommentCount)));
        // The first page holds 24 quotes in BY_LIKES order.
        assertEquals(App.sql("en", BY_LIKES + " LIMIT 24", 1), ids(quotes));
        assertEquals(Arrays.asList("To be, or not to be: that is the question.", "4"), App.texts(row(quotes, 1), new ArrayList<>()));

        // Switching the sort reloads the list from its first page in date order and relabels the
        // header.
        sort(quotes, R.id.action_recent);
        assertEquals("Most recent", App.textOf(quotes, R.id.txt_sort_type));
        assertEquals(App.sql("en", BY_DATE + " LIMIT 24", 1), ids(quotes));
        assertTrue(App.texts(row(quotes, 1), new ArrayList<>()).containsAll(Arrays.asList("A little more than kin, and less than kind.", "mehmet")));
        sort(quotes, R.id.action_popular);
        assertEquals("Most popular", App.textOf(quotes, R.id.txt_sort_type));
        assertEquals(App.sql("en", BY_LIKES + " LIMIT 24", 1), ids(quotes));
    }

    /** Issue 9: pages start at 0, 24, 48 (a full page of 25 holds back its last quote); no quote is skipped or repeated, in either order. */
    @Test
    public void bookPagingLoadsEachQuoteOnceToTheEndInEitherOrder() throws Exception {
        // Twenty more quotes give the book several pages, so paging is exercised past the second
        // one.
        for (int i = 0; i < 20; i++)
            App.sql("en", "INSERT INTO quote(BookID, Text) VALUES(?, ?)", 1, "Paging test line " + i);
        try {
            ActivityHome home = App.home();
            ListView quotes = book(home, 1, "Hamlet");
            assertEquals(24, ids(quotes).size());
            // Issue 18: a tap on the loading footer is no quote to open
            touch(quotes, row(quotes, quotes.getCount() - 1));
            assertTrue(App.top(home) instanceof FragmentBook);
            for (int i = 0; i < 4; i++)
                App.scrollToEnd(quotes);
            // After four scrolls the list must equal the full BY_LIKES order, which shows nothing
            // was skipped or loaded twice.
            assertEquals(App.sql("en", BY_LIKES, 1), ids(quotes));
            assertEquals(53, ids(quotes).size());
            // Once the last page is in, the footer hides.
            assertEquals(View.GONE, row(quotes, quotes.getCount() - 1).getVisibility());

            sort(quotes, R.id.action_recent);
            // A new sort starts again at the first page of 24.
            assertEquals(24, ids(quotes).size());
            for (int i = 0; i < 4; i++)
                App.scrollToEnd(quotes);
            assertEquals(App.sql("en", BY_DATE, 1), ids(quotes));
        } finally {
            // Removes only the rows this test added, found by their text prefix.
            App.sql("en", "DELETE FROM quote WHERE BookID = ? AND Text LIKE 'Paging test line %'", 1);
        }
    }

    @Test
    public void favouriteABookTogglesItForTheSignedInUser() throws Exception {
        ActivityHome home = App.ayse();
        ListView quotes = book(home, 2, "Anna Karenina");
        // Counts the like rows of ObjType 1 for object 6 by user 1.
        String mine = "SELECT COUNT(*) FROM likes WHERE ObjType = 1 AND ObjID = ? AND UserID = ?";
        assertEquals("1", App.textOf(quotes, R.id.txtMovieFavCount));
        // The heart adds a like, and a click on the count takes it away again; both must update
        // the count shown and the store.
        App.click(quotes.findViewById(R.id.imgMovieFavorite));
        assertEquals("2", App.textOf(quotes, R.id.txtMovieFavCount));
        assertEquals(Arrays.asList("1"), App.sql("en", mine, 6, 1));
        App.click(quotes.findViewById(R.id.txtMovieFavCount));
        assertEquals("1", App.textOf(quotes, R.id.txtMovieFavCount));
        assertEquals(Arrays.asList("0"), App.sql("en", mine, 6, 1));
    }

    @Test
    public void addAQuoteToABookShowsItFirstAmongTheMostRecent() throws Exception {
        String quote = "Readiness is all, the prince said at the end.";
        try {
            ActivityHome home = App.ayse();
            ListView quotes = book(home, 1, "Hamlet");
            AlertDialog dialog = addQuoteDialog(home);
            assertTrue(App.texts(dialog.getWindow().getDecorView(), new ArrayList<>()).contains("Hamlet"));
            // Leading and trailing spaces are added around the text; the store must hold it
            // trimmed, as the exact-text query below shows.
            App.editText(dialog.getWindow().getDecorView()).setText("  " + quote + " ");
            App.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            assertFalse(dialog.isShowing());
            List<String> stored = App.sql("en", "SELECT ID FROM quote WHERE BookID = ? AND AddUserID = ? AND Text = ?", 1, 1, quote);
            assertEquals(1, stored.size());
            // After adding, the list switches to the most recent order, so the new quote is first.
            assertEquals("Most recent", App.textOf(quotes, R.id.txt_sort_type));
            assertEquals(stored.get(0), ids(quotes).get(0));
            assertTrue(App.texts(row(quotes, 1), new ArrayList<>()).containsAll(Arrays.asList(quote, "ayse")));
        } finally {
            // Runs even when an assertion fails, so the quote does not stay in the store.
            App.sql("en", "DELETE FROM quote WHERE Text = ?", quote);
        }
    }

    @Test
    public void addQuoteIsRefusedToGuestsAndForEmptyOrShortText() throws Exception {
        ActivityHome home = App.home();
        // Signed out, the add button only shows a toast and opens no dialog.
        App.click(book(home, 1, "Hamlet").getRootView().findViewById(R.id.fab));
        assertEquals("Sign in to add a quote", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        home = App.ayse();
        book(home, 1, "Hamlet");
        // Store count before the refused attempts, so the test can prove that nothing was written.
        String count = App.sql("en", "SELECT COUNT(*) FROM quote").get(0);
        AlertDialog dialog = addQuoteDialog(home);
        // Empty, blank-only and a short text with spaces around it are all refused, and the dialog
        // stays open each time.
        for (String text : new String[] {"", "     ", "  Too short "}) {
            // Cleared before each try, so every assertion sees that try's toast.
            ShadowToast.reset();
            App.editText(dialog.getWindow().getDecorView()).setText(text);
            App.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals("The quote is too short", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        assertEquals(count, App.sql("en", "SELECT COUNT(*) FROM quote").get(0));

        // Issue 18: a quote the server does not store keeps the dialog open to try again
        backend.Backend.failing.add("set_new_quote");
        try {
            App.editText(dialog.getWindow().getDecorView()).setText("Readiness is all, said the prince.");
            App.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            // The positive button stays enabled, so the user can send again.
            assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        } finally {
            backend.Backend.failing.remove("set_new_quote");
        }
    }

    @Test
    public void deleteMyQuoteRemovesItFromTheBookAndTheStore() throws Exception {
        // A quote by user 1, the id the stored rows give the signed-in seed user, so the delete
        // icon should show on it.
        App.sql("en", "INSERT INTO quote(BookID, Text, AddUserID) VALUES(?, ?, ?)", 1, "A quote of mine to delete again.", 1);
        String id = App.sql("en", "SELECT ID FROM quote WHERE Text = ?", "A quote of mine to delete again.").get(0);
        try {
            ActivityHome home = App.ayse();
            ListView quotes = book(home, 1, "Hamlet");
            sort(quotes, R.id.action_recent);
            // In date order the just-inserted quote is row 1, right under the header.
            assertEquals(id, ids(quotes).get(0));
            // Row 2 holds a quote by another user, so it has no delete icon.
            assertEquals(View.GONE, row(quotes, 2).findViewById(R.id.img_delete).getVisibility());
            View delete = row(quotes, 1).findViewById(R.id.img_delete);
            assertEquals(View.VISIBLE, delete.getVisibility());
            App.click(delete);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Delete this quote?", shadowOf(dialog).getMessage().toString());
            App.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals("Quote deleted", ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isShowing());
            assertFalse(ids(quotes).contains(id));
            assertEquals(new ArrayList<>(), App.sql("en", "SELECT ID FROM quote WHERE ID = ?", id));
        } finally {
            // Removes the row if the app did not, so a failure leaves the store as it was.
            App.sql("en", "DELETE FROM quote WHERE ID = ?", id);
        }
    }

    /** Issue 9: AMLFunctions.goToQuote hands the id through FragmentSingleQuote.newInstance, whose key onCreate must read. */
    @Test
    public void openOneQuoteFromABookShowsThatQuote() throws Exception {
        ActivityHome home = App.home();
        ListView quotes = book(home, 1, "Hamlet");
        // Position 3 is read before the click, to compare its text with the single-quote card.
        QuoteItem third = (QuoteItem) quotes.getItemAtPosition(3);
        quotes.performItemClick(row(quotes, 3), 3, 0);
        App.settle();
        assertTrue(App.top(home) instanceof FragmentSingleQuote);
        View card = App.top(home).getView();
        assertEquals(Arrays.asList("Hamlet", "William Shakespeare", third.text), App.texts(card, new ArrayList<>()));
        // The card's text must also match the store, not only the list item.
        assertEquals(App.sql("en", "SELECT Text FROM quote WHERE ID = ?", third.quoteID).get(0), third.text);
    }

    /** Issue 18: with the favourite request down, a book's or an author's favourite stays as it was and an error shows. */
    @Test
    public void aFavouriteThatFailsChangesNothingAndSaysSo() {
        // Favourite requests fail for the whole test; finally restores them.
        backend.Backend.failing.add("set_like_fav");
        try {
            ActivityHome home = App.home();
            ListView authors = tab(home, 2).getView().findViewById(R.id.listViewFavAuthors);
            // First case: the favourite on a trending author row; the count must stay at 2 and the
            // row stay clickable.
            App.click(row(authors, 0).findViewById(R.id.lytAuthorFav));
            assertEquals(Arrays.asList("William Shakespeare", "2"), App.texts(row(authors, 0), new ArrayList<>()));
            assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
            assertTrue(row(authors, 0).findViewById(R.id.lytAuthorFav).isClickable());

            ShadowToast.reset();
            authors.performItemClick(row(authors, 0), 0, 0);
            App.settle();
            ListView books = App.top(home).getView().findViewById(R.id.moviesListView);
            // Second case: the favourite in the author page's header.
            App.click(books.findViewById(R.id.lytAuthorFav));
            assertEquals("2", App.textOf(books, R.id.txtAuthorFavCount));
            assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());

            ShadowToast.reset();
            // Third case: a book's favourite, on a new home screen.
            ListView quotes = book(App.home(), 2, "Anna Karenina");
            App.click(quotes.findViewById(R.id.imgMovieFavorite));
            assertEquals("1", App.textOf(quotes, R.id.txtMovieFavCount));
            assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
            assertTrue(quotes.findViewById(R.id.imgMovieFavorite).isClickable());
        } finally {
            backend.Backend.failing.remove("set_like_fav");
        }
    }

    /** Issue 18: when a list's first page fails, the next page the user scrolls to still shows. */
    @Test
    public void aFirstPageThatFailsLeavesTheNextPageWorking() {
        ActivityHome home = App.home();
        // Only the first load of the authors tab fails; the request works again before scrolling.
        backend.Backend.failing.add("get_trending");
        try {
            tab(home, 2);
        } finally {
            backend.Backend.failing.remove("get_trending");
        }
        ListView authors = App.page(home, R.id.pager, 2).getView().findViewById(R.id.listViewFavAuthors);
        App.scrollToEnd(authors);
        // Scrolling still loads pages until the end, where the footer hides.
        assertEquals(View.GONE, row(authors, authors.getCount() - 1).getVisibility());

        tab(home, 0);
        // The feed's first page fails here, with a toast.
        backend.Backend.failing.add("get_recent_quotes");
        try {
            App.click(row(home.findViewById(R.id.listViewFavoriteQuotes), 0).findViewById(R.id.txt_more));
            assertEquals("The data could not be loaded", ShadowToast.getTextOfLatestToast());
        } finally {
            backend.Backend.failing.remove("get_recent_quotes");
        }
        ListView feed = App.top(home).getView().findViewById(R.id.listview_quotes);
        App.scrollToEnd(feed);
        // The next scroll still brings in a page of 10.
        assertEquals(10, ids(feed).size());

        ActivityHome again = App.home();
        backend.Backend.failing.add("get_single_book_info");
        try {
            // Tapping a book name while the book's info fails still opens the book page; scrolling
            // then loads the header.
            App.click(row(again.findViewById(R.id.listViewFavoriteQuotes), 1).findViewById(R.id.txtMainItemName1));
        } finally {
            backend.Backend.failing.remove("get_single_book_info");
        }
        ListView quotes = App.top(again).getView().findViewById(R.id.lstMovieQuotes);
        App.scrollToEnd(quotes);
        assertEquals("Hamlet", App.textOf(quotes, R.id.txt_book_name));
    }

    /** A finger taps this child of the list: down and up at its middle, then the list's delayed click. */
    private static void touch(ListView list, View child) {
        // Both events use the same down time, so the list reads them as one gesture.
        long now = android.os.SystemClock.uptimeMillis();
        // The middle of the child, in the list's coordinates.
        float x = list.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // The list posts its click after the up event, so settle() runs it.
        App.settle();
    }

    /**
     * Selecting the tab makes the pager create the page, so it can then be found by its tag.
     */
    private static Fragment tab(ActivityHome home, int index) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(index).select();
        App.settle();
        return App.page(home, R.id.pager, index);
    }

    /** Opens a book from the book name of a trending quote row and returns the book's quote list. */
    private static ListView book(ActivityHome home, int trendingRow, String name) {
        // The book name sits on a row of the trending quotes list.
        ListView list = home.findViewById(R.id.listViewFavoriteQuotes);
        App.click(row(list, trendingRow).findViewById(R.id.txtMainItemName1));
        assertTrue(App.top(home) instanceof FragmentBook);
        assertEquals(name, home.getSupportActionBar().getTitle());
        return App.top(home).getView().findViewById(R.id.lstMovieQuotes);
    }

    private static void sort(ListView quotes, int item) {
        // The sort control is in the header row, so row 0 is selected first to bring it into view.
        App.click(row(quotes, 0).findViewById(R.id.lyt_book_quotes_sort));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly, as a tap on that menu item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        App.settle();
    }

    private static AlertDialog addQuoteDialog(ActivityHome home) {
        // The add button belongs to the fragment on top.
        App.click(App.top(home).getView().findViewById(R.id.fab));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Scrolls the list so that this position shows and returns its row. */
    private static View row(ListView list, int position) {
        // setSelection scrolls in touch mode, which the @Before step sets.
        list.setSelection(position);
        App.settle();
        // Child indexes count from the first visible row, so the position is shifted by it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Takes ids from both item types the lists use; the header, the footer and other items are
     * skipped.
     */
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
        // Starts at 1 to skip the header row; each item gives its text through toString().
        for (int i = 1; i < list.getCount(); i++)
            names.add(list.getItemAtPosition(i).toString());
        return names;
    }
}
