/*
 * Opens screens through the shared App helpers and checks the rendered texts, spans and menu. The
 * timing test adds its own posts and follows for user 11 and removes them in finally. The other
 * tests only read seeded data and reach profiles through profile(), which goes via the trending
 * Posts tab.
 */
package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.valtevik.kitapsozleri.Fragments.FragmentSearchQuote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** The own classes' rules as the screens show them: time-ago texts, birthdays, the search highlight, the profile menu's guard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RulesTest {

    @Test
    public void postsAndTimelineRowsTellTheirAgeByTheRealClock() throws Exception {
        // Each age falls between two units, showing that counts are rounded down. For example,
        // 5400 s is 1.5 hours, shown as "1 hour ago"; 12600 s is 3.5 hours, "3 hours ago"; 129600
        // s is 1.5 days, "1 day ago"; 45 days gives "1 month ago" and 800 days "2 years ago".
        long[] seconds = {5400, 12600, 129600, 45 * 86400, 800 * 86400};
        String[] ago = {"1 hour ago", "3 hours ago", "1 day ago", "1 month ago", "2 years ago"};
        try {
            for (int i = 0; i < seconds.length; i++)
                App.sql("en", "INSERT INTO post(UserID, Text, Created) VALUES(11, ?, DATEADD(SECOND, -?, LOCALTIMESTAMP))", "Kerem's note " + i, seconds[i]);
            // One follow is made now and one 125 seconds ago: the first reads "just now", the
            // second "2 minutes ago", 125 s rounded down to whole minutes.
            App.sql("en", "INSERT INTO follow(Follower, Following, Created) VALUES(11, 12, LOCALTIMESTAMP), (11, 14, DATEADD(SECOND, -125, LOCALTIMESTAMP))");
            // the app reads the time through Robolectric's fake clock; the server's stamps are real
            SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
            ActivityHome home = App.home();
            App.section(home, 0);
            // Section 0 is the timeline, and its first pager page lists the follow rows.
            List<String> timeline = App.texts(App.page(home, R.id.pager, 0).getView().findViewById(R.id.listViewTimeline), new ArrayList<>());
            assertTrue(timeline.toString(), timeline.containsAll(List.of("kerem, following melis. just now", "kerem, following ceren. 2 minutes ago")));

            App.section(home, 1);
            ((ViewPager) App.top(home).getView().findViewById(R.id.pager)).setCurrentItem(3);
            App.settle();
            View row = App.row(App.page(home, R.id.pager, 3).getView().findViewById(R.id.listViewFavoritePosts), "Kerem's note 0");
            // Note 0, posted 5400 s ago, already reads "1 hour ago" in the list, before the
            // author's profile is opened.
            assertEquals("1 hour ago", ((TextView) row.findViewById(R.id.txt_time_ago)).getText().toString());
            App.click(row.findViewById(R.id.txt_username));
            assertEquals("kerem", home.getSupportActionBar().getTitle());
            ViewGroup posts = App.top(home).getView().findViewById(R.id.rv_posts);
            // On the author's profile, each note shows the text at the same index in ago.
            for (int i = 0; i < seconds.length; i++)
                assertEquals(ago[i], ((TextView) App.row(posts, "Kerem's note " + i).findViewById(R.id.txt_time_ago)).getText().toString());
        } finally {
            App.sql("en", "DELETE FROM post WHERE UserID = 11");
            App.sql("en", "DELETE FROM follow WHERE Follower = 11");
        }
    }

    @Test
    public void anotherUsersProfileShowsTheBirthdayAsDayMonthYearOrNoneWhenUnset() {
        ActivityHome home = App.home();
        TextView birthday = profile(home, "Finished War and Peace at last!", "zeynep").findViewById(R.id.txt_birthdate);
        // The birthday is shown as day.month.year, with two-digit day and month.
        assertEquals("02.11.1995", birthday.getText().toString());
        home.onBackPressed();
        App.settle();
        birthday = profile(home, "Which Dostoevsky should I read first?", "mehmet").findViewById(R.id.txt_birthdate);
        // A user with no birthday set gets an empty text, not a placeholder.
        assertEquals("", birthday.getText().toString());
    }

    @Test
    public void searchedQuotesHighlightEveryMatchOfTheQueryInAnyCase() {
        ActivityHome home = App.home();
        App.section(home, 2);
        FloatingSearchView bar = home.findViewById(R.id.floating_search_view);
        // The search bar's text field is its first child's first child. The search is triggered by
        // the IME search action, as a keyboard would send it.
        EditText input = (EditText) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
        input.requestFocus();
        input.setText("Happy");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.settle();
        ListView quotes = null;
        // The search screen holds several child fragments; the quote results are in the
        // FragmentSearchQuote among them.
        for (Fragment f : App.top(home).getChildFragmentManager().getFragments())
            if (f instanceof FragmentSearchQuote)
                quotes = f.getView().findViewById(R.id.resultListView);
        ListView list = quotes;
        // The adapter is set only when results arrive, so the wait checks for it before reading
        // its count.
        assertTrue(App.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
        // The first result's view is built straight from the adapter, so scrolling does not
        // matter.
        Spanned text = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtSearchMovieQuote)).getText();
        assertEquals("Happy families are all alike; every unhappy family is unhappy in its own way.", text.toString());
        List<String> marked = new ArrayList<>();
        // Each highlight is recorded as its start index and covered text. For example, "unhappy"
        // starting at 36 yields the match "happy" at 38.
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class))
            marked.add(text.getSpanStart(span) + ":" + text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        // The entries are sorted as strings, which puts these three in start order, since "0",
        // "38" and "56" compare as text the same way they do as numbers.
        marked.sort(null);
        // Every occurrence of "happy" is marked, in any case and inside "unhappy", and each keeps
        // the case it has in the quote.
        assertEquals(List.of("0:Happy", "38:happy", "56:happy"), marked);
    }

    @Test
    public void aSignedOutViewerOfAnotherUsersProfileGetsNoBlockMenu() {
        ActivityHome home = App.home();
        profile(home, "Which Dostoevsky should I read first?", "mehmet");
        Menu menu = shadowOf(home).getOptionsMenu();
        // With nobody signed in, the options menu has neither the block item nor the unblock item.
        assertNull(menu.findItem(R.id.action_block));
        assertNull(menu.findItem(R.id.action_unblock));
    }

    /** Opens a post's author from the trending section's Posts tab; returns the profile's screen. */
    private static View profile(ActivityHome home, String post, String user) {
        App.section(home, 1);
        ((ViewPager) App.top(home).getView().findViewById(R.id.pager)).setCurrentItem(3);
        App.settle();
        // App.row finds the row that holds the post's text. Its username opens the author's
        // profile, whose title must be the expected user.
        App.click(App.row(App.page(home, R.id.pager, 3).getView().findViewById(R.id.listViewFavoritePosts), post).findViewById(R.id.txt_username));
        assertEquals(user, home.getSupportActionBar().getTitle());
        return App.top(home).getView();
    }
}
